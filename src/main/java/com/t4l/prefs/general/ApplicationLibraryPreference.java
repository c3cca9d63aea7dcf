/*
 * Builds a preferences page of check boxes, one for each media library directory the frame offers
 * apart from user directories and the media server, so the user can turn each directory on or off.
 * The constructor filters the directories into librarySet and lays the boxes out in columns.
 * load() ticks each box from its directory's active state and starts a background thread that
 * tests the online services and shows warnings. save() writes each box's state back to its
 * directory. librarySet is shared by all of these and keeps the boxes sorted by label text.
 */
package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.mac.jni.QTCapture;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.Pics4Learning;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ApplicationLibraryPreference extends Preference
{
    private static Strings strings = Strings.getDefaultStrings();
    private JPanel panel;
    private ApplicationFrame<?> frame;
    /**
     * The TreeSet sorts through LibraryCheckBox.compareTo, so two boxes with the same label
     * compare equal and only the first one added is kept.
     */
    private TreeSet<LibraryCheckBox> librarySet = new TreeSet<LibraryCheckBox>();
    private LocalizedLabel warningLabel = new LocalizedLabel("prefsOnlineResourcesUnknown");

    public ApplicationLibraryPreference(ApplicationFrame<?> frame)
    {
        super(strings.get("Preference.ApplicationMedia"), PreferenceGroup.LIBRARY_GROUP);
        this.frame = frame;

        panel = new JPanel(new GridBagLayout());
        LibraryPanel.Directory[] list = frame.getMediaLibraryKeys();
        if(list != null)
        {
            for(int i = 0; i < list.length; i++)
            {
                // Directories of type USER and the MEDIASERVER entry never get a box.
                if(list[i].getType() != LibraryPanel.DirectoryType.USER
                    && !LibraryPanel.Directory.MEDIASERVER.equals(list[i]))
                {
                    LibraryCheckBox lcb = new LibraryCheckBox(list[i]);
                    if(list[i].equals(LibraryPanel.Directory.DVCAMERA))
                    {
                        // The camera box is added only when one of the two capture checks reports
                        // it is usable; otherwise that directory has no box at all.
                        if(QTMiddleMan.isQTJavaWorking() || QTCapture.isAvailable())
                        {
                            librarySet.add(lcb);
                        }
                    }
                    else if(list[i].equals(LibraryPanel.Directory.PICS4LEARNING))
                    {
                        // When allowed, the Pics4Learning box carries a hidden warning icon as its
                        // accessory, which checkOnlineContent later shows or hides.
                        if(Application.isPics4LearningAllowed)
                        {
                            Icon icon = Tech4Learning.getIcon("resources/warning.gif");
                            JLabel picsWarningLabel = new JLabel(icon);
                            picsWarningLabel.setToolTipText(strings.get("prefsOnlineResourcesPics4LearningUnknown"));
                            picsWarningLabel.setVisible(false);
                            lcb.setAccessory(picsWarningLabel);
                            librarySet.add(lcb);
                        }
                    }
                    else
                    {
                        librarySet.add(lcb);
                    }
                }
            }
        }

        warningLabel.setFont(warningLabel.getFont().deriveFont(Font.ITALIC));
        warningLabel.setForeground(Color.DARK_GRAY);
        warningLabel.setVisible(false);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(3, 6, 3, 6);

        // each column holds roughly a third of the check boxes
        int colSize = (int)(librarySet.size() * .33);

        Iterator<LibraryCheckBox> iter = librarySet.iterator();
        int ctr = 0;
        while(iter.hasNext())
        {
            LibraryCheckBox b = (LibraryCheckBox)iter.next();
            // A box with an accessory is wrapped in a left-aligned flow panel, 30 pixels tall and
            // as wide as the box plus the accessory, so the icon sits beside the box in one grid
            // cell.
            if(b.getAccessory() != null)
            {
                JPanel comboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                comboPanel.setPreferredSize(new Dimension(b.getPreferredSize().width
                    + b.getAccessory().getPreferredSize().width, 30));
                comboPanel.add(b);
                comboPanel.add(b.getAccessory());
                panel.add(comboPanel, c);
            }
            else
            {
                panel.add(b, c);
            }
            // ctr is compared before it is incremented, so each column takes colSize + 1 boxes
            // before gridx advances. For 7 boxes, colSize is (int)(2.31) = 2, which gives columns
            // of 3, 3 and 1. With fewer than 4 boxes, colSize is 0 and each box gets its own
            // column.
            if(ctr++ == colSize)
            {
                c.gridx++;
                c.gridy = 0;
                ctr = 0;
            }
            else
            {
                c.gridy++;
            }
        }

        // Every check box cell has zero weight, so this trailing cell is the only one that takes
        // extra width and height when the panel grows.
        c.gridx++;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        panel.add(new JPanel(), c); // forces it to fill whitespace

        c.gridx = 0;
        c.gridy++;

        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(warningLabel, c);
    }

    /**
     * Linear search over librarySet. Returns null when the directory has no box, for example when
     * Pics4Learning is not allowed.
     */
    private LibraryCheckBox getCheckBoxForKey(LibraryPanel.Directory directory)
    {
        Iterator<LibraryCheckBox> iter = librarySet.iterator();
        while(iter.hasNext())
        {
            LibraryCheckBox cb = iter.next();
            if(cb.getDirectory().equals(directory))
            {
                return cb;
            }
        }
        return null;
    }

    /**
     * The online check runs on its own thread, so the boxes below are ticked from isActive(frame)
     * while that check may still be in progress.
     */
    public void load() throws Exception
    {
        checkOnlineContent();
        Iterator<LibraryCheckBox> iter = librarySet.iterator();
        while(iter.hasNext())
        {
            LibraryCheckBox b = (LibraryCheckBox)iter.next();
            b.setSelected(b.getDirectory().isActive(frame));
        }
    }

    /**
     * Every box's selection is written to its directory unconditionally, and the method always
     * reports success.
     */
    public boolean save() throws Exception
    {
        Iterator<LibraryCheckBox> iter = librarySet.iterator();
        while(iter.hasNext())
        {
            LibraryCheckBox b = (LibraryCheckBox)iter.next();
            b.getDirectory().setActive(b.isSelected());
        }
        return true;
    }

    /**
     * This page always reports that nothing has changed.
     */
    public boolean isDirty()
    {
        return false;
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * Only the shared static Strings instance gets the new locale. The box labels are not re-read
     * here.
     */
    public void updatePreferenceLocale(Locale l)
    {
        strings.setLocale(l);
    }

    /**
     * The worker resets each service's test and polls until it completes, at 1 second steps for
     * the media server and 10 ms steps for Pics4Learning. It then shows or hides the warnings; the
     * labels and the box are changed from this worker thread.
     */
    private void checkOnlineContent()
    {
        Runnable checker = new Runnable()
        {
            public void run()
            {
                MediaServer.reset();
                // The loop has no time limit and swallows any interruption, so the thread waits
                // for as long as isTested stays false.
                while(!MediaServer.isTested())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch(Throwable t)
                    {
                    }
                }
                // Status 1, 3 or 4 shows the general warning with its text; any other status hides
                // it.
                if(MediaServer.getStatus() == 3
                    || MediaServer.getStatus() == 4
                    || MediaServer.getStatus() == 1)
                {
                    warningLabel.setVisible(true);
                    warningLabel.setText(new LocalizedString.Basic("prefsOnlineResourcesUnknown"));
                }
                else
                {
                    warningLabel.setVisible(false);
                }
                if(Application.isPics4LearningAllowed)
                {
                    Pics4Learning.reset();
                    while(!Pics4Learning.isTested())
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch(Throwable t)
                        {
                        }
                    }
                    LibraryCheckBox cb = getCheckBoxForKey(LibraryPanel.Directory.PICS4LEARNING);
                    if(cb != null)
                    {
                        // This cast holds because the only accessory ever set is the JLabel the
                        // constructor gives the Pics4Learning box.
                        JLabel picsWarningLabel = (JLabel)cb.getAccessory();
                        if(Pics4Learning.getStatus() == 3
                            || Pics4Learning.getStatus() == 4
                            || Pics4Learning.getStatus() == 1)
                        {
                            cb.setEnabled(false);
                            picsWarningLabel.setVisible(true);
                            // The Pics4Learning text is used only if the media server check left
                            // the warning hidden. So when both services report one of these
                            // statuses, the media server message stays.
                            if(!warningLabel.isVisible())
                            {
                                warningLabel.setVisible(true);
                                warningLabel.setText(new LocalizedString.Basic(
                                    "prefsOnlineResourcesPics4LearningUnknown"));
                            }
                        }
                        else
                        {
                            picsWarningLabel.setVisible(false);
                            cb.setEnabled(true);
                        }
                    }
                }
            }
        };

        // Each call to load starts a new thread, and nothing joins or stops it.
        Thread t = new Thread(checker);
        t.start();

    }

}
