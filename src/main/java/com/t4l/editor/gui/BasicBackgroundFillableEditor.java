/*
 * Edits the background fill of the selected nodes that implement BackgroundFillable, reaching
 * through a scroll pane to its first child. The colour well, the file button, the checkbox and the
 * object-menu item all feed one listener, which turns each into a call to setBackgroundFill or
 * setBackgroundFillActive. Those calls build SetBackgroundFillAction objects over the same
 * gathered nodes and hand them to the document's action manager. updateComponents reads the first
 * fillable back into the controls, raising the adjusting counter so the listener ignores the
 * events its own setters fire. Subclasses choose which controls appear by overriding the boolean
 * hooks and getLabelText.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * The background behind the selected objects' contents (text boxes, pages, netcasts): its colour,
 * where offered a picture from a file, and, when the background is optional, a checkbox showing or
 * hiding it.
 */
public class BasicBackgroundFillableEditor extends Editor {
	/**
	 * Its text, like the label's, is set by updateLabels from getLabelText, so a subclass's
	 * wording and a locale change both reach it.
	 */
	private final LocalizedCheckBox checkbox = new LocalizedCheckBox((String) null);
	private final LocalizedLabel label = new LocalizedLabel();
	private final ColorWell well = new ColorWell(Color.white);
	private final LocalizedButton fileButton = new LocalizedButton("FILL_CHOOSE_FILE_BUTTON");
	private final LocalizedMenuItem menuItem = new LocalizedMenuItem("BasicBackgroundFillableEditor.menuItem");
	private final JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	/**
	 * Above zero only while updateComponents pushes document values into the controls; the
	 * listener returns at once then, so a refresh never performs an action.
	 */
	private int adjusting = 0;

	public BasicBackgroundFillableEditor(ApplicationFrame<?> frame) {
		super(frame);
		controls.setOpaque(false);
		controls.add(well);
		// showFileFills is called from this constructor, so an override runs before the subclass's
		// own fields are set.
		if (showFileFills())
			controls.add(fileButton);
		fileButton.setToolTipText("FILL_CHOOSE_FILE_BUTTON_TIP");
		well.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
		updateLabels();
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				// Dispatch on the source; anything that is not the checkbox, the well or the menu
				// item is the file button.
				if (e.getSource() == checkbox) {
					setBackgroundFillActive(checkbox.isSelected());
				} else if (e.getSource() == well) {
					setBackgroundFill(well.getColor());
				} else if (e.getSource() == menuItem) {
					// The menu item flips the state read from the first fillable rather than
					// reading a control.
					setBackgroundFillActive(!isBackgroundFillActive());
				} else {
					// A chosen picture becomes a texture paint anchored at its own size: a 200×100
					// image gives the rectangle (0, 0, 200, 100). A null image, as from a
					// cancelled dialog, changes nothing.
					BufferedImage bi = chooseImage();
					if (bi != null)
						setBackgroundFill(new CachingTexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight())));
				}
			}
		};
		checkbox.addActionListener(l);
		well.addActionListener(l);
		fileButton.addActionListener(l);
		menuItem.addActionListener(l);
		// Only the well gets event-key listeners; setBackgroundFill passes the inherited eventKey
		// into its first action.
		installEventKeyListeners(well);
	}

	private void updateLabels() {
		checkbox.setText(getLabelText());
		label.setText(getLabelText());
	}

	/** The text of the checkbox (or label) beside the colour well. */
	public String getLabelText() {
		return Strings.Get("backgroundFillableEditorShowBackgroundLabel");
	}

	/** Whether the background can be hidden (a checkbox shows it), or always shows. */
	public boolean isBackgroundFillOptional() {
		return false;
	}

	/** Whether the object menu gets an item showing or hiding the background. */
	public boolean isMenuItemVisible() {
		return false;
	}

	/** Whether a picture from a file is offered as a background. */
	public boolean showFileFills() {
		return true;
	}

	public JComponent[][] getComponents() {
		// One row: the checkbox where the fill can be hidden, otherwise the plain label, then the
		// panel with the well and file button.
		return new JComponent[][] { { isBackgroundFillOptional() ? checkbox : label, controls } };
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetBackgroundFillAction.class });
	}

	/** Objects with a background (a scroll pane's by its text). */
	public boolean acceptsObject(DocumentNode obj) {
		// A scroll pane is judged by its first child, so a pane around a fillable text qualifies,
		// while an empty pane is tested itself.
		if (obj instanceof VisualScrollPane && obj.getChildCount() > 0)
			obj = obj.getChildAt(0);
		return obj instanceof BackgroundFillable;
	}

	/** The selected objects with a background, a scroll pane's text in its place. */
	public DocumentNode[] getBackgroundFillables() {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection()) {
			if (!acceptsObject(n))
				continue;
			// The same substitution as acceptsObject, so the returned nodes are the children that
			// carry the fill, not their panes.
			if (n instanceof VisualScrollPane && n.getChildCount() > 0)
				n = n.getChildAt(0);
			if (n instanceof BackgroundFillable)
				list.add(n);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/**
	 * Only the first fillable is read; a fillable of any class other than these three gives null.
	 */
	private Paint getBackgroundFill() {
		DocumentNode[] n = getBackgroundFillables();
		if (n.length == 0)
			return null;
		if (n[0] instanceof VisualTextBox)
			return ((VisualTextBox) n[0]).getBackgroundFill();
		if (n[0] instanceof VisualCanvas)
			return ((VisualCanvas) n[0]).getBackgroundFill();
		return n[0] instanceof VisualNetcast ? ((VisualNetcast) n[0]).getBackgroundFill() : null;
	}

	/**
	 * With a mixed selection the first node decides the checkbox and the menu item's wording; an
	 * unlisted class gives false.
	 */
	private boolean isBackgroundFillActive() {
		DocumentNode[] n = getBackgroundFillables();
		if (n.length == 0)
			return false;
		if (n[0] instanceof VisualTextBox)
			return ((VisualTextBox) n[0]).isBackgroundFillActive();
		if (n[0] instanceof VisualCanvas)
			return ((VisualCanvas) n[0]).isBackgroundFillActive();
		return n[0] instanceof VisualNetcast && ((VisualNetcast) n[0]).isBackgroundFillActive();
	}

	public void updateComponents() {
		Paint p = getBackgroundFill();
		adjusting++;
		try {
			checkbox.setSelected(isBackgroundFillActive());
			// Only a Color can be shown; a texture fill leaves the well at its last colour.
			if (p instanceof Color)
				well.setColor((Color) p);
			// When the fill can't be hidden, the well stays enabled whatever the checkbox holds.
			well.setEnabled(!isBackgroundFillOptional() || checkbox.isSelected());
		} finally {
			adjusting--;
		}
	}

	public void updateObjectMenu(JMenu objectMenu) {
		// The item appears only when a subclass both shows it and makes the fill optional.
		if (!isMenuItemVisible() || !isBackgroundFillOptional())
			return;
		// The wording names the opposite of the current state, read the same way the listener
		// reads it before toggling.
		menuItem.setKey(isBackgroundFillActive() ? "BasicBackgroundFillableEditor.hide" : "BasicBackgroundFillableEditor.show");
		// A separator only when the menu already holds items, so the item never follows a leading
		// separator.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(menuItem);
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		updateLabels();
	}

	/** Brings the controls to a new locale. */
	public void updateLocale(Locale locale) {
		updateEditorLocale(locale);
	}

	private BufferedImage chooseImage() {
		File file = MiscFileDialog.openFileDialog(null, appFrame, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return ImageUtilities.accepts(new File(dir, name));
			}
		}, Strings.Get("FillableEditor.chooseFileTitle"));
		// Null when the dialog is cancelled.
		return file == null ? null : ImageUtilities.createBufferedImage(file);
	}

	/** Gives the objects the background paint, showing it, as one undoable step. */
	public void setBackgroundFill(Paint paint) {
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] nodes = getBackgroundFillables();
		if (docEditor == null || nodes.length == 0)
			return;
		try {
			// Two actions over the same nodes: the first sets the paint with the gesture's
			// eventKey, the second turns the fill on and is marked transparent.
			Action action = new SetBackgroundFillAction(docEditor.getActionManager().newActionContext(), nodes, paint, eventKey);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
			action = new SetBackgroundFillAction(docEditor.getActionManager().newActionContext(), nodes, true);
			action.setTransparent(true);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Shows or hides the background of the objects, in one undoable action.
	 * 
	 * @return false when nothing was changed
	 */
	public boolean setBackgroundFillActive(boolean active) {
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] nodes = getBackgroundFillables();
		if (docEditor == null || nodes.length == 0)
			return false;
		try {
			// Turning on a fill that has no paint goes through setBackgroundFill with the well's
			// colour, which also activates it; otherwise only the active flag changes.
			if (active && getBackgroundFill() == null) {
				setBackgroundFill(well.getColor());
				return true;
			}
			Action action = new SetBackgroundFillAction(docEditor.getActionManager().newActionContext(), nodes, active);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
			return true;
		} catch (LockedException e) {
			// A locked document is reported and counts as no change.
			ErrorManager.println(e);
			return false;
		}
	}
}
