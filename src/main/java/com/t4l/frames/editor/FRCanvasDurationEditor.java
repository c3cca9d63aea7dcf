/*
 * Edits the duration of the selected canvas in three ways: a slider, a numeric field, and a dialog
 * opened from the object menu. All three read getDuration and write setDuration, both inherited.
 * The slider and the field share one change listener guarded by the adjusting counter, so values
 * that updateComponents writes back into the widgets do not cause another setDuration.
 * updateComponents also installs a pre-change selection listener, once, that commits a focused
 * field before the selection moves. The menu item acquires the selected node's locks, shows a
 * MenuPanel dialog whose save writes its value, and releases the locks in a finally block.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.job.JobManager;
import com.t4l.swing.LocalizedFloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCanvasDurationEditor extends CanvasDurationEditor {

    SelectionListener preListener;
    LocalizedMenuItem durationItem;

    public FRCanvasDurationEditor(final FRWindow appFrame) {
        super(appFrame, new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE, VisualCanvasPanel.CROPPING_MODE,
                VisualCanvasPanel.FREEHAND_MODE, VisualCanvasPanel.POLYGON_MODE });
        controls = new JPanel(new GridBagLayout());
        GridBagConstraints c;

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // This weight of .2 carries over to the duration field in column 2; the slider's later
        // weight of .8 gives it most of the extra width.
        c.weightx = .2;
        c.weighty = 0;

        c.insets = normalInsets;

        c.gridx = 2;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        // Column 0 of controls stays empty because durationLabel is placed outside this panel, by
        // getComponents and addToInspector.
        controls.add(durationField, c);

        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        // The seconds label goes in column 3, directly after the field, with no stretching.
        c.gridx++;
        c.insets = new Insets(normalInsets.top, normalInsets.left, normalInsets.bottom, normalInsets.right);
        secondsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        controls.add(secondsLabel, c);

        c.gridx = 1;
        c.gridy = 0;
        c.insets = normalInsets;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = .8;
        controls.add(slider, c);

        slider.addChangeListener(changeListener);
        // Both widgets share one listener, which tells them apart by the event source.
        durationField.addChangeListener(changeListener);

        installEventKeyListeners(slider);
        installEventKeyListeners(durationField);
        installActionBufferingListeners(slider);

        slider.addMouseListener(new MouseAdapter() {

            public void mousePressed(final MouseEvent e) {
                // Background jobs are switched off while the mouse button is held on the slider
                // and switched back on at release.
                JobManager.background.setEnabled(false);
            }

            public void mouseReleased(final MouseEvent e) {
                JobManager.background.setEnabled(true);
            }
        });
        durationField.setOpaque(false);
        // US symbols always give a '.' separator, and "#.##" shows at most two decimals without
        // trailing zeros: 2.5 shows as "2.5" and 3 as "3".
        durationField.setNumberFormat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)));
    }

    public int getEditingPanelAlignment() {
        return 3;
    }

    public JComponent[][] getComponents() {
        return new JComponent[][] { { durationLabel, controls } };
    }

    public boolean addToInspector(final InspectorLayout layout) {
        // Puts the label and the controls panel on one inspector row and reports that the editor
        // added itself.
        layout.addRow(durationLabel, controls, true);
        return true;
    }

    public void setEnabled(final boolean enabled) {
        MiscAWT.setEnabled(controls, enabled);
    }

    public void updateComponents() {
        // Raising the counter makes the change listener ignore events fired by the setter calls
        // below.
        adjusting++;
        final float value = getDuration();
        // A negative duration disables the controls; zero and above keeps them enabled.
        setEnabled(value >= 0);
        slider.setFloatValueSafely(value);
        durationField.setFloat(value);

        // Created on the first update only; because preListener stays non-null afterwards, it is
        // registered once.
        if (preListener == null) {
            preListener = new SelectionListener() {

                public void selectionChanged(final SelectionModel selectionModel, final DocumentNode[] oldSelection,
                        final DocumentNode[] newSelection) {
                    boolean doneWithLastAction;
                    try {
                        doneWithLastAction = lastActionID == null || appFrame.getActionManager().isActionDone(lastActionID);
                    }
                    catch (final ActionHandler.ActionErrorException e) {
                        // An error while checking the last action is treated as done, so the
                        // commit below can still happen.
                        doneWithLastAction = true;
                    }
                    // Commits only when the field has focus, so a typed but unconfirmed value is
                    // saved before the selection changes away from its canvas.
                    if (Editor.hasFocus(durationField) && doneWithLastAction) {
                        durationField.commit();
                    }
                }

            };
            appFrame.getSelectionModel().addPreChangeListener(preListener);
        }
        adjusting--;
    }

    public void updateObjectMenu(final JMenu objectMenu) {
        // No item is added when the editor should not be shown.
        if (!shouldShow()) {
            return;
        }
        // A separator is added only when the menu already has items, so the menu never starts with
        // one.
        if (objectMenu.getItemCount() > 0) {
            objectMenu.addSeparator();
        }
        // The item and its listener are built once and reused each time the menu is rebuilt; only
        // the label key is reset below.
        if (durationItem == null) {
            durationItem = new LocalizedMenuItem("durationMenuItem");
            durationItem.addActionListener(new ActionListener() {

                // One panel per listener, so each click reloads the same dialog panel instead of
                // building a new one.
                MenuPanel mp = new MenuPanel();

                public void actionPerformed(final ActionEvent e) {
                    // The selection is read at click time, not when the menu was built.
                    final DocumentNode selectedItem = appFrame.getSelectionModel().getLeadingSelection();

                    final long transactionID = Action.ActionIDGenerator.nextLong();

                    final Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(selectedItem);

                    final boolean acquired = appFrame.getActionManager().acquireLocks(transactionID, locks);
                    // If the locks cannot be acquired, nothing happens and no dialog appears.
                    if (acquired) {
                        try {
                            mp.load();
                            String dialogTitle = "";
                            if (selectedItem instanceof TransitionCanvas) {
                                dialogTitle = Strings.Get("durationDialogNameForTransitions");
                            }
                            else {
                                dialogTitle = Strings.Get("durationDialogName");
                            }
                            mp.showDialog(appFrame, dialogTitle);
                        }
                        finally {
                            // The locks are released even if load or showDialog throws.
                            appFrame.getActionManager().releaseLocks(transactionID, locks);
                        }
                    }
                }
            });
        }

        final DocumentNode selectedItem = appFrame.getSelectionModel().getLeadingSelection();
        // The menu label is chosen to match the selection each time the menu is rebuilt.
        if (selectedItem instanceof TransitionCanvas) {
            durationItem.setKey("durationMenuItemForTransitions");
        }
        else {
            durationItem.setKey("durationMenuItem");
        }

        objectMenu.add(durationItem);
    }

    class MenuPanel extends SaveablePanel {

        /**
         * This field shadows the outer durationField, so inside MenuPanel the name refers to the
         * dialog's own field.
         */
        LocalizedFloatPanel durationField = new LocalizedFloatPanel("DURATION_FIELD_TIP", 6, 0.1f, 999f,
                5f, 0.1f, false);

        LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");

        LocalizedLabel secondLabel = new LocalizedLabel("DURATION_SECONDS_LABEL");

        public MenuPanel() {
            setLayout(new GridBagLayout());
            GridBagConstraints c;

            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            // The 20-pixel left inset on the label and the 20-pixel right inset on the seconds
            // label pad the dialog's outer edges.
            c.insets = new Insets(3, 20, 3, 3);
            add(durationLabel, c);

            c.gridx = c.gridx + 1;
            add(durationField, c);

            c.gridx = c.gridx + 1;
            c.insets = new Insets(3, 3, 3, 20);
            add(secondLabel, c);
        }

        protected String getRevertText() {
            return null;
        }

        public void load() {
            // Locales are refreshed from Strings on every load, so the dialog follows the current
            // language; then the stored duration is copied in.
            durationField.setLocale(Strings.GetLocale());
            durationLabel.setLocale(Strings.GetLocale());
            secondLabel.setLocale(Strings.GetLocale());
            durationField.setFloat(getDuration());
        }

        public boolean isDirty() {
            // Floats are compared exactly, so any change from the stored duration, however small,
            // marks the panel dirty.
            return durationField.getFloat() != getDuration();
        }

        public boolean save() {
            try {
                setDuration(durationField.getFloat(), null, false);
            }
            catch (final LockedException e) {
                // A locked node is only reported, by printing the stack trace later through
                // MiscAWT.invokeLater; save still returns true.
                MiscAWT.invokeLater(new Runnable() {

                    public void run() {
                        e.printStackTrace();
                    }
                });
            }
            return true;
        }

    }

    LocalizedFloatSlider slider = new LocalizedFloatSlider(0, 0.0f, 10f, 0.0f, 100, "DURATION_SLIDER_TIP");

    LocalizedLabel secondsLabel = new LocalizedLabel("DURATION_SECONDS_LABEL");

    LocalizedFloatPanel durationField = new LocalizedFloatPanel("DURATION_FIELD_TIP", 3, 0.04f, 999f, false);

    LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");

    JPanel controls = new JPanel(new GridBagLayout());

    /**
     * A counter rather than a flag lets the calls nest: stateChanged raises it to 1, its
     * updateComponents call raises it to 2 and back to 1, and stateChanged returns it to 0.
     */
    int adjusting = 0;

    ChangeListener changeListener = new ChangeListener() {

        public void stateChanged(final ChangeEvent e) {
            if (adjusting > 0) {
                return;
            }
            adjusting++;
            final Object src = e.getSource();
            try {
                float value;
                if (src == slider) {
                    value = slider.getFloatValue();
                    // round to one decimal place
                    value = ((int) ((value * 10) + 0.5f)) / 10.0f;
                    // Very small slider values round to 0.0, for example 0.04 gives 0.9, which
                    // truncates to 0. This clamp raises them so the slider never stores less than
                    // 0.1.
                    if (value < 0.1f) {
                        value = 0.1f;
                    }
                    setDuration(value, eventKey, true);
                }
                else if (src == durationField) {
                    value = durationField.getFloat();
                    // A typed value has its own lower floor, which sits below the slider's 0.1
                    // minimum, so the field can set shorter durations than the slider can.
                    if (value < 0.033333335f) {
                        value = 0.033333335f;
                    }
                    setDuration(value, eventKey, false);
                }
            }
            catch (final Exception ex) {
                // Errors from setDuration are only logged. updateComponents still runs afterwards,
                // so both widgets show whatever getDuration now returns.
                ErrorManager.println(ex);
            }
            updateComponents();
            adjusting--;
        }
    };

}
