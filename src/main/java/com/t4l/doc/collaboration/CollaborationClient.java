/*
 * Handles collaboration messages for a participant that does not own the group. Save-progress
 * messages are recorded per queue id in networkSaveOperations and then copied onto the matching
 * local task. Closing, network-down and block messages move the frame onto a local group and ask
 * the user whether to keep the document. The listen set controls which finished remote saves stay
 * in the map. Callers add a queue id to that set before relying on getSaveTask for a save that may
 * already be done.
 */
package com.t4l.doc.collaboration;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CollaborationClient extends CollaborationService
  {
  /**
   * Holds one stored copy of each remote save, keyed by queue id, and is only read or changed
   * while synchronized on this map.
   */
  private Map <String, TaskDescription> networkSaveOperations = new HashMap<> ();
  /**
   * Finished or cancelled remote saves whose queue id is in this set are kept, so getSaveTask can
   * still return their final state.
   */
  private Set <String> queueIDsToListenTo = new HashSet<> ();

  public CollaborationClient (ApplicationFrame <?> appFrame, CollaborationGroup group)
    {
    super (appFrame, group);
    }

  public void addSaveQueueID (String queueID)
    {
    queueIDsToListenTo.add (queueID);
    }

  public void removeSaveQueueID (String queueID)
    {
    queueIDsToListenTo.remove (queueID);
    }

  @Override
  public synchronized void messageReceived (CollaborationMessage message)
    {
    // Only a participant that does not own the group and has not stopped reacts to messages.
    if (group == null || group.isSelfOwned () || stopped)
      return;
    String messageType = message.getMessageType ();
    if (message instanceof CollaborationMessage.CollaborationSaveMessage)
      {
      CollaborationMessage.CollaborationSaveMessage saveMsg = (CollaborationMessage.CollaborationSaveMessage) message;
      TaskDescription saveTask = saveMsg.getTaskDescription ();
      // Save messages of any other type are ignored.
      if ("SAVE_UPDATE".equals (message.getMessageType ()))
        {
        // Stored before matching, so the remote state is kept even when no local task corresponds.
        updateSaveOperations (saveTask);
        TaskDescription existingSaveTask = getLocalSaveTaskMatch (saveTask);
        if (existingSaveTask != null)
          existingSaveTask.assign (saveTask);
        }
      }
    else if (messageType.equals ("USER_CLOSING") || messageType.equals ("NETWORK_PERMANENTLY_DOWN")
        || messageType.equals ("BLOCK_USER"))
      {
      // The frame is moved off the remote group before the dialog, for all three message types.
      CollaborationGroup localGroup = new LocalCollaborationGroup ();
      appFrame.setCollaborationGroup (localGroup);
      appFrame.unselectControls ();

      // The host-closed text is the default, and the other two types replace it.
      String dialogText = Strings.Get ("PixieFrame.Collaboration.HostClosedWarning");
      if (messageType.equals ("NETWORK_PERMANENTLY_DOWN"))
        dialogText = Strings.Get ("PixieFrame.Collaboration.HostMissingWarning");
      else if (messageType.equals ("BLOCK_USER"))
        dialogText = Strings.Get ("PixieFrame.Collaboration.UserBlockedMessage");

      int response = MessageDialog.showQuestionDialog (appFrame, dialogText, 567);

      // Any answer but the first option discards the document and closes it
      if (response != 0)
        {
        appFrame.getDocumentEditor ().reset ();
        appFrame.doClose (false);
        }
      else
        {
        try
          {
          // The document is marked dirty before the file save is requested.
          appFrame.getActionManager ().setForcedDirty (true);
          appFrame.getDocumentEditor ().requestSave (false, null, DocumentEditor.SaveDestination.File, null, false);
          }
        catch (Exception e)
          {
          // A failed save request is only printed, and the document stays open.
          e.printStackTrace ();
          }
        }
      }
    }

  // Records the state of a remote save and drops finished saves nobody listens to
  private void updateSaveOperations (TaskDescription saveTask)
    {
    synchronized (networkSaveOperations)
      {
      String queueID = saveTask.getValue ("queueID");
      TaskDescription storedCopy = networkSaveOperations.get (queueID);
      if (storedCopy == null)
        {
        // The map keeps its own object per queue id, which later messages assign into instead of
        // replacing.
        storedCopy = new TaskDescription ();
        storedCopy.assign (saveTask);
        networkSaveOperations.put (queueID, storedCopy);
        }
      else
        storedCopy.assign (saveTask);
      // Cleanup remote save copies, to make sure we don't leak
      Iterator <TaskDescription> iter = networkSaveOperations.values ().iterator ();
      // Every entry is checked, not just the updated one. For example, a finished save whose queue
      // id was removed from the listen set is dropped on the next update for any queue.
      while (iter.hasNext ())
        {
        TaskDescription td = iter.next ();
        queueID = td.getValue ("queueID");
        boolean done = td.isCancelled () || td.isFinished ();
        // Without a listener for its queue id, a done task is removed
        if (!queueIDsToListenTo.contains (queueID) && done)
          iter.remove ();
        }
      }
    }

  public TaskDescription getSaveTask (TaskDescription originalSaveTask)
    {
    synchronized (networkSaveOperations)
      {
      // Yields null when no remote save with this queue id has been stored.
      String id = originalSaveTask.getValue ("queueID");
      return networkSaveOperations.get (id);
      }
    }

  // Returns the local task that belongs to an incoming save, or null
  TaskDescription getLocalSaveTaskMatch (TaskDescription incomingSave)
    {
    String queueID = incomingSave.getValue ("queueID");
    if (queueID == null)
      return null;
    // The first pass matches on queue id alone.
    TaskDescription[] allTasks = appFrame.getTaskDescriptions ();
    for (int i = 0; i < allTasks.length; i++)
      if (queueID.equals (allTasks[i].getValue ("queueID")))
        return allTasks[i];
    // if no match by queuing id, try to match the collaborator id
    String collabID = incomingSave.getValue ("collaboratorID");
    // Only do this on local save operations
    if (collabID == null || !(collabID.equals (appFrame.getCollaboratorID ())))
      return null;
    // Reached only when the incoming save carries this client's own collaborator id. It returns
    // the first local task with that id, even if that task's queue id differs.
    for (int i = 0; i < allTasks.length; i++)
      if (appFrame.getCollaboratorID ().equals (allTasks[i].getValue ("collaboratorID")))
        return allTasks[i];
    return null;
    }
  }
