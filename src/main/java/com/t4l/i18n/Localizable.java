package com.t4l.i18n;

import java.util.Locale;

/**
 * Something that shows texts from the strings table and reads them again when the locale changes.
 */
public interface Localizable
{
    /**
     * Reads this object's texts again from the strings table, which has already been switched to
     * the new locale.
     * 
     * @param l the new locale, or null when only a refresh in the current locale is wanted
     */
    public void updateLocale(Locale l);
}
