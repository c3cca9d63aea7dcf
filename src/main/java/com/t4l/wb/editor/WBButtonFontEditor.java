/*
 * Builds an inspector editor for the text inside button groups. It shows a compact row with a
 * narrow font combo box and an edit button, and the button opens a subpanel of font, size, style,
 * colour, alignment and vertical placement controls. Four sub-editors are anonymous subclasses
 * whose overrides point them at the text children of selected buttons. The style editor takes its
 * font and targets from the font editor. The narrow combo box shares the font editor's combo box
 * model and is bound to it, and updateComponents refreshes all four sub-editors together.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Fillable;
import com.t4l.awt.FontList;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.editor.gui.BasicTextVerticalAlignmentEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.FontComboBox;
import com.t4l.swing.FontSafeComboBox;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WBButtonFontEditor extends Editor {
	LocalizedButton editButton;
	LocalizedLabel label;

	JPanel subpanel;
	JPanel controls;

	BasicFontEditor fontEditor;
	BasicTextStyleEditor styleEditor;
	BasicTextVerticalAlignmentEditor vAlignEditor;
	WBTextColorEditor fillEditor;

	FontSafeComboBox fontComboBox;

	public WBButtonFontEditor(WebBlenderFrame frame) {
		super(frame);
		editButton = new LocalizedButton(Strings.getDefaultStrings(), "fontEditorEdit");
		label = new LocalizedLabel(Strings.getDefaultStrings(), "fontEditorFontLabel");
		subpanel = new JPanel(new GridBagLayout());
		controls = new JPanel(new GridBagLayout());
		// Strikethrough, subscript and superscript report false here. Font and targets come from
		// the fontEditor field, so these overrides rely on it being set when they run.
		styleEditor = new BasicTextStyleEditor(frame) {
			public Font getSelectedFont() {
				return WBButtonFontEditor.this.fontEditor.getSelectedFont();
			}

			public HasText[] getHasTexts() {
				return WBButtonFontEditor.this.fontEditor.getHasTexts();
			}

			public boolean isStrikeThroughEnabled() {
				return false;
			}

			public boolean isSubscriptEnabled() {
				return false;
			}

			public boolean isSuperscriptEnabled() {
				return false;
			}
		};

		fontEditor = new BasicFontEditor(frame, true, true) {
			public Font getSelectedFont() {
				// The first collected text stands in as the lead font, so with mixed fonts only
				// the first text's font is shown; an empty result gives null.
				HasText[] hasTexts = getHasTexts();
				if (hasTexts.length == 0)
					return null;
				return hasTexts[0].getFont();
			}

			protected FontComboBox createFontComboBox() {
				return new FontComboBox("fontEditor.SelectFontTip",
						new FontList[] { FontList.recentFontList, FontList.websafeFontList, FontList.basicFontList });
			}

			// Collects the HasText children of each selected group whose isButton is true. Other
			// selected nodes, including text selected directly, contribute nothing. There is an
			// empty array when no document editor is present.
			public HasText[] getHasTexts() {
				DocumentEditor docEditor = getDocumentEditor();
				if (docEditor == null)
					return new HasText[0];
				DocumentNode selection[] = docEditor.getSelectionModel().getSelection();
				Vector found = new Vector();
				for (int i = 0; i < selection.length; ++i) {
					boolean search = false;
					if (selection[i] instanceof VisualGroup) {
						VisualGroup g = (VisualGroup) selection[i];
						if (g.isButton())
							search = true;
					}
					if (search) {
						for (int j = selection[i].getChildCount() - 1; j >= 0; --j) {
							if (selection[i].getChildAt(j) instanceof HasText) {
								// A child already collected is skipped, so a text reached twice
								// through the selection appears once.
								if (!found.contains(selection[i].getChildAt(j))) {
									found.add(selection[i].getChildAt(j));
								}
							}
						}
					}
				}
				return (HasText[]) found.toArray(new HasText[found.size()]);
			}
		};

		vAlignEditor = new BasicTextVerticalAlignmentEditor(frame, true);

		fillEditor = new WBTextColorEditor(frame) {
			// Returns the first entry of getFillables that is a Fillable, or null when there is
			// none or the array is empty.
			public Fillable getLeadFillable() {
				Object[] fillables = getFillables();
				if (fillables.length == 0)
					return null;
				for (int i = 0; i < fillables.length; ++i)
					if (fillables[i] instanceof Fillable)
						return (Fillable) fillables[i];
				return null;
			}

			// Searches the group's children from last to first, looking inside scroll panes and nested groups.
			private VisualTextBox findHighestText(VisualGroup g) {
				for (int i = g.getChildCount() - 1; i >= 0; --i) {
					VisualMember m = (VisualMember) g.getChildAt(i);
					if (m instanceof VisualScrollPane)
						m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);

					if (m instanceof VisualTextBox)
						return (VisualTextBox) m;
					if (m instanceof VisualGroup) {
						VisualTextBox text = findHighestText((VisualGroup) m);
						if (text != null)
							return text;
					}
				}
				return null;
			}

			// Replaces each selected group with its text box and drops everything else.
			public DocumentNode[] getFillableSelection() {
				// The first pass replaces each group with its found text or null, nulls every
				// non-group, and counts the hits. The second pass compacts the array. Example:
				// [button with text, shape, group without text] becomes [text, null, null], size
				// 1, result [text].
				DocumentNode selection[] = getSelectionModel().getSelection();
				int size = 0;
				for (int i = 0; i < selection.length; ++i) {
					if (selection[i] instanceof VisualGroup) {
						selection[i] = findHighestText((VisualGroup) selection[i]);
						if (selection[i] != null)
							++size;
					} else {
						selection[i] = null;
					}
				}
				DocumentNode filled[] = new DocumentNode[size];
				size = 0;
				for (int i = 0; i < selection.length; ++i) {
					if (selection[i] != null)
						filled[size++] = selection[i];
				}
				return filled;
			}
		};

		InspectorGridBagLayout layout = new InspectorGridBagLayout(subpanel);

		layout.addRow(fontEditor.getFontLabel(), fontEditor.getFontComboBox(), true);
		layout.addRow(fontEditor.getSizeLabel(), fontEditor.getSizeSlider(), true, fontEditor.getSizeSpinner());
		layout.addRow(styleEditor.getStyleLabel(), styleEditor.getStyleToolbar(), false);
		// Only the second colour well returned by the text colour editor is placed in this row.
		layout.addRow(fillEditor.getFillLabel(), fillEditor.getColorWell()[1], false);
		layout.addRow(styleEditor.getAlignmentLabel(), styleEditor.getAlignmentToolbar(), false);
		layout.addRow(vAlignEditor.getPlacementLabel(), vAlignEditor.getPlacementToolbar(), false);

		// The size row already has its own label, so the slider's built-in label is hidden.
		fontEditor.getSizeSlider().getLabel().setVisible(false);
		Inspector.standardize(subpanel);
		subpanel.setBorder(new EmptyBorder(7, 7, 7, 7));

		fontComboBox = new FontSafeComboBox();
		// bind throws unless both combo boxes share one model, so the model must be set before the
		// call.
		fontComboBox.setModel(fontEditor.getFontComboBox().getModel());
		bind(fontComboBox, fontEditor.getFontComboBox());
		Dimension fcbDim = fontComboBox.getPreferredSize();
		// The preferred width is forced to 16 so the box asks for little space, and the weightx of
		// 1 with horizontal fill below lets the grid bag widen it to fill the row.
		fcbDim.width = 16;
		fontComboBox.setMaximumSize(fcbDim);
		fontComboBox.setPreferredSize(fcbDim);
		fontComboBox.setRenderer(fontEditor.getFontComboBox().getRenderer());

		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showSubpanel(subpanel, "BUTTON_FONT_DISPLAY_NAME");
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;

		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		controls.add(fontComboBox, c);

		++c.gridx;

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		controls.add(editButton, c);

	}

	/**
	 * Mirrors selections between two combo boxes that share a model. One listener serves both: an
	 * event from b1 copies b1's selection to b2, and any other source copies b2's selection to b1.
	 */
	protected static void bind(final JComboBox b1, final JComboBox b2) {
		if (b1.getModel() != b2.getModel())
			throw new IllegalArgumentException("Two comboboxes must use the same model to be bound together.");
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == b1)
					b2.setSelectedItem(b1.getSelectedItem());
				else
					b1.setSelectedItem(b2.getSelectedItem());
			}
		};
		b1.addActionListener(actionListener);
		b2.addActionListener(actionListener);
	}

	public JComponent[][] getComponents() {
		// A single inspector row holds the label and the compact controls panel.
		return new JComponent[][] { { label, controls } };
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	public boolean acceptsObject(DocumentNode obj) {
		// A member that is not itself a button is judged by its parent group, so a text inside a
		// button is accepted as that button.
		if (obj instanceof VisualMember && !VisualGroup.isButtonOrGroupOfButtons(obj)) {
			// When no parent group is found, obj stays as it was and is judged as itself.
			VisualGroup g = ((VisualMember) obj).getParentGroup(obj);
			if (g != null)
				obj = g;
		}
		return VisualGroup.isButtonOrGroupOfButtons(obj);
	}

	public boolean acceptsSelection() {
		boolean b = acceptsLeafNodesInSelection(true);
		return b;
	}

	public void updateComponents() {
		// fillEditor is the last sub-editor assigned in the constructor, so this check skips the
		// refresh until all four exist.
		if (fillEditor != null) {
			fillEditor.updateComponents();
			fontEditor.updateComponents();
			styleEditor.updateComponents();
			vAlignEditor.updateComponents();
		}

	}
}
