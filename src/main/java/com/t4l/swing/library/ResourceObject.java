package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.geom.Point2D;
import java.util.Comparator;

/**
 * Something a {@link LibraryPanel} lists: a resource (a picture, a sound, a project) or a container
 * of resources (a folder, a catalogue category). Resources order by weight (lower weights first),
 * then by name in natural order.
 */
public interface ResourceObject extends Comparable<ResourceObject>
{
  /** The name the library shows. */
  public String getName();

  /** The resource itself: a File, an ExtendedURL, or another object a frame can add. */
  public Object getObject();

  /** The container this was listed in, or null for a library root. */
  public ResourceObject getParentObject();

  public ResourceLabel getResourceLabel();

  /** The kind of library location this belongs to, or null. */
  public LibraryPanel.Directory getDirectory();

  /** Whether the resource is gone (a deleted file). */
  public boolean isMissing();

  /** Whether this holds other resources, which the library opens instead of adding. */
  public boolean isResourceContainer();

  public int getChildCount();

  /**
   * The resources this holds. An implementation may add them to the list model directly instead
   * (and return null); without a model they are always returned.
   *
   * @param cancellable may be null
   */
  public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable);

  /**
   * The resources below this that match the query: its children, or, if recursive, also theirs.
   *
   * @param cancellable may be null
   */
  public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable);

  /** The order the children are listed in. */
  public Comparator getSortOrderForChildren();

  /**
   * Lower weights sort first; see compareTo.
   */
  public int getWeight();

  public void setWeight(int weight);

  /** Adds the resource to the page of a frame at a location, as dropping it there would. */
  public void createVisualMember(WebBlenderFrame frame, Point2D location);

  /** Lower weights first, then names in natural order. */
  public default int compareTo(ResourceObject o)
  {
    // Example: weights 3 and 7 give -4, so the resource weighted 3 comes first.
    int k = getWeight() - o.getWeight();
    // Names break ties only between equal weights. Two resources with the same weight and name
    // compare as equal.
    return k != 0 ? k : new NaturalStringComparator().compare(getName(), o.getName());
  }
}
