package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.raster.looks.Look;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Dresses the selected members' pictures with a look (a border, a mask, a soft edge, a shadow or
 * a reflection; see {@link Look}): one of the looks offered in {@link #looks}, or single
 * settings. The subclasses give the controls.
 */
public abstract class LookEditor extends Editor {
	/** The parts of a look, as its property names begin. */
	static final String[] PARTS = { "border", "mask", "edge", "effect", "transform" };
	/** Every property of a look's parts. */
	static final String[] KEYS = { "border-active", "border-width", "border-color", "mask-active", "mask-shape", "mask-corner",
			"edge-active", "edge-width", "effect-active", "effect-type", "effect-offset", "effect-blur", "effect-opacity", "effect-color",
			"transform-perspective-active" };
	/** The property naming a look offered (its key in the strings table). */
	static final String NAME = "name";

	/** The looks offered. */
	protected final Vector<Look> looks = new Vector<Look>();

	public LookEditor(ApplicationFrame<?> frame) {
		super(frame);
		looks.add(look("border", "border-active", true, "border-width", 4f, "border-color", Color.black));
		looks.add(look("frame", "border-active", true, "border-width", 8f, "border-color", Color.white, "effect-active", true,
				"effect-type", "drop"));
		looks.add(look("oval", "mask-active", true, "mask-shape", "oval"));
		looks.add(look("rounded", "mask-active", true, "mask-shape", "roundrect", "mask-corner", 20f));
		looks.add(look("softEdge", "edge-active", true, "edge-width", 10f));
		looks.add(look("softOval", "mask-active", true, "mask-shape", "oval", "edge-active", true, "edge-width", 12f));
		looks.add(look("shadow", "effect-active", true, "effect-type", "drop"));
		looks.add(look("reflection", "effect-active", true, "effect-type", "reflection"));
		looks.add(look("roundedShadow", "mask-active", true, "mask-shape", "roundrect", "mask-corner", 20f, "border-active", true,
				"border-width", 3f, "border-color", Color.black, "effect-active", true, "effect-type", "drop"));
	}

	/** A look of those properties (names and values, in turn), named "LookEditor.look.&lt;name&gt;". */
	private static Look look(String name, Object... properties) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(NAME, "LookEditor.look." + name);
		// Names and values come in pairs: an odd count throws ArrayIndexOutOfBounds, and a later
		// duplicate name overwrites an earlier one.
		for (int i = 0; i < properties.length; i += 2)
			map.put((String) properties[i], properties[i + 1]);
		return new Look(map);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	/** The look of the leading selected member in that mouse state, or null. */
	public Look getLook(VisualMember.MouseState state) {
		DocumentNode lead = selectionModel.getLeadingSelection();
		return lead instanceof VisualMember ? ((VisualMember) lead).getLook(state) : null;
	}

	/** Gives the selected members the parts of the look (their colour filters are kept). */
	public void setLook(Look look, Object eventKey) {
		// Every key of KEYS is taken, and nothing outside KEYS changes, which is why colour
		// filters are kept.
		setLook(look, PARTS, eventKey);
	}

	/**
	 * Gives the selected members some parts of the look.
	 * 
	 * @param parts the parts taken: "border", "mask", "edge", "effect", "transform"
	 */
	public void setLook(Look look, String[] parts, Object eventKey) {
		Map<String, Object> changes = new HashMap<String, Object>();
		for (String key : KEYS) {
			// A key's part is the text before its first '-'. For example, "effect-blur" belongs to
			// "effect". A key without '-' would make substring throw.
			if (Arrays.asList(parts).contains(key.substring(0, key.indexOf('-'))))
				changes.put(key, look.getProperty(key));
		}
		setProperties(changes, eventKey, false);
	}

	/**
	 * Sets properties of the selected members' looks, as one undoable action.
	 * 
	 * @param properties names and values (a null value removes one)
	 * @param eventKey the gesture the change belongs to, or null
	 * @param bufferLocally whether the change is held with the following ones of the gesture
	 *            until the gesture ends
	 */
	public void setProperties(Map<String, ?> properties, Object eventKey, boolean bufferLocally) {
		List<DocumentNode> members = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection()) {
			// The instanceof check stays even if a subclass widens acceptsObject, so the casts in
			// LookAction cannot fail.
			if (acceptsObject(n) && n instanceof VisualMember)
				members.add(n);
		}
		ActionManager am = appFrame.getActionManager();
		if (members.isEmpty() || am == null)
			return;
		try {
			Action a = new LookAction(am.newActionContext(), members.toArray(new DocumentNode[members.size()]), properties, eventKey);
			a.setBufferedLocally(bufferLocally);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Looks are changed by this editor and by others (the shadow and filter editors): any action on a selected object refreshes it. */
	public UpdateModel createUpdateModel() {
		return new UpdateModel(this) {
			public boolean isUpdateNeeded(Action action) {
				List<DocumentNode> selection = Arrays.asList(getSelection());
				// With a null context and all false, each changed object that is still known is
				// tested against the current selection.
				for (DocumentNode n : action.getChangedObjects(null, false)) {
					if (selection.contains(n))
						return true;
				}
				return false;
			}
		};
	}

	/** Changes properties of members' default looks; undo gives each its old look. */
	static class LookAction extends Action {
		private static final long serialVersionUID = 1L;
		private final HashMap<String, Object> changes;
		private transient Look[] old;

		LookAction(InitiatingActionContext context, DocumentNode[] members, Map<String, ?> changes, Object eventKey) throws LockedException {
			super(context, members, eventKey);
			// The map is copied, so later changes to the caller's map do not reach this action.
			this.changes = new HashMap<String, Object>(changes);
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			// Consecutive actions with the same property names and the same members, in the same
			// order, can be merged, so a gesture's steps become one undo step.
			return ((LookAction) earlierAction).changes.keySet().equals(changes.keySet())
					&& Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] n = getChangedObjects(context);
			// The old looks are recorded only on the first doWork and cloned, so a redo and later
			// edits leave them unchanged.
			if (old == null) {
				old = new Look[n.length];
				for (int i = 0; i < n.length; i++)
					old[i] = ((VisualMember) n[i]).getLook(VisualMember.MouseState.DEFAULT).clone();
			}
			for (DocumentNode node : n) {
				VisualMember m = (VisualMember) node;
				// A changed clone is set rather than the current Look edited in place; only the
				// DEFAULT mouse state changes.
				Look l = m.getLook(VisualMember.MouseState.DEFAULT).clone();
				l.setProperties(changes);
				m.setLook(VisualMember.MouseState.DEFAULT, l);
			}
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] n = getChangedObjects(context);
			for (int i = 0; i < n.length; i++)
				((VisualMember) n[i]).setLook(VisualMember.MouseState.DEFAULT, old[i]);
		}
	}

	/**
	 * Draws a look in a list as a sample picture dressed with it, fitted in a square cell, with
	 * the look's name as its tooltip.
	 */
	public static class LookRenderer extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = 1L;
		private final int size;
		/**
		 * Icons are cached by Look instance, not by equals; the cache is never cleared, so a Look
		 * changed after its first drawing keeps its old icon.
		 */
		private final Map<Look, ImageIcon> icons = new IdentityHashMap<Look, ImageIcon>();

		/** @param size the side of a cell, in pixels */
		public LookRenderer(int size) {
			this.size = size;
			setHorizontalAlignment(SwingConstants.CENTER);
			setOpaque(true);
			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}

		private ImageIcon getIcon(Look look) {
			ImageIcon icon = icons.get(look);
			if (icon == null) {
				int side = 100;
				// The sample is 100 by 75 pixels.
				BufferedImage sample = new BufferedImage(side, side * 3 / 4, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = sample.createGraphics();
				g.setPaint(new GradientPaint(0, 0, new Color(0x6fa8dc), 0, side * 3 / 4, new Color(0x93c47d)));
				g.fillRect(0, 0, side, side * 3 / 4);
				g.setColor(new Color(0xf1c232));
				g.fillOval(side * 3 / 5, side / 10, side / 4, side / 4);
				g.dispose();
				BufferedImage dressed = look.apply(sample);
				// The dressed picture is fitted within size - 6 pixels. For example, with size 60
				// and a 100×75 picture, k = 0.54, which gives 54×40.
				double k = (size - 6.0) / Math.max(dressed.getWidth(), dressed.getHeight());
				// At least 1 pixel each way: a cell of 6 or less gives a zero or negative k, and
				// BufferedImage refuses a zero side.
				int w = Math.max(1, (int) (dressed.getWidth() * k)), h = Math.max(1, (int) (dressed.getHeight() * k));
				BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				g = small.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(dressed.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
				g.dispose();
				icon = new ImageIcon(small);
				icons.put(look, icon);
			}
			return icon;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Look look = (Look) value;
			setIcon(getIcon(look));
			Object name = look.getProperty(NAME);
			// NAME holds a key of the strings table, not the text shown.
			setToolTipText(name == null ? null : Strings.Get(name.toString()));
			setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			return this;
		}
	}
}
