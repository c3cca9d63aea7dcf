/*
 * Edits the image filter of selected pictures, clip-art groups and, when includeMouseStates is
 * overridden to true, buttons. The summary row holds the edit button, which refreshes the controls
 * from the first member and opens detailedPanel as a subpanel. Every slider, the chroma checkbox
 * and the chroma well call applyControls, which copies the first member's filter, overwrites it
 * with the controls' values and passes it to setColorFilter. The chosen mouse state decides
 * whether that becomes a SetImageFilterAction on the default look or a SetLookAction on another
 * state's look. The adjusting counter keeps updateComponents from setting off applyControls.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.raster.filters.BasicMultiFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.action.SetImageFilterAction;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The colour filter of the selected pictures (the filter of their look): brightness, contrast,
 * saturation, hue, lightness and sharpness, and, where included, the chroma key and the filters
 * of the rollover and pressed states of buttons. The sliders are in a panel the edit button shows.
 */
public class BasicColorFilterEditor extends Editor {
	/**
	 * Message-key stems, one per slider, in the order updateComponents and applyControls index
	 * them (0 brightness through 5 sharpen); each yields a _TIP and a _LABEL key.
	 */
	private static final String[] SLIDERS = { "FILTER_BRIGHTNESS", "FILTER_CONTRAST", "FILTER_SATURATE", "FILTER_HUE", "FILTER_LIGHTNESS",
			"FILTER_SHARPEN" };

	private final LocalizedLabel label = new LocalizedLabel("FILTER_DISPLAY_NAME");
	private final LocalizedButton editButton = new LocalizedButton("FILTER_EDIT_BUTTON");
	private final LocalizedButton resetButton = new LocalizedButton("FILTER_RESET_LABEL");
	private final LocalizedFloatSlider[] sliders = new LocalizedFloatSlider[SLIDERS.length];
	private final LocalizedCheckBox chromaCheckBox = new LocalizedCheckBox("FILTER_CHROMA_LABEL");
	private final ColorWell chromaWell = new ColorWell(Color.green);
	private final LocalizedFloatSlider chromaSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_CHROMA_TOLERANCE_TIP");
	/**
	 * getMouseState maps the selected index straight into VisualMember.MouseState.values(), so
	 * these entries' order is tied to that enum's order.
	 */
	private final LocalizedComboBox<LocalizedString> stateComboBox = new LocalizedComboBox<LocalizedString>("BasicColorFilterEditor.stateTip",
			new LocalizedString[] { new LocalizedString.Basic("BasicColorFilterEditor.normal"),
					new LocalizedString.Basic("BasicColorFilterEditor.rollover"), new LocalizedString.Basic("BasicColorFilterEditor.pressed") });
	private final JPanel detailedPanel = new JPanel(new GridBagLayout());
	private int adjusting = 0;

	public BasicColorFilterEditor(ApplicationFrame<?> frame) {
		super(frame);
		editButton.setToolTipText("FILTER_EDIT_BUTTON_TIP");
		resetButton.setToolTipText("FILTER_RESET_BUTTON_TIP");
		InspectorGridBagLayout layout = new InspectorGridBagLayout(detailedPanel);
		detailedPanel.setOpaque(false);
		// These hooks are called from the constructor, so an override runs before the subclass's
		// own fields are set.
		if (includeMouseStates())
			layout.addRow(new LocalizedLabel("BasicColorFilterEditor.stateLabel"), stateComboBox, true);
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting == 0)
					applyControls();
			}
		};
		for (int i = 0; i < SLIDERS.length; i++) {
			sliders[i] = new LocalizedFloatSlider(-1f, 1f, SLIDERS[i] + "_TIP");
			sliders[i].addChangeListener(changeListener);
			// The filter sliders get both event-key and action-buffering listeners, while
			// chromaSlider below gets event-key listeners only.
			installListeners(sliders[i], java.util.EnumSet.of(ComponentListenerType.EVENT_KEY, ComponentListenerType.ACTION_BUFFERING));
			layout.addRow(new LocalizedLabel(SLIDERS[i] + "_LABEL"), sliders[i], true);
		}
		// Without the chroma key the chroma controls are never laid out or listened to, and
		// applyControls leaves the copied filter's chroma settings as they were.
		if (includeChromaKey()) {
			layout.addRow(chromaCheckBox, chromaWell, false);
			layout.addRow(new LocalizedLabel("FILTER_CHROMA_TOLERANCE_LABEL"), chromaSlider, true);
			chromaSlider.addChangeListener(changeListener);
			chromaCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjusting == 0)
						applyControls();
				}
			});
			installEventKeyListeners(chromaSlider);
		}
		layout.addRow(resetButton, javax.swing.SwingConstants.RIGHT, false);
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == editButton) {
					updateComponents();
					showSubpanel(detailedPanel, "FILTER_DIALOG_NAME");
				} else if (src == stateComboBox) {
					updateComponents();
				} else if (adjusting == 0 && src == resetButton) {
					setColorFilter(new BasicMultiFilter());
				} else if (adjusting == 0 && src == chromaWell) {
					chromaCheckBox.setSelected(true);
					applyControls();
				}
			}
		};
		editButton.addActionListener(actionListener);
		resetButton.addActionListener(actionListener);
		stateComboBox.addActionListener(actionListener);
		chromaWell.addActionListener(actionListener);
	}

	/** @return whether or not to show editing for rollover and mouse down states. */
	public boolean includeMouseStates() {
		return false;
	}

	/** Whether the chroma key controls are offered. */
	public boolean includeChromaKey() {
		return false;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, null, editButton } };
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetImageFilterAction.class, SetLookAction.class });
	}

	/** Pictures and clip art; buttons too where their states are edited. */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualImage)
			return true;
		// Text bubbles are groups but are never accepted; buttons only when mouse states are
		// edited.
		if (obj instanceof VisualGroup && !VisualMemberUtils.isTextBubble(obj))
			return ((VisualGroup) obj).isClipArt() || (includeMouseStates() && ((VisualGroup) obj).isButton());
		return false;
	}

	/** The mouse state whose filter is edited. */
	protected VisualMember.MouseState getMouseState() {
		// An index of -1 (nothing selected) is clamped to the first state; without mouse states
		// the default look is always edited.
		return includeMouseStates() ? VisualMember.MouseState.values()[Math.max(0, stateComboBox.getSelectedIndex())]
				: VisualMember.MouseState.DEFAULT;
	}

	protected VisualMember[] getMembers() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : getSelection()) {
			if (n instanceof VisualMember && acceptsObject(n))
				list.add((VisualMember) n);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	/** A copy of the colour filter of the first selected member, in the state edited. */
	public MultiFilter getColorFilter() {
		VisualMember[] m = getMembers();
		if (m.length == 0)
			return new BasicMultiFilter();
		// The clone is what applyControls edits; the change reaches the member only through
		// setColorFilter's action.
		return (MultiFilter) m[0].getLook(getMouseState()).getImageFilter().createMultiFilter().clone();
	}

	public void updateComponents() {
		MultiFilter f = getColorFilter();
		// Same order as SLIDERS and the sliders array.
		float[] values = { f.getBrightness(), f.getContrast(), f.getSaturate(), f.getHue(), f.getLightness(), f.getSharpen() };
		adjusting++;
		try {
			for (int i = 0; i < sliders.length; i++)
				sliders[i].setFloatValueSafely(values[i]);
			chromaCheckBox.setSelected(f.isChromaKeying());
			if (f.getChromaKeyColor() != null)
				chromaWell.setColor(f.getChromaKeyColor());
			chromaSlider.setFloatValueSafely(f.getChromaRange());
			// The tolerance slider is usable only while keying is on; applyControls keeps it in
			// step when the checkbox changes.
			chromaSlider.setEnabled(f.isChromaKeying());
		} finally {
			adjusting--;
		}
	}

	private void applyControls() {
		// Starting from the first member's filter keeps settings that have no control; with
		// several members selected, all receive that member's filter plus the controls' values.
		MultiFilter f = getColorFilter();
		f.setBrightness(sliders[0].getFloatValue());
		f.setContrast(sliders[1].getFloatValue());
		f.setSaturate(sliders[2].getFloatValue());
		f.setHue(sliders[3].getFloatValue());
		f.setLightness(sliders[4].getFloatValue());
		f.setSharpen(sliders[5].getFloatValue());
		if (includeChromaKey()) {
			f.setChromaKeying(chromaCheckBox.isSelected());
			f.setChromaKeyColor(chromaWell.getColor());
			f.setChromaRange(chromaSlider.getFloatValue());
			chromaSlider.setEnabled(chromaCheckBox.isSelected());
		}
		setColorFilter(f);
	}

	/** Gives the selected members the filter in the state edited, in one undoable action. */
	public void setColorFilter(MultiFilter filter) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		if (docEditor == null || members.length == 0)
			return;
		try {
			Action.InitiatingActionContext context = docEditor.getActionManager().newActionContext();
			VisualMember.MouseState state = getMouseState();
			// The default state goes through SetImageFilterAction; any other state's look gets the
			// filter through SetLookAction.
			Action action = state == VisualMember.MouseState.DEFAULT ? new SetImageFilterAction(context, members, filter, eventKey, true)
					: new SetLookAction(context, members, state, filter, eventKey);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// A locked document is reported and the members keep their filters.
			ErrorManager.println(e);
		}
	}
}
