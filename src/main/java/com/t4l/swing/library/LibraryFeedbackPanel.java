package com.t4l.swing.library;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.TaskDescription;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * The strip between the library's toolbars: a bar while the library is filling its list, and
 * messages (such as a catalogue that could not be reached), each shown for
 * {@value #MESSAGE_MILLIS} ms after the last one came.
 */
public class LibraryFeedbackPanel extends JPanel
{
  private static final long serialVersionUID = 1L;
  static final int MESSAGE_MILLIS = 15000;

  private final JLabel messageLabel = new JLabel();
  private final JProgressBar progress = new JProgressBar();
  private final List<LocalizedString> messages = new ArrayList<LocalizedString>();
  private final Timer clearTimer;
  private TaskDescription task;

  private final PropertyChangeListener taskListener = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent e)
    {
      updateProgress();
    }
  };

  public LibraryFeedbackPanel()
  {
    super(new BorderLayout());
    setOpaque(false);
    progress.setIndeterminate(true);
    progress.setVisible(false);
    add(messageLabel, BorderLayout.CENTER);
    add(progress, BorderLayout.EAST);
    // One timer clears every message at once rather than one at a time.
    clearTimer = new Timer(MESSAGE_MILLIS, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        synchronized (messages)
        {
          messages.clear();
        }
        updateMessages();
      }
    });
    // Not repeating; each message restarts it, so all messages stay 15 000 ms after the latest
    // one.
    clearTimer.setRepeats(false);
  }

  /** Shows a message; it may come from any thread. */
  public void addMessage(LocalizedString message)
  {
    // Guarded by the list's own lock: messages may be added from any thread while the timer clears
    // them.
    synchronized (messages)
    {
      messages.add(message);
    }
    // The label and the timer are touched only in the queued runnable, never on the caller's
    // thread.
    MiscAWT.invokeLater(new Runnable()
    {
      public void run()
      {
        updateMessages();
        clearTimer.restart();
      }
    });
  }

  private void updateMessages()
  {
    StringBuilder sb = new StringBuilder();
    synchronized (messages)
    {
      for (LocalizedString m : messages)
      {
        // Messages are joined by one space, in the order they came.
        sb.append(sb.length() > 0 ? " " : "").append(m.getLocalizedText());
      }
    }
    messageLabel.setText(sb.toString());
    // Null rather than an empty tooltip when there are no messages.
    messageLabel.setToolTipText(sb.length() > 0 ? sb.toString() : null);
  }

  /** Follows a task: the bar shows while it is neither finished nor cancelled. */
  public synchronized void setTaskDescription(TaskDescription t)
  {
    // The listener is moved from the old task, so the old task no longer changes the bar.
    if (task != null)
    {
      task.removePropertyChangeListener(taskListener);
    }
    task = t;
    if (t != null)
    {
      t.addPropertyChangeListener(taskListener);
    }
    updateProgress();
  }

  private void updateProgress()
  {
    MiscAWT.invokeLater(new Runnable()
    {
      public void run()
      {
        TaskDescription t;
        // The task is read under the same lock setTaskDescription holds while replacing it.
        synchronized (LibraryFeedbackPanel.this)
        {
          t = task;
        }
        progress.setVisible(t != null && !t.isFinished() && !t.isCancelled());
        revalidate();
      }
    });
  }
}
