package com.t4l.error;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Error messages shown to the user. They may be requested from any thread; the dialog is always
 * built on the event thread. Without a display the message is only logged.
 */
public class ErrorDialog {

    /** Shows a modal error message, and logs it. */
    public static void show(String message) {
        show(null, message, false, true, true);
    }

    /**
     * @param parent the component the dialog is placed over, or null
     * @param warning true for a warning, false for an error
     * @param modal whether the caller waits until the user closes the dialog
     * @param log whether the message also goes to the ErrorManager
     */
    public static void show(final Component parent, final String message, final boolean warning, final boolean modal, boolean log) {
        if (log) {
            ErrorManager.println(message);
        }
        // With no display there is no dialog, but the message is still logged exactly once.
        if (GraphicsEnvironment.isHeadless()) {
            if (!log) {
                ErrorManager.println(message);
            }
            return;
        }
        final Runnable r = new Runnable() {
            public void run() {
                final JOptionPane pane = new JOptionPane(message, warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
                final JDialog dialog = pane.createDialog(parent, Strings.Get(warning ? "ErrorDialog.WarningTitle" : "ErrorDialog.Title"));
                dialog.setModal(modal);
                // Disposing on hide frees the dialog's resources whether it was modal or not.
                dialog.addComponentListener(new ComponentAdapter() {
                    public void componentHidden(ComponentEvent e) {
                        dialog.dispose();
                    }
                });
                dialog.setVisible(true);
            }
        };
        // invokeAndWait would throw on the event thread, so the dialog is run directly there.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else if (modal) {
            try {
                // Returns only after setVisible returns, which for a modal dialog is after the
                // user closes it.
                EventQueue.invokeAndWait(r);
            } catch (final InterruptedException e) {
                // Keeps the interrupt status for the caller.
                Thread.currentThread().interrupt();
            } catch (final InvocationTargetException e) {
                ErrorManager.println(e.getCause());
            }
        } else {
            EventQueue.invokeLater(r);
        }
    }

    /** Tells the user a document could not be saved, with the reason, and logs the exception. */
    public static void showDialogForSaveError(Exception e) {
        ErrorManager.println(e);
        final String reason = e.getLocalizedMessage() == null ? e.getClass().getSimpleName() : e.getLocalizedMessage();
        // Not logged again: the exception was logged with its stack trace above.
        show(null, Strings.Get("ErrorDialog.SaveError", reason), false, true, false);
    }
}
