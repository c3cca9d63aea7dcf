package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.animation.VisualAnimationMember;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base of the editors of an animation member (a movie on a page): whether it loops, shows its
 * controls and plays by itself.
 */
public abstract class AnimationMemberEditor extends Editor {
	/** The values an animation member keeps its settings in. */
	static final String LOOPING_KEY = "looping", CONTROLS_KEY = "showing-controls", AUTOPLAY_KEY = "autoplay";

	public AnimationMemberEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualAnimationMember;
	}

	@Override
	public boolean acceptsSelection() {
		// Exactly one member, and it is not locked.
		return getSelection().length == 1 && acceptsAllInSelection(false);
	}

	/** The selected animation member, or null. */
	public VisualAnimationMember getAnimation() {
		VisualAnimationMember[] a = getSelectionModel().getSelection(VisualAnimationMember.class);
		// The first selected member. The others are ignored, though acceptsSelection lets this
		// editor show for one member only.
		return a.length == 0 ? null : a[0];
	}

	public UpdateModel createUpdateModel() {
		// The editor refreshes when an action sets any of the three values.
		return new DefaultUpdateModel(this, new String[] { LOOPING_KEY, CONTROLS_KEY, AUTOPLAY_KEY });
	}

	/** Gives the animation members selected in the editor the settings, as one undoable action. */
	public static void setAnimationSettings(DocumentEditor editor, boolean loop, boolean controls, boolean autoplay) {
		ActionManager am = editor == null ? null : editor.getActionManager();
		if (am == null)
			return;
		VisualAnimationMember[] members = editor.getSelectionModel().getSelection(VisualAnimationMember.class);
		if (members.length == 0)
			return;
		// The same three values, in this order, go to every member.
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put(LOOPING_KEY, Boolean.valueOf(loop));
		values.put(CONTROLS_KEY, Boolean.valueOf(controls));
		values.put(AUTOPLAY_KEY, Boolean.valueOf(autoplay));
		try {
			Action[] steps = new Action[members.length];
			for (int i = 0; i < members.length; i++)
				steps[i] = new SetValueAction(am.newActionContext(), members[i], values, null);
			// One member's step is performed alone. Several steps are combined, so one undo
			// reverts every member.
			Action a = steps.length == 1 ? steps[0] : new CombinedAction(am.newActionContext(), steps);
			a.setSelectionAfterAction(members);
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}
}
