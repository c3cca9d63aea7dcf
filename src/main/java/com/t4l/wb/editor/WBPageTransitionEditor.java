/*
 * Inspector row for choosing a page transition from a fixed, sorted set, plus a detail panel for
 * on/off, the transition list, options and duration. Picking a combo item pushes it to the
 * superclass. updateComponents pushes the current transition back into the combo under a counter
 * that stops the listener from reacting. Among master pages, only the background page is accepted.
 */
package com.t4l.wb.editor;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.editor.gui.BasicTransitionEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.BricTransition;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.tree.DocumentNode;
import com.t4l.wb.WebBlenderFrame;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WBPageTransitionEditor extends BasicTransitionEditor {

    /**
     * Shared by all instances and ordered by natural string comparison, which fixes both the combo
     * order and the library order. Entries the comparator ranks equal would collapse into one.
     */
    final static Set<BricTransition> transitions = new TreeSet<>(new NaturalStringComparator());

    static {

        // A static renderer flag, set once when the class loads and before the set is filled.
        BricTransitionRenderer.USE_LIMITED_BLINDS = true;
        transitions.add(BricTransitionRenderer.BLEND);
        transitions.add(BricTransitionRenderer.BLINDS_2);
        transitions.add(BricTransitionRenderer.CUBE);
        transitions.add(BricTransitionRenderer.FLIP);
        transitions.add(BricTransitionRenderer.WIPE);
        transitions.add(BricTransitionRenderer.PUSH);
        transitions.add(BricTransitionRenderer.BOX);
        transitions.add(BricTransitionRenderer.COMB);
        transitions.add(BricTransitionRenderer.SPLIT);
    }

    LocalizedLabel label = new LocalizedLabel("textPageTransitionLabel");
    LocalizedButton edit = new LocalizedButton("textPageTransitionEditButton");

    LocalizedString none = new LocalizedString.Basic("Links.None");
    LocalizedComboBox comboBox = new LocalizedComboBox();
    private JPanel editPanel;

    /**
     * Above zero while this code itself changes the combo box; the action listener ignores events
     * then.
     */
    private int adjustingControls;
    ActionListener actionListener;

    public WBPageTransitionEditor(WebBlenderFrame frame) {
        super(frame);

        // The 'none' entry is added first, so index zero means no transition.
        comboBox.addItem(none);
        Iterator<BricTransition> iter = transitions.iterator();
        while (iter.hasNext()) {
            comboBox.addItem(iter.next());
        }

        // getEditPanel stores the panel in this same field, so this assignment only keeps the
        // reference.
        editPanel = getEditPanel();
        adjustingControls = 0;

        actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (adjustingControls > 0) {
                    return;
                }

                Object selected = comboBox.getSelectedItem();

                // Choosing 'none' deactivates the transition. Any other item is a Transition,
                // since only set entries follow 'none'.
                if ((none.equals(selected))) {
                    setTransitionActive(false);
                } else {
                    setPageTransition((Transition) selected, null);
                }
            }
        };

        edit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSubpanel(editPanel, "textPageTransitionDetailedPanelLabel");
            }
        });

        comboBox.addActionListener(actionListener);
    }

    public void updateEditorLocale(Locale l) {
        super.updateEditorLocale(l);
        // The detail panel is not among getComponents, so its localized text is refreshed here
        // explicitly.
        Localization.update(editPanel, l);
    }

    public JComponent[][] getComponents() {
        return new JComponent[][]{new JComponent[]{label, comboBox, edit}};
    }

    /**
     * Return true if this inspector accepts the object
     */
    public boolean acceptsObject(DocumentNode obj) {
        // Identity checks against the frame's three master pages. The background check runs first,
        // so it wins if one node matched several. Non-master nodes fall through to the superclass
        // rule.
        boolean isBackgroundPage = obj == ((WebBlenderFrame) appFrame).getBackgroundMasterPage();
        boolean isForegroundPage = obj == ((WebBlenderFrame) appFrame).getForegroundMasterPage();
        boolean isContentsPage = obj == ((WebBlenderFrame) appFrame).getContentsMasterPage();

        if (isBackgroundPage) {
            return true;
        }

        if (isForegroundPage) {
            return false;
        }

        if (isContentsPage) {
            return false;
        }

        return super.acceptsObject(obj);
    }


    public boolean addToInspector(InspectorLayout l) {
        l.addRow(label, comboBox, true, edit);

        return true;
    }


    public void updateComponents() {
        super.updateComponents();
        // Raised before setSelectedItem, so any action event the programmatic change fires is
        // ignored instead of written back. The finally block lowers it even if reading the
        // transition throws.
        adjustingControls++;
        try {
            Transition t = getTransition();

            if (t == null) {
                comboBox.setSelectedItem(none);
            } else {
                comboBox.setSelectedItem(t);
            }
        } finally {
            adjustingControls--;
        }
    }

    /**
     * Wraps each set entry as a library object, in the set's sorted order.
     */
    protected ResourceObject[] getAvailableTransitions() {
        Iterator<BricTransition> iter = transitions.iterator();
        ResourceObject[] objects = new ResourceObject[transitions.size()];
        for (int i = 0; iter.hasNext() && i < objects.length; i++) {
            Transition t = iter.next();
            objects[i] = new TransitionLibraryObject.TransitionObject(t);
        }
        return objects;
    }

    /**
     * Built once; later calls return the stored panel. The buttons, list, options, duration and
     * labels used here come from the superclass.
     */
    private JPanel getEditPanel() {
        if (editPanel == null) {
            editPanel = new JPanel(new GridBagLayout());
            InspectorGridBagLayout l = new InspectorGridBagLayout(editPanel);
            editPanel.setOpaque(false);

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttonPanel.add(onButton);
            buttonPanel.add(offButton);

            l.addRow(transitionsLabel, buttonPanel, false);
            l.addRow(transitionScrollPane, 0, true);
            l.addRow(optionsLabel, options, true);

            JPanel secondsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            secondsPanel.add(duration);
            secondsLabel.setBorder(new EmptyBorder(0, 3, 0, 0));
            secondsPanel.add(secondsLabel);
            l.addRow(durationLabel, secondsPanel, false);

            // One listener serves both buttons and tells them apart by event source.
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() == onButton) {
                        setTransitionActive(true);
                    } else if (e.getSource() == offButton) {
                        setTransitionActive(false);
                    }
                }
            };
            onButton.addActionListener(actionListener);
            offButton.addActionListener(actionListener);
        }
        return editPanel;
    }
}
