/*
 * Adapts the inherited shape-creation editor to offer only the canvas shape workspace mode. It
 * hides the fill, angle, dash and stroke controls, accepts any node, and supplies both the folder
 * its shapes come from and a fixed list of nine premade snippet file names.
 */
package com.t4l.wb.editor;

import com.t4l.editor.gui.BasicShapeCreationEditor;
import com.t4l.io.MiscIO;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.io.File;

public class WBShapeCreationEditor extends BasicShapeCreationEditor {
  

  public WBShapeCreationEditor(WebBlenderFrame w) {
    super(w, new ScrollablePreview.WorkspaceMode[] {
        VisualCanvasPanel.SHAPE_MODE});
    // Only these widgets are hidden; the rest of the inherited layout stays in use.
    filledButton.setVisible(false);
    angledButton.setVisible(false);
    dashedButton.setVisible(false);
    checkboxRow.setVisible(false);
    shapeLabel.setVisible(false);
    strokeLabel.setVisible(false);
    strokePreview.setVisible(false);
    strokeWidth.setVisible(false);
  }

  public boolean acceptsObject(DocumentNode obj) {
    return true;
  }
  
  protected File getShapesDirectory() {
    // Shapes come from the "Shapes" folder that MiscIO resolves among the media directories.
    return MiscIO.getMediaDirectory("Shapes");
  }

  protected String[] getPremadeSnippets() {
    return new String[] {
        "plain_line.snippet",
        "plain_arrow.snippet",
        "plain_arrow_2tip.snippet",
        "plain_wavy_line.snippet",
        "circle.snippet",
        "square.snippet",
        "triangle.snippet",
        "diamond.snippet",
        "star.snippet"};
  }

}
