package com.t4l.swing.library;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;

/**
 * A label a {@link LibraryPanel} lists for one of its {@link ResourceObject}s. Implementations are
 * {@link com.t4l.swing.ResourceLabel}s.
 */
public interface LibraryResourceLabel
{
  /**
   * The resource this label stands for in the panel's list.
   */
  public ResourceObject getLibraryObject();

  /** A picture of the resource, as it is dragged. */
  public BufferedImage getPreview();

  public String getText();

  /** Whether the resource can be added (a disabled label names an unsupported file). */
  public boolean isEnabled();

  public boolean isDraggable();

  /** Items the library's contextual menu offers for this resource; may be empty. */
  public JMenuItem[] getContextualMenuItems();

  /** Handles a click the list passes on, in the label's coordinates. */
  public void dispatchEvent(MouseEvent e);
}
