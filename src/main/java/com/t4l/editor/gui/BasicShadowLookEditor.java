/*
 * Edits the shadow effect of the selected members' default look, one property at a time. Each
 * control change calls setEffectProperty, which builds one SetLookAction on the accepted members.
 * updateComponents reads the first member's look and writes it into the controls while the
 * adjusting count is above zero. During that time every listener ignores the resulting events, so
 * reading the model creates no undo steps. Changing any property other than whether the shadow is
 * on also turns the shadow on.
 */
package com.t4l.editor.gui;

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
import com.t4l.raster.looks.Look;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The shadow of the selected members (the effect of their look): on or off, a drop shadow or a
 * reflection, and in a panel the edit button shows, its offset, blur, opacity and colour.
 */
public class BasicShadowLookEditor extends Editor {
	/**
	 * Indexed by the type combo box: 0 is drop and 1 is reflection. The chosen string is stored as
	 * "effect-type".
	 */
	private static final String[] TYPES = { "drop", "reflection" };

	private final LocalizedCheckBox checkbox = new LocalizedCheckBox("BasicShadowLookEditor.label");
	private final LocalizedComboBox<LocalizedString> typeComboBox = new LocalizedComboBox<LocalizedString>("BasicShadowLookEditor.typeTip",
			new LocalizedString[] { new LocalizedString.Basic("BasicShadowLookEditor.drop"), new LocalizedString.Basic("BasicShadowLookEditor.reflection") });
	private final LocalizedButton editButton = new LocalizedButton("BasicShadowLookEditor.edit");
	private final LocalizedFloatSlider offsetSlider = new LocalizedFloatSlider(SwingConstants.HORIZONTAL, 0, 30, 6, 30, "BasicShadowLookEditor.offsetTip");
	private final LocalizedFloatSlider blurSlider = new LocalizedFloatSlider(SwingConstants.HORIZONTAL, 0, 30, 6, 30, "BasicShadowLookEditor.blurTip");
	private final LocalizedFloatSlider opacitySlider = new LocalizedFloatSlider(SwingConstants.HORIZONTAL, 0, 1, .5f, 100, "BasicShadowLookEditor.opacityTip");
	private final ColorWell colorWell = new ColorWell(Color.black);
	private final JPanel detailedPanel = new JPanel(new GridBagLayout());
	/**
	 * Raised while updateComponents writes to the controls. The listeners return early whenever it
	 * is above zero.
	 */
	private int adjusting = 0;

	public BasicShadowLookEditor(ApplicationFrame<?> frame) {
		super(frame);
		checkbox.setToolTipText(new LocalizedString.Basic("BasicShadowLookEditor.tip"));
		InspectorGridBagLayout layout = new InspectorGridBagLayout(detailedPanel);
		detailedPanel.setOpaque(false);
		layout.addRow(new LocalizedLabel("BasicShadowLookEditor.offsetLabel"), offsetSlider, true);
		layout.addRow(new LocalizedLabel("BasicShadowLookEditor.blurLabel"), blurSlider, true);
		layout.addRow(new LocalizedLabel("BasicShadowLookEditor.opacityLabel"), opacitySlider, true);
		layout.addRow(new LocalizedLabel("BasicShadowLookEditor.colorLabel"), colorWell, false);
		ChangeListener sliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				// Any source other than the offset or blur slider is treated as the opacity
				// slider.
				String key = e.getSource() == offsetSlider ? "effect-offset" : e.getSource() == blurSlider ? "effect-blur" : "effect-opacity";
				setEffectProperty(key, Float.valueOf(((LocalizedFloatSlider) e.getSource()).getFloatValue()));
			}
		};
		for (LocalizedFloatSlider s : new LocalizedFloatSlider[] { offsetSlider, blurSlider, opacitySlider }) {
			s.addChangeListener(sliderListener);
			installListeners(s, EnumSet.of(ComponentListenerType.EVENT_KEY, ComponentListenerType.ACTION_BUFFERING));
		}
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// The edit button is tested before the adjusting guard, so it always works. It
				// refreshes the controls first, so the panel opens with the current values.
				if (src == editButton) {
					updateComponents();
					showSubpanel(detailedPanel, "BasicShadowLookEditor.title");
				} else if (adjusting > 0) {
					return;
				} else if (src == checkbox) {
					setEffectProperty("effect-active", Boolean.valueOf(checkbox.isSelected()));
				} else if (src == typeComboBox) {
					// getSelectedIndex returns -1 when nothing is chosen. The max clamps that to
					// 0, which gives "drop".
					setEffectProperty("effect-type", TYPES[Math.max(0, typeComboBox.getSelectedIndex())]);
				} else if (src == colorWell) {
					setEffectProperty("effect-color", colorWell.getColor());
				}
			}
		};
		checkbox.addActionListener(l);
		typeComboBox.addActionListener(l);
		editButton.addActionListener(l);
		colorWell.addActionListener(l);
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { checkbox, typeComboBox, editButton } };
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetLookAction.class });
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	protected VisualMember[] getMembers() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : getSelection()) {
			if (n instanceof VisualMember && acceptsObject(n))
				list.add((VisualMember) n);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	public void updateComponents() {
		VisualMember[] m = getMembers();
		// With nothing selected, a fresh Look supplies the values. With several members selected,
		// only the first member's look is shown.
		Look look = m.length == 0 ? new Look() : m[0].getLook(VisualMember.MouseState.DEFAULT);
		adjusting++;
		try {
			boolean active = look.getEffect().isActive();
			checkbox.setSelected(active);
			// Any value other than "reflection", including a missing one, shows as drop.
			typeComboBox.setSelectedIndex("reflection".equals(look.getProperty("effect-type")) ? 1 : 0);
			// When the shadow is off, the type and edit controls are disabled. The sliders are
			// reached only through the edit button.
			typeComboBox.setEnabled(active);
			editButton.setEnabled(active);
			// The defaults 6, 6 and 0.5 are used when a property is missing or is not a number.
			offsetSlider.setFloatValueSafely(number(look, "effect-offset", 6));
			blurSlider.setFloatValueSafely(number(look, "effect-blur", 6));
			opacitySlider.setFloatValueSafely(number(look, "effect-opacity", .5f));
			Object c = look.getProperty("effect-color");
			colorWell.setColor(c instanceof Color ? (Color) c : Color.black);
		} finally {
			adjusting--;
		}
	}

	/**
	 * Example: an Integer 4 gives 4.0f, while a String "4" or null gives the default.
	 */
	private static float number(Look look, String key, float defaultValue) {
		Object v = look.getProperty(key);
		return v instanceof Number ? ((Number) v).floatValue() : defaultValue;
	}

	/** Sets one property of the shadow of the selected members, in one undoable action. */
	public void setEffectProperty(String key, Object value) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		if (docEditor == null || members.length == 0)
			return;
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(key, value);
		// Example: setting "effect-blur" to 8 sends {effect-blur=8, effect-active=true}. Unticking
		// the checkbox sends only {effect-active=false}.
		if (!"effect-active".equals(key))
			properties.put("effect-active", Boolean.TRUE);
		try {
			// Only the look for the DEFAULT mouse state is changed.
			SetLookAction action = new SetLookAction(docEditor.getActionManager().newActionContext(), members, VisualMember.MouseState.DEFAULT,
					properties, eventKey);
			// The current selection is kept after the action.
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}
}
