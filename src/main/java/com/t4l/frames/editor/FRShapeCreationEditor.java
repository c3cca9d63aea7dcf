package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicShapeCreationEditor;
import com.t4l.frames.FRWindow;
import com.t4l.io.MiscIO;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;

/**
 * Editor for the ShapeCreationEditor in Pixie Frames. Includes shape loading
 * methods beyond the plain loading from the snippet library.
 *
 * @see BasicShapeCreationEditor
 */
public class FRShapeCreationEditor extends BasicShapeCreationEditor {

	/**
	 * Creates a new editor for shape mode, hiding the fill and stroke controls.
	 */
	public FRShapeCreationEditor(final FRWindow w) {

		// Only shape mode is offered; fill and stroke controls are hidden below.
		super(w, new ScrollablePreview.WorkspaceMode[] { VisualCanvasPanel.SHAPE_MODE });

		filledButton.setVisible(false);
		angledButton.setVisible(false);
		dashedButton.setVisible(false);
		checkboxRow.setVisible(false);
		shapeLabel.setVisible(false);
		strokeLabel.setVisible(false);
		strokePreview.setVisible(false);
		strokeWidth.setVisible(false);
	}

	/**
	 * Accepts every object.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return true;
	}

	/**
	 * Returns the directory where this type of object is from.
	 */
    @Override
	protected File getShapesDirectory() {
		// Shapes load from the media folder named "Pixie 3 Shapes".
		return MiscIO.getMediaDirectory("Pixie 3 Shapes");
	}

	/**
	 * Returns snippets that exist on disk but are not read from the library
	 * file.
	 */
	protected String[] getPremadeSnippets() {
		// These file names are loaded besides the library file's entries.
		return new String[] { "plain_line.snippet",
				"plain_arrow.snippet", "plain_arrow_2tip.snippet",
				"plain_wavy_line.snippet", "circle.snippet", "square.snippet",
				"triangle.snippet", "diamond.snippet", "star.snippet" };
	}

}
