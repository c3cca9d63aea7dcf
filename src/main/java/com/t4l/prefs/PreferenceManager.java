package com.t4l.prefs;

import com.t4l.SystemConfiguration;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A set of named preferences with typed getters and setters. Each change fires a property change
 * event named after the key and, where the set has a storage, is written to it at once, so values
 * survive a restart.
 */
public class PreferenceManager
{
    /** The user's preferences, kept in the file that initialize names; null until then. */
    public static PreferenceManager roaming;

    /** The clock and trial records, kept in the second file that initialize names. */
    public static PreferenceManager sysclock;

    private final String name;
    private final Properties properties;
    private final PreferenceStorageHandler storage;
    /**
     * Listeners are told outside the manager's lock, so they may call back into the manager.
     */
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    /**
     * A set kept in memory only, starting from the given values.
     */
    public PreferenceManager(String name, Properties properties)
    {
        this(name, properties, null);
    }

    private PreferenceManager(String name, Properties properties, PreferenceStorageHandler storage)
    {
        this.name = name;
        this.properties = properties;
        this.storage = storage;
    }

    /**
     * Opens the two preference files in the user's settings folder: prefsName as roaming and
     * sysclockName as sysclock.
     */
    public static synchronized void initialize(String prefsName, String sysclockName)
    {
        // The folder is made before either file is opened, because FileStorage.canWrite checks the
        // folder when a file does not exist yet.
        File folder = getSettingsFolder();
        roaming = open(new File(folder, prefsName));
        sysclock = open(new File(folder, sysclockName));
    }

    /**
     * The user's settings folder: the roaming preferences folder {@link SystemConfiguration} names
     * (~/.tech4learning on Linux), made if needed.
     */
    static File getSettingsFolder()
    {
        String path = SystemConfiguration.makeRoamingPreferencesPath();
        // With no roaming path, the files go in the user's home folder.
        File folder = new File(path != null ? path : System.getProperty("user.home"));
        // The result of mkdirs is not checked; if the folder cannot be made, canWrite returns
        // false and saves are skipped.
        folder.mkdirs();
        return folder;
    }

    private static PreferenceManager open(File file)
    {
        FileStorage storage = new FileStorage(file);
        Properties p = new Properties();
        // A missing file starts an empty set; the file is made on the first save that changes a
        // value.
        if (storage.canRead())
        {
            try
            {
                p = storage.load();
            }
            catch (Exception e)
            {
                // A file that cannot be read also starts an empty set, and the next save replaces
                // that file.
                System.err.println("The preferences in " + file + " could not be read: " + e);
            }
        }
        // The file name only names the set in messages when a save fails.
        return new PreferenceManager(file.getName(), p, storage);
    }

    /**
     * The Preferences menu action: it asks the active window, when that is a PreferenceHandler,
     * for its preferences.
     */
    public static Action addPreferenceHandler()
    {
        return addPreferenceHandler(null);
    }

    /**
     * The Preferences menu action: it asks handler for its preferences, or, when handler is null,
     * the active window (else the first showing window) that is a PreferenceHandler.
     */
    public static Action addPreferenceHandler(final PreferenceHandler handler)
    {
        return new AbstractAction(Strings.Get("PreferenceManager.preferences"))
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e)
            {
                // A handler given to the action wins over any window.
                PreferenceHandler h = handler;
                Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                if (h == null && active instanceof PreferenceHandler)
                    h = (PreferenceHandler) active;
                // As a last resort, the first showing handler in Window.getWindows order is asked.
                Window[] windows = Window.getWindows();
                for (int i = 0; h == null && i < windows.length; i++)
                {
                    if (windows[i].isShowing() && windows[i] instanceof PreferenceHandler)
                        h = (PreferenceHandler) windows[i];
                }
                // With no handler anywhere, the action does nothing.
                if (h != null)
                    h.preferencesRequested();
            }
        };
    }

    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        listeners.addPropertyChangeListener(l);
    }

    public synchronized boolean containsKey(String key)
    {
        return properties.containsKey(key);
    }

    public synchronized String getString(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        String s = getString(key, null);
        // Boolean.valueOf: any text but "true" (any case) reads as false; only a missing key gives
        // the default.
        return s == null ? defaultValue : Boolean.valueOf(s.trim()).booleanValue();
    }

    public int getInt(String key, int defaultValue)
    {
        try
        {
            // A missing key becomes "", which fails to parse, so it gives the default, as does any
            // text that is not a number.
            return Integer.parseInt(getString(key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue)
    {
        try
        {
            return Long.parseLong(getString(key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue)
    {
        // The value is parsed as a double and narrowed to a float, e.g. "0.1" gives the nearest
        // float.
        return (float) getDouble(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue)
    {
        try
        {
            return Double.parseDouble(getString(key, "").trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** A color stored as its ARGB value in hexadecimal. */
    public Color getColor(String key, Color defaultValue)
    {
        try
        {
            // The hex is parsed as a long because opaque colors pass the int range, and the cast
            // keeps the low 32 bits: "ff0000ff" is 4278190335, which becomes -16776961, opaque
            // blue.
            return new Color((int) Long.parseLong(getString(key, "").trim(), 16), true);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** A dimension stored as "width,height". */
    public Dimension getDimension(String key, Dimension defaultValue)
    {
        String s = getString(key, null);
        // "640,480" gives 640 by 480. No comma, a leading comma or a part that is not a number
        // gives the default.
        int comma = s == null ? -1 : s.indexOf(',');
        try
        {
            if (comma > 0)
                return new Dimension(Integer.parseInt(s.substring(0, comma).trim()),
                        Integer.parseInt(s.substring(comma + 1).trim()));
        }
        catch (NumberFormatException e)
        {
        }
        return defaultValue;
    }

    /**
     * The entries whose keys start with prefix and a period, under their full keys.
     */
    public synchronized Properties getFamily(String prefix)
    {
        Properties family = new Properties();
        for (String key : properties.stringPropertyNames())
        {
            // The prefix alone is left out: "view" matches "view.x" but neither "view" nor
            // "viewer.x".
            if (key.startsWith(prefix + "."))
                family.setProperty(key, properties.getProperty(key));
        }
        return family;
    }

    /**
     * Moves the key oldPrefix and every key starting with oldPrefix and a period under newPrefix.
     * A value already stored under the new key is kept.
     */
    public void renameFamily(String oldPrefix, String newPrefix)
    {
        // Keys are gathered under the lock but moved one at a time, so each move is saved and told
        // to listeners on its own.
        List<String> keys = new ArrayList<String>();
        synchronized (this)
        {
            for (String key : properties.stringPropertyNames())
            {
                if (key.equals(oldPrefix) || key.startsWith(oldPrefix + "."))
                    keys.add(key);
            }
        }
        for (String key : keys)
        {
            // With oldPrefix "a" and newPrefix "b", "a.x" becomes "b.x" and "a" becomes "b".
            String newKey = newPrefix + key.substring(oldPrefix.length());
            if (!containsKey(newKey))
                setString(newKey, getString(key, null));
            // The old key is removed even when the new key already held a value.
            setString(key, null);
        }
    }

    /**
     * Stores a value (null removes the key). If it changed, listeners are told and the set is
     * saved.
     * 
     * @return whether the value changed
     */
    public boolean setString(String key, String value)
    {
        String old;
        synchronized (this)
        {
            old = properties.getProperty(key);
            // Storing an equal value, or removing a key that is absent, changes nothing: there is
            // no save and no event.
            if (value == null ? old == null : value.equals(old))
                return false;
            if (value == null)
                properties.remove(key);
            else
                properties.setProperty(key, value);
        }
        // The save and the event come after the lock is released; save takes the lock again.
        save();
        listeners.firePropertyChange(key, old, value);
        return true;
    }

    public boolean setBoolean(String key, boolean value)
    {
        return setString(key, String.valueOf(value));
    }

    public boolean setInt(String key, int value)
    {
        return setString(key, String.valueOf(value));
    }

    public boolean setFloat(String key, float value)
    {
        return setString(key, String.valueOf(value));
    }

    public boolean setLong(String key, long value)
    {
        return setString(key, String.valueOf(value));
    }

    public boolean setColor(String key, Color value)
    {
        // Integer.toHexString writes lowercase hex without leading zeros (opaque white is
        // "ffffffff"), which getColor reads back.
        return setString(key, value == null ? null : Integer.toHexString(value.getRGB()));
    }

    public boolean setDimension(String key, Dimension value)
    {
        // This is the "width,height" form getDimension reads.
        return setString(key, value == null ? null : value.width + "," + value.height);
    }

    /**
     * Writes the set to its storage; a set kept in memory only has nothing to write.
     */
    public synchronized void save()
    {
        // A set with no storage, or with a file that cannot be written, keeps its changes in
        // memory only.
        if (storage == null || !storage.canWrite())
            return;
        try
        {
            storage.save(properties);
        }
        catch (Exception e)
        {
            // A failed save is only logged, and the value stays changed in memory.
            System.err.println("The preferences " + name + " could not be saved: " + e);
        }
    }

    /**
     * A properties file, replaced whole on each save so a failed write leaves the last one intact.
     */
    private static class FileStorage implements PreferenceStorageHandler
    {
        private final File file;

        FileStorage(File file)
        {
            this.file = file;
        }

        public boolean canRead()
        {
            return file.canRead();
        }

        public boolean canWrite()
        {
            // A file not yet made can be written only if its folder can be written.
            return file.exists() ? file.canWrite() : file.getParentFile().canWrite();
        }

        /** A file holds the values alone, not resources found at a URL. */
        public boolean supportExternalResources()
        {
            return false;
        }

        public void save(Properties props) throws Exception
        {
            // The temporary file sits in the same folder, so renaming it over the file stays
            // within one folder.
            File temp = new File(file.getParentFile(), file.getName() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try
            {
                props.store(out, null);
            }
            finally
            {
                // The stream is closed even when store throws, and then nothing is renamed.
                out.close();
            }
            // Where renaming over an existing file fails, that file is deleted and the rename
            // tried once more; if that fails too, an IOException is thrown.
            if (!temp.renameTo(file) && !(file.delete() && temp.renameTo(file)))
                throw new IOException("could not replace " + file);
        }

        public Properties load() throws Exception
        {
            Properties p = new Properties();
            InputStream in = new FileInputStream(file);
            try
            {
                p.load(in);
            }
            finally
            {
                in.close();
            }
            return p;
        }
    }
}
