package com.t4l.swing.library;

import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;

import java.util.Comparator;

import javax.swing.JLabel;

/**
 * The order of a library list, whose entries are labels, resource objects or catalogue URLs:
 * lower weights first (a URL's is its "weight" property), then containers before other
 * resources, then names in natural order ("Photo 2" before "Photo 10").
 */
public class LibraryFileLabelComparator implements Comparator<Object>
{
  private static final Comparator<Object> names = new NaturalStringComparator();

  public int compare(Object o1, Object o2)
  {
    // A URL's weight comes from its "weight" property; other entries take their resource's weight,
    // or 0.
    int k = getWeight(o1) - getWeight(o2);
    if (k != 0)
    {
      return k;
    }
    // Negative when only o1 is a container, so containers come first.
    k = (isContainer(o2) ? 1 : 0) - (isContainer(o1) ? 1 : 0);
    return k != 0 ? k : names.compare(getName(o1), getName(o2));
  }

  /** The resource object of an entry: a label's, or the entry itself; null for others. */
  static ResourceObject getResource(Object o)
  {
    if (o instanceof LibraryResourceLabel)
    {
      return ((LibraryResourceLabel) o).getLibraryObject();
    }
    return o instanceof ResourceObject ? (ResourceObject) o : null;
  }

  static String getName(Object o)
  {
    ResourceObject r = getResource(o);
    if (r != null)
    {
      return r.getName();
    }
    if (o instanceof ExtendedURL)
    {
      return ((ExtendedURL) o).getName();
    }
    // Plain labels compare by their text, anything else by toString.
    return o instanceof JLabel ? ((JLabel) o).getText() : String.valueOf(o);
  }

  private static int getWeight(Object o)
  {
    ResourceObject r = getResource(o);
    if (r != null)
    {
      return r.getWeight();
    }
    Object w = o instanceof ExtendedURL ? ((ExtendedURL) o).get("weight") : null;
    try
    {
      // The property is trimmed first, so " 3 " weighs 3; a missing or non-numeric value weighs 0.
      return w == null ? 0 : Integer.parseInt(w.toString().trim());
    } catch (NumberFormatException e)
    {
      return 0;
    }
  }

  private static boolean isContainer(Object o)
  {
    ResourceObject r = getResource(o);
    return r != null && r.isResourceContainer();
  }
}
