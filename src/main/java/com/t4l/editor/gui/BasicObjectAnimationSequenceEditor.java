/*
 * Edits the object animation of the selected visual members: a checkbox turns it on or off, and an
 * edit button opens a panel for its other settings and a preview. Each change from the controls
 * becomes a hashtable of settings passed to setValues, which wraps it in an ObjectAnimationAction
 * and performs that through the document's action manager, so undo restores each member's previous
 * animation. updateComponents copies the first selected member's animation (or the defaults) into
 * the controls while the adjusting counter is raised, so listeners that fire during that copy
 * don't write back to the document. The preview and its slider also read only the first selected
 * member and its canvas.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.swing.LocalizedFloatPanel;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The object animation of the selected members: on or off, and in a panel the edit button shows,
 * its duration, delay, timing, cycles, size and fade, whether a click starts it (where offered),
 * and a preview. The path is drawn on the canvas.
 */
public class BasicObjectAnimationSequenceEditor extends Editor {
	/**
	 * The combo box index is stored directly as the TIMING value and load clamps it to this
	 * array's range, so the order here is the meaning of stored indices; each entry also forms a
	 * localization key.
	 */
	private static final String[] TIMINGS = { "linear", "easeInOut", "easeIn", "easeOut", "bounce" };

	private final LocalizedCheckBox animateCheckBox = new LocalizedCheckBox("ObjectAnimationEditor.AnimateLabel");
	private final LocalizedButton editButton = new LocalizedButton("ObjectAnimationEditor.Edit");
	protected final DetailedPanel detailedPanel;
	/**
	 * Above zero only while updateComponents loads values into the controls; every listener that
	 * writes to the document checks for zero first.
	 */
	private int adjusting = 0;

	/** The settings of the animation, in a panel of their own. */
	protected class DetailedPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		public final LocalizedLabel durationLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.durationLabel");
		public final LocalizedFloatPanel durationPanel = new LocalizedFloatPanel("BasicObjectAnimationSequenceEditor.durationTip", 4, .1f, 60, 1, .1f,
				true);
		public final LocalizedLabel delayLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.delayLabel");
		public final LocalizedFloatPanel delayPanel = new LocalizedFloatPanel("BasicObjectAnimationSequenceEditor.delayTip", 4, 0, 60, 0, .1f, true);
		public final LocalizedLabel timingLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.timingLabel");
		public final LocalizedComboBox<LocalizedString> timingComboBox = new LocalizedComboBox<LocalizedString>();
		public final LocalizedLabel cyclesLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.cyclesLabel");
		public final LocalizedFloatPanel cyclesPanel = new LocalizedFloatPanel("BasicObjectAnimationSequenceEditor.cyclesTip", 3, 0, 100, 1, 1, true);
		public final LocalizedCheckBox oscillateCheckBox = new LocalizedCheckBox("BasicObjectAnimationSequenceEditor.oscillate");
		public final LocalizedLabel sizeLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.sizeLabel");
		public final LocalizedFloatSlider sizeSlider = new LocalizedFloatSlider(SwingConstants.HORIZONTAL, .1f, 3, 1, 58, "BasicObjectAnimationSequenceEditor.sizeTip");
		public final LocalizedLabel fadeLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.fadeLabel");
		public final LocalizedFloatSlider startOpacitySlider = new LocalizedFloatSlider(SwingConstants.HORIZONTAL, 0, 100, 100, 20,
				"BasicObjectAnimationSequenceEditor.startOpacityTip");
		public final LocalizedFloatSlider endOpacitySlider = new LocalizedFloatSlider(SwingConstants.HORIZONTAL, 0, 100, 100, 20,
				"BasicObjectAnimationSequenceEditor.endOpacityTip");
		public final LocalizedCheckBox clickCheckBox = new LocalizedCheckBox("BasicObjectAnimationSequenceEditor.triggeredByClick");
		public final LocalizedLabel previewLabel = new LocalizedLabel("BasicObjectAnimationSequenceEditor.previewLabel");
		public final LocalizedFloatSlider previewSlider = new LocalizedFloatSlider(0, 100, "BasicObjectAnimationSequenceEditor.previewTip");
		/**
		 * Page time in seconds shown by the preview, set from the preview slider and read by
		 * paintPreview; it is never written to the document.
		 */
		private float previewTime = 0;
		public final JComponent preview = new JComponent() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g0) {
				// Painting a copy keeps paintPreview's scale, transform and composite, and its
				// dispose, off the Graphics Swing passed in.
				paintPreview((Graphics2D) g0.create(), getWidth(), getHeight());
			}
		};

		DetailedPanel() {
			super(new GridBagLayout());
			setOpaque(false);
			// Items are added before any listener is attached below, so filling the combo box
			// can't trigger setValues.
			for (String t : TIMINGS)
				timingComboBox.addItem(new LocalizedString.Basic("BasicObjectAnimationSequenceEditor." + t));
			preview.setPreferredSize(new Dimension(160, 100));
			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
			layout.addRow(durationLabel, durationPanel, false);
			layout.addRow(delayLabel, delayPanel, false);
			layout.addRow(timingLabel, timingComboBox, true);
			layout.addRow(cyclesLabel, cyclesPanel, false, oscillateCheckBox);
			layout.addRow(sizeLabel, sizeSlider, true);
			layout.addRow(fadeLabel, new JComponent[] { startOpacitySlider, endOpacitySlider });
			// getPanelValues adds the click setting under the same condition, so the row and the
			// value appear together.
			if (allowsActionTriggers())
				layout.addRow(null, clickCheckBox, false);
			layout.addRow(previewLabel, preview, false);
			layout.addRow(null, previewSlider, true);
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjusting == 0)
						setValues(getPanelValues(), false, eventKey);
				}
			};
			ChangeListener cl = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// The preview slider is checked first so moving it only repaints and never
					// changes the document, whatever adjusting is.
					if (e.getSource() == previewSlider) {
						previewTime = handleAnimationPreviewSliderChange(previewSlider.getFloatValue(), 100);
						preview.repaint();
					} else if (adjusting == 0) {
						setValues(getPanelValues(), false, eventKey);
					}
				}
			};
			timingComboBox.addActionListener(al);
			oscillateCheckBox.addActionListener(al);
			clickCheckBox.addActionListener(al);
			for (LocalizedFloatPanel p : new LocalizedFloatPanel[] { durationPanel, delayPanel, cyclesPanel }) {
				p.addChangeListener(cl);
				installEventKeyListeners(p);
			}
			for (LocalizedFloatSlider s : new LocalizedFloatSlider[] { sizeSlider, startOpacitySlider, endOpacitySlider, previewSlider }) {
				s.addChangeListener(cl);
				installEventKeyListeners(s);
			}
		}

		Hashtable<String, Object> getPanelValues() {
			Hashtable<String, Object> v = new Hashtable<String, Object>();
			v.put(ObjectAnimationSequence.DURATION, Float.valueOf(durationPanel.getFloat()));
			v.put(ObjectAnimationSequence.DELAY, Float.valueOf(delayPanel.getFloat()));
			// getSelectedIndex gives -1 with nothing selected; the max maps that to index 0.
			v.put(ObjectAnimationSequence.TIMING, Integer.valueOf(Math.max(0, timingComboBox.getSelectedIndex())));
			// Cycles are stored as a whole number, e.g. 2.6 becomes 3.
			v.put(ObjectAnimationSequence.LOOP_CYCLES, Integer.valueOf(Math.round(cyclesPanel.getFloat())));
			v.put(ObjectAnimationSequence.OSCILLATE, Boolean.valueOf(oscillateCheckBox.isSelected()));
			// One slider sets both axes, so the size is uniform; load reads back only the X scale.
			v.put(ObjectAnimationSequence.SCALE_X, Double.valueOf(sizeSlider.getFloatValue()));
			v.put(ObjectAnimationSequence.SCALE_Y, Double.valueOf(sizeSlider.getFloatValue()));
			v.put(ObjectAnimationSequence.INITIAL_OPACITY, Integer.valueOf(Math.round(startOpacitySlider.getFloatValue())));
			v.put(ObjectAnimationSequence.FINAL_OPACITY, Integer.valueOf(Math.round(endOpacitySlider.getFloatValue())));
			// Left out when not offered, so with replace false ObjectAnimationAction keeps each
			// member's existing click setting, or the default.
			if (allowsActionTriggers())
				v.put(ObjectAnimationSequence.TRIGGERED_BY_CLICK, Boolean.valueOf(clickCheckBox.isSelected()));
			return v;
		}

		void load(ObjectAnimationSequence s) {
			durationPanel.setFloat((float) s.getDuration(1));
			delayPanel.setFloat((float) s.getInitialDelay(1));
			// JComboBox.setSelectedIndex throws for an index outside its items, so a stored index
			// beyond TIMINGS is clamped first.
			timingComboBox.setSelectedIndex(Math.max(0, Math.min(TIMINGS.length - 1, s.getTimingIdx())));
			cyclesPanel.setFloat(s.getLoopCycles());
			oscillateCheckBox.setSelected(s.isOscillating());
			sizeSlider.setFloatValueSafely((float) s.getScaleX());
			startOpacitySlider.setFloatValueSafely(s.getInitialOpacity());
			endOpacitySlider.setFloatValueSafely(s.getFinalOpacity());
			clickCheckBox.setSelected(s.isTriggeredByClick());
			preview.repaint();
		}

		/** The page of the first selected member, and the member at the time the preview slider is at. */
		void paintPreview(Graphics2D g, int w, int h) {
			// Whole page scaled to fit, e.g. a 800x600 canvas in a 160x100 preview gives min(0.2,
			// 0.1667) = 0.1667; then the member is drawn with its animation's transform and
			// opacity at previewTime.
			VisualMember m = getLeadMember();
			VisualCanvas c = m == null ? null : m.getAncestor(VisualCanvas.class);
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			// Skipping an empty canvas avoids dividing by a zero width or height; the preview
			// stays plain white.
			if (c != null && c.getWidth() > 0 && c.getHeight() > 0) {
				double scale = Math.min(w / (double) c.getWidth(), h / (double) c.getHeight());
				g.scale(scale, scale);
				ObjectAnimationSequence s = m.getObjectAnimationSequence();
				if (s != null) {
					float f = s.getFraction(previewTime, c.getDuration());
					g.transform(s.getTransformForFraction(m, f));
					// AlphaComposite.getInstance rejects alpha outside 0 to 1, so the opacity is
					// clamped first.
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, s.getOpacityForFraction(f)))));
				}
				m.paint(VisualComponent.DEFAULT_TICK, g, false);
			}
			// Releases the copy made in paintComponent.
			g.dispose();
		}
	}

	public BasicObjectAnimationSequenceEditor(ApplicationFrame<?> frame) {
		super(frame);
		// Building the panel calls allowsActionTriggers before any subclass constructor has run,
		// so an override's answer must not depend on its own fields.
		detailedPanel = new DetailedPanel();
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The controls are reloaded before the panel is shown so it shows the current
				// selection's settings.
				if (e.getSource() == editButton) {
					updateComponents();
					showSubpanel(detailedPanel, "ObjectAnimationEditor.Animate");
				} else if (adjusting == 0) {
					// Only ENABLED is sent, with replace false, so other settings are kept; a
					// member without an animation gets the defaults plus this flag (see doWork).
					Hashtable<String, Object> v = new Hashtable<String, Object>();
					v.put(ObjectAnimationSequence.ENABLED, Boolean.valueOf(animateCheckBox.isSelected()));
					setValues(v, false, null);
				}
			}
		};
		animateCheckBox.addActionListener(l);
		editButton.addActionListener(l);
	}

	/** Whether a click on the member may start its animation (in a web page). */
	protected boolean allowsActionTriggers() {
		return false;
	}

	/**
	 * The time of the page (seconds) the preview shows when its slider is at that value: the
	 * slider spans the delay and one cycle of the first selected member's animation.
	 */
	protected float handleAnimationPreviewSliderChange(float sliderValue, float sliderMax) {
		VisualMember m = getLeadMember();
		VisualCanvas c = m == null ? null : m.getAncestor(VisualCanvas.class);
		ObjectAnimationSequence s = m == null ? null : m.getObjectAnimationSequence();
		if (c == null || s == null)
			return 0;
		// Maps the slider across delay plus one duration, e.g. slider 50 of 100 with delay 0.5 and
		// duration 2 gives 0.5 × 2.5 = 1.25 s; without a lead member, canvas or animation it gives
		// 0.
		return (float) (sliderValue / sliderMax * (s.getInitialDelay(c.getDuration()) + s.getDuration(c.getDuration())));
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { animateCheckBox, editButton } };
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { ObjectAnimationAction.class });
	}

	/** Members that can carry an object animation. */
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember && ((VisualMember) obj).isObjectAnimationSupported();
	}

	protected VisualMember[] getMembers() {
		return getSelectionModel().getSelection(VisualMember.class);
	}

	VisualMember getLeadMember() {
		VisualMember[] m = getMembers();
		// First member of the selection, or null when nothing is selected.
		return m.length == 0 ? null : m[0];
	}

	/** The settings a new animation starts with. */
	public Hashtable<String, Object> getDefaultValues() {
		Hashtable<String, Object> v = new Hashtable<String, Object>();
		v.put(ObjectAnimationSequence.ENABLED, Boolean.TRUE);
		v.put(ObjectAnimationSequence.RELATIVE_TIME, Boolean.FALSE);
		v.put(ObjectAnimationSequence.DURATION, Float.valueOf(1));
		v.put(ObjectAnimationSequence.DELAY, Float.valueOf(0));
		v.put(ObjectAnimationSequence.TIMING, Integer.valueOf(ObjectAnimationSequence.TIMING_EASE_IN_OUT));
		v.put(ObjectAnimationSequence.LOOP_CYCLES, Integer.valueOf(1));
		return v;
	}

	/** The settings of the first selected member's animation, or the defaults. */
	protected ObjectAnimationSequence getSequence() {
		VisualMember m = getLeadMember();
		ObjectAnimationSequence s = m == null ? null : m.getObjectAnimationSequence();
		// The default sequence is new on each call and never attached to a member.
		return s != null ? s : new ObjectAnimationSequence(getDefaultValues());
	}

	/** The duration setting of the first selected member's animation (seconds, or a part of the page's length for relative timing). */
	public float getDuration() {
		Object d = getSequence().getValues().get(ObjectAnimationSequence.DURATION);
		// Falls back to 1 when the key is missing or not a number.
		return d instanceof Number ? ((Number) d).floatValue() : 1;
	}

	public void updateComponents() {
		VisualMember m = getLeadMember();
		ObjectAnimationSequence s = getSequence();
		adjusting++;
		try {
			// The member itself must carry an animation, because getSequence's defaults have
			// ENABLED true and would otherwise show the box checked for a member with none.
			animateCheckBox.setSelected(m != null && m.getObjectAnimationSequence() != null && s.isEnabled());
			// The settings panel can be opened only while the animation is on.
			editButton.setEnabled(animateCheckBox.isSelected());
			// With no animation on the lead member the panel shows the default settings.
			detailedPanel.load(s);
		} finally {
			adjusting--;
		}
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		// The detailed panel isn't among getComponents' rows, so its labels are relocalized here
		// directly.
		Localization.update(detailedPanel, locale);
	}

	/**
	 * Sets the animation of the selected members, as one undoable action.
	 * 
	 * @param replace true for an animation of exactly these settings (the defaults for the rest);
	 *            false to change these settings of each member's animation
	 */
	public void setValues(Hashtable<String, Object> values, boolean replace, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		// With no document or no selected member nothing is changed.
		if (docEditor == null || members.length == 0)
			return;
		try {
			// The defaults go along so doWork can fill in every key the values don't give.
			Action action = new ObjectAnimationAction(docEditor.getActionManager().newActionContext(), members, values, replace, getDefaultValues(),
					eventKey);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// A locked document leaves everything unchanged; the exception is only reported.
			ErrorManager.println(e);
		}
	}

	/** An editor showing how to give the selected member a path, while it has an animation. */
	public Editor createInstructionalText() {
		return new Editor(appFrame) {
			private final LocalizedTextArea text = new LocalizedTextArea("BasicObjectAnimationSequenceEditor.instructions");

			{
				text.setEditable(false);
				text.setLineWrap(true);
				text.setWrapStyleWord(true);
				text.setFocusable(false);
				text.setOpaque(false);
				text.setBorder(new EmptyBorder(4, 4, 4, 4));
			}

			public JComponent[][] getComponents() {
				return new JComponent[][] { { text } };
			}

			public void updateComponents() {
				text.updateLocale(null);
			}

			public boolean acceptsObject(DocumentNode obj) {
				// Shown only for members whose animation exists and is enabled; acceptsObject runs
				// first, so the casts only see VisualMembers.
				return BasicObjectAnimationSequenceEditor.this.acceptsObject(obj) && ((VisualMember) obj).getObjectAnimationSequence() != null
						&& ((VisualMember) obj).getObjectAnimationSequence().isEnabled();
			}

			public UpdateModel createUpdateModel() {
				return new DefaultUpdateModel(this, new Class[] { ObjectAnimationAction.class });
			}
		};
	}

	/** Sets the object animation of members; undo gives each its old one. */
	static class ObjectAnimationAction extends Action {
		private static final long serialVersionUID = 1L;
		private final Hashtable<String, Object> values, defaults;
		private final boolean replace;
		private ObjectAnimationSequence[] old;

		ObjectAnimationAction(InitiatingActionContext context, VisualMember[] members, Hashtable<String, Object> values, boolean replace,
				Hashtable<String, Object> defaults, Object eventKey) throws LockedException {
			super(context, members, eventKey);
			// Both tables are copied, so later changes to the caller's hashtables don't alter what
			// the action applies on redo.
			this.values = new Hashtable<String, Object>(values);
			this.defaults = new Hashtable<String, Object>(defaults);
			this.replace = replace;
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			ObjectAnimationAction a = (ObjectAnimationAction) earlierAction;
			// Joins the earlier action only when both set the same keys on the same members, as
			// when one slider moves in many steps.
			return a.values.keySet().equals(values.keySet()) && Arrays.equals(a.getChangedObjects(context), getChangedObjects(context));
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] nodes = getChangedObjects(context);
			// The old animations are captured only on the first run, so redo after undo still
			// remembers what the members had before this action, not what it set.
			if (old == null) {
				old = new ObjectAnimationSequence[nodes.length];
				for (int i = 0; i < nodes.length; i++)
					old[i] = ((VisualMember) nodes[i]).getObjectAnimationSequence();
			}
			for (int i = 0; i < nodes.length; i++) {
				// Later puts win: defaults, then (unless replacing) the member's old values, then
				// the new ones; e.g. old duration 3 with values {ENABLED} keeps 3, while replace
				// gives the default 1.
				Hashtable<String, Object> v = new Hashtable<String, Object>(defaults);
				if (!replace && old[i] != null)
					v.putAll(old[i].getValues());
				v.putAll(values);
				((VisualMember) nodes[i]).setObjectAnimationSequence(new ObjectAnimationSequence(v));
			}
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] nodes = getChangedObjects(context);
			for (int i = 0; i < nodes.length; i++)
				((VisualMember) nodes[i]).setObjectAnimationSequence(old[i]);
		}
	}
}
