package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetLinkAction;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The base of the editors of the links of the selected objects: where a click on them leads (a
 * page, a web or mail address, a file), in which window, after what delay, and the colour of
 * linked text. Text inside a button takes the button's link. Each change is one undoable
 * {@link SetLinkAction}.
 */
public abstract class LinkEditor extends Editor {

	public LinkEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { SetLinkAction.class });
	}

	/** The nodes that keep the links of the selection: a scroll pane's text, a button for the text in it. */
	protected DocumentNode[] getLinkedNodes() {
		// Two texts in one button resolve to the same node; the set keeps that node once and keeps
		// the selection order.
		Set<DocumentNode> set = new LinkedHashSet<DocumentNode>();
		for (DocumentNode n : getSelectionModel().getLeafObjects()) {
			if (!acceptsObject(n))
				continue;
			// A scroll pane keeps no link itself; its text, the first child, keeps the link.
			if (n instanceof VisualScrollPane && n.getChildCount() > 0)
				n = n.getChildAt(0);
			// The loop never stops at the first button, so text inside nested buttons takes the
			// outermost button's link.
			for (DocumentNode p = n.getParent(); p != null; p = p.getParent()) {
				if (p instanceof VisualGroup && ((VisualGroup) p).isButton())
					n = p;
			}
			// Only VisualComponents keep links, which makes the casts in getLinks and change
			// possible.
			if (n instanceof VisualComponent)
				set.add(n);
		}
		return set.toArray(new DocumentNode[set.size()]);
	}

	/** The different links of the selection; none when nothing selected is linked. */
	public Hyperlink[] getLinks() {
		Set<Hyperlink> set = new LinkedHashSet<Hyperlink>();
		for (DocumentNode n : getLinkedNodes()) {
			Hyperlink h = ((VisualComponent) n).getLink();
			if (h != null)
				set.add(h);
		}
		return set.toArray(new Hyperlink[set.size()]);
	}

	/** The different types of the links (see {@link Hyperlink#getType()}). */
	public int[] getLinkTypes(Hyperlink[] links) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		for (Hyperlink h : links)
			set.add(h.getType());
		// When no links are given, the result is an empty array.
		int[] a = new int[set.size()];
		int i = 0;
		for (Integer t : set)
			a[i++] = t;
		return a;
	}

	/**
	 * @param activeOnly true for the delays of the links that follow themselves only
	 * @return the different delays of the links, in seconds
	 */
	public float[] getLinkDelays(Hyperlink[] links, boolean activeOnly) {
		Set<Float> set = new LinkedHashSet<Float>();
		for (Hyperlink h : links) {
			// When activeOnly is false, every link's delay is counted, active or not.
			if (h.isDelayActive() || !activeOnly)
				set.add(h.getDelay());
		}
		float[] a = new float[set.size()];
		int i = 0;
		for (Float d : set)
			a[i++] = d;
		return a;
	}

	/** The different windows the links of the selection open in, of those that name one. */
	public String[] getLinkTargets() {
		Set<String> set = new LinkedHashSet<String>();
		for (Hyperlink h : getLinks()) {
			if (h.getTarget() != null)
				set.add(h.getTarget());
		}
		return set.toArray(new String[set.size()]);
	}

	/** The different colours of linked text, of the links that have one. */
	public Color[] getLinkColors(Hyperlink[] links) {
		Set<Color> set = new LinkedHashSet<Color>();
		for (Hyperlink h : links) {
			if (h.getColor() != null)
				set.add(h.getColor());
		}
		return set.toArray(new Color[set.size()]);
	}

	/**
	 * Links the selection to a target: a {@link Hyperlink}, a page ({@link VisualCanvas}), a
	 * {@link File}, a web address or a mail address (String); null removes the links.
	 */
	public void setLink(Object target) {
		Hyperlink link;
		if (target == null || target instanceof Hyperlink) {
			link = (Hyperlink) target;
		} else if (target instanceof VisualCanvas) {
			link = new Hyperlink((VisualCanvas) target);
		} else if (target instanceof File) {
			link = new Hyperlink((File) target);
		} else {
			// Any other target is read as an address through its toString.
			String s = target.toString().trim();
			// Text with '@' after its first character and no ':' becomes a mail link. Text that
			// already has a scheme contains a colon and is left as it is, and text starting with
			// '@' is not treated as mail.
			if (s.indexOf('@') > 0 && s.indexOf(':') == -1)
				s = "mailto:" + s;
			link = new Hyperlink(s);
		}
		DocumentNode[] nodes = getLinkedNodes();
		ActionManager am = appFrame.getActionManager();
		// The link is built first, but nothing is performed when no selected node can keep a link.
		if (am == null || nodes.length == 0)
			return;
		try {
			SetLinkAction a = new SetLinkAction(am.newActionContext(), nodes, link, null);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** The window web links open in ("_self", "_blank"). */
	public void setLinkTarget(String target) {
		change(target, null, null, null, null);
	}

	/** The seconds after which a published page follows the links by itself. */
	public void setLinkDelay(float seconds, Object eventKey) {
		change(null, Float.valueOf(seconds), null, null, eventKey);
	}

	/** Whether a published page follows the links by itself after their delay. */
	public void setLinkDelayActive(boolean b) {
		change(null, null, Boolean.valueOf(b), null, null);
	}

	/** The colour of linked text. */
	public void setLinkColor(Color color, Object eventKey) {
		change(null, null, null, color, eventKey);
	}

	/**
	 * Changes a setting of each link, leaving the others (null ones) as they are. Only web and
	 * mail links carry these settings; the other links stay as they are.
	 */
	private void change(String target, Float delay, Boolean delayActive, Color color, Object eventKey) {
		ActionManager am = appFrame.getActionManager();
		if (am == null)
			return;
		List<Action> actions = new ArrayList<Action>();
		try {
			for (DocumentNode n : getLinkedNodes()) {
				Hyperlink h = ((VisualComponent) n).getLink();
				// Only web and mail links (a String object) are rebuilt; nodes linked to a page or
				// a file, and nodes with no link, are skipped.
				if (h == null || !(h.getObject() instanceof String))
					continue;
				// Underlining has no parameter here, so each link always keeps its own
				// underlining.
				Hyperlink changed = new Hyperlink((String) h.getObject(), target != null ? target : h.getTarget(),
						delay != null ? delay : h.getDelay(), delayActive != null ? delayActive : h.isDelayActive(),
						color != null ? color : h.getColor(), h.isUnderline());
				// Each node gets its own action because the nodes' links can differ in every other
				// setting.
				actions.add(new SetLinkAction(am.newActionContext(), new DocumentNode[] { n }, changed, eventKey));
			}
			// When no link carries these settings, no action is recorded.
			if (actions.isEmpty())
				return;
			// With several actions they are wrapped, so the whole change is one undo step.
			Action a = actions.size() == 1 ? actions.get(0) : new CombinedAction(am.newActionContext(), actions.toArray(new Action[actions.size()]));
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}
}
