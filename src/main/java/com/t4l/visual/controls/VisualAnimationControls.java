/*
 * Draws a play or pause button over each selected movie member that shows its controls, and starts
 * or pauses that movie when its button is pressed. Both paint and mousePressed walk the current
 * selection and place the button through getButton, so the square drawn and the square hit always
 * match. The set of playing members picks both the icon and what the next press does.
 */
package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A play button on each selected movie that shows its controls: a click plays the movie in place
 * (repainting the view), another pauses it.
 */
public class VisualAnimationControls extends VisualComponentControls {
	private final VisualCanvasPanel panel;
	/**
	 * Members started here and not yet paused; weak keys mean this set alone does not keep a
	 * member in memory.
	 */
	private final Set<VisualAnimationMember> playing = Collections.newSetFromMap(new WeakHashMap<VisualAnimationMember, Boolean>());

	public VisualAnimationControls(VisualCanvasPanel panel, DocumentEditor editor) {
		super(editor);
		this.panel = panel;
	}

	/** The button, at the bottom left of the movie, at its size on screen. */
	private static Rectangle2D getButton(VisualAnimationMember m, double scale) {
		Rectangle2D b = m.getBounds();
		// Twice a handle's screen size, turned into canvas units: at zoom 2 the side is 16 / 2 = 8
		// canvas units, which is still 16 pixels on screen.
		double s = 2 * HANDLE_SIZE / scale;
		return new Rectangle2D.Double(b.getX(), b.getMaxY() - s, s, s);
	}

	public void paint(Graphics2D g, double scale) {
		for (DocumentNode n : editor.getSelectionModel().getSelection()) {
			if (!(n instanceof VisualAnimationMember) || !((VisualAnimationMember) n).isShowingControls())
				continue;
			Rectangle2D r = getButton((VisualAnimationMember) n, scale);
			g.setColor(new Color(0, 0, 0, 160));
			g.fill(r);
			g.setColor(Color.white);
			double x = r.getX(), y = r.getY(), s = r.getWidth();
			// A playing member shows two pause bars and any other member a play triangle, both
			// laid out as fractions of the square's side.
			if (playing.contains(n)) {
				g.fill(new Rectangle2D.Double(x + s * .25, y + s * .2, s * .18, s * .6));
				g.fill(new Rectangle2D.Double(x + s * .57, y + s * .2, s * .18, s * .6));
			} else {
				GeneralPath triangle = new GeneralPath();
				triangle.moveTo(x + s * .3, y + s * .2);
				triangle.lineTo(x + s * .8, y + s * .5);
				triangle.lineTo(x + s * .3, y + s * .8);
				triangle.closePath();
				g.fill(triangle);
			}
		}
	}

	public boolean mousePressed(Point2D p, double scale, int modifiers) {
		for (DocumentNode n : editor.getSelectionModel().getSelection()) {
			if (n instanceof VisualAnimationMember && ((VisualAnimationMember) n).isShowingControls()
					&& getButton((VisualAnimationMember) n, scale).contains(p)) {
				VisualAnimationMember m = (VisualAnimationMember) n;
				// remove returns true only if the member was playing, so this one call both tests
				// and clears the playing state.
				if (playing.remove(m)) {
					m.pause();
				} else {
					// The member gets the view's repaint target before it starts, so its frames
					// show in place.
					m.setRepaintable(panel.getRepaintable());
					m.start();
					playing.add(m);
				}
				panel.repaint();
				// Returning true takes the press and the drag that follows.
				return true;
			}
		}
		return false;
	}
}
