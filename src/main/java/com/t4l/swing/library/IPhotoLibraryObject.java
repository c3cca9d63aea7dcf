/*
 * Lists the iPhoto albums as child resources. On the first listChildren call it parses the album
 * list into maps and lists. It then looks up each album's KeyList in the master image list to get
 * picture files and captions. Each album is wrapped in an AlbumFile, a File that reports itself as
 * an existing folder whose files are those pictures, so FileLibraryObject lists it like any
 * folder. The result is cached in albums under the object's lock.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The user's iPhoto library, listing its albums as folders of pictures. The albums are read from
 * the library's album list ("AlbumData.xml") the first time they are listed.
 */
public class IPhotoLibraryObject extends LibraryObject
{
  private final String name;
  private List<ResourceObject> albums;

  public IPhotoLibraryObject(LibraryPanel library, String name)
  {
    super(library, null, LibraryPanel.Directory.IPHOTO);
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /** The album list. */
  public Object getObject()
  {
    return getAlbumData();
  }

  static File getAlbumData()
  {
    File pictures = new File(System.getProperty("user.home"), "Pictures");
    File f = new File(new File(pictures, "iPhoto Library.photolibrary"), "AlbumData.xml");
    // When the ".photolibrary" list is not a file, the plain folder's path is returned whether it
    // exists or not, which is why isMissing checks again.
    return f.isFile() ? f : new File(new File(pictures, "iPhoto Library"), "AlbumData.xml");
  }

  public boolean isMissing()
  {
    return !getAlbumData().isFile();
  }

  public boolean isResourceContainer()
  {
    return true;
  }

  /**
   * albums is set before parsing, so a failure keeps the albums added so far and the file is not
   * read again.
   */
  public synchronized ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
  {
    if (albums == null)
    {
      albums = new ArrayList<ResourceObject>();
      try
      {
        // The casts expect a dict at the top level; a wrong type or a missing entry throws, and
        // the catch logs it.
        Map<?, ?> data = (Map<?, ?>) readPlist(getAlbumData());
        Map<?, ?> images = (Map<?, ?>) data.get("Master Image List");
        for (Object a : (List<?>) data.get("List of Albums"))
        {
          Map<?, ?> album = (Map<?, ?>) a;
          // Insertion order keeps the album's KeyList order, which listFiles returns; a path
          // listed twice keeps its first place and the later caption.
          Map<File, String> pictures = new LinkedHashMap<File, String>();
          for (Object key : (List<?>) album.get("KeyList"))
          {
            Map<?, ?> image = (Map<?, ?>) images.get(key);
            // Keys missing from the master list, or images without a path, are skipped.
            if (image != null && image.get("ImagePath") != null)
            {
              pictures.put(new File((String) image.get("ImagePath")), (String) image.get("Caption"));
            }
          }
          // A missing name becomes the text "null" instead of failing.
          String albumName = String.valueOf(album.get("AlbumName"));
          // The path only gives each album its own File; that folder is never read, since
          // AlbumFile supplies listFiles.
          AlbumFile file = new AlbumFile(new File(getAlbumData().getParentFile(), albumName), pictures);
          albums.add(new FileLibraryObject(library, file, albumName, this, LibraryPanel.Directory.IPHOTO));
        }
      } catch (Exception e)
      {
        ErrorManager.println(e);
      }
    }
    return albums.toArray(new ResourceObject[albums.size()]);
  }

  /** An album as a folder: its files are its pictures, in its order. */
  static class AlbumFile extends File implements IPhotoAlbumFile
  {
    private static final long serialVersionUID = 1L;
    private final Map<File, String> pictures;

    AlbumFile(File path, Map<File, String> pictures)
    {
      super(path.getPath());
      this.pictures = pictures;
    }

    public String getName(File file)
    {
      // Lookup is by File equality, so this works for the files listFiles returns.
      String caption = pictures.get(file);
      return caption != null && caption.length() > 0 ? caption : MiscIO.getFileNameWithoutSuffix(file);
    }

    /**
     * Both overrides make FileLibraryObject treat the album as an existing folder.
     */
    public boolean isDirectory()
    {
      return true;
    }

    public boolean exists()
    {
      return true;
    }

    public File[] listFiles()
    {
      return pictures.keySet().toArray(new File[pictures.size()]);
    }
  }

  /**
   * Reads a property list file: a dict becomes a Map, an array a List, every other value its text.
   * The document type is not fetched.
   */
  static Object readPlist(File file) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Keeps the parser from fetching the DTD the file's doctype names.
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Element plist = f.newDocumentBuilder().parse(file).getDocumentElement();
    // The value is the root's first element child; whitespace text is skipped, and an empty root
    // gives null.
    for (Node n = plist.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        return readValue((Element) n);
      }
    }
    return null;
  }

  private static Object readValue(Element e)
  {
    String tag = e.getTagName();
    if (!tag.equals("dict") && !tag.equals("array"))
    {
      // true and false are empty elements, so the tag stands for the value; numbers, strings and
      // dates come back as unparsed text.
      return tag.equals("true") || tag.equals("false") ? tag : e.getTextContent();
    }
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    List<Object> list = new ArrayList<Object>();
    String key = null;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element))
      {
        continue;
      }
      Element c = (Element) n;
      // A key names the next value, so <key>A</key><string>x</string> puts A to x; a value with no
      // key before it goes under null, and a key inside an array is dropped.
      if (c.getTagName().equals("key"))
      {
        key = c.getTextContent();
      } else if (tag.equals("dict"))
      {
        map.put(key, readValue(c));
      } else
      {
        list.add(readValue(c));
      }
    }
    return tag.equals("dict") ? map : list;
  }
}
