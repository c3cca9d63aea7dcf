package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * A text that is looked up in the strings table each time it is shown, so it follows the locale.
 * Sorting and {@link #toString()} use the text in the current locale.
 */
public abstract class LocalizedString implements Comparable<LocalizedString>
{
    /**
     * @return the text in the current locale
     */
    public abstract String getLocalizedText();

    @Override
    public String toString()
    {
        // This lets Swing models and renderers that call toString show the localized text.
        return getLocalizedText();
    }

    public int compareTo(LocalizedString other)
    {
        // The order depends on the locale, so sorted collections may need sorting again after a
        // change. A null text throws.
        return getLocalizedText().compareTo(other.getLocalizedText());
    }

    /**
     * A key of the strings table, with the arguments that fill its placeholders <code>{0}</code>,
     * <code>{1}</code>... A key the table lacks shows as itself.
     */
    public static class Basic extends LocalizedString
    {
        final Strings strings;
        final String key;
        final Object[] args;

        public Basic(String key)
        {
            this(Strings.getDefaultStrings(), key, null);
        }

        public Basic(String key, String arg)
        {
            // The one argument fills placeholder {0}.
            this(Strings.getDefaultStrings(), key, new Object[] {arg});
        }

        public Basic(String key, String[] args)
        {
            this(Strings.getDefaultStrings(), key, args);
        }

        Basic(Strings strings, String key, Object[] args)
        {
            this.strings = strings;
            this.key = key;
            this.args = args;
        }

        public String getKey()
        {
            return key;
        }

        @Override
        public String getLocalizedText()
        {
            // An empty argument array counts as none.
            if(args != null && args.length > 0)
            {
                // With arguments, the table's result is returned as it is, with no fallback to the
                // key.
                return strings.get(key, args);
            }
            String s = strings.get(key);
            // A key missing from the table shows as itself.
            return s == null ? key : s;
        }
    }

    /**
     * A text shown as it is, in every locale (for messages that have no key, such as technical
     * warnings).
     */
    public static class Trivial extends Basic
    {
        public Trivial(String text)
        {
            super(text);
        }

        @Override
        public String getLocalizedText()
        {
            // This is never looked up: the text is stored as the key.
            return key;
        }
    }

    /**
     * Parts joined in order: localized strings, and keys (a key the table lacks, such as "\n",
     * shows as itself).
     */
    public static class Complex extends LocalizedString
    {
        private final List<LocalizedString> parts = new ArrayList<LocalizedString>();

        public Complex append(LocalizedString s)
        {
            parts.add(s);
            return this;
        }

        public Complex append(String keyOrText)
        {
            // The key is looked up in the default strings table.
            return append(new Basic(keyOrText));
        }

        @Override
        public String getLocalizedText()
        {
            // The parts are read again on each call, so each follows the locale; no parts give an
            // empty string.
            StringBuilder sb = new StringBuilder();
            for(LocalizedString s : parts)
            {
                sb.append(s.getLocalizedText());
            }
            return sb.toString();
        }
    }
}
