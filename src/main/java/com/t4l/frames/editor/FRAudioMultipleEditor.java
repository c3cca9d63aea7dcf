/*
 * Displays one fixed localized message in place of per-entry controls when several audio entries
 * are selected. The constructor builds the text box once and places it in textPanel. getComponents
 * returns that panel as the editor's only row. updateComponents and stopPlaying are empty because
 * nothing shown depends on which entries are selected.
 */
package com.t4l.frames.editor;

import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.editor.Editor;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FRAudioMultipleEditor extends AudioEntryEditor {

    JPanel textPanel = new JPanel(new GridBagLayout());

    public FRAudioMultipleEditor(final ApplicationFrame appFrame) {
        super(appFrame);
        GridBagConstraints c;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // Weights of 1.0 with BOTH fill let the text box take all the space in its single grid
        // cell.
        c.fill = GridBagConstraints.BOTH;
        final String text = Strings.Get("AUDIO_MULTIPLE_SELECTED");
        final SimpleTextBox stb = new SimpleTextBox(Editor.defaultFont, text, Color.black, true);
        stb.setHorizontalAlignment(0f);

        final SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb);
        textPanel.add(stbc, c);
    }

    /*
     * This editor only accepts 2 or more selected audio entries.
     */
    public boolean acceptsSelection() {
        // The base check runs first, so the entry count is read only after the base editor accepts
        // the selection.
        return super.acceptsSelection() && getAudioEntries().length > 1;
    }

    public JComponent[][] getComponents() {
        return new JComponent[][] { { textPanel } };
    }

    public void updateComponents() {
    }

    public void stopPlaying() {
    }

}
