package com.t4l.doc.collaboration;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.XMLResourceWriter;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.ZipResourceManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Joins the document of a window to its collaboration group. A change made to the document here
 * (a value of a node set, a child added or removed) is sent to the other members, and theirs are
 * made here, on the event thread; nodes are known by their IDs, which are the same in every
 * member's copy. The owner sends the whole document to a member who asks for it (see
 * {@link #requestDocument}). Other messages go to {@link #messageReceived}, on the event thread.
 * <p>
 * The service follows whatever document the window's editor shows, from the time the group is
 * resumed.
 */
public abstract class CollaborationService
  {
  static final String NODE_CHANGED = "NODE_CHANGED", NODE_ADDED = "NODE_ADDED", NODE_REMOVED = "NODE_REMOVED",
      DOCUMENT_REQUEST = "DOCUMENT_REQUEST", DOCUMENT = "DOCUMENT";

  protected final ApplicationFrame <?> appFrame;
  /**
   * Volatile because the group's thread reads it without taking the lock.
   */
  protected volatile CollaborationGroup group;
  protected volatile boolean stopped;
  /**
   * The editor, document and applyingThread are changed only in attach and apply.
   */
  private DocumentEditor editor;
  private Document document;
  /**
   * The thread that is making a remote change here. Changes it causes are not sent back to the
   * group.
   */
  private Thread applyingThread;

  private final CollaborationGroup.Listener groupListener = new CollaborationGroup.Listener ()
    {
    public void messageReceived (CollaborationMessage message)
      {
      received (message);
      }

    public void groupResumed ()
      {
      attach ();
      }
    };

  private final ChangeListener editorListener = new ChangeListener ()
    {
    public void stateChanged (ChangeEvent e)
      {
      attach ();
      }
    };

  private final PropertyChangeListener documentListener = new PropertyChangeListener ()
    {
    public void propertyChange (PropertyChangeEvent e)
      {
      documentChanged (e);
      }
    };

  public CollaborationService (ApplicationFrame <?> appFrame, CollaborationGroup group)
    {
    this.appFrame = appFrame;
    this.group = group;
    // The constructor only listens. The editor and the document are followed from the first
    // groupResumed or setGroup.
    if (group != null)
      group.addListener (groupListener);
    }

  /** A message that is not about the document, on the event thread. */
  public abstract void messageReceived (CollaborationMessage message);

  /** Moves the service to the window's new group. */
  public synchronized void setGroup (CollaborationGroup newGroup)
    {
    if (group != null)
      group.removeListener (groupListener);
    group = newGroup;
    if (newGroup != null)
      newGroup.addListener (groupListener);
    // attach runs again so a stopped service, or one without a group, lets go of its editor and
    // document.
    attach ();
    }

  /** Stops for good: nothing is sent or taken any more (the window closes). */
  public void stop ()
    {
    // stopped is set first, so the attach inside setGroup detaches everything and no message is
    // taken afterwards.
    stopped = true;
    setGroup (null);
    }

  /** The editor of the document this service shares. */
  protected DocumentEditor getDocumentEditor ()
    {
    return appFrame.getDocumentEditor ();
    }

  // Listens to the window's editor and to the document it shows now
  private synchronized void attach ()
    {
    // Once stopped, the service treats the window as having no editor, which removes both
    // listeners.
    DocumentEditor e = stopped ? null : getDocumentEditor ();
    if (e != editor)
      {
      if (editor != null)
        editor.removeChangeListener (editorListener);
      editor = e;
      if (e != null)
        e.addChangeListener (editorListener);
      }
    // The document is looked up again each time. An editor that changes its document fires a
    // change event that brings the service back here.
    Document d = e == null ? null : e.getDocument ();
    if (d != document)
      {
      if (document != null)
        document.removePropertyChangeListener (documentListener);
      document = d;
      if (d != null)
        d.addPropertyChangeListener (documentListener);
      }
    }

  // Sends a change made here to the other members, if there are any
  private void documentChanged (PropertyChangeEvent e)
    {
    CollaborationGroup g = group;
    // Changes made while applying another member's change are not echoed. With fewer than two
    // members there is no one to send to.
    if (stopped || g == null || Thread.currentThread () == applyingThread || g.getMembers ().size () < 2)
      return;
    DocumentNode node = (DocumentNode) e.getSource ();
    // A throwaway node carries the change, so it travels in the same zip form as a whole document.
    DocumentNode carrier = new DocumentNode ();
    carrier.setValue ("id", node.getID ());
    String type = NODE_CHANGED;
    if (DocumentNode.CHILDREN_PROPERTY.equals (e.getPropertyName ()))
      {
      // For the children property the new value is the added child and the old value is the
      // removed one.
      DocumentNode child = (DocumentNode) (e.getNewValue () != null ? e.getNewValue () : e.getOldValue ());
      if (e.getNewValue () != null)
        {
        type = NODE_ADDED;
        // The index is taken once the child is already in place, and the receiver inserts at that
        // same index.
        carrier.setValue ("index", node.getIndex (child));
        // The receiver looks the child up by the ID it carries, so the clone has to keep the
        // child's ID.
        carrier.add (child.cloneNode ());
        }
      else
        {
        type = NODE_REMOVED;
        carrier.setValue ("child", child.getID ());
        }
      }
    else
      {
      carrier.setValue ("key", e.getPropertyName ());
      // A value that cannot be written into the zip raises the IOException below, and that change
      // is not sent.
      carrier.setValue ("value", e.getNewValue ());
      }
    try
      {
      // One message per change, sent on the thread that made it.
      g.send (new CollaborationMessage (type).put ("data", toZip (carrier, null)));
      }
    catch (IOException x)
      {
      // a value no document can keep
      ErrorManager.println (x);
      }
    catch (CollaborationException x)
      {
      ErrorManager.println (x);
      }
    }

  // On the thread of the group: the document is sent from here, everything else is handled on
  // the event thread, in the order it came
  private void received (final CollaborationMessage m)
    {
    String type = m.getMessageType ();
    // The request is answered straight away on the group's thread, not queued behind the event
    // thread.
    if (DOCUMENT_REQUEST.equals (type))
      {
      sendDocument (m);
      return;
      }
    final boolean change = NODE_CHANGED.equals (type) || NODE_ADDED.equals (type) || NODE_REMOVED.equals (type);
    // invokeLater keeps the messages in the order they arrived.
    SwingUtilities.invokeLater (new Runnable ()
      {
      public void run ()
        {
        if (change)
          apply (m);
        else
          messageReceived (m);
        }
      });
    }

  private void sendDocument (CollaborationMessage request)
    {
    // attach first, so the reply carries the document the window shows now.
    attach ();
    Document d = document;
    CollaborationMessage reply = request.createReply (DOCUMENT);
    try
      {
      // Without a document the reply carries no data, and requestDocument then throws.
      if (d != null)
        reply.put ("data", toZip (d.getRoot (), d.getDocumentLock ()));
      group.send (reply);
      }
    catch (Exception e)
      {
      ErrorManager.println (e);
      }
    }

  // Makes a change another member made. A change already made (or made moot) is skipped, so
  // changes that were held while a new member opened the document do no harm.
  private void apply (CollaborationMessage m)
    {
    // attach first, so the change goes to the document shown now.
    attach ();
    Document d = document;
    if (stopped || d == null)
      return;
    // Set and cleared on the event thread. documentChanged compares against it to skip the echo.
    applyingThread = Thread.currentThread ();
    try
      {
      DocumentNode carrier = fromZip ((byte[]) m.get ("data"));
      DocumentNode node = d.getObjectByID (((Number) carrier.getValue ("id")).longValue ());
      // A node unknown here is skipped, e.g. one this copy has already removed.
      if (node == null)
        return;
      // A change that is already made is skipped rather than made twice. A removal needs the child
      // still under that node, and an addition is skipped when a node with the child's ID already
      // exists.
      if (NODE_CHANGED.equals (m.getMessageType ()))
        node.setValue (carrier.getValue ("key"), carrier.getValue ("value"));
      else if (NODE_REMOVED.equals (m.getMessageType ()))
        {
        DocumentNode child = d.getObjectByID (((Number) carrier.getValue ("child")).longValue ());
        if (child != null && child.getParent () == node)
          node.remove (child);
        }
      else if (d.getObjectByID (carrier.getChildAt (0).getID ()) == null)
        node.add (carrier.getChildAt (0), ((Number) carrier.getValue ("index")).intValue ());
      }
    catch (IOException e)
      {
      ErrorManager.println (e);
      }
    finally
      {
      // Cleared even when reading the change fails, so later local changes are sent again.
      applyingThread = null;
      }
    }

  /**
   * Asks the owner of a group for its document, for a member who joins it (or wants a fresh
   * copy). Changes the group holds until it is resumed then bring the copy up to date.
   * 
   * @throws CollaborationException if the owner does not send it
   */
  public static DocumentNode requestDocument (CollaborationGroup group) throws IOException
    {
    // The request goes to the owner alone.
    CollaborationMessage request = new CollaborationMessage (DOCUMENT_REQUEST).setRecipient (group.getOwner ());
    byte[] data = (byte[]) group.request (request, 60000).get ("data");
    // A reply without data means the owner had no document to send.
    if (data == null)
      throw new CollaborationException (Strings.Get ("Collaboration.NoDocument"));
    DocumentNode root = fromZip (data);
    // Nodes made here must not take the IDs the other members give their new nodes: this
    // program's next IDs move to a range of their own.
    new DocumentNode ().requestID ((1L + new Random ().nextInt (0xfffff)) << 32);
    return root;
    }

  // A node as a document zip (main.xml and the images and data of its values)
  static byte[] toZip (DocumentNode node, Lock lock) throws IOException
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    // The whole zip is built in memory.
    ZipOutputStream zip = new ZipOutputStream (bytes);
    ZipResourceManager resources = new ZipResourceManager (null, false);
    // The lock covers only the writing of the node and its resources. Closing the zip afterwards
    // reads nothing from the document.
    if (lock != null)
      lock.lock ();
    try
      {
      resources.addUniqueResource ("main.xml", new XMLResourceWriter (node, resources, null), 4);
      resources.flush (zip);
      }
    finally
      {
      if (lock != null)
        lock.unlock ();
      }
    // The zip must be closed before the bytes are taken, or its directory at the end is missing.
    zip.close ();
    return bytes.toByteArray ();
    }

  static DocumentNode fromZip (byte[] data) throws IOException
    {
    // The reader takes a file, so the bytes go through a temporary one.
    File file = File.createTempFile ("collaboration", ".zip");
    try
      {
      OutputStream out = new FileOutputStream (file);
      try
        {
        out.write (data);
        }
      finally
        {
        out.close ();
        }
      return new XMLZipReader (file).read ();
      }
    finally
      {
      // The temporary file is deleted whether the read succeeds or fails.
      file.delete ();
      }
    }
  }
