/*
 * Edits whether the selected SWF member loops, through a localized panel with a loop checkbox and
 * a loop check-box menu item that share one item listener. A change in either control becomes a
 * SetSWFOptionsAction performed by the document editor's action manager rather than a direct
 * change to the member. The action-manager listener then calls updateComponents to push the
 * member's state back into both controls. The adjustingControls counter keeps those programmatic
 * updates from being taken as user edits.
 */
package com.t4l.wb.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.action.SetSWFOptionsAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBSWFEditor extends Editor {

  JCheckBoxMenuItem loopMenuItem = new LocalizedCheckBoxMenuItem("animationEditorLoop");
	
	public WBSWFEditor(ApplicationFrame appFrame) {
		super(appFrame);
  	// Registering here lets updateComponents run after any SetSWFOptionsAction, so both controls
  	// stay in step with the member.
  	getDocumentManager().addActionListener(actionListener);
  	loopMenuItem.addItemListener(listener);
  	
    loopCheckbox = new JCheckBox(Strings.Get("animationEditorLoop"));
    loopCheckbox.setToolTipText(Strings.Get("animationEditorLoopTip"));

    panel = new LocalizedPanel(new GridBagLayout()) {
    	
      // The default string table's locale is switched first, so every Strings.Get call below
      // returns text in the new locale.
      public void updateLocale(Locale l) {
      	Strings.getDefaultStrings().setLocale(l);
        loopCheckbox.setText(Strings.Get("animationEditorLoop"));
        loopCheckbox.setToolTipText(Strings.Get("animationEditorLoopTip"));
        loopMenuItem.setText(Strings.Get("animationEditorLoop"));
        label.setText(Strings.Get("animationEditor"));
        updateComponents();
      }
    };

    GridBagConstraints c = new GridBagConstraints();
    c.insets = normalInsets;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.NORTHWEST;
    panel.add(label, c);

    c.gridy++;
    c.weighty = 2.0;
    c.fill = GridBagConstraints.HORIZONTAL;


    c.gridy++;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    panel.add(loopCheckbox, c);

    panel.setOpaque(false);

    loopCheckbox.addItemListener(listener);
  }

  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this, new Class[]{SetSWFOptionsAction.class});
  }

  JPanel panel;
  JCheckBox loopCheckbox;

  public JComponent[][] getComponents() {
    return new JComponent[][]{{panel}};
  }

  /**
   * A counter rather than a flag, so nested updates leave suppression on until the outermost one
   * finishes.
   */
  int adjustingControls = 0;

  public void updateComponents() {

    VisualSWFMember swf = getSWFMember();
    if (swf == null) {
      return;
    }
    // setSelected and setState fire item events; the raised counter makes the listener return
    // early instead of creating a new action.
    adjustingControls++;
    loopCheckbox.setSelected(swf.isLooping());
    loopMenuItem.setState(swf.isLooping());
    adjustingControls--;
  }

  JLabel label = new JLabel(Strings.Get("animationEditor"));

  public boolean acceptsObject(DocumentNode obj) {
    return obj instanceof VisualSWFMember;
  }

  public boolean acceptsSelection() {
    return acceptsLeafNodesInSelection(true);
  }

  /**
   * The leading selection wins; otherwise the first SWF member in selection order is used, and
   * null means nothing selected is an SWF member.
   */
  public VisualSWFMember getSWFMember() {
    Object obj = getSelectionModel().getLeadingSelection();
    if (obj instanceof VisualSWFMember) {
      return (VisualSWFMember) obj;
    }
    Object[] selection = getSelectionModel().getSelection();
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] instanceof VisualSWFMember) {
        return (VisualSWFMember) selection[i];
      }
    }
    return null;
  }

  ItemListener listener = new ItemListener() {
  	
    public void itemStateChanged(ItemEvent e) {
    	
      // Ignores events caused by updateComponents rather than by the user.
      if (adjustingControls > 0) {
        return;
      }
      VisualSWFMember swf = getSWFMember();
      if (swf == null) {
        return;
      }
      // Starts from the member's current value, so an event from another source leaves loop
      // unchanged and ends at the check below.
      boolean loop = swf.isLooping();
      boolean loopSource = false;
      
      if (e.getSource() == loopCheckbox) {
        loop = loopCheckbox.isSelected();
        loopSource = true;
      }
      else
      	if (e.getSource() == loopMenuItem) {
          loop = loopMenuItem.getState();
          loopSource = true;
      	}

      // Skips the action when the control already matches the member, for example when both
      // controls report the same new state.
      if ( (loop == swf.isLooping())) {
        return;
      }
      
      // A LockedException from the action manager ends the change without performing the action.
      try {
      	DocumentEditor docEditor = getDocumentEditor();
        SetSWFOptionsAction action = new SetSWFOptionsAction(docEditor.getActionManager().newActionContext(), loop);
        docEditor.getActionManager().perform(action);
      }catch (LockedException ex) {
      }
    }
  };
  
  ActionManagerListener actionListener =  new ActionManagerListener() {
    public void actionPerformed(ActionManagerEvent e) {
      if (e.getSourceAction() instanceof SetSWFOptionsAction) {
        updateComponents();
      }
    }
  };
}
