/*
 * Edits the transition and background fill of the selected transition canvases in the frames
 * window. Each change is wrapped in an undoable action built from the document editor's action
 * context and performed through the window's action manager, restoring the current selection
 * afterwards; exceptions are logged, not rethrown. Displayed values come from the first selected
 * canvas only, and an adjusting counter keeps updateComponents from echoing those values back as
 * changes. Setting the duration or switching the transition off throws, and isTransitionActive
 * always reports true.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.editor.gui.BasicTransitionEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.swing.ColorWell;
import com.t4l.transition.PageTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.action.ChangeTransitionAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FramesTransitionEditor extends BasicTransitionEditor {

    /**
     * Frames window, used for capture mode, the selection model and both action managers.
     */
    FRWindow w;

    /**
     * Switches the background on or off; the well beside it holds the colour.
     */
    LocalizedCheckBox backgroundButton = new LocalizedCheckBox("TransitionsBackgroundButton");
    ColorWell background = new ColorWell(Color.black);

    public FramesTransitionEditor(FRWindow w) {
        super(w);
        this.w = w;

        TransitionManager.initialize();

        ActionListener al = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Ignores events raised while updateComponents loads canvas state into these
                    // controls.
                    if(adjusting > 0) return;
                    // Only the check box and the colour well register this listener, so any other
                    // source is the well.
                    if(e.getSource() == backgroundButton) {
                        setTransitionBackgroundActive(backgroundButton.isSelected());
                    } else {
                        setTransitionBackground(background.getColor());
                    }
                }};
        background.addActionListener(al);
        backgroundButton.addActionListener(al);
        installEventKeyListeners(background);
    }

    /**
     * Applies one colour to all selected canvases in a single action; does nothing when no canvas
     * is selected.
     */
    public void setTransitionBackground(Color backgroundFill) {
        TransitionCanvas[] tcs = getSelectedCanvases();
        // getSelectedCanvases returns null rather than an empty array when nothing qualifies.
        if (tcs == null || tcs.length == 0) {
            return ;
        }
        try {
            // Built with the document editor's action context but performed by the window's action
            // manager.
            Action action =
                new SetBackgroundFillAction(
                     w.getDocumentEditor().getActionManager().newActionContext(),
                     tcs, backgroundFill, eventKey);

            // Restores the current selection once the action has run.
            action.setSelectionAfterAction(getSelection());
            w.getActionManager().perform(action);
        } catch(Exception e) {
            ErrorManager.println(e);
        }
    }

    public void setTransitionBackgroundActive(boolean active) {
        TransitionCanvas[] tcs = getSelectedCanvases();
        if (tcs == null || tcs.length == 0) {
            return ;
        }
        try {
            // Takes only the flag, with no colour and no event key.
            Action action = new SetBackgroundFillAction(
                      w.getDocumentEditor().getActionManager().newActionContext(),
                      tcs, active);
            action.setSelectionAfterAction(getSelection());
            w.getActionManager().perform(action);
        } catch(Exception e) {
            ErrorManager.println(e);
        }
    }

    public boolean acceptsObject(DocumentNode obj) {
        if(obj instanceof TransitionCanvas) return true;
        return false;
    }

    @Override
    public boolean acceptsSelection() {
        // we don't accept selection of this editor while we're in "capture mode"
        if (w.isCaptureMode()) {
            return false;
        }

        return acceptsAllInSelection(true);
    }

    public JComponent[][] getComponents() {
        // Three rows: transition list, options, then the background toggle and colour.
        return new JComponent[][] { {transitionScrollPane},
                                    {optionsLabel, options},
                                    {backgroundButton, background}
        };
    }

    public boolean addToInspector(InspectorLayout layout) {
        // Same rows as getComponents, with only the background row added as false.
        layout.addRow(transitionScrollPane, 0, true);
        layout.addRow(optionsLabel, options, true);
        layout.addRow(backgroundButton, background, false);
        return true;
    }

    /**
     * Raised while updateComponents writes into the background controls so their listener ignores
     * the resulting events.
     */
    int adjusting = 0;
    public void updateComponents() {
        // The superclass refresh runs before the counter is raised, so this counter guards only
        // the background controls.
        super.updateComponents();
        adjusting++;
        try {
            // With no canvas selected the well shows black and the box is cleared.
            Color color = getTransitionBackground();
            background.setColor(color);
            backgroundButton.setSelected(isTransitionBackgroundActive());
        } finally {
            adjusting--;
        }
    }

    public Color getTransitionBackground() {
        TransitionCanvas selectedCanvas = getTransitionCanvas();
        // Black, matching the well's initial colour, when no canvas is selected.
        if (selectedCanvas == null) return Color.black;
        return selectedCanvas.getBackgroundFill();
    }

    public boolean isTransitionBackgroundActive() {
        TransitionCanvas selectedCanvas = getTransitionCanvas();
        if (selectedCanvas == null) return false;
        return selectedCanvas.isBackgroundFillActive();
    }

    protected Transition getTransition() {
        TransitionCanvas selectedCanvas = getTransitionCanvas();
        if (selectedCanvas != null) return selectedCanvas.getTransition();
        return null;
    }

    protected TransitionOption getTransitionOption() {
        TransitionCanvas selectedCanvas = getTransitionCanvas();
        if (selectedCanvas != null) return selectedCanvas.getTransitionOption();
        return null;
    }

    /**
     * Every single-value getter reads through this, so a mixed multi-selection shows the first
     * canvas's settings.
     */
    protected TransitionCanvas getTransitionCanvas() {
        TransitionCanvas[] selectedCanvases = getSelectedCanvases();
        if ((selectedCanvases != null) && (selectedCanvases.length > 0)) return selectedCanvases[0];
        return null;
    }

    public boolean getEditingPanelVerticalFill() {
        return true;
    }
    
    public double getEditingPanelVerticalWeight() {
        return 3;
    }

    protected boolean isTransitionActive() { return true; }

    protected double getTransitionDuration() {
        TransitionCanvas selectedCanvas = getTransitionCanvas();
        // With nothing selected, falls back to the PageTransition default.
        if (selectedCanvas == null)
            return PageTransition.getDefaultDuration();
        return selectedCanvas.getDuration();
    }

    public void setPageTransitionDuration(double duration) {
        throw new UnsupportedOperationException();
    }

    public void setPageTransitionOption(TransitionOption option) {
        TransitionCanvas[] tcs = getSelectedCanvases();
        if (tcs == null || tcs.length == 0) {
            return ;
        }
        try {
            ChangeTransitionAction setTransitionAction = new ChangeTransitionAction(
                                              w.getDocumentEditor().getActionManager().newActionContext(),
                                                    tcs, option);

            setTransitionAction.setSelectionAfterAction(getSelection());
            w.getActionManager().perform(setTransitionAction);
        } catch(Exception e) {
            ErrorManager.println(e);
        }
    }

    /**
     * The duration argument is not passed on; the action takes the background state as the
     * controls show it, not as stored on the canvases.
     */
    public void setPageTransition(Transition transition, TransitionOption option, int duration) {
        TransitionCanvas[] tcs = getSelectedCanvases();
        if (tcs == null || tcs.length == 0) {
            return ;
        }
        try {
            ChangeTransitionAction setTransitionAction = new ChangeTransitionAction(
                                             w.getDocumentEditor().getActionManager().newActionContext(),
                                             tcs, transition, option, backgroundButton.isSelected(), background.getColor());
            setTransitionAction.setSelectionAfterAction(getSelection());
            w.getActionManager().perform(setTransitionAction);
        } catch(Exception e) {
            ErrorManager.println(e);
        }
    }

    public void setTransitionActive(boolean active) {
        throw new UnsupportedOperationException();
    }

    /**
     * Narrows the window's whole selection to transition canvases, ignoring other nodes, and
     * reports an empty result as null.
     */
    private TransitionCanvas[] getSelectedCanvases() {
        DocumentNode[] selection = w.getSelectionModel().getSelection();
        TransitionCanvas[] tc =
            (TransitionCanvas[])DocumentNodeUtils.isolateInstancesOf(
                selection, TransitionCanvas.class);
        if (tc.length == 0) {
            return null;
        }
        return tc;
    }

}
