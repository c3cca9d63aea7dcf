/*
 * Gathers a flip editor and, when included, a rotate editor into one labelled row of buttons taken
 * from those sub-editors. An object or selection is accepted if either sub-editor accepts it. Each
 * button is enabled only if its sub-editor's own refresh enabled it and that sub-editor accepts
 * the selection. Only the flip editor adds menu items, and only its items get locale updates here.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;

import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

/** One row of direction buttons: the flip editor's, and the rotate editor's when included. */
public class BasicDirectionEditor extends Editor {
	private final LocalizedLabel label = new LocalizedLabel("BasicDirectionEditor.label");
	private final BasicFlipEditor flipEditor;
	private final BasicRotatableEditor rotatableEditor;
	/**
	 * Holds the sub-editors' buttons, left-aligned, with 2-pixel horizontal gaps and no vertical
	 * gap.
	 */
	private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

	/** @param includeRotation whether the rotate buttons follow the flip buttons */
	public BasicDirectionEditor(ApplicationFrame<? extends DocumentNode> frame, boolean includeRotation) {
		super(frame);
		// The factories are called from the constructor, so an override runs before a subclass's
		// own field initializers.
		flipEditor = createFlipEditor(frame);
		// Left null when rotation is excluded, and every later use checks for null.
		rotatableEditor = includeRotation ? createRotatableEditor(frame) : null;
		buttons.setOpaque(false);
		buttons.add(flipEditor.horizontalButton);
		buttons.add(flipEditor.verticalButton);
		if (rotatableEditor != null) {
			buttons.add(rotatableEditor.counterclockwiseButton);
			buttons.add(rotatableEditor.clockwiseButton);
		}
	}

	protected BasicFlipEditor createFlipEditor(ApplicationFrame<? extends DocumentNode> frame) {
		return new BasicFlipEditor(frame, Tech4Learning.getIcon("editor/gui/resources/flipHorizontal.png"),
				Tech4Learning.getIcon("editor/gui/resources/flipVertical.png"));
	}

	protected BasicRotatableEditor createRotatableEditor(ApplicationFrame<? extends DocumentNode> frame) {
		return new BasicRotatableEditor(frame, Tech4Learning.getIcon("editor/gui/resources/rotateCW.png"),
				Tech4Learning.getIcon("editor/gui/resources/rotateCCW.png"));
	}

	public BasicFlipEditor getFlipEditor() {
		return flipEditor;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, buttons } };
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	public boolean acceptsObject(DocumentNode obj) {
		// True if either sub-editor takes the object; without rotation only the flip editor
		// decides.
		return flipEditor.acceptsObject(obj) || (rotatableEditor != null && rotatableEditor.acceptsObject(obj));
	}

	public boolean acceptsSelection() {
		return flipEditor.acceptsSelection() || (rotatableEditor != null && rotatableEditor.acceptsSelection());
	}

	public void updateComponents() {
		// Each sub-editor's refresh runs first, and its result is then narrowed: a button stays
		// enabled only if that refresh enabled it and the sub-editor accepts the selection.
		flipEditor.updateComponents();
		boolean flip = flipEditor.acceptsSelection();
		flipEditor.horizontalButton.setEnabled(flip && flipEditor.horizontalButton.isEnabled());
		flipEditor.verticalButton.setEnabled(flip && flipEditor.verticalButton.isEnabled());
		if (rotatableEditor != null) {
			rotatableEditor.updateComponents();
			boolean rotate = rotatableEditor.acceptsSelection();
			rotatableEditor.clockwiseButton.setEnabled(rotate && rotatableEditor.clockwiseButton.isEnabled());
			rotatableEditor.counterclockwiseButton.setEnabled(rotate && rotatableEditor.counterclockwiseButton.isEnabled());
		}
	}

	/**
	 * Only flip items reach the object menu, and only when the flip editor accepts the selection.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (flipEditor.acceptsSelection())
			flipEditor.updateObjectMenu(objectMenu);
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		// The flip menu items are not in the rows returned by getComponents, so their text is
		// brought to the new locale here.
		flipEditor.getFlipHorizontalMenuItem().updateLocale(locale);
		flipEditor.getFlipVerticalMenuItem().updateLocale(locale);
	}
}
