/*
 * A check box tied to one library directory. It is labeled with the directory's name, can hold an
 * accessory component that callers place beside it, and sorts by its label text.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.Localizable;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class LibraryCheckBox extends JCheckBox implements Localizable, Comparable<LibraryCheckBox>
{
    private static final long serialVersionUID = 1L;
    private JComponent accessoryComponent;

    protected final LibraryPanel.Directory dir;

    public LibraryCheckBox(LibraryPanel.Directory dir)
    {
        this.dir = dir;
        // The label is set at construction so compareTo has text as soon as the box is added to a
        // sorted set.
        updateLocale(null);
    }

    public LibraryPanel.Directory getDirectory()
    {
        return dir;
    }

    public void setAccessory(JComponent accessoryComponent)
    {
        this.accessoryComponent = accessoryComponent;
    }

    public JComponent getAccessory()
    {
        return accessoryComponent;
    }

    /**
     * Orders boxes with String.compareTo on their labels, which is case-sensitive. A null label on
     * either box throws, naming that box's directory.
     */
    public int compareTo(LibraryCheckBox obj)
    {
        String s1 = getText();
        String s2 = obj.getText();

        if(s1 == null)
        {
            throw new NullPointerException("directory: " + dir);
        }

        if(s2 == null)
        {
            throw new NullPointerException("directory: " + obj.dir);
        }

        return s1.compareTo(s2);
    }

    /**
     * The locale argument is unused: the text comes from dir.getName(), and the tooltip comes from
     * Strings.Get with the name as its argument. A null name throws before anything is set.
     */
    public void updateLocale(Locale l)
    {
        String name = dir.getName();

        if(name == null)
        {
            throw new NullPointerException("directory: " + dir);
        }

        setText(name);

        String tooltip = Strings.Get("prefsLibraryObjectLabelTooltip", name);
        setToolTipText(tooltip);
    }
}
