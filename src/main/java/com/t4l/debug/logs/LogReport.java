/*
 * Stores each log as a zip archive named by its numeric index in a working directory, and extracts
 * searchable metadata from the log text. The static get(long, boolean) is the entry point. It
 * checks an in-memory cache capped near 500 entries, then the archive on disk, and only then
 * downloads the log page. A download has its HTML header table parsed into key/value pairs, and
 * its tag-stripped body is streamed into the archive while process() scans each line for process
 * IDs, locales, a collaboration marker and a trailing stack trace. Header values load lazily,
 * public setters rewrite the archive through saveValues, and the known index range is shared
 * static state whose widening notifies ChangeListeners.
 */
package com.t4l.debug.logs;

import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The LogReport class is designed to handle the following:
 * <ul>
 * <li>downloading log files and storing them locally as zip archives
 * <li>parsing a log file for special values such as stack trace data
 * <li>saving meta-data about a log file into its archive so that the logs are
 * easily searched.
 * </ul>
 */
public class LogReport {

    /**
     * Thrown by the downloading constructor when the fetched page yields no header values apart
     * from the index; get(long, boolean) catches it, deletes the archive and returns null.
     */
    static class MissingLogException extends IOException {

        private static final long serialVersionUID = 1L;

        MissingLogException(final String s) {
            super(s);
        }
    }

    /**
     * Unchecked wrapper thrown by loadValues() when the header entry cannot be read, so getValue,
     * getValues, isEmpty and the setters can fail with this instead of an IOException; it carries
     * the index of the log that failed.
     */
    public static class ReadException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        final long index;

        public ReadException(final long index) {
            this.index = index;
        }

        public ReadException(final long index, final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
            this.index = index;
        }

        public ReadException(final long index, final String message, final Throwable cause) {
            super(message, cause);
            this.index = index;
        }

        public ReadException(final long index, final String message) {
            super(message);
            this.index = index;
        }

        public ReadException(final long index, final Throwable cause) {
            super(cause);
            this.index = index;
        }

        public long getIndex() {
            return index;
        }
    }

    /**
     * Zip entry holding the key=value header lines; writeFile creates it and saveValues replaces
     * it; the field is not final, so reassigning it changes the entry used by every later read and
     * write.
     */
    public static String HEADER_ENTRY_NAME = "header.txt";

    /**
     * Zip entry holding comments as comment-N.author, comment-N.content and comment-N.date keys,
     * written by addComments and read by getComments.
     */
    public static String COMMENTS_ENTRY_NAME = "comments.txt";

    /**
     * Zip entry holding the plain-text log body; getBody skips other entries until it reaches this
     * name.
     */
    public static String LOG_ENTRY_NAME = "log.txt";

    public static final File DEFAULT_LOG_DIR = new File(System.getProperty("user.home"), "Vendor Logs");

    /**
     * Current directory for all archives, resolved as Log_<id>.zip; only setWorkingDirectory
     * changes it after class initialisation.
     */
    static File logDirectory = DEFAULT_LOG_DIR;

    /**
     * A Vector, so add and remove are synchronized individually; fireLogIndexListeners iterates it
     * to notify every listener.
     */
    static List<ChangeListener> logIndexListeners = new Vector<ChangeListener>();

    /**
     * Set the directory where log files are downloaded to. This directory will
     * be checked for previously downloaded logs that may be requested from the
     * get method. If the log is not found locally, it is downloaded.
     * 
     * @param directory
     */
    public static void setWorkingDirectory(final File directory) {
        // A null directory is silently ignored. The caches are cleared because cached reports
        // point at files in the old directory, the index range resets to null because it described
        // the old directory, listeners are told, and the absolute path is stored in roaming
        // preferences under WORKING_DIRECTORY.
        if (directory != null) {
            logDirectory = directory;
            map.clear();
            mapKeys.clear();
            minLogIndex = null;
            maxLogIndex = null;
            fireLogIndexListeners();
            PreferenceManager.roaming.setString(WORKING_DIRECTORY, directory.getAbsolutePath());
        }
    }

    public static void addIndexChangeListener(final ChangeListener l) {
        logIndexListeners.add(l);
    }

    protected static void fireLogIndexListeners() {
        // Each listener gets its own ChangeEvent whose source is the LogReport class; an exception
        // from one listener is printed and does not stop the rest from being notified.
        for (final ChangeListener l : logIndexListeners) {
            try {
                l.stateChanged(new ChangeEvent(LogReport.class));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Instance cache keyed by log index; get(long, boolean) synchronizes on this map for every
     * lookup, load, download and eviction, and mapKeys records use order with the least recently
     * used key first.
     */
    static Map<Long, LogReport> map = new HashMap<Long, LogReport>();

    static List<Long> mapKeys = new LinkedList<Long>();

    /**
     * This method will attempt to load the specified log file. This does not
     * require a network connection and will return null if the file could not
     * be loaded.
     * 
     * @param file
     * @throws IOException
     */
    private static LogReport get(final File file) throws IOException {
        // A missing archive returns null here without any network access; downloading is left to
        // get(long, boolean).
        if (!file.exists()) {
            return null;
        } else {
            try {
                // Passing a null index makes the constructor take the index from the digits of the
                // file name; header values are not read yet, so a damaged archive only shows up
                // later as a ReadException.
                return new LogReport(file, null);
            } catch (final Exception e) {
                // for some reason the log failed to parse.
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * This method is designed to retrieve log reports for arbitrary indices.
     * Ideally, it should be the only method creating new instances of the
     * LogReport class. Log Viewer uses three levels of caches to speed the
     * viewing process. The following caching mechanism essentially mimics how a
     * web browser might work: 1, Check the local instance cache. 2. Check the
     * file system cache. 3. Fetch the log from the network. In any case, this
     * method will return <code>null</code> if the log does not exist.
     * 
     * @param id
     * @param createIfMissing
     * @return A LogReport instance for the requested log file. This method will
     *         return <code>null</code> if <code>createIfMissing</code> is
     *         <code>false</code> and the requested log file could not be
     *         retrieved locally.
     * @throws IOException
     */
    public static LogReport get(final long id, final boolean createIfMissing) throws IOException {
        LogReport returnValue = null;
        // Holding the map's lock across the whole lookup means two callers asking for the same id
        // cannot both download it, though a download also blocks every other lookup until it
        // finishes.
        synchronized (map) {
            returnValue = map.get(id);
            if (returnValue == null) {
                final File file = getLogFileForID(id);
                returnValue = get(file);
                // The network is used only when no archive exists on disk and createIfMissing is
                // true.
                if (returnValue == null && createIfMissing) {
                    try {
                        returnValue = new LogReport(id);
                    } catch (final MissingLogException e) {
                        // The archive was fully written before the emptiness check failed, so it
                        // is removed here; otherwise the next call would load the empty archive
                        // from disk instead of trying again.
                        file.delete();
                        return null;
                    }
                }
                // Evicts from the front of mapKeys, the least recently used end, while the cache
                // holds more than 500 entries.
                while (map.size() > 500) {
                    // dispose of the oldest entry.
                    final Long unlovedKey = mapKeys.remove(0);
                    // now have to remove it from mapKeys
                    mapKeys.remove(unlovedKey);
                    map.remove(unlovedKey);
                }
                // A null result is stored too; because map.get then returns null, the next request
                // for this id is still treated as a miss and checks the disk again.
                map.put(id, returnValue);
                mapKeys.add(new Long(id));
            } else {
                // move the log report to the end of the list of keys to
                // indicate that it is now freshly used.
                final Long element = new Long(id);
                // On a cache hit the key is moved to the end of mapKeys so it is the last
                // candidate for eviction.
                mapKeys.remove(element);
                mapKeys.add(element);
            }
            return returnValue;
        }
    }

    /**
     * Joins every digit of the text in order, so "Log_245001.zip" gives 245001; a name with no
     * digits, or more than an int holds, makes parseInt throw NumberFormatException, which
     * get(File) catches and turns into null.
     */
    private static int getIndex(final String text) {
        final StringBuffer sb = new StringBuffer();
        for (int charIndex = 0; charIndex < text.length(); charIndex++) {
            final char c = text.charAt(charIndex);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return Integer.parseInt(sb.toString());
    }

    private static File getLogFileForID(final long id) {
        final File f = new File(logDirectory, "Log_" + id + ".zip");
        return f;
    }

    /**
     * Highest index seen so far; null until processLogIndex first runs or after
     * setWorkingDirectory resets it.
     */
    static private Long maxLogIndex = null;

    /**
     * Lowest index seen so far, kept together with maxLogIndex by processLogIndex; both are null
     * or both are set.
     */
    static private Long minLogIndex = null;

    /**
     * This method returns the greatest known log index. The maximum log index
     * returned by this method is a derived maximum meaning that it is the
     * highest known or observed index&mdash;there is no promise that there is a
     * <em>prior</em> log file with such an index. In other words, the log
     * indices are not guaranteed to be sequential&mdash;some numbers may be
     * missing.
     * 
     * @return
     */
    public static Long getMaxLogIndex() {
        return maxLogIndex;
    }

    /**
     * This method returns the lowest known log index. The minimum log index
     * returned by this method is a derived minimum meaning that it is the
     * lowest known or observed index&mdash;there is no promise that there is a
     * <em>prior</em> log file with such an index. In other words, the log
     * indices are not guaranteed to be sequential&mdash;some numbers may be
     * missing.
     * 
     * @return
     */
    public static Long getMinLogIndex() {
        return minLogIndex;
    }

    /**
     * Frame lines prefixed by something ending in ']', such as a time stamp, followed by
     * whitespace, "at" and a location; stackTracePatternNoTimeStamp is the same shape without the
     * ']' prefix.
     */
    static Pattern stackTracePatternWithTimeStamp = Pattern.compile(".*]\\s*\\sat\\s*\\S*(\\s)??\\S*(\n)?");

    static Pattern stackTracePatternNoTimeStamp = Pattern.compile("\\s*\\sat\\s*\\S*(\\s)??\\S*(\n)?");

    private StackTraceElement parseStackTraceElement(String s) {
        try {
            boolean createJavaTS = stackTracePatternWithTimeStamp.matcher(s).matches();
            final String app = values == null ? null : values.get(APPLICATION_KEY);
            if (!createJavaTS) {
                if ("Pixie".equals(app) || "ImageBlender".equals(app) || "Share".equals(app) || "WebBlender".equals(app) || "Twist".equals(app) || "Frames".equals(app)) {
                    createJavaTS = stackTracePatternNoTimeStamp.matcher(s).matches();
                }
            }
            if (!createJavaTS) {
                return null;
            }
            // get rid of time stamps, etc.
            s = s.substring(s.indexOf("at ") + "at ".length()).trim();
            final int parenIndex = s.indexOf('(');
            final String firstHalf = s.substring(0, parenIndex);
            String secondHalf = s.substring(parenIndex + 1);
            secondHalf = secondHalf.substring(0, secondHalf.indexOf(')'));
            final int dotIndex = firstHalf.lastIndexOf('.');
            final String className = firstHalf.substring(0, dotIndex);
            final String methodName = firstHalf.substring(dotIndex + 1);
            // With no colon, the whole parenthesised text becomes the file name and the line is
            // -1; for example "(Unknown Source)" gives file "Unknown Source".
            if (secondHalf.contains(":")) {
                final int colonIndex = secondHalf.indexOf(':');
                final int lineNumber = Integer.parseInt(secondHalf.substring(colonIndex + 1));
                final String fileName = secondHalf.substring(0, colonIndex);
                return new StackTraceElement(className, methodName, fileName, lineNumber);
            } else {
                return new StackTraceElement(className, methodName, secondHalf, -1);
            }
        } catch (final RuntimeException e) {
            System.err.println("\"" + s + "\"");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first index sets both bounds; afterwards listeners fire only when an index widens the
     * range. For example, with a range of 100..200, index 250 moves the maximum to 250 and fires,
     * while index 150 changes nothing and fires nothing.
     */
    private static void processLogIndex(final long index) {
        if (maxLogIndex == null) {
            minLogIndex = index;
            maxLogIndex = index;
            fireLogIndexListeners();
        } else {
            if (index < minLogIndex || index > maxLogIndex) {
                minLogIndex = Math.min(minLogIndex, index);
                maxLogIndex = Math.max(maxLogIndex, index);
                fireLogIndexListeners();
            }
        }
    }

    public static void removeIndexChangeListener(final ChangeListener l) {
        logIndexListeners.remove(l);
    }

    /**
     * Probes Log_k.zip from 240000 upward. If nothing is found, the loop ends at 500000. Once a
     * file is found, it keeps going past that bound until the first missing number, so only the
     * first contiguous run is recorded: files 240010 to 240012 are processed and the method
     * returns at 240013.
     */
    public static void validateCachedLogIndices() {
        // get max and min.
        boolean foundSomething = false;
        for (long k = 240000; k < 500000 || foundSomething; k++) {
            final File f = new File(logDirectory, "Log_" + k + ".zip");
            if (f.exists()) {
                foundSomething = true;
                processLogIndex(k);
            } else {
                if (foundSomething) {
                    return;
                }
            }
        }
    }

    /**
     * Unlike the probe above, this lists the directory and tolerates gaps; the first run of digits
     * in any entry's name counts as an index, whatever the file type.
     */
    public static void validateCachedLogIndicesForNonSequentialness() {
        final Pattern p = Pattern.compile("\\d+");
        final File[] files = logDirectory.listFiles();
        // listFiles returns null when the directory does not exist or cannot be read, so nothing
        // is recorded.
        if (files == null) {
            return;
        }
        for (final File f : files) {
            final Matcher m = p.matcher(f.getName());
            if (m.find()) {
                final String indexString = m.group();
                try {
                    final Long index = Long.parseLong(indexString);
                    processLogIndex(index);
                } catch (final Throwable t) {
                    // A digit run too long for a long makes parseLong throw; that entry is
                    // reported and skipped, and the scan continues.
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * This file contains the log data.
     */
    public final File file;

    /**
     * Header key names; each contains only letters, digits and '-', which validateValues requires
     * of every stored key.
     */
    public static final String STACKTRACE_KEY = "Stack-trace";

    public static final String RECURSION_KEY = "Recursion";

    public static final String LOCALE_KEY = "Locale";

    public static final String LANGUAGE_KEY = "Language";

    public static final String PROCESS_ID_KEY = "Process-ID";

    public static final String COMMENT_KEY = "Comment";

    public static final String COMMENT_AUTHOR_KEY = "Comment-Author";

    public static final String COLLABORATION_KEY = "Collaboration";

    public static final String DATE_KEY = "Date";

    public static final String APPLICATION_KEY = "Application";

    public static final String DOMAIN_KEY = "Domain";

    public static final String IP_KEY = "IP";

    public static final String JRE_KEY = "JRE";

    public static final String MESSAGE_KEY = "Message";

    public static final String PLATFORM_KEY = "Platform";

    public static final String TYPE_KEY = "Type";

    public static final String VERSION_KEY = "Version";

    public static final String VERSION_MAJOR_KEY = "Version-Major";

    public static final String INDEX_KEY = "Index";

    /**
     * A preference key used by setWorkingDirectory, not a header key.
     */
    public static final String WORKING_DIRECTORY = "working directory";

    /**
     * This is the index of the log file.
     */
    public final long index;

    /**
     * Tri-state flag: null means the comments entry has not been looked for yet, FALSE means the
     * archive has none (getComments then skips the zip), and TRUE means comments are present.
     */
    private Boolean hasComments = null;

    /**
     * Cached comments loaded lazily by getComments and extended by addComments; null until first
     * loaded.
     */
    private LogComment[] comments = null;

    /**
     * This constructor accepts a File object instead of getting a log from the
     * network. If <code>index</code> is null, the index is derived from the
     * digits in the file name.
     * 
     * @param file
     * @param index
     * @throws IOException
     */
    protected LogReport(final File file, final Long index) throws IOException {
        // The archive is not opened here; header values and comments are read lazily on first use.
        this.file = file;
        if (index != null) {
            this.index = index;
            // Only an explicit index widens the known range; an index derived from the file name
            // does not call processLogIndex.
            processLogIndex(index);
        } else {
            this.index = getIndex(file.getName());
        }
    }

    /**
     * Downloads the log with the given index and stores it locally.
     * 
     * @throws IOException
     */
    private LogReport(final long index) throws IOException {
        // The range is updated before the download, so even a failed download widens it.
        this.index = index;
        processLogIndex(index);
        file = getLogFileForID(index);
        // A stale archive is deleted first so that createNewFile below succeeds and the download
        // fully replaces it.
        if (file.exists()) {
            if (!file.delete()) {
                throw new IOException(file.getAbsolutePath());
            }
            System.err.println("Warning: Use other constructor to parse the file");
        }
        logDirectory.mkdirs();
        InputStream in = null;
        try {
            if (!file.createNewFile()) {
                throw new IOException("failed to create: " + file.getAbsolutePath());
            }
            // The logreport.url system property supplies the prefix, so it must carry the scheme
            // and end with the path separator before "logs"; the index goes in as the id query
            // parameter.
            final URL url = new URL(System.getProperty("logreport.url") + "logs/index.php?id=" + index);
            in = url.openStream();
            try {
                // The same Reader feeds both steps in order: parseHeader consumes characters up to
                // the first closing table tag, and the BufferedReader then continues from that
                // point, so the body excludes the header table. The reader decodes with the
                // platform default charset.
                final Reader reader = new InputStreamReader(in);
                parseHeader(reader);
                final BufferedReader br = new BufferedReader(reader);
                writeFile(br, true);
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            // On any failure the partly written archive is deleted before rethrowing, so get(File)
            // never finds a half-written file on a later call.
            System.err.println("log index: " + index);
            file.delete();
            throw e;
        } catch (final RuntimeException e) {
            System.err.println("log index: " + index);
            file.delete();
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A page with no header values apart from the index counts as a missing log; the archive
        // is left for get(long, boolean) to delete.
        if (isEmpty()) {
            // this has nothing
            throw new MissingLogException("no such log (" + index + ")");
        }
    }

    /**
     * Does nothing when the archive is already gone and throws when deletion fails; the cached
     * instance in the static map is left in place.
     */
    public void delete() {
        if (!file.exists()) {
            return;
        }
        if (!file.delete()) {
            throw new RuntimeException(file.getName() + " did not delete");
        }
    }

    /**
     * Re-reads the log body, recomputes the values that are derived from it and
     * saves the header back into the log file.
     * 
     * @throws IOException
     */
    public void regenerateMetadata() throws IOException {
        // loadValues runs first so that header values taken from the page survive; process then
        // drops and recomputes only the derived keys. StringTokenizer skips empty tokens, so blank
        // lines are left out of this scan, unlike the scan writeFile performs.
        loadValues();
        final String body = getBody();
        final StringTokenizer st = new StringTokenizer(body, "\n\r");
        final Iterator<String> iter = new Iterator<String>() {

            @Override
            public boolean hasNext() {
                return st.hasMoreTokens();
            }

            @Override
            public String next() {
                return st.nextToken();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        process(iter);
        saveValues(file, file, values, HEADER_ENTRY_NAME);
    }

    /**
     * Matches any line containing "AH:" followed by at least one more character that is not 'L'.
     */
    Pattern collaborationPattern = Pattern.compile(".*AH\\:[^L].*");

    /**
     * Placeholder that parseLocale returns for text not shaped like "xx" or "xx_YY"; getValue
     * keeps it whole when reducing locales to languages.
     */
    private static final String CORRUPT = "corrupt";

    /**
     * This method iterates over the lines of the body of a log file and
     * extracts meta-data such as process IDs, locales and stack traces. This
     * method first removes any previously set values of:
     * <code>COLLABORATION_KEY</code>, <code>STACKTRACE_KEY</code>,
     * <code>RECURSION_KEY</code>, <code>LANGUAGE_KEY</code>,
     * <code>LOCALE_KEY</code>, <code>PROCESS_ID_KEY</code> and
     * <code>INDEX_KEY</code>.
     * 
     * @param sessionLogBody
     */
    private void process(final Iterator<String> sessionLogBody) {
        // Derived keys are removed first so a rerun replaces them rather than merging with stale
        // results; INDEX_KEY is removed and not put back by this method.
        if (values != null) {
            values.remove(COLLABORATION_KEY);
            values.remove(STACKTRACE_KEY);
            values.remove(RECURSION_KEY);
            values.remove(LANGUAGE_KEY);
            values.remove(LOCALE_KEY);
            values.remove(PROCESS_ID_KEY);
            values.remove(INDEX_KEY);
        }
        // Holds at most the 201 most recent lines, because the trim below runs before each add;
        // stack-trace detection only looks at this tail.
        final LinkedList<String> lastLines = new LinkedList<String>();
        boolean identifiedCollaboration = false;
        final Set<String> processes = new TreeSet<String>();
        final Set<String> declaredLanguages = new TreeSet<String>();
        final Set<String> dictionaryLanguages = new TreeSet<String>();
        final StringBuffer processIDValue = new StringBuffer();
        while (sessionLogBody.hasNext()) {
            final String s = sessionLogBody.next();
            String processID = null;
            // Takes the text from the first "0x" to the next ']', so "[0x1a2b] msg" gives "1a2b";
            // the set removes duplicates while processIDValue keeps first-seen order, joined by
            // spaces.
            final int hexStart = s.indexOf("0x");
            final int hexEnd = s.indexOf("]", hexStart + 1);
            if (hexStart != -1 && hexEnd != -1) {
                processID = s.substring(hexStart + 2, hexEnd);
                if (processes.add(processID)) {
                    processIDValue.append(processID);
                    processIDValue.append(' ');
                }
            }
            if (s.contains("Language:")) {
                final int languageIndex = s.indexOf("Language:");
                if (languageIndex != 1) {
                    // With a parenthesised part, the text inside the last "(...)" is used, so
                    // "Language: English (en_US)" gives "en_US"; otherwise the untrimmed remainder
                    // is passed to parseLocale.
                    String localeString = s.substring(languageIndex + "Language:".length());
                    final int closeParen = localeString.lastIndexOf(')');
                    final int openParen = localeString.lastIndexOf('(', closeParen);
                    if (closeParen != -1 && openParen != -1) {
                        localeString = localeString.substring(openParen + 1, closeParen);
                    }
                    declaredLanguages.add(parseLocale(localeString));
                }
            }
            if (s.contains("Spell Checker Dictionary")) {
                // Uses the last '(' on the line and the first ')' after it as the locale text.
                final int openParen = s.lastIndexOf('(');
                final int closeParen = s.indexOf(')', openParen + 1);
                if (openParen != -1 && closeParen != -1) {
                    final String localeString = s.substring(openParen + 1, closeParen);
                    dictionaryLanguages.add(parseLocale(localeString));
                }
            }
            // save the last lines to reconstruct the stack trace
            while (lastLines.size() > 200) {
                lastLines.remove(0);
            }
            lastLines.add(s);
            // Once any line matches, the flag stays set and the pattern is no longer tested.
            if (!identifiedCollaboration) {
                if (collaborationPattern.matcher(s).matches()) {
                    identifiedCollaboration = true;
                }
            }
        }
        if (processIDValue.length() > 0) {
            addValue(PROCESS_ID_KEY, processIDValue.toString().trim());
        }
        // Declared languages take priority, and dictionary languages are used only when none were
        // declared; the TreeSet sorts them, so {en_US, de} is stored as "de en_US".
        Set<String> localeValues = null;
        if (declaredLanguages.size() > 0 && localeValues == null) {
            localeValues = declaredLanguages;
        }
        if (dictionaryLanguages.size() > 0 && localeValues == null) {
            // fall back to the dictionary languages
            localeValues = dictionaryLanguages;
        }
        if (localeValues != null) {
            final StringBuffer languageValue = new StringBuffer();
            for (final String s : localeValues) {
                languageValue.append(s);
                languageValue.append(' ');
            }
            if (languageValue.length() > 0) {
                addValue(LOCALE_KEY, languageValue.toString().trim());
            }
        }
        if (identifiedCollaboration) {
            addValue(COLLABORATION_KEY, "true");
        }
        // Both run after the scan and read MESSAGE_KEY and TYPE_KEY, which came from the header
        // before process was called.
        identifyType();
        identifyStackTrace(lastLines);
    }

    /**
     * Accepts exactly two letters, such as "en", or two letters, '_' and two letters, such as
     * "en_US"; "en-US", "eng" or "" all become CORRUPT.
     */
    private static String parseLocale(final String text) {
        final boolean firstTwoCharsAreLetters = text.length() >= 2 && Character.isLetter(text.charAt(0)) && Character.isLetter(text.charAt(1));
        final boolean lastTwoCharsAreLetters = text.length() >= 2 && Character.isLetter(text.charAt(text.length() - 1)) && Character.isLetter(text.charAt(text.length() - 2));
        if (text.length() == 2 && firstTwoCharsAreLetters) {
            return text;
        } else if (text.length() == 5 && firstTwoCharsAreLetters && lastTwoCharsAreLetters && text.charAt(2) == '_') {
            return text;
        } else {
            return CORRUPT;
        }
    }

    /**
     * Truncates the archive and writes the body entry, then the header entry. The body is written
     * as a side effect of process() pulling lines through the iterator, so the header, written
     * last, already holds the values derived from those lines. A ZipOutputStream writes entries in
     * sequence, so the body entry must be closed before the header entry opens.
     */
    private void writeFile(final BufferedReader reader, final boolean fromHTML) throws IOException {
        FileOutputStream fileOut = null;
        ZipOutputStream zipOut = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOut = new FileOutputStream(file);
            zipOut = new ZipOutputStream(fileOut);
            zipOut.putNextEntry(new ZipEntry(LOG_ENTRY_NAME));
            // Not closed on its own, because closing it would close zipOut; it is flushed after
            // process finishes, before the entry is closed.
            final OutputStreamWriter writer = new OutputStreamWriter(zipOut);
            final Iterator<String> iter = new Iterator<String>() {

                // One line is read ahead when the iterator is created, so hasNext can answer and
                // next() knows whether the line it returns is the last one.
                String next = reader.readLine();

                @Override
                public boolean hasNext() {
                    return next != null;
                }

                @Override
                public String next() {
                    try {
                        String returnValue = next;
                        next = reader.readLine();
                        // For HTML input, tags are removed, with <br> variants turned into
                        // newlines, and then &nbsp; becomes a space.
                        if (fromHTML) {
                            returnValue = removeTags(returnValue);
                            returnValue = returnValue.replace("&nbsp;", " ");
                        }
                        writer.write(returnValue);
                        // A newline separates lines but none follows the last line; it is also
                        // skipped when the line already ends in "\n", for example because it ended
                        // with a <br> tag.
                        if (next != null && !returnValue.endsWith("\n")) {
                            // put new lines back in.
                            writer.write("\n");
                        }
                        return returnValue;
                    } catch (final IOException e) {
                        // Iterator.next cannot throw checked exceptions, so write errors surface
                        // as a RuntimeException, which the downloading constructor catches to
                        // delete the archive.
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
            process(iter);
            writer.flush();
            reader.close();
            zipOut.closeEntry();
            zipOut.putNextEntry(new ZipEntry(HEADER_ENTRY_NAME));
            final OutputStreamWriter valuesWriter = new OutputStreamWriter(zipOut);
            writeValues(values, valuesWriter);
            zipOut.closeEntry();
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one key=value line per entry, with no newline after the last one, in the map's
     * iteration order; keys are written raw and only values go through XMLUtils.encodeString. A
     * null map writes nothing.
     */
    private static void writeValues(final Map<String, String> values, final Writer writer) throws IOException {
        final Iterator<String> iter = values == null ? null : values.keySet().iterator();
        while (iter != null && iter.hasNext()) {
            final String key = iter.next();
            final String value = values.get(key);
            writer.write(key);
            writer.write('=');
            writer.write(XMLUtils.encodeString(value));
            if (iter.hasNext()) {
                writer.write("\n");
            }
        }
        writer.flush();
    }

    /**
     * <strong>Important:</strong> This method does not save meta-data to the
     * underlying file. It is the responsibility of the user to call this method
     * appropriately.
     * 
     * @param key
     * @param value
     */
    private void addValue(final String key, final String value) {
        // Creates the map on first use. This does not touch the archive; callers persist with
        // saveValues.
        if (values == null) {
            values = new HashMap<String, String>();
        }
        values.put(key, value);
        // Checks every key in the map after each put, not just the new one.
        validateValues();
    }

    /**
     * Verify that there are not invalid keys.
     */
    private void validateValues() {
        // Allowed characters are letters, digits, '-' and '.', so "Comment-Author" and
        // "comment-0.author" pass while "Process ID" throws. Because keys never contain '=',
        // loadValues can split each line at its first '='.
        for (final String key : values.keySet()) {
            for (int charIndex = 0; charIndex < key.length(); charIndex++) {
                final char c = key.charAt(charIndex);
                if (Character.isLetterOrDigit(c) || c == '-' || c == '.') {
                    // those are good
                } else {
                    throw new RuntimeException("Illegal character '" + c + "' in key name (\"" + key + "\").");
                }
            }
            // This test sits after the loop because the loop body never runs for an empty key.
            if (key.length() == 0) {
                throw new RuntimeException("Key is empty.");
            } else {
                // Each key seen is registered in LogApp.allHeaderKeys if it is not there already.
                if (!LogApp.allHeaderKeys.contains(key)) {
                    LogApp.allHeaderKeys.add(key);
                }
            }
        }
    }

    /**
     * Returns "" when there is no archive. Lines are joined with "\n" and there is no trailing
     * newline; readLine already strips "\r\n" endings, so they come back as "\n".
     */
    public String getBody() throws IOException {
        if (!file.exists()) {
            return "";
        }
        final StringBuffer bodyBuffer = new StringBuffer();
        final FileInputStream fileIn = new FileInputStream(file);
        final ZipInputStream zipIn = new ZipInputStream(fileIn);
        // Skips entries until the body entry, leaving zipIn positioned at the start of that
        // entry's data.
        for (ZipEntry entry = zipIn.getNextEntry(); !entry.getName().equals(LOG_ENTRY_NAME); entry = zipIn.getNextEntry()) {
        }
        final Reader reader = new InputStreamReader(zipIn);
        final BufferedReader br = new BufferedReader(reader);
        String s = br.readLine();
        while (s != null) {
            bodyBuffer.append(s);
            s = br.readLine();
            if (s != null) {
                bodyBuffer.append("\n");
            }
        }
        br.close();
        reader.close();
        zipIn.close();
        final String body = bodyBuffer.toString();
        return body;
    }

    /**
     * Retrieve values other than the log body. If there is no such value,
     * returns <code>null</code>.
     * 
     * @param key
     * @return
     */
    public String getValue(final String key) {
        // Two keys are virtual. VERSION_MAJOR_KEY gives the text before the first dot of Version,
        // so "3.2.1" gives "3" and "3" stays "3". LANGUAGE_KEY reduces each locale token to its
        // first two characters, sorted and deduplicated, so "en_GB en_US fr" gives "en fr".
        loadValues();
        if (VERSION_MAJOR_KEY.equals(key)) {
            final String versionValue = values.get(VERSION_KEY);
            if (versionValue == null) {
                return null;
            } else {
                final int dotIndex = versionValue.indexOf(".");
                if (dotIndex == -1) {
                    return versionValue;
                } else {
                    return versionValue.substring(0, dotIndex);
                }
            }
        } else if (LANGUAGE_KEY.equals(key)) {
            // this is a virtual value that corresponds to the two-character
            // abbreviations of the
            // locales.
            final String localeValue = values.get(LOCALE_KEY);
            if (localeValue == null) {
                return null;
            } else {
                final Set<String> returnSet = new TreeSet<String>();
                final StringTokenizer st = new StringTokenizer(localeValue);
                while (st.hasMoreTokens()) {
                    final String token = st.nextToken();
                    if (CORRUPT.equals(token)) {
                        returnSet.add(CORRUPT);
                    } else {
                        returnSet.add(token.substring(0, 2));
                    }
                }
                final StringBuffer returnValue = new StringBuffer();
                for (final String s : returnSet) {
                    returnValue.append(s);
                    returnValue.append(" ");
                }
                return returnValue.toString().trim();
            }
        } else {
            return values.get(key);
        }
    }

    /**
     * Stores each frame's toString on its own line under STACKTRACE_KEY. Frames seen more than
     * once are listed once each, comma-separated, under RECURSION_KEY. For frames A, B, A, B, A,
     * Recursion becomes "A, B"; with no repeats it is stored as an empty string.
     */
    private void identifyStackTrace(final LinkedList<String> lastLines) {
        final List<StackTraceElement> stackTrace = findStackTrace(lastLines);
        if (stackTrace != null) {
            final Set<StackTraceElement> detectRecursion = new HashSet<StackTraceElement>();
            final StringBuffer stackTraceText = new StringBuffer();
            final StringBuffer recursionText = new StringBuffer();
            for (int index = 0; index < stackTrace.size(); index++) {
                final StackTraceElement element = stackTrace.get(index);
                final String text = element.toString();
                stackTraceText.append(text + "\n");
                if (!detectRecursion.add(element)) {
                    // A substring test on the text built so far stops a frame repeated three or
                    // more times from being listed again.
                    if (recursionText.indexOf(text) == -1) {
                        if (recursionText.length() > 0) {
                            recursionText.append(", ");
                        }
                        recursionText.append(element.toString());
                    }
                }
            }
            addValue(STACKTRACE_KEY, stackTraceText.toString().trim());
            addValue(RECURSION_KEY, recursionText.toString().trim());
        }
    }

    /**
     * Returns null when fewer than two lines were kept or no frame is found. When a Message header
     * exists, only the newest line containing it is tried, and every frame line from there to the
     * end is collected, skipping non-frames; if that yields none, the search falls back to the
     * loop below.
     */
    private List<StackTraceElement> findStackTrace(final LinkedList<String> lastLines) {
        if (lastLines.size() <= 1) {
            return null;
        }
        // first, see if we can find the exception message
        final String message = values == null ? null : values.get(MESSAGE_KEY);
        final SortedSet<Integer> linesWithMessage = new TreeSet<Integer>();
        if (message != null) {
            final Iterator<String> descendingIter = lastLines.descendingIterator();
            int lineIndex = lastLines.size() - 1;
            while (descendingIter.hasNext()) {
                final String candidate = descendingIter.next();
                if (candidate.contains(message)) {
                    linesWithMessage.add(lineIndex);
                    final List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
                    final Iterator<String> ascendingIter = lastLines.listIterator(lineIndex);
                    while (ascendingIter.hasNext()) {
                        final String stackLine = ascendingIter.next();
                        final StackTraceElement element = parseStackTraceElement(stackLine);
                        if (element != null) {
                            stackTrace.add(element);
                        }
                    }
                    if (stackTrace.size() > 0) {
                        return stackTrace;
                    } else {
                        break;
                    }
                }
                lineIndex--;
            }
        }
        int lineToStartSearching = lastLines.size() - 1;
        if (linesWithMessage.size() > 0) {
            // Starts the fallback just above the newest message line, so it looks at frames
            // printed before the message.
            lineToStartSearching = linesWithMessage.last() - 1;
        }
        final List<StackTraceElement> stackTrace = new LinkedList<StackTraceElement>();
        // Walks backward and collects the nearest contiguous run of frame lines, stopping at the
        // first non-frame line once at least one frame is held; inserting at the front keeps the
        // frames in log order.
        stackTraceSearch: for (int line = lineToStartSearching; line >= 0; line--) {
            final String stackLine = lastLines.get(line);
            final StackTraceElement element = parseStackTraceElement(stackLine);
            if (element == null) {
                if (stackTrace.size() > 0) {
                    break stackTraceSearch;
                }
            } else {
                stackTrace.add(0, element);
            }
        }
        if (stackTrace.size() > 0) {
            return stackTrace;
        }
        return null;
    }

    /**
     * Reads the Type header and stores the text before its first colon as "Throwable", so
     * "java.io.IOException: disk full" gives "java.io.IOException"; a type with no colon adds
     * nothing.
     */
    private void identifyType() {
        if (values == null) {
            return;
        }
        final String type = values.get(TYPE_KEY);
        if (type != null) {
            final int colonIndex = type.indexOf(':');
            if (colonIndex != -1) {
                addValue("Throwable", type.substring(0, colonIndex));
            }
        }
    }

    /**
     * Counts header keys after loading, ignoring INDEX_KEY, so a header holding only an index is
     * treated as empty.
     */
    public boolean isEmpty() {
        loadValues();
        int size = values.size();
        if (values.containsKey(INDEX_KEY)) {
            size--;
        }
        return size == 0;
    }

    /**
     * Copies every entry from the source archive to the destination, replacing the data of
     * zipEntryName with the serialized values, dropping any name listed in omittedZipEntries, and
     * appending the entry if the source lacked it. When source and destination are the same file,
     * output goes to a unique sibling file that is then swapped in. Values are encoded with the
     * platform default charset.
     */
    protected static void saveValues(final File sourceFile, final File destFile, final Map<String, String> values, final String zipEntryName, final String... omittedZipEntries) throws IOException {
        final boolean swap = sourceFile.equals(destFile);
        final File firstOutput = swap ? MiscIO.getUniqueFile(destFile) : destFile;
        boolean originalDeleted = false;
        try {
            firstOutput.createNewFile();
            FileOutputStream fileOut = null;
            ZipOutputStream zipOut = null;
            FileInputStream fileIn = null;
            ZipInputStream zipIn = null;
            try {
                fileOut = new FileOutputStream(firstOutput);
                zipOut = new ZipOutputStream(fileOut);
                fileIn = new FileInputStream(sourceFile);
                zipIn = new ZipInputStream(fileIn);
                boolean found = false;
                for (ZipEntry e = zipIn.getNextEntry(); e != null; e = zipIn.getNextEntry()) {
                    final boolean write = !contains(omittedZipEntries, e.getName());
                    if (write) {
                        // A fresh ZipEntry carries only the name over, so other attributes of the
                        // original entry are not copied.
                        zipOut.putNextEntry(new ZipEntry(e.getName()));
                        if (e.getName().equals(zipEntryName)) {
                            final StringWriter writer = new StringWriter();
                            writeValues(values, writer);
                            zipOut.write(writer.toString().getBytes(Charset.defaultCharset()));
                            found = true;
                        } else {
                            MiscIO.write(zipIn, zipOut);
                        }
                        zipOut.closeEntry();
                    }
                }
                // Adds the entry when the source did not have it, as happens the first time
                // addComments saves comments.
                if (!found) {
                    zipOut.putNextEntry(new ZipEntry(zipEntryName));
                    final StringWriter writer = new StringWriter();
                    writeValues(values, writer);
                    zipOut.write(writer.toString().getBytes(Charset.defaultCharset()));
                    zipOut.closeEntry();
                }
                // Explicit closes here write the zip's central directory and release the handles
                // before the swap below; the finally block closes again and reports any errors.
                zipOut.close();
                zipIn.close();
                fileOut.close();
                fileIn.close();
            } finally {
                if (zipIn != null) {
                    try {
                        zipIn.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
                if (zipOut != null) {
                    try {
                        zipOut.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The original is deleted before the rename because renameTo may fail when the target
            // exists; if the delete fails the outer finally removes the temporary file, and once
            // the original is gone the temporary file is kept.
            if (swap) {
                if (!destFile.delete()) {
                    throw new IOException("could not delete \"" + destFile.getName() + "\"");
                }
                originalDeleted = true;
                if (!firstOutput.renameTo(destFile)) {
                    throw new IOException("could not rename \"" + firstOutput.getName() + "\" to \"" + destFile.getName() + "\"");
                }
            }
        } finally {
            if (swap && !originalDeleted && firstOutput.exists() && !firstOutput.delete()) {
                throw new IOException("could not delete \"" + firstOutput.getName() + "\"");
            }
        }
    }

    /**
     * A null array or a null name counts as not contained.
     */
    private static boolean contains(final String[] array, final String s) {
        if (array == null) {
            return false;
        }
        if (s == null) {
            return false;
        }
        for (final String e : array) {
            if (s.equals(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values are read from the archive only once per instance; after that, the in-memory map is
     * the source and later changes to the file are not seen.
     */
    private void loadValues() {
        if (values != null) {
            return;
        }
        try {
            values = loadValues(file, HEADER_ENTRY_NAME);
            validateValues();
            return;
        } catch (final IOException e) {
            System.err.println(file.getAbsolutePath());
            // The IOException is wrapped with this log's index, so callers get the unchecked
            // ReadException.
            throw new ReadException(index, "An error occurred reading: " + file.getName(), e);
        }
    }

    /**
     * Parses one key=value line at a time, splitting at the first '=' so values may contain '=',
     * and decodes each value with XMLUtils.decodeString. A repeated key keeps its last value, and
     * an empty entry gives an empty map.
     */
    private static Map<String, String> loadValues(final File zipArchive, final String zipEntryName) throws IOException {
        BufferedReader br = null;
        Reader reader = null;
        ZipFile zipFile = null;
        InputStream in = null;
        final Map<String, String> values = new HashMap<String, String>();
        try {
            if (!zipArchive.exists()) {
                // A missing archive fails with a message-less IOException rather than returning
                // null.
                throw new IOException();
            }
            zipFile = new ZipFile(zipArchive);
            in = zipFile.getInputStream(new ZipEntry(zipEntryName));
            // ZipFile.getInputStream returns null for an entry that is not in the archive;
            // getComments relies on this null to set hasComments to FALSE.
            if (in == null) {
                return null;
            }
            reader = new InputStreamReader(in);
            br = new BufferedReader(reader);
            for (String s = br.readLine(); s != null; s = br.readLine()) {
                final int equalsIndex = s.indexOf('=');
                if (equalsIndex == -1) {
                    // Any line without '=' makes the whole entry unreadable.
                    throw new IOException("Unsupported text: \"" + s + "\"");
                }
                final String inKey = s.substring(0, equalsIndex);
                String value = s.substring(equalsIndex + 1);
                value = XMLUtils.decodeString(value);
                values.put(inKey, value);
            }
            return values;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (final IOException e) {
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (final IOException e) {
            }
        }
    }

    /**
     * A minimal tag scanner over the shared reader. Text closed by a bold tag, minus any trailing
     * colon, becomes the pending key, and the next non-empty table cell becomes its value. For
     * example, "<b>Version:</b></td><td>3.2</td>" stores Version=3.2. The first closing table tag
     * throws Abort, leaving the reader just past that tag for the body.
     */
    private void parseHeader(final Reader r) throws IOException {
        // Local unchecked exception used only to stop reading at the end of the header table.
        @SuppressWarnings("serial")
        class Abort extends RuntimeException {
        }
        class TagReader {

            Reader reader;

            TagReader(final Reader r) {
                reader = r;
            }

            public void closeTag(final String tag, final String text) {
            }

            public void read() throws IOException {
                final StringBuffer text = new StringBuffer(), tag = new StringBuffer();
                // Characters build text until '<'. The trimmed text is then handed to the tag's
                // handler, the tag is collected through '>', and end of input inside a tag ends
                // reading without error.
                for (int read = reader.read(); read != -1; read = reader.read()) {
                    char c = (char) read;
                    if (c == '<') {
                        final String textBody = text.toString().trim();
                        // Whitespace-only text is not cleared and keeps building up, but the trim
                        // hides it from every handler.
                        if (textBody.length() > 0) {
                            text.delete(0, text.length());
                        }
                        while (c != '>') {
                            tag.append(c);
                            read = reader.read();
                            if (read == -1) {
                                return;
                            }
                            c = (char) read;
                        }
                        tag.append('>');
                        final String tagBody = tag.toString();
                        if (tagBody.startsWith("</")) {
                            closeTag(tagBody, textBody);
                        } else {
                            startTag(tagBody);
                            // A self-closing tag such as "<br/>" triggers both callbacks, with
                            // empty text for the close.
                            if (tagBody.endsWith("/>")) {
                                closeTag(tagBody, "");
                            }
                        }
                        tag.delete(0, tag.length());
                    } else {
                        text.append(c);
                    }
                }
            }

            public void startTag(final String tag) {
            }
        }
        final TagReader tagReader = new TagReader(r) {

            String keyName;

            @Override
            public void closeTag(final String tag, String text) {
                if (tag.startsWith("</table>")) {
                    throw new Abort();
                }
                if (tag.startsWith("</b")) {
                    if (text.length() > 0) {
                        if (text.endsWith(":")) {
                            text = text.substring(0, text.length() - 1);
                        }
                        keyName = text;
                    }
                } else if (tag.startsWith("</td")) {
                    // Empty cells are ignored, so the label's own cell, which closes with no text
                    // after the bold tag, does not overwrite anything.
                    if (text.length() > 0) {
                        LogReport.this.addValue(keyName, text);
                    }
                }
            }

            @Override
            public void startTag(final String tag) {
            }
        };
        try {
            // Reaching end of input without a closing table tag just returns, leaving the reader
            // exhausted for the body step.
            tagReader.read();
        } catch (final Abort abort) {
            // ignore
        }
    }

    /**
     * Repeatedly cuts the first '<'...'>' span. Tags starting with "<br", in any case, become
     * newlines and all others vanish, so "a<b>b</b><BR>c" gives "ab\nc". An unmatched '<' stops
     * the loop and the rest is kept as is.
     */
    private String removeTags(String s) {
        for (int tagStart = s.indexOf('<'); tagStart >= 0; tagStart = s.indexOf('<')) {
            final int tagEnd = s.indexOf('>', tagStart + 1);
            if (tagEnd == -1) {
                break;
            }
            final String tag = s.substring(tagStart, tagEnd + 1).toLowerCase();
            String replacement = "";
            if (tag.startsWith("<br")) {
                replacement = "\n";
            }
            s = s.substring(0, tagStart) + replacement + s.substring(tagEnd + 1);
        }
        return s;
    }

    /**
     * Header map, null until loadValues or the first addValue creates it; process and the setters
     * change it in place.
     */
    private Map<String, String> values;

    public Map<String, String> getValues() {
        // Returns a copy, so callers cannot change the cached header without going through the
        // setters.
        loadValues();
        return new HashMap<String, String>(values);
    }

    /**
     * A null text removes the key; either way the whole header is saved to the archive at once.
     */
    public void setValue(final String keyName, final String text) throws IOException {
        loadValues();
        if (text == null) {
            values.remove(keyName);
        } else {
            addValue(keyName, text);
        }
        saveValues(file, file, values, HEADER_ENTRY_NAME);
    }

    /**
     * Adds every incoming entry and then saves once, so the archive is rewritten a single time
     * however many keys change.
     */
    public void setValues(final Map<String, String> incomingValues) throws IOException {
        loadValues();
        final Iterator<String> keys = incomingValues.keySet().iterator();
        while (keys.hasNext()) {
            final String key = keys.next();
            final String value = incomingValues.get(key);
            addValue(key, value);
        }
        saveValues(file, file, values, HEADER_ENTRY_NAME);
    }

    public void removeKey(final String keyName) throws IOException {
        setValue(keyName, null);
    }

    /**
     * Parses the Date header with parseDate; a ParseException surfaces as an unchecked
     * RuntimeException.
     */
    public Date getDate() {
        try {
            return parseDate(getValue(DATE_KEY));
        } catch (final ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public int getCommentCount() {
        return getComments().length;
    }

    /**
     * Saves the passed in comments. Ignores comments that already have
     * duplicates in the any saved comments. This method does not allow multiple
     * comments to be saved simultaneously that would be duplicates of one
     * another.
     * 
     * @param newComments
     * @return
     * @throws IOException
     */
    public boolean addComments(LogComment... newComments) throws IOException {
        // Rejects a null array or any null element. Incoming comments equal to stored ones are
        // dropped, and their slots in the caller's array are set to null. Returns false when
        // nothing new remains; otherwise appends the rest, rewrites the comments entry and leaves
        // the header entry untouched.
        if (newComments == null) {
            throw new NullPointerException();
        }
        for (int index = 0; index < newComments.length; index++) {
            if (newComments[index] == null) {
                throw new NullPointerException("a = " + index);
            }
        }
        // check for duplicates
        getComments();
        int removed = 0;
        for (int existingIndex = 0; existingIndex < this.comments.length; existingIndex++) {
            for (int newIndex = 0; newIndex < newComments.length; newIndex++) {
                if (this.comments[existingIndex].equals(newComments[newIndex])) {
                    newComments[newIndex] = null;
                    removed++;
                }
            }
        }
        if (removed > 0) {
            // Compacts the remaining non-null comments into an array of exactly the surviving
            // count.
            final LogComment[] newCopy = new LogComment[newComments.length - removed];
            int ctr = 0;
            for (int index = 0; index < newComments.length; index++) {
                if (newComments[index] != null) {
                    newCopy[ctr++] = newComments[index];
                }
            }
            newComments = newCopy;
        }
        if (newComments.length == 0) {
            return false;
        }
        final LogComment[] newArray = new LogComment[this.comments.length + newComments.length];
        System.arraycopy(this.comments, 0, newArray, 0, this.comments.length);
        System.arraycopy(newComments, 0, newArray, this.comments.length, newComments.length);
        this.comments = newArray;
        hasComments = Boolean.TRUE;
        final Map<String, String> map = convertCommentsToMap(this.comments);
        saveValues(file, file, map, COMMENTS_ENTRY_NAME);
        return true;
    }

    /**
     * Comment N becomes comment-N.author, comment-N.content and comment-N.date, the date as epoch
     * milliseconds. The TreeMap sorts keys as strings, so comment-10 is written before comment-2;
     * reading goes by index, so file order does not matter.
     */
    private static Map<String, String> convertCommentsToMap(final LogComment[] comments) {
        final Map<String, String> map = new TreeMap<String, String>();
        for (int index = 0; index < comments.length; index++) {
            map.put("comment-" + index + ".author", comments[index].getAuthor());
            map.put("comment-" + index + ".content", comments[index].getContent());
            map.put("comment-" + index + ".date", Long.toString(comments[index].getDate().getTime()));
        }
        return map;
    }

    /**
     * Reads indices from 0 upward until an author is missing, so a gap ends the list; a present
     * author with a missing or non-numeric date makes parseLong throw.
     */
    private static LogComment[] convertMapToComments(final Map<String, String> map) {
        final List<LogComment> list = new LinkedList<LogComment>();
        int index = 0;
        while (true) {
            final String name = map.get("comment-" + index + ".author");
            final String date = map.get("comment-" + index + ".date");
            final String content = map.get("comment-" + index + ".content");
            if (name == null) {
                return (list.toArray(new LogComment[list.size()]));
            }
            final LogComment comment = new LogComment(content, name, new Date(Long.parseLong(date)));
            list.add(comment);
            index++;
        }
    }

    /**
     * Shared zero-length result; safe to share because an empty array has no slots to change.
     */
    private static LogComment[] EMPTY_ARRAY = new LogComment[0];

    /**
     * Loads comments once, caching both the array and whether the entry exists. It returns a copy
     * of the array, so callers cannot reorder or replace the cached entries, although the
     * LogComment objects themselves are shared.
     */
    public LogComment[] getComments() {
        if (Boolean.FALSE.equals(hasComments)) {
            return EMPTY_ARRAY;
        }
        if (comments == null) {
            Map<String, String> commentsMap = null;
            try {
                commentsMap = loadValues(file, COMMENTS_ENTRY_NAME);
            } catch (final IOException e) {
                throw new RuntimeException("Error retrieving comments from \"" + file.getName() + "\".", e);
            }
            if (commentsMap == null) {
                hasComments = Boolean.FALSE;
                comments = EMPTY_ARRAY;
            } else {
                hasComments = Boolean.TRUE;
                comments = convertMapToComments(commentsMap);
            }
        }
        final LogComment[] copy = new LogComment[comments.length];
        System.arraycopy(comments, 0, copy, 0, comments.length);
        return copy;
    }

    /**
     * Splits "YYYY-MM-DD hh:mm:ss" on '-', ':' or a single whitespace into six numbers and builds
     * a Date in the default time zone, shifting the month to Calendar's zero-based month. A year
     * before 2000 throws ParseException, fewer than six fields throw
     * ArrayIndexOutOfBoundsException, and non-numeric fields throw NumberFormatException.
     */
    public static Date parseDate(final String value) throws ParseException {
        final String[] s = value.split("-|:|\\s");
        final int year = Integer.parseInt(s[0]);
        final int month = Integer.parseInt(s[1]);
        final int day = Integer.parseInt(s[2]);
        if (year < 2000) {
            throw new ParseException(value, 0);
        }
        final int hour = Integer.parseInt(s[3]);
        final int minute = Integer.parseInt(s[4]);
        final int second = Integer.parseInt(s[5]);
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(year, month - 1, day, hour, minute, second);
        final Date returnValue = calendar.getTime();
        return returnValue;
    }
}
