/*
 * Inspector controls for onion-skin display on canvases: a check box driven by a shared action
 * that other buttons can join, and a depth spinner from 1 to 10. Depth changes go through
 * setOnionSkinDepth, which stores the value and, unless updates are suppressed, repaints the
 * canvas panel and re-checks enablement. The action's pre and post hooks set and clear adjusting,
 * and shouldPerform refuses while it is set. A listener on the inspector copies the spinner value
 * back into the stored depth whenever this editor is on the current sheet.
 */
package com.t4l.frames.editor;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.swing.SynchronizedSelectionAction;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the onion skin display of canvases.
 */
public class FROnionSkinEditor extends Editor {

    protected LocalizedCheckBox onionSkinCB = new LocalizedCheckBox("OnionSkin");
    /**
     * The model starts at 1 and allows 1 to 10 in steps of 1.
     */
    protected LocalizedSpinner onionSkinDepth = new LocalizedSpinner(new SpinnerNumberModel(1, 1, 10, 1), "OnionSkinDepthSpinner");
    private boolean adjusting = false;
    /**
     * getSkinDepth reads this field, not the spinner. setOnionSkinDepth stores whatever it is
     * given without a range check.
     */
    private int onionSkinDepthValue = 1;
    /**
     * While true, depth changes are still recorded, but no repaint or component refresh happens.
     */
    private boolean updatesSuppressed = false;

    protected SynchronizedSelectionAction onionSkinAction =
        new SynchronizedSelectionAction(Strings.Get("OnionSkin"), onionSkinCB) {
            // Refuses while adjusting is set by the pre hook, so a firing that arrives during a
            // run is skipped.
            protected boolean shouldPerform(ActionEvent e) {
                return !adjusting;
            }

            protected void doActionPerformed(ActionEvent e) {
                 updateAll();
            }

            protected void doPreActionPerformed(ActionEvent e) {
                adjusting = true;
            }

            protected void doPostActionPerformed(ActionEvent e) {
                adjusting = false;
            }
        };

    /**
     * Every spinner change, user or programmatic, goes through setOnionSkinDepth.
     */
    ChangeListener onionDepthListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            setOnionSkinDepth(((Number) onionSkinDepth.getValue()).intValue());
        }
    };

    /**
     * Creates a new FROnionSkinEditor.
     *
     * @param appFrame
     *            the owning window.
     * @param inspector
     *            the inspector whose sheet changes resync the depth value.
     */
    public FROnionSkinEditor(final ApplicationFrame<?> appFrame, Inspector inspector) {
        super(appFrame);

        initGUI();

        final FRWindow frWindow = (FRWindow) appFrame;
        // The depth is resynced only when the current sheet is an EditorInspectorSheet that holds
        // this very instance, not just any FROnionSkinEditor.
        inspector.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                InspectorSheet currentSheet = frWindow.getInspector().getSheet();
                if (currentSheet instanceof EditorInspectorSheet) {
                    Editor[] editors = ((EditorInspectorSheet)currentSheet).getEditors(FROnionSkinEditor.class);
                    for (Editor editor : editors) {
                        if (editor == FROnionSkinEditor.this) {
                            // Stops at the first match; the spinner value overrides whatever
                            // setOnionSkinDepth stored last.
                            onionSkinDepthValue = ((Number) onionSkinDepth.getValue()).intValue();
                            return;
                        }
                    }
                }
            }
        });
    }

    protected void initGUI() {
        Font f = onionSkinCB.getFont();
        float prefSize = 11f;
        // Example: a 13-point font is set to 11, and a 16-point font is capped at 14.
        if (f.getSize2D() > 14)
            prefSize = 14f;
        onionSkinCB.setFont(f.deriveFont(prefSize));
        onionSkinCB.setAction(onionSkinAction);
        onionSkinDepth.addChangeListener(onionDepthListener);
    }

    public void setOnionSkinDepthSpinnerValue(Number value) {
        onionSkinDepth.setValue(value);
    }

    public void addDepthChangeListener(ChangeListener l){
        // Extra listeners sit beside onionDepthListener, so they fire on the same spinner changes.
        onionSkinDepth.addChangeListener(l); //updateAll when changed in preview
    }

    public Action getOnionSkinAction(AbstractButton buttonForAction) {
        // The given button joins the action's synchronized components, and the shared action is
        // returned for it to use.
        onionSkinAction.addSynchronizedComponent(buttonForAction);
        return onionSkinAction;
    }

    public boolean isOnionSkinActive() {
        return onionSkinCB.isSelected();
    }

    public void setOnionSkinDepth(int value) {
        onionSkinDepthValue = value;
        // With updates suppressed, the value is kept but the canvas keeps its old rendering until
        // something else calls updateAll.
        if (!updatesSuppressed)
            updateAll();
    }

    public void setUpdatesSuppressed(boolean suppressed) {
        updatesSuppressed = suppressed;
    }

    public int getSkinDepth() {
        return onionSkinDepthValue;
    }

    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof TransitionCanvas) {
            return false;
        }
        // TransitionCanvas is rejected first, so it is excluded even if it also passes the canvas
        // or group test.
        return obj instanceof VisualCanvas || obj instanceof VisualCanvasGroup;
    }

    public boolean acceptsSelection() {
        return acceptsAllInSelection(false);
    }

    public void updateComponents() {

        // Example: a root with one canvas enables onion skin only in capture mode; two or more
        // canvases enable it in either mode.
        int minCanvasCountForOnionSkin = 2;
        if (appFrame.isCaptureMode()) {
            minCanvasCountForOnionSkin = 1;
        }
        // A null visual root disables the action without reading its canvas count.
        boolean onionSkinPossible = ((FRWindow)appFrame).getVisualRoot() != null
            && ((FRWindow)appFrame).getVisualRoot().getCanvasCount() >= minCanvasCountForOnionSkin;
        onionSkinAction.setEnabled(onionSkinPossible);
        // onionSkinCB is bound to onionSkinAction through setAction, so the enabled state set just
        // above carries over to the check box before it is read here.
        onionSkinDepth.setEnabled(onionSkinCB.isEnabled() && onionSkinCB.isSelected());
    }

    public int getEditingPanelAlignment() {
        return 3;
    }

    public JComponent[][] getComponents() {
        // The null middle cell leaves the space between check box and spinner empty.
        return new JComponent[][] {{onionSkinCB, null, onionSkinDepth}};
    }

    public boolean addToInspector(InspectorLayout glayout) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        // The check box and spinner are laid out in a nested panel with zero insets, which is
        // added to the outer layout as a single row.
        InspectorGridBagLayout layout = new InspectorGridBagLayout(panel);

        layout.setBorderInsets(0,0,0,0);
        layout.addRow(onionSkinCB, null, true, onionSkinDepth);

        glayout.addRow(panel, 0, true);
        return true;
    }

    protected void updateAll() {
        // Repaints first so the new depth or on/off state shows, then refreshes enablement.
        getVisualCanvasPanel().repaint();
        updateComponents();
    }

    public UpdateModel createUpdateModel() {
        return null;
    }

}
