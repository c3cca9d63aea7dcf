package com.t4l.raster.looks;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;

/** The image filter part of a {@link Look}. */
public interface LookImageFilter extends ImageFilter {
	/** A new, independent multi-filter with this filter's settings. */
	public MultiFilter createMultiFilter();
}
