package com.t4l.awt;

/** Marks a group that may be flipped and transformed as a whole. */
public interface CanTransform {
}
