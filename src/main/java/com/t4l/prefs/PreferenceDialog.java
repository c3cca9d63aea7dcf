/*
 * Gathers preference panels into pages, one per group key, and shows them in a modal dialog. Each
 * call to addPreference puts a panel on its group's page; a list of the groups picks the page
 * through a card layout. load fills every panel from stored values, and showDialog blocks until OK
 * or Cancel hides the dialog. The dialog then returns 1 only if every save succeeded.
 */
package com.t4l.prefs;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A modal dialog showing the added preferences' panels, one page per group, with a list of the
 * groups beside them when there is more than one. OK saves every preference and the roaming
 * preferences; Cancel leaves them as they were.
 */
public class PreferenceDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept in order of addition, which is the order load, save and updateLocale visit them.
     */
    private final List<Preference> preferences = new ArrayList<Preference>();
    /** Each group's page, by group key. */
    private final Map<String, JPanel> pages = new LinkedHashMap<String, JPanel>();
    private final DefaultListModel groupListModel = new DefaultListModel();
    private final JList groupList = new JList(groupListModel);
    private final JScrollPane groupScrollPane = new JScrollPane(groupList);
    private final CardLayout cards = new CardLayout();
    private final JPanel pagePanel = new JPanel(cards);
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    /**
     * 0 until OK saves without error; showDialog resets it before each showing.
     */
    private int result;

    public PreferenceDialog(Frame owner)
    {
        // Modal, so setVisible(true) in showDialog does not return until the dialog is hidden.
        super(owner, true);
        groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Each card was added under its group's key in addPreference, so that key shows
                // the group's page.
                PreferenceGroup g = (PreferenceGroup) groupList.getSelectedValue();
                if (g != null)
                    cards.show(pagePanel, g.key);
            }
        });
        // Hidden until addPreference finds a second group.
        groupScrollPane.setVisible(false);

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Saving stops at the first exception; preferences saved before it stay saved,
                    // and the dialog stays open with result still 0.
                    for (Preference p : preferences)
                        p.save();
                    if (PreferenceManager.roaming != null)
                        PreferenceManager.roaming.save();
                }
                catch (Exception ex)
                {
                    JOptionPane.showMessageDialog(PreferenceDialog.this, ex.getMessage(), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                result = 1;
                setVisible(false);
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Leaves result at the 0 that showDialog set.
                setVisible(false);
            }
        });
        updateButtonTexts();

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(okButton);
        // Enter in the dialog presses OK.
        getRootPane().setDefaultButton(okButton);

        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(groupScrollPane, BorderLayout.WEST);
        content.add(pagePanel, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
    }

    private void updateButtonTexts()
    {
        okButton.setText(Strings.Get("PreferenceDialog.OK"));
        cancelButton.setText(Strings.Get("PreferenceDialog.Cancel"));
    }

    /** Adds a preference's panel to the page of its group. */
    public void addPreference(Preference p)
    {
        preferences.add(p);
        // Pages are found by key, so two group objects sharing a key share a page, and only the
        // first of them is listed.
        JPanel page = pages.get(p.group.key);
        if (page == null)
        {
            page = new JPanel();
            page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
            pages.put(p.group.key, page);
            pagePanel.add(page, p.group.key);
            groupListModel.addElement(p.group);
            groupScrollPane.setVisible(groupListModel.size() > 1);
            // Selecting the first group fires the listener, which shows that group's page.
            if (groupList.getSelectedIndex() < 0)
                groupList.setSelectedIndex(0);
        }
        JPanel panel = p.getPanel();
        // A null name clears any border the panel had; otherwise the name becomes its titled
        // border.
        panel.setBorder(p.name == null ? null : BorderFactory.createTitledBorder(p.name));
        page.add(panel);
        page.add(Box.createVerticalStrut(6));
    }

    /** Puts the stored values into every panel. */
    public void load() throws Exception
    {
        for (Preference p : preferences)
            p.load();
    }

    public void updateLocale(Locale l)
    {
        for (Preference p : preferences)
        {
            p.updatePreferenceLocale(l);
            // Runs once per preference, so a group holding three preferences is updated three
            // times.
            p.group.updateLocale(l);
            // Rebuilt because updatePreferenceLocale may have changed the name.
            p.getPanel().setBorder(p.name == null ? null : BorderFactory.createTitledBorder(p.name));
        }
        updateButtonTexts();
        // The list's entries are the group objects, whose shown text may have changed.
        groupList.repaint();
    }

    /**
     * Shows the dialog over parent and waits until it is closed.
     * 
     * @return 1 when OK saved the preferences, 0 when the dialog was cancelled
     */
    public int showDialog(Component parent, String title)
    {
        // Cleared so an OK from an earlier showing is not reported again.
        result = 0;
        setTitle(title);
        // Sizes the dialog to the panels added so far.
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
        return result;
    }
}
