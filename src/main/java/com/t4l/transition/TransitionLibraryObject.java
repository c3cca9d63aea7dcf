/*
 * Presents transitions as entries of a library panel: a Folder whose children are rebuilt from
 * TransitionManager's list on every listing, and one TransitionObject per transition. Each entry
 * lazily makes a single label whose preview comes from createPreview, falling back to the label's
 * usual picture when that returns null. Child counts and searches both go through listChildren, so
 * a leaf reports none.
 */
package com.t4l.transition;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryQuery;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The transitions as a library lists them: a folder of them, and each one. */
public abstract class TransitionLibraryObject implements ResourceObject {
	private final ResourceObject parent;
	/**
	 * Set by Folder to the transition's index in the manager's order.
	 */
	private int weight;
	/**
	 * Made once, under this object's lock, by getResourceLabel.
	 */
	private ResourceLabel label;

	TransitionLibraryObject(ResourceObject parent) {
		this.parent = parent;
	}

	public ResourceObject getParentObject() {
		return parent;
	}

	public LibraryPanel.Directory getDirectory() {
		return LibraryPanel.Directory.TRANSITIONS;
	}

	public boolean isMissing() {
		return false;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public Comparator getSortOrderForChildren() {
		return SortedListModel.DEFAULT_COMPARATOR;
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		return new ResourceObject[0];
	}

	public int getChildCount() {
		// For a Folder this builds a full array of new child objects just to count them.
		return listChildren(null, null).length;
	}

	/**
	 * Checks only the names of the children that listChildren returns; a leaf yields an empty
	 * array.
	 */
	public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
		List<ResourceObject> found = new ArrayList<ResourceObject>();
		for (ResourceObject r : listChildren(null, cancellable)) {
			if (query.matches(r.getName()))
				found.add(r);
		}
		return found.toArray(new ResourceObject[found.size()]);
	}

	/** Nothing is placed: a transition goes between frames, not on a page. */
	public void createVisualMember(WebBlenderFrame frame, Point2D location) {
	}

	public synchronized ResourceLabel getResourceLabel() {
		if (label == null) {
			label = new LibraryFileLabel(this, null) {
				private static final long serialVersionUID = 1L;

				// Runs on each call, so a TransitionObject repaints its preview every time it is
				// asked.
				public BufferedImage getPreview() {
					BufferedImage bi = createPreview();
					return bi == null ? super.getPreview() : bi;
				}
			};
		}
		return label;
	}

	/** The picture the library shows, or null for the usual icon. */
	BufferedImage createPreview() {
		return null;
	}

	public String toString() {
		return getName();
	}

	/** The folder of all the transitions. */
	public static class Folder extends TransitionLibraryObject {
		public Folder() {
			super(null);
		}

		public String getName() {
			return Strings.Get("library.transitions");
		}

		public Object getObject() {
			return null;
		}

		public boolean isResourceContainer() {
			return true;
		}

		public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
			// Each call makes new TransitionObject instances, so two listings never share objects.
			Transition[] t = TransitionManager.getTransitions();
			ResourceObject[] r = new ResourceObject[t.length];
			for (int a = 0; a < t.length; a++) {
				r[a] = new TransitionObject(t[a], this);
				// The weight is the list index; for example, the third transition gets weight 2.
				r[a].setWeight(a);
			}
			return r;
		}
	}

	/** One transition; its picture shows it halfway from a light page to a dark one. */
	public static class TransitionObject extends TransitionLibraryObject {
		private final Transition transition;

		public TransitionObject(Transition transition) {
			this(transition, null);
		}

		TransitionObject(Transition transition, ResourceObject parent) {
			super(parent);
			this.transition = transition;
		}

		public String getName() {
			return transition.toString();
		}

		public Object getObject() {
			return transition;
		}

		public boolean isResourceContainer() {
			return false;
		}

		BufferedImage createPreview() {
			// Two 64×48 gradient pages: a light one to leave and a dark blue one to arrive at.
			BufferedImage from = page(new Color(0xf4f0e0), new Color(0xc8c0a0)), to = page(new Color(0x3060a0), new Color(0x102040));
			BufferedImage bi = new BufferedImage(from.getWidth(), from.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			// Progress .5 with the transition's default option draws the midpoint of the change
			// onto an image the size of the pages.
			transition.paint(g, from, to, .5f, transition.getDefaultOption());
			g.dispose();
			return bi;
		}

		private static BufferedImage page(Color top, Color bottom) {
			BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			// The gradient runs from y=0 to y=48, so it spans the page's full height.
			g.setPaint(new GradientPaint(0, 0, top, 0, 48, bottom));
			g.fillRect(0, 0, 64, 48);
			g.dispose();
			return bi;
		}
	}
}
