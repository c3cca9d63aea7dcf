package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

/**
 * The media server's catalogue, at the address of the setting {@link MediaServerLocation#MEDIA_SERVER_KEY}
 * (system property, else roaming preference). A catalogue answers a query on its address,
 * <code>?locale=L&amp;function=F[&amp;code=C][&amp;category=ID][&amp;recursive=true]</code>, with one
 * entry a line, as <code>kind TAB id TAB name</code>: "self" (the category asked for, first),
 * "category" (a category in it, by id) or "file" (by its path from the catalogue's address); with
 * "recursive" the entries of its categories follow too.
 * <p>
 * The status starts {@link #UNTESTED}; a test asks the server for its library.
 */
public class MediaServer
{
  /**
   * Values of Catalogue.status.
   */
  public static final int UNTESTED = 0, NOT_SET = 1, AVAILABLE = 2, REFUSED = 3, UNREACHABLE = 4;

  private static final int TIMEOUT = 15000;

  /**
   * One catalogue is shared by every panel and window.
   */
  static final Catalogue catalogue = new Catalogue(MediaServerLocation.MEDIA_SERVER_KEY);

  /** The query of a function of the catalogue ("library", "activities" ...), for its top categories. */
  public static String getQueryBase(String function)
  {
    return catalogue.getQueryBase(function);
  }

  /** One of {@link #UNTESTED}, {@link #NOT_SET}, {@link #AVAILABLE}, {@link #REFUSED} or {@link #UNREACHABLE}. */
  public static int getStatus()
  {
    return catalogue.status;
  }

  /** Whether the server answers, testing it first if it was not. */
  public static boolean isAvailable()
  {
    return catalogue.isAvailable();
  }

  public static boolean isTested()
  {
    return catalogue.status != UNTESTED;
  }

  /** Forgets the test result and tests the server again, in the background. */
  public static void reset()
  {
    catalogue.reset();
  }

  /** The category a category query names (the "self" entry of its answer), or null. */
  public static ExtendedURL parseCategoryFromFunctionCategoryList(URL url)
  {
    Vector<ExtendedURL> v = parseURL(url, null, null, true);
    return v.isEmpty() ? null : v.get(0);
  }

  /** The entries of a category: its categories and files. */
  public static Vector<ExtendedURL> parseURL(URL url, ResourceObject parent, Cancellable cancellable)
  {
    return parseURL(url, parent, cancellable, false);
  }

  /**
   * Reads the answer to a catalogue query. Each entry carries its container as "parent" (when one
   * is given); a category also its "category_id" and "category_name". A file's name is shown
   * without its suffix. A query that fails gives no entries (the failure is logged).
   *
   * @param categoriesOnly whether only categories are returned, the one asked for first, rather
   *          than the entries in it
   */
  public static Vector<ExtendedURL> parseURL(URL url, ResourceObject parent, Cancellable cancellable, boolean categoriesOnly)
  {
    Vector<ExtendedURL> v = new Vector<ExtendedURL>();
    try
    {
      // The address without its query. File paths are resolved against it, so with an address
      // ending in "/", "a/b.png" lands below it.
      URL home = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
      // Any category and recursive parameters are removed so each category's query names only its
      // own id. For example, "...&function=library&category=3&recursive=true" becomes
      // "...&function=library", and then "&category=7" is added.
      String query = url.toString().replaceAll("&(category|recursive)=[^&]*", "");
      BufferedReader r = new BufferedReader(new InputStreamReader(open(url).getInputStream(), "UTF-8"));
      try
      {
        for (String line = r.readLine(); line != null; line = r.readLine())
        {
          // Cancelling stops the reading; the entries read so far are returned.
          if (cancellable != null && cancellable.isCancelled())
          {
            break;
          }
          String[] entry = line.split("\t");
          // Lines with fewer than three fields are skipped. The "self" entry is kept only when
          // categories are wanted, and files only when they are not.
          if (entry.length < 3 || (categoriesOnly ? entry[0].equals("file") : entry[0].equals("self")))
          {
            continue;
          }
          ExtendedURL eu;
          if (entry[0].equals("file"))
          {
            eu = new ExtendedURL(new URL(home, encodePath(entry[1])));
            eu.setName(MiscIO.getFileNameWithoutSuffix(entry[2]));
          } else
          {
            eu = new ExtendedURL(new URL(query + "&category=" + encode(entry[1])));
            eu.setName(entry[2]);
            eu.put("category_id", entry[1]);
            eu.put("category_name", entry[2]);
          }
          if (parent != null)
          {
            eu.put("parent", parent);
          }
          v.add(eu);
        }
      } finally
      {
        r.close();
      }
    } catch (IOException e)
    {
      // Entries read before a failure are kept in the result.
      ErrorManager.println(e);
    }
    return v;
  }

  static String encode(String s)
  {
    try
    {
      // URLEncoder writes a space as "+", while a literal "+" is already "%2B", so this turns only
      // spaces into "%20". For example, "my file" becomes "my%20file".
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String encodePath(String path)
  {
    StringBuilder sb = new StringBuilder();
    // Each path part is encoded on its own so slashes stay separators: "a b/c.png" becomes
    // "a%20b/c.png".
    for (String part : path.split("/"))
    {
      sb.append(sb.length() > 0 ? "/" : "").append(encode(part));
    }
    return sb.toString();
  }

  /** Opens a connection, failing on an error answer. */
  static URLConnection open(URL url) throws IOException
  {
    URLConnection c = url.openConnection();
    c.setConnectTimeout(TIMEOUT);
    c.setReadTimeout(TIMEOUT);
    // getResponseCode sends the request. Any 4xx or 5xx answer becomes an IOException.
    if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400)
    {
      throw new IOException(url + ": " + ((HttpURLConnection) c).getResponseCode());
    }
    return c;
  }

  /** A catalogue server, at the address a setting names, and the result of testing it. */
  static class Catalogue
  {
    private final String key;
    volatile int status = UNTESTED;

    Catalogue(String key)
    {
      this.key = key;
    }

    /** The catalogue's address, or null when the setting is empty. */
    URL getAddress()
    {
      String s = System.getProperty(key);
      // The system property wins. The roaming preference is read only when the property is missing
      // or blank.
      if ((s == null || s.trim().length() == 0) && PreferenceManager.roaming != null)
      {
        s = PreferenceManager.roaming.getString(key, null);
      }
      if (s == null || s.trim().length() == 0)
      {
        return null;
      }
      s = s.trim();
      try
      {
        // The trailing "/" makes relative file paths resolve below the address rather than
        // replacing its last part.
        return new URL(s.endsWith("/") ? s : s + "/");
      } catch (MalformedURLException e)
      {
        ErrorManager.println(e);
        return null;
      }
    }

    /** The query of a function, or null when no address is set. */
    String getQueryBase(String function)
    {
      URL address = getAddress();
      if (address == null)
      {
        return null;
      }
      String code = LibraryUtils.getRegistrationCode();
      // The locale is sent in the form "en_US". The code is added only when one is set.
      return address + "?locale=" + encode(Locale.getDefault().toString()) + "&function=" + encode(function)
        + (code == null ? "" : "&code=" + encode(code));
    }

    /**
     * Synchronized so that callers who arrive together share one test. They may wait up to the
     * timeouts.
     */
    synchronized boolean isAvailable()
    {
      if (status == UNTESTED)
      {
        String q = getQueryBase("library");
        if (q == null)
        {
          status = NOT_SET;
        } else
        {
          try
          {
            URLConnection c = new URL(q).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            // Any answer below 400 counts as available. A failure to connect or read counts as
            // unreachable.
            boolean refused = c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400;
            status = refused ? REFUSED : AVAILABLE;
          } catch (IOException e)
          {
            status = UNREACHABLE;
          }
        }
      }
      return status == AVAILABLE;
    }

    void reset()
    {
      // The status is cleared before the thread starts, so a caller in between runs the test
      // itself. Because isAvailable is synchronized, the test runs once.
      status = UNTESTED;
      Thread t = new Thread("Test " + key)
      {
        public void run()
        {
          isAvailable();
        }
      };
      t.setDaemon(true);
      t.start();
    }
  }
}
