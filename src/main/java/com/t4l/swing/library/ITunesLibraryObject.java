/*
 * Lists the user's iTunes library as folders of playlists. getLibraryXML finds the library's
 * description under the home folder, and listChildren parses it once into Playlist objects, each
 * keeping the track entries that have a Location. A Playlist's listChildren turns each of those
 * entries into a file resource, or into a streamed resource when ALLOW_STREAMING_FILES is set.
 * Each child gets its position as its weight, so the list shows tracks in the playlist's order.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's iTunes library, listing its playlists as folders of tracks. The playlists are read
 * from the library's description the first time they are listed. Tracks on this machine are
 * listed as files; tracks streamed from elsewhere only if {@link #ALLOW_STREAMING_FILES}.
 */
public class ITunesLibraryObject extends LibraryObject
{
  /** Whether tracks that are not files on this machine are listed. */
  public static boolean ALLOW_STREAMING_FILES = false;

  private final String name;
  private List<ResourceObject> playlists;

  public ITunesLibraryObject(LibraryPanel library, String name)
  {
    // No parent, so the library appears at the top level.
    super(library, null, LibraryPanel.Directory.ITUNES);
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /** The library's description. */
  public Object getObject()
  {
    return getLibraryXML();
  }

  static File getLibraryXML()
  {
    // Three folders times two names give six candidate paths, tried in this order; the first
    // existing file wins.
    String[] folders = {"Music", "My Documents" + File.separator + "My Music", "My Music"};
    String[] names = {"iTunes Music Library.xml", "iTunes Library.xml"};
    for (String folder : folders)
    {
      for (String n : names)
      {
        File f = new File(new File(new File(System.getProperty("user.home"), folder), "iTunes"), n);
        if (f.isFile())
        {
          return f;
        }
      }
    }
    return null;
  }

  public boolean isMissing()
  {
    // Missing when none of the six candidate paths is a file.
    return getLibraryXML() == null;
  }

  public boolean isResourceContainer()
  {
    return true;
  }

  public synchronized ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
  {
    // Synchronized, so concurrent callers parse only once. The list is assigned before parsing, so
    // a failed read keeps whatever playlists were added so far and is not retried.
    if (playlists == null)
    {
      playlists = new ArrayList<ResourceObject>();
      try
      {
        Map<?, ?> data = (Map<?, ?>) IPhotoLibraryObject.readPlist(getLibraryXML());
        Map<?, ?> tracks = (Map<?, ?>) data.get("Tracks");
        for (Object p : (List<?>) data.get("Playlists"))
        {
          Map<?, ?> playlist = (Map<?, ?>) p;
          List<Map<?, ?>> items = new ArrayList<Map<?, ?>>();
          List<?> ids = (List<?>) playlist.get("Playlist Items");
          // A playlist with no "Playlist Items" key still appears, as an empty folder.
          for (int i = 0; ids != null && i < ids.size(); i++)
          {
            // Each item is a dictionary whose "Track ID" keys into the "Tracks" map; tracks
            // without a Location are dropped.
            Map<?, ?> track = (Map<?, ?>) tracks.get(((Map<?, ?>) ids.get(i)).get("Track ID"));
            if (track != null && track.get("Location") != null)
            {
              items.add(track);
            }
          }
          // String.valueOf gives "null" when a playlist has no Name.
          playlists.add(new Playlist(String.valueOf(playlist.get("Name")), items));
        }
      } catch (Exception e)
      {
        ErrorManager.println(e);
      }
    }
    // Each call returns a new array over the cached list.
    return playlists.toArray(new ResourceObject[playlists.size()]);
  }

  /** A playlist: its tracks, in its order. */
  class Playlist extends LibraryObject
  {
    private final String name;
    private final List<Map<?, ?>> tracks;

    Playlist(String name, List<Map<?, ?>> tracks)
    {
      super(ITunesLibraryObject.this.library, ITunesLibraryObject.this, LibraryPanel.Directory.ITUNES);
      this.name = name;
      this.tracks = tracks;
    }

    public String getName()
    {
      return name;
    }

    public Object getObject()
    {
      return name;
    }

    public boolean isResourceContainer()
    {
      return true;
    }

    public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
    {
      List<ResourceObject> children = new ArrayList<ResourceObject>();
      for (int i = 0; i < tracks.size(); i++)
      {
        String trackName = String.valueOf(tracks.get(i).get("Name"));
        ResourceObject child = null;
        try
        {
          URL location = new URL(String.valueOf(tracks.get(i).get("Location")));
          if (location.getProtocol().equals("file"))
          {
            child = new FileLibraryObject(library, new File(new URI("file", null, new URI(location.toString()).getPath(), null)), trackName, this, directory);
          } else if (ALLOW_STREAMING_FILES)
          {
            // The URL carries the track's name and this playlist as its parent.
            ExtendedURL eu = new ExtendedURL(location);
            eu.setName(trackName);
            eu.put("parent", this);
            child = new MediaServerLibraryObject(library, eu);
          }
        } catch (Exception e)
        {
          // A bad location is logged and only that track is skipped.
          ErrorManager.println(e);
        }
        if (child != null)
        {
          // the playlist's order
          child.setWeight(i);
          children.add(child);
        }
      }
      return children.toArray(new ResourceObject[children.size()]);
    }
  }
}
