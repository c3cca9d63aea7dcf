/*
 * Draws the animation timeline, with a time ruler in the header and a track of frame thumbnails
 * whose widths are proportional to their durations. All conversions between pixels and time go
 * through timeFunction, which updateTimeFunctionAndVisualCellBounds rebuilds from the zoom client
 * property, so cell bounds, tick marks, scrolling and preferred width all follow the same scale.
 * Changing the zoom fires zoomListener, which relayouts the component and its viewport parent.
 * Changing the selected time fires timeListener, which scrolls the view to that time.
 * paintHeaderBackground picks the tick spacing and stores it in currentIncrement, which
 * getTickMarks later reads.
 */
package com.t4l.frames;

import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.math.LinearFunction;
import com.t4l.math.MathG;
import com.t4l.plaf.VisualTreeAnimationComponentUI;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.UIManager;

public class FRTimelineUI extends VisualTreeAnimationComponentUI {

	protected static final String ZOOM_KEY = "FramesTimelineUI.zoomKey";

	/**
	 * Maps an x coordinate to a time through evaluate, and a time to an x coordinate through
	 * evaluateInverse; it is null until installUI lays out the track.
	 */
	LinearFunction timeFunction;
	JPopupMenu contextualMenu;

		
	/**
	 * Scrolls so the selected time's x is visible with a margin of up to 50 pixels on each side;
	 * for narrow components the margin is half the width, so the margin rectangle never exceeds
	 * the component.
	 */
	PropertyChangeListener timeListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
		int threshold = Math.min(50, comp.getWidth()/2);
			double d = comp.getSelectedTime();
			int x = getXForTime(d);
			Rectangle r = new Rectangle(x - threshold, 0, 2 * threshold, 4);
			comp.scrollRectToVisible(r);
		}
		
	};
	/**
	 * The parent, presumably the viewport, is invalidated and validated so that a new preferred
	 * width, which depends on zoom through getXForTime, takes effect right away.
	 */
	PropertyChangeListener zoomListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
			buttonsDirty = true;
			comp.invalidate();
			comp.repaint();
			
			comp.getParent().invalidate();
			comp.getParent().validate();
			
		}
		
	};
	public FRTimelineUI(FRWindow window) {
		super(window.timeline, window.getDocumentManager());
		contextualMenu = new FRTimelineContextualMenu(window);
	}
	public void installUI(JComponent jc) {
		super.installUI(jc);
		comp.addPropertyChangeListener(ZOOM_KEY, zoomListener);		
		comp.addPropertyChangeListener("treeAnimation.selectedTime", timeListener);
		// Builds timeFunction before anything can paint, because paint and hit-testing code
		// dereferences it.
		updateTimeFunctionAndVisualCellBounds(null, null, null);
	}
	protected void showContextualMenu(Point p) {
		contextualMenu.show(comp, p.x, p.y);		
	}
	/**
	 * Lays the track cells out left to right, each width being its duration in pixels, with
	 * durations taken from plan when one is given. During a drag, a gap the size of the dragged
	 * nodes' total duration opens before or after the node under visualDragEdge. For example, with
	 * durations 2 and 3, dragged nodes totalling 1.5, and the left edge on the second node, the
	 * cells span times 0–2 and 3.5–6.5.
	 */
	protected void updateTimeFunctionAndVisualCellBounds(Edge visualDragEdge, List<DocumentNode> visualNodes, Plan plan) {
		float z = getZoom();
		// The function passes through x=0 at time 0 and x=1000·z²+5 at time 1, so zoom 0 still
		// gives 5 pixels per unit and the default zoom 0.305 gives about 98.
		timeFunction = new LinearFunction(0.0, 0.0, 1000 * z * z + 5, 1.0);
		double startTime = 0;
		int h = getVisualTrackHeight();
		int yOffset = isHeaderVisible() ? getHeaderHeight() : 0;
		double draggedDuration = 0;
		Iterator<DocumentNode> i = visualNodes == null ? null : visualNodes.iterator();
		while(i != null && i.hasNext()) {
			DocumentNode t = i.next();
			if(t instanceof VisualCanvas) {
				VisualCanvas vc = (VisualCanvas) t;
				double duration = vc.getDuration();
				if(plan != null) 
					duration = plan.getDuration(vc);
				draggedDuration += duration;
			} else {
				VisualCanvasGroup vcg = (VisualCanvasGroup) t;
				double duration = vcg.getDuration();
				if(plan != null) 
					duration = plan.getDuration(vcg);
				draggedDuration += duration;				
				
			}	
		}		
		
		Iterator<DocumentNode> i2= getVisualTrackIterator();		
		while(i2.hasNext()) {
			DocumentNode n = i2.next();
			if(plan != null && visualDragEdge != null && visualDragEdge.isLeft() && visualDragEdge.node == n) {
				startTime += draggedDuration;
			}
			double endTime;
			if(n instanceof VisualCanvas) {
				VisualCanvas vc = (VisualCanvas) n;
				double duration = vc.getDuration();
				if(plan != null) 
					duration = plan.getDuration(vc);
				endTime = startTime + duration;
			} else if(n instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup) n;
				double duration = vcg.getDuration();
				if(plan != null) 
					duration = plan.getDuration(vcg);
				endTime = startTime + duration;
			} else
				throw new RuntimeException("unexpected class " + n.getClass().getName());

			int startX = getXForTime(startTime);
			int endX = getXForTime(endTime);
			Rectangle r = new Rectangle(startX, visualInsets.top + yOffset, endX - startX, h - visualInsets.top - visualInsets.bottom);
			setBounds(n, r);
			startTime = endTime;
			if(plan != null && visualDragEdge != null && visualDragEdge.isRight() && visualDragEdge.node == n) {
				startTime += draggedDuration;
			}			
		}
		

	}
	public void uninstallUI(JComponent jc) {
		super.uninstallUI(jc);
		comp.removePropertyChangeListener(ZOOM_KEY, zoomListener);
		comp.removePropertyChangeListener("treeAnimation.selectedTime", timeListener);
	}	
	/**
	 * Candidate ruler spacings in time units, in ascending order; paintHeaderBackground uses the
	 * first one at least 49 pixels wide for major ticks and the one before it for minor ticks.
	 */
	static float[] increments = new float[] {
		0.01f,
		0.05f,
		0.10f,
		0.50f,
		1.f,
		5.f,
		10.f,
		30.f,
	};
	
	static Color tickColorMajor = new Color(87, 125, 174);
	static Color tickColorMinor = new Color(110, 139, 165);
	static Font headerFont = UIManager.getFont("TableHeader.font");
		

	/**
	 * Index into increments chosen during the last header paint; getTickMarks depends on that
	 * paint having run.
	 */
	protected transient int currentIncrement = 1;
	/**
	 * Collects the rounded x positions of minor ticks across the visible viewport rectangle;
	 * because it is a set, ticks that round to the same pixel are merged. Index 0 is used when no
	 * smaller increment exists.
	 */
	protected Set<Integer> getTickMarks() {
		Set<Integer> set = new HashSet<Integer>();
		JViewport view = (JViewport) comp.getParent();
		Rectangle rect = view.getViewRect();
		double t0 = getTimeForX(rect.x);
		double t1 = getTimeForX(rect.x + rect.width);

		int i = currentIncrement - 1;
		if(i < 0)
			i = 0;
		double time = t0 % increments[i];
		time = Math.floor(time) * increments[i];

		while(time < t1) {
			set.add(new Integer(getXForTime(time)));
			time += increments[i];			
		}

		return set;
	}
	

	protected void paintHeaderBackground(Graphics2D g) {
		super.paintHeaderBackground(g);
		VisualTreeAnimation anim = comp.getVisualTreeAnimation();
		if(anim == null)
			return;
		g = (Graphics2D) g.create();
		int y = getHeaderHeight() + 1;
		int chosenIncrementX = -1;
		// At the default scale of about 98 pixels per unit, 0.01 through 0.1 are under 49 pixels
		// and 0.5 gives about 49.01, so index 3 is chosen and minor ticks fall every 0.1.
		for(int i = 0; i < increments.length && chosenIncrementX == -1; i++) {
			double space = timeFunction.evaluateInverse(increments[i]);
			if(space >= 49 )
				chosenIncrementX = i;
		}
		currentIncrement = chosenIncrementX;
		double t = 0;
		// The ruler runs to the longer of the animation and the time at the component's right
		// edge, so ticks fill the whole width even for short animations.
		double d = Math.max(anim.getVisualCanvasGroup().getDuration(), timeFunction.evaluate(comp.getWidth()));
		g.setColor(tickColorMinor);
		g.setStroke(new BasicStroke(1));
		
		while(t < d && currentIncrement > 0) {
			int x = MathG.roundInt(timeFunction.evaluateInverse(t));
			g.drawLine(x, y, x, comp.getHeight());
			t += increments[currentIncrement - 1];
		}

		t = 0;
		g.setStroke(new BasicStroke(2));
		JViewport viewport = (JViewport) comp.getParent();
		Rectangle viewRect = viewport.getViewRect();
		g.setFont(headerFont);
		while(t < d) {
			int x = MathG.roundInt(timeFunction.evaluateInverse(t));

			// Labels are drawn only for ticks strictly inside the visible rectangle, while tick
			// lines are drawn along the full ruler.
			if(x > viewRect.x && x < viewRect.x + viewRect.width) {
				String s = formatTime(t);
				Rectangle2D r = g.getFontMetrics().getStringBounds(s, g);
				g.setColor(Color.black);
				g.drawString(s, (float)(x - r.getWidth() / 2), (float)r.getHeight() - 1);
			}
			g.setColor(tickColorMajor);
			g.drawLine(x, y, x, comp.getHeight());
			t += increments[currentIncrement];
		}

		g.dispose();
		
	}
	public int getHeaderHeight() {
		return headerFont.getSize() + 4;
	}
	private Insets visualInsets = new Insets(2, 0, 2, 0);
	

	/**
	 * Unselected cells are painted first, then the focus outline around the union of the selected
	 * cells, and then the selected cells again on top, so the outline surrounds the selected
	 * thumbnails without covering them.
	 */
	protected void paintVisualTrack(Graphics2D g) {
		Area selectedVisualCells = new Area();
		Iterator<DocumentNode> i = getVisualTrackIterator();
		while(i.hasNext()) {
			DocumentNode n = i.next();
			Rectangle r = getBounds(n, true);
			if(comp.getSelectionModel().contains(n))
				selectedVisualCells.add(new Area(getBounds(n, true)));
			else
				paintVisualCell(g, n, r, false);
		}
		if(!selectedVisualCells.isEmpty())
			MiscAWT.paintFocus(g, selectedVisualCells);

		i = getVisualTrackIterator();
		while(i.hasNext()) {
			DocumentNode n = i.next();
			if(comp.getSelectionModel().contains(n)) {
				Rectangle r = getBounds(n, true);
				paintVisualCell(g, n, r, false);			
			}
		}
		
	}
	/**
	 * A non-empty group is drawn as its first canvas with recursiveCall set, which adds the scene
	 * overlay strip along the bottom; an empty group is left as the white fill. The thumbnail is
	 * rendered at track height minus insets (56 pixels) with width scaled to the canvas aspect, so
	 * a 400×200 canvas gives a 112×56 image.
	 */
	protected void paintVisualCell(Graphics2D g, DocumentNode node, Rectangle r, boolean recursiveCall) {

		g.setColor(Color.white);
		g.fillRect(r.x, r.y, r.width, r.height);
		
		if(node instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup) node;
			if(vcg.getCanvasCount() > 0) {
				VisualCanvas canvas = vcg.getCanvas(0);
				paintVisualCell(g, canvas, r, true);
				return;
			}
		}
		if(!isShowingNode(node))
			return;
		
		if(node instanceof VisualCanvas) {
		int height = getVisualTrackHeight() - visualInsets.top - visualInsets.bottom;
		VisualCanvas vc = (VisualCanvas) node;
		int width = MathG.roundInt(vc.getWidth() * height / vc.getHeight());
		
			BufferedImage bi = ImageUtilities.checkoutImage(width, height);
			try {
				VisualCanvas vc1 = (VisualCanvas) node;
				if(vc1 instanceof TransitionCanvas) {
					TransitionCanvas tc = (TransitionCanvas) vc1;
					loadTransitionThumbnail(tc, bi);
				} else 
					vc1.getThumbnail(bi);
				int x;
				int y;
				// A thumbnail wider than the cell is anchored at the cell's left edge and cropped;
				// a narrower one is centred. The copy is 1:1, since source and destination are
				// both r.width by r.height.
				if(bi.getWidth() > r.width) {
					x = r.x;
					y = r.y;
				} else {
					x = r.x + r.width/2 - bi.getWidth()/2;
					y = r.y;
				}
				g.drawImage(bi, x, y, r.width + x, y + r.height, 0, 0, r.width, r.height, null);
				if(recursiveCall) {
					int imgWidth = Math.min(sceneOverlay.getWidth(), r.width);
					g.drawImage(sceneOverlay, x, y + bi.getHeight() - sceneOverlay.getHeight(), 
							imgWidth + x, y + bi.getHeight(), 0, 0, imgWidth , sceneOverlay.getHeight(), null);				
				}
			} finally {
				// The pooled image is always returned, even if thumbnail rendering throws.
				ImageUtilities.checkinImage(bi);
			}
			g.setColor(Color.gray);
			g.drawRect(r.x, r.y, r.width, r.height);

		} else
			throw new IllegalArgumentException(node.getClass().getName());
	}
			
		
	
	public double getTimeForX(int x) {
		return timeFunction.evaluate(x);
	}
	public int getVisualTrackHeight() {
		return 60;
	}

	public int getXForTime(double time) {
		return MathG.roundInt(timeFunction.evaluateInverse(time));
	}
	public void setPaintingThumbTime(boolean b) {		
	}
	
	/**
	 * Storing the value as a client property fires zoomListener, which triggers the relayout;
	 * values outside 0–1 are rejected before anything changes.
	 */
	public void setZoom(float d) {
		if (d < 0 || d > 1)
			throw new TechnicalException("zoom (" + d +") must be within [0, 1]");
		comp.putClientProperty(ZOOM_KEY, new Float(d));
	}
	public float getZoom() {
		Number n = (Number) comp.getClientProperty(ZOOM_KEY);
		// Default zoom used before any setZoom call.
		if(n == null)
			return .305f;
		else
			return n.floatValue();
	}
	
	/**
	 * The width covers the whole animation at the current scale, which is what lets the viewport
	 * scroll the full timeline; it is 400 when no animation is loaded.
	 */
	public int getPreferredWidth() {
		VisualTreeAnimation anim = comp.getVisualTreeAnimation();
		if(anim == null)
			return 400;
		else
			return getXForTime(anim.getVisualCanvasGroup().getDuration());
	}

}
