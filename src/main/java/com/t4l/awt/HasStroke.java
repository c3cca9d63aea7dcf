package com.t4l.awt;

/** Marks an object whose outline is drawn with a stroke, so the stroke editors apply to it. */
public interface HasStroke {
}
