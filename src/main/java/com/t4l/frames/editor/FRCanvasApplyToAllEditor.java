/*
 * Provides one button that copies the current canvas's fill paint and active flag onto every other
 * unlocked canvas in the frame's canvas group. The copy is a single SetFillAction performed
 * through the frame's action manager. The editor accepts only selections of non-transition
 * canvases, and never in capture mode. updateComponents enables the button only when the group
 * holds more than one canvas and no selected text box is being edited. The update model is built
 * with the SetFillAction class.
 */
package com.t4l.frames.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;

public class FRCanvasApplyToAllEditor extends Editor {

    /**
     * Set in the constructor and read by the listener each time the button is clicked.
     */
    FRWindow frame;
    ActionListener actionListener = new ActionListener() {

        public void actionPerformed(final ActionEvent e) {
            final VisualCanvasGroup group = frame.getVisualRoot();
            final int count = group.getCanvasCount();
            final VisualCanvas curCanvas = frame.getCanvas();

            // collect every unlocked canvas other than the current one
            final Vector v = new Vector();
            for (int i = 0; i < count; i++) {
                final VisualCanvas canvas = group.getCanvas(i);
                // The current canvas is skipped because it is the source of the fill, and locked
                // canvases are skipped so they are left unchanged.
                if ((curCanvas != canvas) && !canvas.isLocked()) {
                    v.add(canvas);
                }
            }
            final DocumentNode[] canvases = (DocumentNode[]) (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
            // When every other canvas is locked, or there is no other canvas, there is nothing to
            // update. This exception is thrown outside the try block below, so it propagates out
            // of actionPerformed.
            if (canvases.length == 0) {
                throw new RuntimeException(Strings.Get("Frames.addToAllEditorCanvasLockedError"));
            }

            final Paint newPaint = curCanvas.getFill();
            final boolean active = curCanvas.isFillActive();
            // A null fill leaves every canvas untouched. This check runs after the lock check, so
            // an all-locked group still throws even when the fill is null.
            if (newPaint == null) {
                return;
            }
            try {
            final SetFillAction fillaction = new SetFillAction(frame.getDocumentEditor().getActionManager().newActionContext(), canvases, newPaint,
                    active, null);
            // The selection after the action is set to the selection before it, so applying the
            // fill keeps the current selection.
            fillaction.setSelectionAfterAction(fillaction.getSelectionBeforeAction(frame.getDocumentEditor().getActionManager().getActionContext()));
            frame.getActionManager().perform(fillaction);
            }
            catch(final Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public UpdateModel createUpdateModel() {
        return new DefaultUpdateModel(this, new Class[] { SetFillAction.class });
    }

    public AudioEntry getAudioEntry(final VisualComponent component) {
        // Returns the value stored under AudioUtilities.KEY_AUDIO, or null when nothing is stored;
        // a stored value of another type throws ClassCastException at the cast.
        final Object obj = component.getValue(AudioUtilities.KEY_AUDIO);
        if (obj != null) {
            return (AudioEntry) obj;
        }
        return null;
    }

    public FRCanvasApplyToAllEditor(final FRWindow frame) {
        super(frame);
        this.frame = frame;
        // applyToAllButton is declared below, but field initializers run before the constructor
        // body, so it already exists here.
        applyToAllButton.addActionListener(actionListener);
        applyToAllButton.setToolTipText(Strings.DEFAULT, "Frames.addToAllEditorApplyToAllTooltip");
    }

    public boolean acceptsSelection() {
        if (frame.isCaptureMode()) {
            return false;
        }
        return acceptsAllInSelection(true);
    }

    public boolean acceptsObject(final DocumentNode obj) {
        // Transition canvases are rejected before the general canvas check can accept them.
        if (obj instanceof TransitionCanvas) {
            return false;
        }
        if (obj instanceof VisualCanvas) {
            return true;
        }
        return false;
    }

    LocalizedButton applyToAllButton = new LocalizedButton("Frames.addToAllEditorApplyToAllButton");

    public JComponent[][] getComponents() {
        return new JComponent[][] { { applyToAllButton } };
    }

    public void updateComponents() {
        Object obj = frame.getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }
        // can only enable if more than one canvas!
        boolean enabled = true;
        // While a selected text box is being edited, the button stays disabled.
        if (obj instanceof VisualTextBox) {
            final VisualTextBox t = (VisualTextBox) obj;
            enabled = !t.isEditing();
        }
        if (enabled) {
            final VisualCanvasGroup group = frame.getVisualRoot();
            // A missing group, or a group with exactly one canvas, disables the button because
            // there would be no other canvas to copy to.
            if (group == null || group.getCanvasCount() == 1) {
                enabled = false;
            }
        }
        applyToAllButton.setEnabled(enabled);
    }

    protected boolean postEvent(final HasText[] array) {
        return false;
    }
}
