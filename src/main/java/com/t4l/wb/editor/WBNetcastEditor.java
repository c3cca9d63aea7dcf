/*
 * Inspector editor for netcast objects, shown as one row with a label and an edit button that
 * opens a detailed subpanel. The subpanel stacks a background fill editor, a font editor, a text
 * colour editor and a subscription links checkbox, and refreshes all of them from the current
 * selection. The shared `adjustingControls` counter is raised while controls are set from the
 * document, so listeners ignore those programmatic changes. Font changes run as
 * `SetNetcastAction`s. Both fill editors replace each selected leaf with its enclosing
 * `VisualNetcast` before filtering the selection.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.FontList;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.NetcastEditor;
import com.t4l.editor.gui.BasicBackgroundFillableEditor;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.html.WebSafeFont;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FontComboBox;
import com.t4l.swing.SaveablePanel;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetNetcastAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class WBNetcastEditor extends NetcastEditor {

  DetailedPanel detailedPanel;
  NetcastFontEditor fontEditor;
  NetcastBasicBackgroundFillableEditor basicBackgroundFillableEditor;
  NetcastBasicColorFillableEditor basicColorFillableEditor;

  /**
   * Greater than zero while controls are being filled from the document; listeners return early
   * then so the refresh is not written back as an edit. It is a counter rather than a flag so
   * nested refreshes stay quiet until the outermost one ends.
   */
  int adjustingControls = 0;

  LocalizedLabel label;
  LocalizedButton edit;

  class DetailedPanel extends SaveablePanel implements Localizable {
    JCheckBox checkbox;
    boolean liveInteraction;

    /**
     * Called when the subscription links checkbox changes. Updates the netcast setting.
     */
    ItemListener itemListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Ignores the change when `updatePanel` set the checkbox, so only user clicks reach
        // `setSubscriptionLinksVisible`.
        if (adjustingControls > 0) {
          return;
        }

        boolean state = checkbox.isSelected();
        setSubscriptionLinksVisible(state);
      }
    };

    /**
     * Assigns the outer editor's `fontEditor` and the two fill editor fields, so `updatePanel` can
     * use them once this constructor has run.
     */
    public DetailedPanel(boolean liveInteraction) {
      this.checkbox = new JCheckBox(Strings.Get("netcastEditorLinks"));
      this.liveInteraction = liveInteraction;

      // the font panel
      fontEditor = new NetcastFontEditor(appFrame);
      basicBackgroundFillableEditor = new NetcastBasicBackgroundFillableEditor(appFrame);
      basicColorFillableEditor = new NetcastBasicColorFillableEditor(appFrame);

      // add them all
      InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
      // Adds 10 pixels of padding on the left and right only.
      setBorder(new EmptyBorder(0, 10, 0, 10));
      setOpaque(false);
      // The order of these calls fixes the top-to-bottom order: background fill, font, text
      // colour, then the checkbox, with separators between them.
      basicBackgroundFillableEditor.addToInspector(layout);
      layout.addSeparator();
      fontEditor.addToInspector(layout);
      layout.addSeparator();
      basicColorFillableEditor.addToInspector(layout);
      layout.addSeparator();
      layout.addRow(checkbox, 2, false);
      

      // standardize the components
      Inspector.standardize(this);

      checkbox.setToolTipText(Strings.Get("netcastEditorLinksTooltip"));
      // Attached last, so setting up the checkbox during construction never triggers a netcast
      // update.
      checkbox.addItemListener(itemListener);
    }

    /**
     * Updates the panel to reflect the current state of the document being edited. This allows the
     * controls to show the current netcast settings.
     */
    public void updatePanel() {
      // Counter changes sit in try/finally, so a failure in one sub-editor cannot leave the
      // counter raised and silence the checkbox for good.
      adjustingControls++;
      try {
        Object obj = selectionModel.getLeadingSelection();
        // The checkbox is only set when the leading selection is a netcast; otherwise it keeps its
        // previous state.
        if (obj instanceof VisualNetcast) {
          VisualNetcast vd = (VisualNetcast) obj;
          checkbox.setSelected(vd.isSubscriptionLinksVisible());
        }
        fontEditor.updateComponents();
        basicColorFillableEditor.updateComponents();
        basicBackgroundFillableEditor.updateComponents();
      } finally {
        adjustingControls--;
      }
    }

    /**
     * Called to load the contents of the panel. Updates the panel for the latest document.
     */
    public void load() throws Exception {
      // Each load stores a new key built from the current time in milliseconds, replacing the
      // previous key.
      eventKey = new Long(System.currentTimeMillis());

      this.updatePanel();

    }

    /**
     * Nothing is saved here; changes are applied as they are made.
     */
    public boolean save() throws Exception {
      // Returns false, and `isDirty` is always false, because every control applies its change as
      // soon as it is made.
      return false;
    }

    public boolean isDirty() {
      return false;
    }

    public void updateLocale(Locale l) {
      // Sets the locale on the shared default strings, so later `Strings.Get` calls everywhere use
      // it, before the texts are reloaded.
      Strings.getDefaultStrings().setLocale(l);
      checkbox.setText(Strings.Get("netcastEditorLinks"));
      checkbox.setToolTipText(Strings.Get("netcastEditorLinksTooltip"));
      fontEditor.updateLocale(l);
      basicColorFillableEditor.updateLocale(l);
    }
  }

  /**
   * Font manipulation tools and panel.
   */
  class NetcastFontEditor extends BasicFontEditor {
    public NetcastFontEditor(ApplicationFrame f) {
      // After the superclass builds the controls, narrows the slider and combo box to a preferred
      // width of 30 pixels while keeping their preferred heights.
      super(f, true, true);
      Dimension d = slider.getPreferredSize();
      d.width = 30;
      slider.setPreferredSize(d);
      d = comboBox.getPreferredSize();
      d.width = 30;
      comboBox.setPreferredSize(d);
    }

    /**
     * Builds a `SetNetcastAction` carrying the new size, sets local buffering and the selection to
     * restore, and executes it. It returns the id from `execute`, or null if the document is
     * locked.
     */
    public String setFontSize(HasText[] array, float oldSize, float newSize, Object eventKey,
        boolean bufferLocally) {
      DocumentEditor docEditor = getDocumentEditor();
      DocumentNode[] srcNodes = convert(array);
      try {
        Action action = new SetNetcastAction(docEditor.getActionManager().newActionContext(),
            srcNodes, newSize, eventKey);
        action.setBufferedLocally(bufferLocally);
        action.setSelectionAfterAction(getSelection());
        String returnValue = execute(docEditor, action);
        if (bufferLocally) {
          try {
            // When buffering locally, blocks until the action with the returned id has run, so the
            // caller sees the new size applied; errors are only printed.
            docEditor.getActionManager().waitForAction(returnValue);
          } catch (ActionHandler.ActionErrorException e) {
            e.printStackTrace();
          }
        }
        return returnValue;
      } catch (LockedException e) {
        return null;
      }
    }

    public void setFontFamily(HasText src[], String family, Object eventKey,
        boolean ignoreOutOfTheBox) {

      // With the flag set, a family that has a web-safe equivalent is replaced by that family;
      // unknown families pass through unchanged.
      if (ignoreOutOfTheBox) {
        // map the family to its web-safe equivalent
        WebSafeFont wsf = WebSafeFont.getWebSafeFont(family);
        if (wsf != null) {
          family = wsf.getFontFamily();
        }
      }

      // no matter what, toss this font to the recent font list
      try {
        // Failures while recording the recent font are caught and printed, so they never stop the
        // font from being applied.
        if (family != null) {
          FontList.recentFontList.add(family);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }

      DocumentEditor docEditor = getDocumentEditor();
      // Records the chosen family as the editor's `currentText.fontFamily` setting before the
      // action runs.
      docEditor.set("currentText.fontFamily", family);
      src = removeDuplicates(src);
      // `postEvent` always returns true in this class, so the action is always built.
      boolean postEvent = postEvent(src);
      if (postEvent) {
        try {
          SetNetcastAction action = new SetNetcastAction(docEditor.getActionManager()
              .newActionContext(), convert(src), family, eventKey);
          action.setSelectionAfterAction(getSelection());
          execute(docEditor, action);
        } catch (LockedException e) {
        }
      }
    }

    /**
     * The font menu lists recent fonts first, then web-safe fonts, then basic fonts.
     */
    protected FontComboBox createFontComboBox() {
      return new FontComboBox("fontEditor.SelectFontTip", new FontList[] { FontList.recentFontList,
          FontList.websafeFontList, FontList.basicFontList });
    }

    /**
     * Returns the font of the selected netcast, or of the first selected text.
     */
    public java.awt.Font getSelectedFont() {
      // A netcast as leading selection wins; otherwise the first `HasText` in the selection is
      // used, and null is returned if there is none.
      Object obj = getSelectionModel().getLeadingSelection();
      if (obj instanceof VisualNetcast) {
        return ((VisualNetcast) obj).getFont();
      }

      Object array[] = getSelectionModel().getSelection();
      for (int i = 0; i < array.length; i++) {
        if (array[i] instanceof HasText) {
          return ((HasText) array[i]).getFont();
        }
      }
      return null;
    }

    /**
     * @return true if we can adjust the font of the currently selection
     */
    public boolean acceptsObject(DocumentNode obj) {
      // Walks up the parent chain. For example, a text node whose parent is an episode is accepted
      // on the second step, while a node with no netcast, channel or episode ancestor reaches null
      // and is refused.
      while (obj != null) {
        if (obj instanceof VisualNetcast || obj instanceof VisualNetcastChannel
            || obj instanceof VisualNetcastEpisode) {
          return true;
        }
        obj = obj.getParent();
      }
      return false;
    }

    public boolean acceptsSelection() {
      return acceptsAllInSelection(true);
    }

    protected boolean postEvent(HasText[] o) {
      return true;
    }
  }

  class NetcastBasicColorFillableEditor extends BasicFillableEditor implements Localizable {
    ApplicationFrame f;

    public NetcastBasicColorFillableEditor(ApplicationFrame f) {
      super(f, false);
      this.f = f;
    }

    public void updateEditorLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      super.updateEditorLocale(l);
      this.updateComponents();
    }

    public DocumentNode[] getFillableSelection() {
      // Each leaf is replaced in this array by its nearest `VisualNetcast` ancestor; leaves with
      // no such ancestor stay as they are, and only `Fillable` entries are returned.
      DocumentNode f[] = selectionModel.getLeafObjects();
      for (int i = 0; i < f.length; i++) {
        DocumentNode obj = f[i];
        DocumentNode netcast = obj;
        while (netcast != null && !(netcast instanceof VisualNetcast)) {
          netcast = netcast.getParent();
        }
        if (netcast instanceof VisualNetcast) {
          f[i] = netcast;
        }
      }
      return DocumentNodeUtils.isolateInstancesOf(f, Fillable.class);
    }

    public boolean showFileFills() {
      return false;
    }

    public String getFillLabelText() {
      return Strings.Get("textColorLabel");
    }

    public void updateComponents() {
      ColorWell[] ccc = getColorWell();
      // Returns early when the colour wells do not exist yet, so the superclass update is skipped
      // too.
      if (ccc == null) {
        return;
      }
      for (int i = 0; i < ccc.length; i++) {
        // Sets the tooltip again on every update so a locale change reaches the colour wells.
        ccc[i].setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
      }
      super.updateComponents();
    }

  }

  class NetcastBasicBackgroundFillableEditor extends BasicBackgroundFillableEditor implements Localizable {
    ApplicationFrame f;

    public NetcastBasicBackgroundFillableEditor(ApplicationFrame f) {
      super(f);
      this.f = f;
    }

    public void updateEditorLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      super.updateEditorLocale(l);
      this.updateComponents();
    }

    public boolean showFileFills() {
      return false;
    }

    /**
     * Lets the user turn the background fill off, and the editor accepts any node.
     */
    public boolean isBackgroundFillOptional() {
      return true;
    }

    public boolean isMenuItemVisible() {
      return true;
    }

    public boolean acceptsObject(DocumentNode obj) {
      return true;
    }

    public boolean setBackgroundFillActive(boolean active) {
      try {
        // Returns false when no document is open for editing, before any action is built.
        DocumentEditor docEditor = f.getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null) {
          return false;
        }
        DocumentNode[] selection = getBackgroundFillables();
        try {
          Action.InitiatingActionContext actionContext = docEditor.getActionManager()
              .newActionContext();
          SetBackgroundFillAction action = new SetBackgroundFillAction(actionContext, selection,
              active);
          // Restores the selection from before the action, so applying the fill leaves the
          // selection unchanged.
          action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
          docEditor.getActionManager().perform(action);
          return true;
        } catch (LockedException e) {
          return false;
        }
      } catch (RuntimeException e) {
        return false;
      }
    }

    /**
     * Uses the same climb to the enclosing netcast as the colour editor, but keeps only
     * `BackgroundFillable` nodes.
     */
    public DocumentNode[] getBackgroundFillables() {
      DocumentNode f[] = selectionModel.getLeafObjects();
      for (int i = 0; i < f.length; i++) {
        DocumentNode obj = f[i];
        DocumentNode netcast = obj;
        while (netcast != null && !(netcast instanceof VisualNetcast)) {
          netcast = netcast.getParent();
        }
        if (netcast instanceof VisualNetcast) {
          f[i] = netcast;
        }
      }
      return DocumentNodeUtils.isolateInstancesOf(f, BackgroundFillable.class);
    }
  }

  public WBNetcastEditor(ApplicationFrame frame) {
    super(frame);
    label = new LocalizedLabel("netcastEditorSettings");
    edit = new LocalizedButton("netcastEditorSettingsEdit");
    edit.setToolTipText(new LocalizedString.Basic("netcastEditorSettingsEditTooltip"));
    edit.setFocusable(true);
    installEventKeyListeners(edit);

    edit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Refreshes the panel before showing it so it reflects the current selection rather than
        // the state from the last time it was opened.
        detailedPanel.updatePanel();
        showSubpanel(detailedPanel, "netcastEditor");
      }
    });

    // Created after the listener is attached but before any click can reach it; `updateComponents`
    // checks for null to cover calls made before this assignment.
    detailedPanel = new DetailedPanel(false);
  }

  public JComponent[][] getComponents() {
    // A single row: the label, an empty middle cell, then the edit button.
    return new JComponent[][] { { label, null, edit } };
  }

  public void updateComponents() {
    if (detailedPanel != null) {
      detailedPanel.updatePanel();
    }
  }

}
