package com.t4l.awt;

/** Marks an object with a background fill behind its contents, so the background fill editors apply to it. */
public interface BackgroundFillable {
}
