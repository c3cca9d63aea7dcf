package com.t4l.editor;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.util.Strings;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The base of the editors of the fill of the selected objects: a colour, or a picture from a
 * file, and whether the fill shows; each change a {@link SetFillAction}.
 */
public abstract class FillableEditor extends Editor {
	private final boolean fillRequired;

	/**
	 * @param fillRequired true when the objects always show their fill (it cannot be turned off)
	 */
	public FillableEditor(ApplicationFrame<?> frame, boolean fillRequired) {
		super(frame);
		this.fillRequired = fillRequired;
	}

	/**
	 * Keeps the fill of a shape just drawn as the fill of the next shapes of its class, in the
	 * document of the view ("fill." and the class name, and "fillActive." and the class name).
	 */
	public static void recordPaint(VisualShape shape, VisualCanvasPanel vcp) {
		// Without a view or a document editor, nothing is recorded.
		DocumentEditor e = vcp == null ? null : vcp.getDocumentEditor();
		if (e == null)
			return;
		// The key carries the class name, so each class keeps its own fill; a VisualShape itself
		// gives "fill.com.t4l.visual.VisualShape".
		e.set("fill." + shape.getClass().getName(), shape.getFill());
		e.set("fillActive." + shape.getClass().getName(), Boolean.valueOf(shape.isFillActive()));
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { SetFillAction.class });
	}

	public boolean isFillRequired() {
		return fillRequired;
	}

	/** The selected objects this editor fills, in selection order. */
	public DocumentNode[] getFillableSelection() {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection()) {
			if (acceptsObject(n))
				list.add(n);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** The first object filled, or null. */
	public DocumentNode getLeadFillable() {
		DocumentNode[] f = getFillableSelection();
		return f.length == 0 ? null : f[0];
	}

	/** The node that keeps the fill of an object: a scroll pane's text, else the object. */
	private static DocumentNode unwrap(DocumentNode n) {
		// A scroll pane with no children keeps its own fill.
		return n instanceof VisualScrollPane && n.getChildCount() > 0 ? n.getChildAt(0) : n;
	}

	/** The fill of the first object filled, or null. */
	public Paint getPaint() {
		DocumentNode n = unwrap(getLeadFillable());
		// With nothing selected, the lead is null and so is the result.
		return n instanceof Fillable ? ((Fillable) n).getFill() : null;
	}

	/** Whether the first object filled shows its fill. */
	public boolean isFillActive() {
		DocumentNode n = unwrap(getLeadFillable());
		// An object whose fill cannot be hidden counts as showing it; a null lead gives false.
		return n instanceof HasOptionalFill ? ((HasOptionalFill) n).isFillActive() : n instanceof Fillable;
	}

	/** Whether the text of a selected text box is being typed. */
	public boolean isEditingTextBox() {
		for (DocumentNode n : getSelection()) {
			n = unwrap(n);
			if (n instanceof VisualTextBox && ((VisualTextBox) n).isEditing())
				return true;
		}
		return false;
	}

	/**
	 * Fills the objects with the paint, turning their fill on, as one undoable action.
	 * 
	 * @return the action performed, or null
	 */
	public SetFillAction setFill(Paint paint, Object eventKey) {
		return perform(paint, true, eventKey);
	}

	/**
	 * Shows or hides the fill of the objects, as one undoable action.
	 * 
	 * @return false when nothing changed (a required fill cannot be hidden)
	 */
	public boolean setFillActive(boolean active) {
		// Refused before any action is made, so a required fill is never hidden.
		if (!active && fillRequired)
			return false;
		// Every object gets the lead's paint, not its own.
		return perform(getPaint(), active, null) != null;
	}

	private SetFillAction perform(Paint paint, boolean active, Object eventKey) {
		DocumentNode[] nodes = getFillableSelection();
		ActionManager am = appFrame.getActionManager();
		// Without an action manager or any fillable object, nothing changes and null is returned.
		if (am == null || nodes.length == 0)
			return null;
		try {
			SetFillAction a = new SetFillAction(am.newActionContext(), nodes, paint, active, eventKey);
			// Undo and redo leave the selection as it is now.
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
			return a;
		} catch (LockedException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/** Asks for a colour, starting from the fill, and fills the objects with it. */
	public void chooseColor(String title) {
		Paint p = getPaint();
		// A fill that is not a colour, such as a picture, starts the chooser from white;
		// cancelling returns null.
		Color c = JColorChooser.showDialog(appFrame, title, p instanceof Color ? (Color) p : Color.white);
		if (c != null)
			setFill(c, null);
	}

	/**
	 * Asks for a picture file and fills the objects with it; the file is read off the event
	 * thread.
	 * 
	 * @param fitToObject true for one picture stretched over the first object, false for the
	 *            picture repeated at its own size
	 */
	public void chooseTexturePaintFileOffEDT(final boolean fitToObject) {
		final File file = MiscFileDialog.openFileDialog(null, appFrame, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return ImageUtilities.accepts(new File(dir, name));
			}
		}, Strings.Get("FillableEditor.chooseFileTitle"));
		if (file == null)
			return;
		// The lead is taken on the event thread when the file is chosen. The fill itself goes to
		// the objects selected when the picture arrives.
		final DocumentNode lead = getLeadFillable();
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Null when the file cannot be read as a picture.
				final BufferedImage bi = ImageUtilities.createBufferedImage(file);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (bi == null) {
							JOptionPane.showMessageDialog(appFrame, Strings.Get("IO.UnsupportedFileError", file.getName()));
							return;
						}
						// A picture of 40 by 30 gives the anchor (0, 0, 40, 30), so the picture
						// repeats at its own size.
						Rectangle anchor = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
						if (fitToObject && lead instanceof VisualMember)
							anchor = ((VisualMember) lead).getBounds().getBounds();
						setFill(new CachingTexturePaint(bi, anchor), null);
					}
				});
			}
		}, "FillableEditor.readTexture");
		// A daemon thread, so a slow read does not keep the program running at exit.
		t.setDaemon(true);
		t.start();
	}
}
