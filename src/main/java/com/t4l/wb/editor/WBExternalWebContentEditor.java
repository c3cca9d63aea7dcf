/*
 * Edits the URL of the one web-browser member in the selection, either an external-content member
 * or an iframe, from an inspector text area, and shows warnings and a busy spinner while edits are
 * applied. Each text change is turned into a URL by stripTextToURL and handed to setContentURL.
 * That method records the URL as the member's latest and adds a one-shot listener to a shared 50
 * ms timer, so an edit is applied about half a second later, and only if no newer URL replaced it.
 * The change itself is a ChangeWebContentAction run off the event thread through the document's
 * action manager, so it can be undone. The adjusting counter mutes the listeners while
 * updateComponents fills the fields, and activeRequests counts the edits still pending, which
 * drives the progress bar.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.FileManager;
import com.t4l.io.SerializableFile;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogManager;
import com.t4l.swing.DialogManager.DialogRunnable;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualIFrameMember;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.VisualWebBrowserMember.ExternalSWFContentMember;
import com.t4l.visual.VisualWebBrowserMember.WixieIFrameMember;
import com.t4l.visual.heavyweight.HeavyweightComponent;
import com.t4l.visual.heavyweight.HeavyweightComponent.TYPE;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial") public class WBExternalWebContentEditor extends Editor
{
    /** Extracts the src attribute from pasted iframe embed code; otherwise returns the input unchanged. */
    public static String stripTextToURL(String inputText)
    {
        // Spaces and tabs are removed from the whole text, including the src value itself, so for
        // example `<iframe width="5" src="a b">` becomes `<iframewidth="5"src="ab">` and the
        // result is `ab`.
        String tmp = inputText;
        tmp = tmp.replace(" ", "");
        tmp = tmp.replace("\t", "");

        // Only the search is case-insensitive; the substring is cut from tmp, so the URL keeps its
        // original case.
        int i = tmp.toLowerCase().indexOf("<iframe");
        if (i == -1)
            return inputText;

        tmp = tmp.substring(i);
        String src = "src=\"";
        // Only a double-quoted src attribute is matched; a single-quoted or unquoted one returns
        // the input unchanged.
        i = tmp.toLowerCase().indexOf(src);
        if (i == -1)
            return inputText;

        tmp = tmp.substring(i + src.length());
        i = tmp.indexOf("\"");
        if (i == -1)
            return inputText;

        tmp = tmp.substring(0, i);
        return tmp;
    }

    JLabel urlLabel = new LocalizedLabel("WBExternalWebContentEditor.URL");
    JTextArea text = new JTextArea();
    JScrollPane textPane;
    JProgressBar progressBar = SpinningProgressBarUI.create();
    JTextArea warningText = new JTextArea();

    /**
     * Counts nested updateComponents calls; while it is above zero the document and combo box
     * listeners ignore changes, so filling the fields does not trigger a new URL commit or a new
     * heavyweight type.
     */
    int adjusting = 0;

    /**
     * Priorities for setWarningText: a HIGH message for a member is not replaced by a LOW one for
     * the same member.
     */
    static int HIGH = 1;
    static int LOW = 0;

    EmptyBorder textPadding = new EmptyBorder(5, 3, 5, 3);

    /**
     * Holds the URL label and spinner on one row for addToInspector; getComponents lists the same
     * two components separately.
     */
    JPanel labelRow = Editor.createAlignedPanel(urlLabel, progressBar);

    JLabel heavyweightLabel = new JLabel("Heavyweight:");
    JComboBox<String> heavyweightComboBox = new JComboBox<>();

    LocalizedLabel nameLabel = new LocalizedLabel("WBExternalWebContentEditor.Name");
    JLabel name = new JLabel();

    public WBExternalWebContentEditor(ApplicationFrame<?> appFrame)
    {
        super(appFrame);

        text.setRows(3);
        text.setEditable(true);
        text.setLineWrap(true);

        warningText.setEditable(false);
        warningText.setEnabled(false);
        warningText.setWrapStyleWord(true);
        warningText.setLineWrap(true);
        warningText.setOpaque(false);
        warningText.setBorder(textPadding);
        // The warning area is disabled so it cannot be edited, and this color keeps its text from
        // being greyed out like other disabled text.
        warningText.setDisabledTextColor(text.getForeground());

        textPane = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // A tiny preferred width keeps long URLs from widening the inspector; the preferred height
        // is kept.
        textPane.setPreferredSize(new Dimension(5, textPane.getPreferredSize().height));
        text.getDocument().addDocumentListener(new DocumentListener()
        {
            // If the text is iframe embed code, the field is rewritten to the extracted URL
            // instead of committing. That setText fires this listener again, and the second pass
            // sees a plain URL equal to the text and commits it.
            Runnable commitDocumentRunnable = new Runnable()
            {
                public void run()
                {
                    String s = text.getText();
                    String url = stripTextToURL(s);
                    if (url.equals(s))
                        setContentURL(url);
                    else
                    {
                        String revisedURL = url;
                        MiscAWT.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                text.setText(revisedURL);
                            }
                        });
                    }
                }
            };

            public void changedUpdate(DocumentEvent e)
            {
                if (adjusting > 0)
                    return;
                // Deferred so the text is read after the edit completes; a setText fires a remove
                // and an insert, and both queued runs read the same final text.
                SwingUtilities.invokeLater(commitDocumentRunnable);
            }

            public void insertUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }
        });

        urlLabel.setBorder(textPadding);

        heavyweightComboBox.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                if (adjusting > 0)
                    return;

                VisualWebBrowserMember swf = getVisualWebBrowserMember();
                // The first item, "Default (...)", is not an enum constant, so valueOf throws,
                // type stays null, and null is passed as the type.
                String text = heavyweightComboBox.getSelectedItem().toString();
                HeavyweightComponent.TYPE type = null;
                try
                {
                    type = HeavyweightComponent.TYPE.valueOf(text);
                } catch (Exception ex) {/*ignore*/}
                swf.setHeavyweightComponentType(type);
                updateComponents();
            }
        });
    }

    @Override public Editor.UpdateModel createUpdateModel()
    {
        // The inspector refreshes when either a URL change or a replacement of the member is
        // performed.
        return new Editor.DefaultUpdateModel(this, new Class[] { ChangeWebContentAction.class, ReplaceAction.class });
    }

    @Override public JComponent[][] getComponents()
    {
        JComponent[][] x = new JComponent[][] { { nameLabel, name }, { urlLabel, null, progressBar }, { textPane }, { warningText }, { heavyweightLabel, heavyweightComboBox } };
        return x;
    }

    @Override public boolean addToInspector(InspectorLayout layout)
    {
        layout.addRow(nameLabel, name, true);
        layout.addRow(labelRow, 0, true);
        layout.addRow(textPane, 0, true);
        layout.addRow(warningText, 0, true);
        layout.addRow(heavyweightLabel, heavyweightComboBox, true);
        return true;
    }

    @Override public void updateComponents()
    {
        // The heavyweight controls are shown only when this roaming preference is true; it
        // defaults to false.
        boolean debug = PreferenceManager.roaming.getBoolean("webContent.showHeavyweightControl", false);

        heavyweightLabel.setVisible(debug);
        heavyweightComboBox.setVisible(debug);

        VisualWebBrowserMember m = getVisualWebBrowserMember();
        heavyweightComboBox.setEnabled(m != null);
        // With no web-browser member selected, the fields keep their previous contents.
        if (m == null)
            return;

        adjusting++;
        try
        {
            updateProgressBarVisibility();

            boolean editable = true;
            // setText moves the caret, so the selection is saved here and put back below.
            int selectionStart = text.getSelectionStart();
            int selectionEnd = text.getSelectionEnd();

            if (m instanceof ExternalSWFContentMember)
            {
                ExternalSWFContentMember externalMember = (ExternalSWFContentMember) m;
                String type = externalMember.getExternalType();
                urlLabel.setText(Strings.Get("WBExternalWebContentEditor.URL2", type));
                text.setText(externalMember.getExternalURL());
            }
            else if (m instanceof VisualIFrameMember)
            {
                VisualIFrameMember iframe = (VisualIFrameMember) m;
                // Only iframes can be read-only; external-content members are always shown with
                // the URL editor.
                editable = iframe.isEditable();
                if (m instanceof WixieIFrameMember)
                    urlLabel.setText(Strings.Get("WBExternalWebContentEditor.URL2", "Wixie"));
                else
                    urlLabel.setText(Strings.Get("WBExternalWebContentEditor.URL"));
                text.setText(iframe.getURL());
            }
            else
            {
                ErrorManager.printOnce("WBExternalWebContentEditor unrecognized member: " + m.getClass().getName());
                text.setText("");
                urlLabel.setText("");
            }

            // Editable members show the URL field; read-only ones show only the member's name
            // instead.
            urlLabel.setVisible(editable);
            progressBar.setVisible(editable);
            textPane.setVisible(editable);
            nameLabel.setVisible(!editable);
            name.setVisible(!editable);

            if (editable)
            {
                // Both offsets must be strictly below the new text length, so a caret at the very
                // end of the text is not restored.
                if ((selectionStart < text.getText().length()) && (selectionEnd < text.getText().length()))
                {
                    text.setSelectionStart(selectionStart);
                    text.setSelectionEnd(selectionEnd);
                }
            }
            else
            {
                name.setText(m.getName());
            }

            // A LOW empty message clears the warning only if it is LOW or belongs to another
            // member; a HIGH invalid-URL warning for this same member survives the refresh.
            setWarningText(m, "", LOW);

            if (debug)
            {
                heavyweightComboBox.removeAllItems();
                TYPE currentType = m.getHeavyweightComponentType();
                // Index 0 is the "Default" entry, chosen when the member's type matches no enum
                // constant, for example when it is null.
                int selectedIndex = 0;

                heavyweightComboBox.addItem("Default (" + m.calculateDefaultHeavyweightComponentType() + ")");
                for (TYPE t : TYPE.values())
                {
                    heavyweightComboBox.addItem(t.toString());
                    if (t.equals(currentType))
                        selectedIndex = heavyweightComboBox.getItemCount() - 1;
                }

                heavyweightComboBox.setSelectedIndex(selectedIndex);
            }

        }
        catch (Exception e)
        {
            // Any failure while filling the fields leaves the URL field empty.
            text.setText("");
        }
        finally
        {
            adjusting--;
        }
    }

    private void updateProgressBarVisibility()
    {
        // The count is read on the calling thread, and the result is applied later on the event
        // thread.
        final boolean shouldBeVisible = activeRequests > 0;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The member is repainted only when the spinner actually changes visibility.
                if (shouldBeVisible != progressBar.isVisible())
                {
                    progressBar.setVisible(shouldBeVisible);
                    VisualWebBrowserMember swf = getVisualWebBrowserMember();
                    DocumentEditor docEditor = getDocumentEditor();
                    if (swf != null && docEditor != null)
                    {
                        Repaintable r = docEditor.getRepaintable();
                        if (r != null)
                            r.repaint(swf);
                    }
                }
            }
        });
    }

    @Override public boolean acceptsObject(DocumentNode obj)
    {
        return obj instanceof VisualWebBrowserMember;
    }

    @Override public boolean acceptsSelection()
    {
        // Exactly one object must be selected.
        return (getSelection().length == 1) && acceptsLeafNodesInSelection(true);
    }

    public VisualWebBrowserMember getVisualWebBrowserMember()
    {
        // The leading selection wins; otherwise the first web-browser member in the selection is
        // used, or null if there is none.
        Object obj = getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualWebBrowserMember)
            return (VisualWebBrowserMember) obj;
        Object[] t = getSelectionModel().getSelection();
        for (int i = 0; i < t.length; i++)
        {
            if (t[i] instanceof VisualWebBrowserMember)
                return (VisualWebBrowserMember) t[i];
        }
        return null;
    }

    private void changeContentDialog()
    {
        final VisualWebBrowserMember member = getVisualWebBrowserMember();
        if (member == null)
            return;

        MiscAWT.runOffEventDispatchThread(false, new Runnable()
        {
            public void run()
            {
                String type = getWebContentType(member);
                VisualWebBrowserMember newMember = WBExternalWebContentDialog.getMember(type, appFrame);
                if (newMember == null)
                    return;
                try
                {
                    newMember.setBounds(member.getBounds());
                    ReplaceAction action = new ReplaceAction(getDocumentEditor().getActionManager().newActionContext(), member, newMember);
                    getDocumentEditor().getActionManager().perform(action);
                }
                catch (Exception e)
                {
                    ErrorManager.println(e);
                }
            }
        });
    }

    /**
     * Returns the member's external type, "iframe" for iframes, or "unknown" for any other member.
     */
    public static String getWebContentType(VisualWebBrowserMember member)
    {
        if (member instanceof ExternalSWFContentMember)
            return ((ExternalSWFContentMember) member).getExternalType();
        else if (member instanceof VisualIFrameMember)
            return "iframe";
        else
            return "unknown";
    }

    /**
     * One timer is shared by all pending edits; each setContentURL adds its own listener, and the
     * timer stops once the last listener removes itself.
     */
    Timer delayTimer = new Timer(50, null);
    static int COMMIT_DELAY = 500; //ms
    /**
     * Latest URL typed for each member; weak keys let removed members be collected. Pending
     * commits compare against it to tell whether they are stale.
     */
    WeakHashMap<VisualWebBrowserMember, String> mostRecentURL = new WeakHashMap<VisualWebBrowserMember, String>();
    /**
     * Number of scheduled or running URL commits; it is changed only through
     * incrementActiveRequests.
     */
    int activeRequests = 0;
    private WeakReference<VisualWebBrowserMember> warningTextReference;

    /**
     * Example: typing "ab" and then "abc" quickly records "ab" and then "abc" and schedules two
     * listeners, so activeRequests is 2. When the first listener fires, "ab" is no longer the
     * latest, so it only drops the count to 1; the second listener runs the action, and its
     * finally drops the count to 0.
     */
    private void setContentURL(final String url)
    {
        final VisualWebBrowserMember member = getVisualWebBrowserMember();
        if (member == null)
            return;
        // Recorded before scheduling, so every older pending listener for this member sees that it
        // is stale.
        mostRecentURL.put(member, url);

        final Runnable invokeActionRunnable = new Runnable()
        {
            public void run()
            {
                // The action uses the URL captured when this request was scheduled, which the
                // validity check below also compares.
                String urlText = url;
                try
                {
                    // For external members the constructor works out the new ID and preview and
                    // may throw; the catch below then shows the invalid-URL warning.
                    ChangeWebContentAction action = new ChangeWebContentAction(getDocumentEditor().getActionManager().newActionContext(), member, urlText, eventKey);

                    // Checked again because a newer edit can arrive while this runs off the event
                    // thread.
                    boolean stillValid = url.equals(mostRecentURL.get(member));
                    boolean sameID = false;
                    if (member instanceof ExternalSWFContentMember)
                    {
                        ExternalSWFContentMember externalMember = (ExternalSWFContentMember) member;
                        sameID = Objects.equals(action.newExternalID, externalMember.getExternalID());
                    }

                    if (!stillValid)
                    {
                        // A newer URL has been recorded, so this one is dropped and a HIGH warning
                        // is shown; the finally still releases the request.
                        setWarningText(member, Strings.Get("WBExternalWebContentEditor.WarningInvalidURL"), WBExternalWebContentEditor.HIGH);
                        return;
                    }
                    else if (sameID)
                        setWarningText(member, "", WBExternalWebContentEditor.HIGH);

                    getDocumentEditor().getActionManager().perform(action);
                    setWarningText(member, "", WBExternalWebContentEditor.HIGH);
                }
                catch (Exception e)
                {
                    ErrorManager.println(e);
                    // An empty field is not reported as invalid, so its failure only clears the
                    // warning.
                    if (urlText.length() == 0)
                        setWarningText(member, "", WBExternalWebContentEditor.HIGH);
                    else
                        setWarningText(member, Strings.Get("WBExternalWebContentEditor.WarningInvalidURL"), WBExternalWebContentEditor.HIGH);
                }
                finally
                {
                    // Balances the increment made when the request was scheduled, on every path
                    // through this runnable.
                    incrementActiveRequests(-1);
                }
            }
        };

        // Counted at scheduling time, so the spinner shows during the delay and not only while the
        // action runs.
        incrementActiveRequests(1);

        delayTimer.addActionListener(new ActionListener()
        {
            // Set when the listener is created, so each edit measures its own delay even though
            // the timer is shared.
            long start = System.currentTimeMillis();

            public void actionPerformed(ActionEvent e)
            {
                long elapsed = System.currentTimeMillis() - start;
                // The timer ticks every 50 ms, so the commit happens on the first tick after 500
                // ms have elapsed.
                if (elapsed > COMMIT_DELAY)
                {
                    // Removed at once so each listener acts only once.
                    delayTimer.removeActionListener(this);

                    if (url.equals(mostRecentURL.get(member)))
                    {
                        MiscAWT.runOffEventDispatchThread(false, invokeActionRunnable);
                    }
                    else
                        incrementActiveRequests(-1);

                    if (delayTimer.getActionListeners().length == 0)
                        delayTimer.stop();
                }
            }
        });
        // Called on every edit, because the timer may have been stopped by the last listener of an
        // earlier burst.
        delayTimer.start();
    }

    private int warningTextPriority = LOW;

    /**
     * Runs on the event thread; calls from other threads are re-posted there. The text is replaced
     * when no member is stored, when the member differs, or when the new priority is at least the
     * stored one.
     */
    protected void setWarningText(final VisualWebBrowserMember member, final String s, final int priority)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            // Once the stored member has been collected, the weak reference yields null, and any
            // message replaces the old one.
            VisualWebBrowserMember lastWarningMember = warningTextReference == null ? null : warningTextReference.get();

            if (lastWarningMember == null || lastWarningMember != member || warningTextPriority <= priority)
            {
                warningText.setText(s);
                warningTextReference = new WeakReference<VisualWebBrowserMember>(member);
                warningTextPriority = priority;
            }
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setWarningText(member, s, priority);
                }
            });
        }
    }

    protected void incrementActiveRequests(int incr)
    {
        // Called from timer callbacks on the event thread and from the background commit, so the
        // count is locked.
        synchronized (this)
        {
            boolean wasZero = (activeRequests == 0);
            activeRequests += incr;
            boolean isZero = (activeRequests == 0);
            // The spinner only needs to change when the count moves to or from zero. For example
            // 0→1 shows it, 1→2 and 2→1 do nothing, and 1→0 hides it.
            if (wasZero != isZero)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        updateProgressBarVisibility();
                    }
                });
            }
        }
    }

    /**
     * Undoable URL change for one web-browser member. The new ID and preview are computed once
     * when the action is built, and the old values are recorded when it is done.
     */
    static class ChangeWebContentAction extends Action
    {
        private static final long serialVersionUID = 1L;

        final String newURL;
        final String newExternalID;
        String oldType;
        String oldURL;
        String oldExternalID;
        /**
         * Temporary image file holding the preview for the new ID, or null when no preview was
         * made; it is read back on each doWork.
         */
        SerializableFile newPreview;
        /**
         * Preview before the change, cached on the first doWork and reused on every redo.
         */
        SerializableFile oldPreview;

        public static class BrokenPreviewException extends Exception
        {
            private static final long serialVersionUID = 1L;
        }

        public ChangeWebContentAction(InitiatingActionContext context, VisualWebBrowserMember m, String newURL, Object eventKey) throws LockedException, BrokenPreviewException
        {
            super(context, new DocumentNode[] { m }, eventKey);
            this.newURL = newURL;

            if (m instanceof ExternalSWFContentMember)
            {
                ExternalSWFContentMember externalMember = (ExternalSWFContentMember) m;

                newExternalID = WBExternalWebContentDialog.getID(externalMember.getExternalType(), newURL);
                try
                {
                    // An ID starting with an HTML head, in any case, is treated as an error page:
                    // it is shown in a deferred dialog, printed, and rejected.
                    if (newExternalID != null && newExternalID.toUpperCase().startsWith("<HTML><HEAD>"))
                    {
                        DialogManager.showLater(new DialogRunnable()
                        {
                            @Override public void run(Frame frame)
                            {
                                MessageDialog.showDialog(frame, Strings.Get("WBExternalWebContentEditor.HTMLReturn.DialogTitle"), null, null, newExternalID, new String[] { Strings.Get("ok") }, null, null, null, true);
                            }
                        });

                        System.err.println(newExternalID);

                        throw new Exception();
                    }

                    // The preview is cached to a temp file so the action holds a file rather than
                    // the image itself.
                    BufferedImage bi = externalMember.createPreview(newExternalID);
                    if (bi != null)
                    {
                        File f = FileManager.createTempFile(-1, null, "webpreview", MiscAWT.getTempImageExt(), true);
                        MiscAWT.cache(bi, f);
                        newPreview = new SerializableFile(f, true);
                    }
                    else
                    {
                        newPreview = null;
                    }
                }
                catch (Exception e)
                {
                    // Any failure in this block, including the HTML case above, reaches the caller
                    // as a BrokenPreviewException with the original error as its cause.
                    BrokenPreviewException brokenPreview = new BrokenPreviewException();
                    brokenPreview.initCause(e);
                    throw brokenPreview;
                }
            }
            else if (m instanceof VisualIFrameMember)
                newExternalID = null;
            else
                throw new IllegalArgumentException("unsupported member: " + m.getClass().getName());
        }

        @Override protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
        {
            // The member is looked up through the context instead of being kept in a field.
            VisualWebBrowserMember m = (VisualWebBrowserMember) getChangedObjects(context)[0];
            if (m instanceof ExternalSWFContentMember)
            {
                ExternalSWFContentMember externalMember = (ExternalSWFContentMember) m;
                oldType = externalMember.getExternalType();
                oldURL = externalMember.getExternalURL();
                // Old values are re-read on each doWork, so a redo after an undo records the
                // restored state.
                oldExternalID = externalMember.getExternalID();

                if (oldPreview == null)
                {
                    BufferedImage bi = m.getPreview();
                    if (bi != null)
                    {
                        File f = FileManager.createTempFile(-1, null, "webpreview", MiscAWT.getTempImageExt(), true);
                        MiscAWT.cache(bi, f);
                        oldPreview = new SerializableFile(f, true);
                    }
                }

                // A null preview file sets the URL with a null image.
                BufferedImage img = (newPreview == null) ? null : (BufferedImage) MiscAWT.uncache(null, newPreview.getFile());
                externalMember.setURL(newURL, newExternalID, img);
            }
            else if (m instanceof VisualIFrameMember)
            {
                VisualIFrameMember iframe = (VisualIFrameMember) m;
                oldURL = iframe.getURL();
                iframe.setURL(newURL);
            }
            else
                throw new RuntimeException("Unexpected condition");
        }

        @Override protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
        {
            VisualWebBrowserMember m = (VisualWebBrowserMember) getChangedObjects(context)[0];
            if (m instanceof ExternalSWFContentMember)
            {
                ExternalSWFContentMember externalMember = (ExternalSWFContentMember) m;
                BufferedImage bi = null;
                // Without a cached old preview, a null image is restored.
                if (oldPreview != null)
                    bi = (BufferedImage) MiscAWT.uncache(null, oldPreview.getFile());
                // The old external ID is passed where doWork passes the new one.
                externalMember.setURL(oldURL, oldExternalID, bi);
            }
            else if (m instanceof VisualIFrameMember)
            {
                VisualIFrameMember iframe = (VisualIFrameMember) m;
                iframe.setURL(oldURL);
            }
            else
                throw new RuntimeException("Unexpected condition");
        }

        @Override protected boolean concatenateAfter(ActionContext context, Action earlierAction)
        {
            // Never merged with an earlier action, so each committed URL is its own undo step.
            return false;
        }
    }
}
