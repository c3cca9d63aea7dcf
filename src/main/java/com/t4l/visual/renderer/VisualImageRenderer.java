/*
 * Draws each VisualImage's buffered image into its bounds, and enables snapshot caching only for
 * images shrunk below half size on both axes or already cached.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public class VisualImageRenderer extends VisualMemberRenderer<VisualImage> {

	public VisualImageRenderer() {
		setSnapshotCachingEnabled(null, Boolean.TRUE);
	}
	
	@Override
	public boolean isSnapshotCachingEnabled(VisualImage visual) {
		if(super.isSnapshotCachingEnabled(visual) == false) return false;

		final Dimension imageSize = visual.getImageSize();
		Rectangle2D bounds = visual.getBoundsWithoutEffects();
		final double scaleX = bounds.getWidth()/imageSize.getWidth();
		final double scaleY = bounds.getHeight()/imageSize.getHeight();
		
		// For example, a 1000x800 image in 400x300 bounds gives scales 0.4 and 0.375, so caching
		// is used.
		if(scaleX < 0.5d && scaleY < 0.5d) return true;
		if(visual.isCached()) return true;
		
		return false;
	}
	
	@Override
	public void paintMember(Graphics2D g, VisualImage visual, Map<VisualComponentRenderer.RenderOption, Object> options) {
		// The cache state is read before getBufferedImage, so an image that was cached beforehand
		// is cached again afterward.
		boolean wasOriginalCached = visual.isImageCached();
		BufferedImage image = visual.getBufferedImage();
		Rectangle2D two = visual.getBounds(false, false);
		VisualComponent.drawImage(g, image, two, null);
		if(wasOriginalCached) {
			visual.cacheImage();
		}
	}
	
}
