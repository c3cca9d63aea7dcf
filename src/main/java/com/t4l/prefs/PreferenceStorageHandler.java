package com.t4l.prefs;

import java.util.Properties;

/**
 * Back-end that saves and loads preference Properties; canRead and canWrite report which of these
 * it allows.
 */
interface PreferenceStorageHandler
{
    public boolean canRead();

    public boolean canWrite();

    /**
     * Whether this storage system supports relaying external resource files (i.e. find me at a URL)
     * @return true if so, false if not
     */
    public boolean supportExternalResources();

    /**
     * Save properties to some back-end storage
     */
    public void save(Properties props) throws Exception;

    /**
     * Load properties from some back-end storage
     */
    public Properties load() throws Exception;

}
