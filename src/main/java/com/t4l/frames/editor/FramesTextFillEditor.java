/*
 * Edits the fill of text boxes in the frames window, through a colour well and file button in the
 * inspector and a fill submenu added to the object menu. Fill actions act on a selection narrowed
 * to text boxes, where a selected text group contributes the text boxes of its children, while the
 * well shows only the leading selection's fill. An adjusting counter keeps the well's listener and
 * updateComponents from feeding each other's changes back. A document-manager listener refreshes
 * the submenu after each SetFillAction, so its on and off entries follow the current fill state.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.FillableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedPaintWell;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextGroup;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class FramesTextFillEditor extends FillableEditor {

    /**
     * Held with its own type so capture mode and the document manager can be reached.
     */
    FRWindow frame;

    public FramesTextFillEditor(FRWindow w) {
        super(w, false);
        this.frame = w;

        // keep the fill menu in step with fill changes
        frame.getDocumentManager().addActionListener(
                                              new ActionManagerListener() {
            // Hears every action the document manager reports; only fill changes refresh the menu,
            // and updateFillMenu returns at once until the menu has been built.
            public void actionPerformed(ActionManagerEvent e) {
                Action action = e.getSourceAction();
                if(action instanceof SetFillAction) {
                    updateFillMenu();
                }
            }
        });

        installEventKeyListeners(well1);
        installActionBufferingListeners(well1);
        well1.setToolTipKey("FILL_COLORWELL1_TOOLTIP");
        // The well is limited to plain colours; textures come through the chooseFile button
        // instead.
        well1.setSupportsPaints(false);
        well1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Skips events fired while updateComponents loads the lead fill into the well,
                    // so showing a value never turns into a new fill action.
                    if(adjusting > 0) return;
                    adjusting++;
                    setFill(well1.getPaint(), eventKey);
                    adjusting--;
                }});

        chooseFile.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Passes true here, while the menu's file item passes false.
                    chooseTexturePaintFileOffEDT(true);
                }});
        chooseFile.setToolTipText("FILL_CHOOSE_FILE_BUTTON_TIP");
    }

    /**
     * Any node that is not a visual member, null included, yields null, since instanceof fails on
     * null.
     */
    protected VisualTextBox getVisualTextBox(DocumentNode obj) {
        if (obj instanceof VisualMember) {
            return VisualMemberUtils.getTextBox((VisualMember)obj);
        }
        return null;
    }

    /**
     * get lead fill paint (null if none)
     */
    public Paint getPaint() {
        // Only the leading selection counts, so with several text boxes selected the well shows
        // one fill even if the others differ.
        DocumentNode lead = getLeadingSelection();
        VisualTextBox text = getVisualTextBox(lead);
        if(text != null) return text.getFill();
        return null;
    }

    /**
     * Expands text groups one level only: a group adds each child's text box, any other node adds
     * its own, and nodes without one are dropped. Example: a group of two text members plus one
     * lone text member gives three boxes; an empty selection gives an empty array.
     */
    public DocumentNode[] getFillableSelection() {
        DocumentNode[] selected = getSelection();
        VisualTextBox textBox;
        VisualTextGroup group;
        ArrayList<VisualTextBox> textBoxes = new ArrayList();
        for(int i = 0; i < selected.length; i++) {
            textBox = null;
            if (selected[i] instanceof VisualTextGroup) {
                group = (VisualTextGroup)selected[i];
                for (DocumentNode groupMember : group.getChildArray()) {
                    textBox = getVisualTextBox(groupMember);
                    if(textBox != null) textBoxes.add(textBox);
                }
            } else {
                textBox = getVisualTextBox(selected[i]);
                if(textBox != null) textBoxes.add(textBox);
            }
        }
        return (DocumentNode[])DocumentNodeUtils.toDocumentNodeArray(textBoxes);
    }

    @Override
    public boolean shouldShow() {
        // do not show at all, if we are in "capture mode"
        if (frame.isCaptureMode()) {
            return false;
        }
        
        return super.shouldShow();
    }

    public boolean acceptsObject(DocumentNode obj) {
        if(VisualMemberUtils.isTextOrTextBubble(obj)) return true;
        return false;
    }

    public JComponent[][] getComponents() {
        // A single inspector row: label, colour well, then the file button.
        return new JComponent[][] {{label, well1, chooseFile}};
    }

    public void updateComponents() {
        // Returns while the well's listener is applying a fill, so the refresh cannot overwrite
        // the well mid-change; the finally keeps the count balanced if setPaint throws.
        if(adjusting > 0) return;
        adjusting++;
        try {

            Paint paint = getPaint();
            // When the lead is not a text box the paint is null and is handed to the well as is.
            well1.setPaint(paint);

        } finally {
            adjusting--;
        }
    }

    /**
     * Re-entrancy counter shared by the well's listener and updateComponents; each returns at once
     * while it is above zero.
     */
    int adjusting = 0;

    LocalizedLabel label = new LocalizedLabel("Frames.textEditor.textLabel");
    LocalizedPaintWell well1 = new LocalizedPaintWell(Color.white, true);
    LocalizedButton chooseFile = new LocalizedButton("FILL_CHOOSE_FILE_BUTTON");

    /**
     * Null until the first updateObjectMenu creates them; the same instances are reused
     * afterwards.
     */
    LocalizedMenuItem colorItem;
    LocalizedMenuItem offItem, onItem;
    LocalizedMenuItem fileItem;
    LocalizedMenu fillMenu;

    /** insert our commands at the end of the given object menu */
    public void updateObjectMenu(JMenu objectMenu) {
        // Capture mode hides the submenu just as it hides the inspector row.
        if(!shouldShow()) return;
        if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
        // Built once; the single listener tells the four items apart by event source.
        if(fillMenu == null) {
            colorItem = new LocalizedMenuItem("FILL_SELECT_COLOR");
            offItem = new LocalizedMenuItem("FILL_TURN_OFF");
            onItem = new LocalizedMenuItem("FILL_TURN_ON");
            fileItem = new LocalizedMenuItem("FILL_SELECT_FILE");
            fillMenu = new LocalizedMenu("FILL_SUBMENU_NAME");
            ActionListener actionListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Object src = e.getSource();
                        if(src == colorItem) {
                            chooseColor(Strings.Get("COLOR_DIALOG_TITLE"));
                        } else if(src == fileItem) {
                            chooseTexturePaintFileOffEDT(false);
                        } else if(src == offItem) {
                            setFillActive(false);
                        } else if(src == onItem) {
                            setFillActive(true);
                        }
                    }};
            colorItem.addActionListener(actionListener);
            fileItem.addActionListener(actionListener);
            offItem.addActionListener(actionListener);
            onItem.addActionListener(actionListener);
        }
        objectMenu.add(fillMenu);
        updateFillMenu();

    }

    /**
     * A required fill shows only the colour and file choices; an optional active fill shows
     * turn-off, a separator, then both choices; an optional inactive fill shows only turn-on.
     */
    private void updateFillMenu() {
        if (fillMenu == null)
            return ;     // menu not built yet
        // Cleared first so repeated calls do not stack duplicate entries.
        fillMenu.removeAll();
        if (!isFillRequired()) {
            if (isFillActive()) {
                fillMenu.add(offItem);
                fillMenu.addSeparator();
                fillMenu.add(colorItem);
                fillMenu.add(fileItem);
            } else {
                fillMenu.add(onItem);
            }
        } else {
            fillMenu.add(colorItem);
            fillMenu.add(fileItem);
        }
    }
}
