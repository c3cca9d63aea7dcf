/*
 * Lays out the storyboard's visual track as a horizontal strip of fixed-size thumbnail cells,
 * where transitions get narrower cells than other canvases. For each cell, and for any drag gap,
 * it keeps a linear mapping between a pixel range and a time range. The mappings are rebuilt
 * together with the cell bounds in updateTimeFunctionAndVisualCellBounds, and getXForTime and
 * getTimeForX read them afterwards. The class also paints the thumbnails and the audio track
 * labels. During playback it marks whichever canvas is playing as focused and repaints only the
 * cells that change.
 */
package com.t4l.frames;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.math.MathG;
import com.t4l.plaf.VisualTreeAnimationComponentUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.ReorderVisualElementsPlan;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.ListModel;

public class FRStoryboardUI extends VisualTreeAnimationComponentUI {

	/**
	 * Linear map between the pixel span [x1, x2] and the time span [t1, t2]; for example, after
	 * define(0, 0, 90, 2.0), getXForT(1.0) gives 45 and getTForX(45) gives 1.0.
	 */
	static class XtoTFunction {
		double t1, t2;
		int x1, x2;
		public void define(int x1, double t1, int x2, double t2) {
			this.x1 = x1;
			this.x2 = x2;
			this.t1 = t1;
			this.t2 = t2;
		}
		
		@Override
		public String toString() {
			return "XtoT[ (" + x1 + ", " + t1 + ") -> (" + x2 + ", " + t2 + ")]";
		}

		int getXForT(double t) {
			double p = (t - t1) / (t2 - t1);
			double x = (x2 - x1) * p;
			return MathG.roundInt(x) + x1;
		}

		double getTForX(int x) {
			double p = (x - x1) / (double)(x2 - x1);
			double t = (t2 - t1) * p;
			return t + t1;
		}
	}

	/**
	 * A normal cell is 80 + 5 + 5 = 90 pixels wide and a transition cell is 60 + 5 + 5 = 70 pixels
	 * wide.
	 */
	Dimension imageSize = new Dimension(80, 60);
	Dimension transitionSize = new Dimension(60, 45);
	Insets imageInsets = new Insets(5, 5, 5, 5);
	/**
	 * Holds one function per visual cell plus one per inserted drag gap, in left-to-right order;
	 * the objects are reused between rebuilds.
	 */
	List<XtoTFunction> timeFunctions = new Vector<XtoTFunction>();
	JPopupMenu contextualMenu;
	FRWindow window;

	public FRStoryboardUI(FRWindow window) {
		super(window.storyboard, window.getDocumentManager());
		this.window = window;
		contextualMenu = new FRTimelineContextualMenu(window);
		setHeaderVisible(false);
	}

	@Override
	protected void showContextualMenu(Point p) {
		contextualMenu.show(comp, p.x, p.y);
	}

	@Override
	public int getPreferredWidth() {
		Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
		// Must add up the same widths that updateVisualCellBounds assigns; two canvases and one
		// transition give 90 + 90 + 70 = 250.
		int width = 0;
		while (visualTrack.hasNext()) {
			DocumentNode n = visualTrack.next();
			if (n instanceof TransitionCanvas)
				width += transitionSize.width;
			else
				width += imageSize.width;
			width += imageInsets.left + imageInsets.right;
		}
		return width;
	}

	@Override
	protected void paintAudioTracks(Graphics2D g) {
		// Audio rows start below the visual track and each row is h pixels tall.
		int y = getVisualTrackHeight();
		int h = getAudioTrackHeight();
		ListModel[] audioTracks = comp.getAudioTracks();

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (isHeaderVisible()) 
			g2.translate(0, getHeaderHeight());
		
		for (int trackIndex = 0; trackIndex < audioTracks.length; trackIndex++) {
			g2.setColor(new Color(107, 142, 188));
			g2.drawLine(0, y + trackIndex * h, comp.getWidth(), y + trackIndex * h);
			g2.setFont(trackNameFont);
			g2.setColor(new Color(0, 0, 0, 176));
			String name;
			// The last track is the background track; the tracks before it are numbered from 1.
			if (trackIndex == audioTracks.length - 1)
				name = Strings.Get("AudioTrack.BackgroundTrackName");
			else
				name = Strings.Get("AudioTrack.SoundTrackName", trackIndex + 1);
		
			// Baseline = row top + font size + (h - size) / 2 - 2, which roughly centers the label
			// in its row.
			g2.drawString(name, 5,
					y + trackIndex * h + trackNameFont.getSize2D()
							+ (h - trackNameFont.getSize2D()) / 2 - 2);
		}
		
		g2.dispose();
		
		// Passes the original g, so the header translation applied to g2 does not carry over.
		super.paintAudioTracks(g);
	}

	@Override
	protected void updateTimeFunctionAndVisualCellBounds(Edge visualDragEdge, List<DocumentNode> visualNodes, Plan plan) {
		//rebuild the time function and the bounds of nodes in the visual track
		int startingX = 0;
		float startingTime = 0;

		// Gap width is 90 pixels, or 70 when exactly one transition is being dragged.
		int dragSpaceWidth = imageSize.width + imageInsets.left + imageInsets.right;
		if (visualNodes != null && visualNodes.size() == 1 && visualNodes.get(0) instanceof TransitionCanvas) {
			dragSpaceWidth = transitionSize.width + imageInsets.left + imageInsets.right;
		}

		Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
		int functionIndex = 0;
		while (visualTrack.hasNext()) {
			XtoTFunction f = getTimeFunction(functionIndex++);
			
			DocumentNode node = visualTrack.next();

			//if the cell we are currently in is on the left side of the drag's edge, 
			//we add the drag space right before the canvas
			if (plan != null && visualDragEdge != null && 
					visualDragEdge.isLeft() && visualDragEdge.node == node) {
				int endingX = startingX + dragSpaceWidth;

				if (plan instanceof ReorderVisualElementsPlan) {
					ReorderVisualElementsPlan p = (ReorderVisualElementsPlan)plan;

					double d = p.getDurationOfDisplacedVisualNodes(comp.getVisualTreeAnimation().getDocument());
					f.define(startingX, startingTime, endingX, startingTime + d);
					startingTime += d;
				} else 
					f.define(startingX, startingTime, endingX, startingTime);

				startingX = endingX;

				// The gap used up one function, so the node itself needs the next one.
				f = getTimeFunction(functionIndex++);
			}

			float endingTime;
			if (node instanceof VisualCanvas) {
				VisualCanvas vc = (VisualCanvas)node;
				float duration = (float) vc.getDuration();
				// A plan's durations take the place of the stored ones, so the layout previews the
				// planned result.
				if (plan != null)
					duration = (float)plan.getDuration(vc);
				endingTime = startingTime + duration;
			} else if (node instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup)node;
				float duration = (float) vcg.getDuration();
				if (plan != null)
					duration = (float)plan.getDuration(vcg);
				endingTime = startingTime + duration;
			} else 
				throw new RuntimeException("Unexpected node type " + node.getClass().getName());

			// A group takes the bounds of its first canvas; an empty group gets a zero-width span.
			int endingX = updateVisualCellBounds(node, startingX, visualDragEdge != null);
			f.define(startingX, startingTime, endingX, endingTime);
			startingX = endingX;
			startingTime = endingTime;

			//if the cell we are currently in is on the right side of the drag's edge, 
			//we add the drag space right after the canvas
			if (plan != null && visualDragEdge != null && 
					visualDragEdge.isRight() && visualDragEdge.node == node) {
				endingX = startingX + dragSpaceWidth;

				f = getTimeFunction(functionIndex++);
				if (plan instanceof ReorderVisualElementsPlan) {
					ReorderVisualElementsPlan p = (ReorderVisualElementsPlan)plan;

					double d = p.getDurationOfDisplacedVisualNodes(comp.getVisualTreeAnimation().getDocument());
					f.define(startingX, startingTime, endingX, startingTime + d);
					startingTime += d;
				} else 
					f.define(startingX, startingTime, endingX, startingTime);

				startingX = endingX;
			}
		}

		// Drops leftover functions from an earlier, longer layout so that lookups never see stale
		// spans.
		while (functionIndex < timeFunctions.size())
			timeFunctions.remove(functionIndex);
	}

	private XtoTFunction getTimeFunction(int index) {
		// Callers ask for indices in increasing order, so the list only ever grows by one at a
		// time.
		if (timeFunctions.size() <= index) {
			XtoTFunction f = new XtoTFunction();
			timeFunctions.add(f);
			return f;
		} else 
			return timeFunctions.get(index);
	}

	@Override
	protected void paintVisualTrack(Graphics2D g) {
		Iterator<DocumentNode> visualTrack = getVisualTrackIterator();
		while (visualTrack.hasNext()) {
			DocumentNode node = visualTrack.next();
			paintVisualCell(g, node, false);
		}
	}

	/**
	 * A group is drawn as its first canvas with the scene overlay, and an empty group draws
	 * nothing. The thumbnail image comes from a pool and is returned in the finally block.
	 */
	protected void paintVisualCell(Graphics2D g, DocumentNode node, boolean recursiveCall) {
		if (node instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup)node;
			if (vcg.getCanvasCount() > 0) 
				paintVisualCell(g, vcg.getCanvas(0), true);
			return;
		} else if (!isShowingNode(node))
			return;

		int yOffset = isHeaderVisible() ? getHeaderHeight() : 0;
		BufferedImage bi;
		if (node instanceof TransitionCanvas) {
			bi = ImageUtilities.checkoutImage(transitionSize.width, transitionSize.height, 
					BufferedImage.TYPE_INT_ARGB, true);
			// With the default sizes, (60 - 45) / 2 = 7 pixels down.
			yOffset += (imageSize.height - transitionSize.height) / 2; //center vertically within the cell
		} else if (node instanceof VisualCanvas)
			bi = ImageUtilities.checkoutImage(imageSize.width, imageSize.height, 
					BufferedImage.TYPE_INT_ARGB, true);
		else 
			throw new IllegalArgumentException(node.getClass().getName());

		try {
			VisualCanvas vc = (VisualCanvas)node;
			if (vc instanceof TransitionCanvas) {
				TransitionCanvas tc = (TransitionCanvas)vc;
				loadTransitionThumbnail(tc, bi);
			} else
				vc.getThumbnail(bi);
			
			Rectangle cellBounds = getBounds(vc, true);
			Rectangle imageBounds = new Rectangle(cellBounds.x + imageInsets.left, 
					imageInsets.top + yOffset, bi.getWidth(), bi.getHeight());

			// Grows the rectangle by one pixel for the focus ring, then restores it before the
			// image is drawn.
			if (this.isFocused(node)) {
				imageBounds.x--;
				imageBounds.y--;
				imageBounds.width++;
				imageBounds.height++;
				MiscAWT.paintFocus(g, imageBounds);
				imageBounds.x++;
				imageBounds.y++;
				imageBounds.width--;
				imageBounds.height--;

			} 
			g.setColor(Color.white);
			g.fillRect(imageBounds.x, imageBounds.y, bi.getWidth(), bi.getHeight());
			g.drawImage(bi, imageBounds.x, imageBounds.y, null);

			// recursiveCall is true only for a group's first canvas, so the overlay marks scenes;
			// it sits at the bottom-left of the image.
			if (recursiveCall) {
				g.drawImage(sceneOverlay, imageBounds.x, 
					imageBounds.y + bi.getHeight() - sceneOverlay.getHeight(), null);
			}
		} finally {
			ImageUtilities.checkinImage(bi);
		}
	}

	@Override
	protected boolean isDraggingEdgeSupported(Edge edge) {
		// Edge dragging is refused whenever the selection contains visual elements.
		if (selectionContainsVisual())
			return false;
		else
			return super.isDraggingEdgeSupported(edge);
	}

	/**
	 * @return the next horizontal position to start painting elements.
	 */
	protected int updateVisualCellBounds(DocumentNode node, int x, boolean animate) {
		// Groups take their first canvas's bounds; an empty group returns x unchanged.
		if (node instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup)node;
			if (vcg.getCanvasCount() > 0) 
				return updateVisualCellBounds(vcg.getCanvas(0), x, animate);
			return x;
		}

		int yOffset = isHeaderVisible() ? getHeaderHeight() : 0;
		Dimension cellSize;
		if (node instanceof TransitionCanvas) {
			cellSize = transitionSize;
			yOffset += (imageSize.height - transitionSize.height) / 2; //center vertically within the cell
		} else if (node instanceof VisualCanvas)
			cellSize = imageSize;
		else 
			throw new IllegalArgumentException(node.getClass().getName());

		int cellWidth = cellSize.width + imageInsets.left + imageInsets.right;

		// The height always comes from imageSize, so transition cells are as tall as image cells
		// but start 7 pixels lower.
		Rectangle cellBounds = new Rectangle(x, yOffset, cellWidth, 
				imageSize.height + imageInsets.top + imageInsets.bottom); 
		setBounds(node, cellBounds);

		x += cellBounds.width;
		return x;
	}

	@Override
	public int getXForTime(double time) {
		// Negative times are extrapolated from the first span.
		if (time < 0 && timeFunctions.size() > 0) {
			XtoTFunction f = timeFunctions.get(0);
			return f.getXForT(time);
		}

		for (int functionIndex = 0; functionIndex < timeFunctions.size(); functionIndex++) {
			XtoTFunction f = timeFunctions.get(functionIndex);
			// The first matching span wins, so a time on a shared boundary maps to the end of the
			// earlier span.
			if (time >= f.t1 && time <= f.t2) 
				return f.getXForT(time);
		}

		if (timeFunctions.size() == 0)
			return 0;
		// Times past the end are extrapolated from the last span. If that span has zero duration,
		// as a trailing drag gap does, the one before it is used instead.
		XtoTFunction f = timeFunctions.get(timeFunctions.size() - 1);
		if (Math.abs(f.t2 - f.t1) < 1e-7 && timeFunctions.size() > 1)
			f = timeFunctions.get(timeFunctions.size() - 2);
		return f.getXForT(time);
	}

	@Override
	public double getTimeForX(int x) {
		// An x left of the first span clamps to its start time, whereas getXForTime extrapolates.
		if (timeFunctions.size() > 0) {
			XtoTFunction f = timeFunctions.get(0);
			if (x <= f.x1)
				return f.t1;
		}

		for (int functionIndex = 0; functionIndex < timeFunctions.size(); functionIndex++) {
			XtoTFunction f = timeFunctions.get(functionIndex);
			if (x >= f.x1 && x<= f.x2) 
				return f.getTForX(x);
		}

		if (timeFunctions.size() == 0)
			return 0;
		XtoTFunction f = timeFunctions.get(timeFunctions.size() - 1);
		// An x past the last span is extrapolated from it.
		return f.getTForX(x);
	}

	@Override
	protected boolean isFocused(DocumentNode node) {
		//when the play button is playing, we do not use the same focus system. any canvas
		//which currently playing is focused.
		boolean isVisual = node instanceof VisualCanvas || node instanceof VisualCanvasGroup;
		// During playback a visual node counts as focused when the selected time's x falls inside
		// its cell, tested at the cell's vertical center.
		if (isVisual && window.controller.isRunning()) {
			double time = comp.getSelectedTime();
			double x = getXForTime(time);
			Rectangle r = getBounds(node, false);
			return r.contains(x, r.getCenterY());
		} else 
			return super.isFocused(node);
	}

	@Override
	public int getVisualTrackHeight() {
		return imageSize.height + imageInsets.top + imageInsets.bottom;
	}

	/**
	 * The canvas highlighted by the last playback repaint; it is null whenever playback is not
	 * running.
	 */
	private VisualCanvas lastCanvas = null;

	/**
	 * Sets lastCanvas to a new value.
	 */
	@Override
	protected void repaintThumb(float oldTime, float newTime) {
		if (window.controller.isPlaying()) {

			VisualCanvas oldCanvas = getCanvasAt(oldTime);
			VisualCanvas newCanvas = getCanvasAt(newTime);
			// Nothing is repainted while the time stays within the same canvas.
			if (oldCanvas == newCanvas) 
				return;
	
			// The whole component is repainted when playback highlighting starts or when no canvas
			// is at the new time.
			if (lastCanvas == null || newCanvas == null)
				comp.repaint();
			if (lastCanvas != null && newCanvas != null) {
				repaintVisualCell(oldCanvas, false);
				repaintVisualCell(newCanvas, true);
			}
			lastCanvas = newCanvas;
		} else {
			// Leaving playback repaints everything so the playback highlight is cleared before
			// normal thumb painting resumes.
			if (lastCanvas != null)
				comp.repaint();
			super.repaintThumb(oldTime, newTime);
			lastCanvas = null;
		}
	}

	private VisualCanvas getCanvasAt(float time) {
		VisualTreeAnimation anim = comp.getVisualTreeAnimation();
		if (anim == null)
			return null;
		// Returns null when no animation is loaded.
		VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
		VisualCanvas canvas = visualRoot.getCanvasAtTime(time);
		return canvas;
	}

	private void repaintVisualCell(VisualCanvas canvas, boolean scrollTo) {
		if (canvas == null)
			throw new NullPointerException();
		Rectangle r = getBounds(canvas, false);
		if (r != null) {
			if (scrollTo)
				comp.scrollRectToVisible(r);
			// Grows the repaint area by 5 pixels on each side so the focus ring drawn outside the
			// cell is also refreshed.
			r.x -= 5;
			r.y -= 5;
			r.width += 10;
			r.height += 10;
			comp.repaint(r);
		}
	}
}
