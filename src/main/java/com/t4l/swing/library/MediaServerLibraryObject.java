package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A category or file of the media server's catalogue (see {@link MediaServer}). A category is a
 * query URL; a file is the URL of the file. The "weight" and "parent" properties of the URL, if
 * set, give the object's weight and parent.
 */
public class MediaServerLibraryObject extends LibraryObject
{
  protected final ExtendedURL url;

  /** The media server's library (the function the panel names), whose top categories are its children. */
  public MediaServerLibraryObject(LibraryPanel library)
  {
    // Without a panel, the "library" function is used.
    this(library, root(MediaServer.getQueryBase(library == null ? "library" : library.getMediaServerRoot(null)),
      Strings.Get("MediaServerLibraryObject.Name")));
  }

  public MediaServerLibraryObject(LibraryPanel library, URL url)
  {
    this(library, new ExtendedURL(url));
  }

  public MediaServerLibraryObject(LibraryPanel library, ExtendedURL url)
  {
    // The "parent" property is used only when it holds a ResourceObject.
    super(library, url.get("parent") instanceof ResourceObject ? (ResourceObject) url.get("parent") : null, LibraryPanel.Directory.MEDIASERVER);
    this.url = url;
    Object w = url.get("weight");
    if (w != null)
    {
      try
      {
        // A weight that is not a number is logged, and the default weight is kept.
        setWeight(Integer.parseInt(w.toString().trim()));
      } catch (NumberFormatException e)
      {
        ErrorManager.println(e);
      }
    }
  }

  /** The URL of a catalogue's top categories. */
  static ExtendedURL root(String queryBase, String name)
  {
    try
    {
      // With no address set, the base is null and becomes the text "null". That is no URL, so it
      // fails as IllegalStateException.
      ExtendedURL eu = new ExtendedURL(new URL(String.valueOf(queryBase)));
      eu.setName(name);
      return eu;
    } catch (MalformedURLException e)
    {
      throw new IllegalStateException("no catalogue is set", e);
    }
  }

  public ExtendedURL getURL()
  {
    return url;
  }

  public Object getObject()
  {
    return url;
  }

  public String getName()
  {
    return url.getName();
  }

  public boolean isResourceContainer()
  {
    return url.isQuery();
  }

  /** Makes the object of an entry listed in this category. */
  protected ResourceObject createChild(ExtendedURL entry)
  {
    return new MediaServerLibraryObject(library, entry);
  }

  public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
  {
    if (!isResourceContainer())
    {
      return new ResourceObject[0];
    }
    Vector<ExtendedURL> entries = MediaServer.parseURL(url.getURL(), this, cancellable);
    ResourceObject[] children = new ResourceObject[entries.size()];
    for (int i = 0; i < children.length; i++)
    {
      children[i] = createChild(entries.get(i));
    }
    return children;
  }

  /** A recursive search asks the server for everything below this category at once. */
  public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable)
  {
    // Non-recursive searches use the base class's way of searching.
    if (!recursive || !isResourceContainer())
    {
      return super.searchChildren(query, lm, recursive, cancellable);
    }
    List<ResourceObject> found = new ArrayList<ResourceObject>();
    try
    {
      // The recursive answer holds every nested entry. Each found entry gets this category as its
      // parent, not the category it is in.
      for (ExtendedURL entry : MediaServer.parseURL(new URL(url + "&recursive=true"), this, cancellable))
      {
        if (query.matches(entry.getName()))
        {
          found.add(createChild(entry));
        }
      }
    } catch (MalformedURLException e)
    {
      ErrorManager.println(e);
    }
    return found.toArray(new ResourceObject[found.size()]);
  }

  public boolean equals(Object o)
  {
    // Objects are equal only when they share the exact class and the URL text.
    return o != null && o.getClass() == getClass() && url.toString().equals(((MediaServerLibraryObject) o).url.toString());
  }

  public int hashCode()
  {
    return url.toString().hashCode();
  }
}
