/*
 * Builds the main editing toolbar from the frame's shared actions and keeps its buttons in step
 * with the frame's state. The constructor creates each button, including popup buttons for saving
 * and, only while Sandbox.isActive(), for importing; installUI then lays them out in gap-separated
 * groups. updateControls chooses between the plain and popup save buttons and between group and
 * ungroup, enables each component according to its action and the project menu, and hides import
 * menu items according to preferences.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.awt.CompositeIcon;
import com.t4l.doc.swing.ApplicationFrameToolbar;
import com.t4l.io.Sandbox;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.GoogleDrivePreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ActionList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

public class WBToolbar extends ApplicationFrameToolbar
{
    private static final long serialVersionUID = 1L;

    AbstractButton projectButton;
    AbstractButton saveButton;
    AbstractButton saveWithChoiceButton;
    AbstractButton shareButton;
    AbstractButton addPageButton;
    AbstractButton importButton;
    AbstractButton groupButton;
    AbstractButton ungroupButton;
    AbstractButton copyButton;
    AbstractButton pasteButton;
    AbstractButton undoButton;
    WebBlenderFrame frame;

    public WBToolbar(WebBlenderFrame frame)
    {
        super(frame, true);
        this.frame = frame;

        projectButton = makeButton(frame.actions.project, false);

        // Both the plain save button and this popup variant are created, and updateControls shows
        // exactly one of them.
        saveWithChoiceButton = frame.actions.makeToolbarPopup(frame.actions.saveProject, new AbstractAction[]
                { frame.actions.saveLocal, frame.actions.saveK12Share }, new boolean[]
                { false, false }, false, false, false, false, true);
        saveButton = makeButton(frame.actions.saveProject, false);
        shareButton = makeButton(frame.actions.publishCollaborationGroup, false);

        addPageButton = makeButton(frame.actions.addPageNew, false);

        // When Sandbox.isActive(), import becomes a popup listing each import source; otherwise it
        // is a plain button bound to importPages.
        if (Sandbox.isActive())
            importButton = frame.actions.makeToolbarPopup(frame.actions.importPages, new AbstractAction[]
                    { frame.actions.importLocal, frame.actions.importGoogleDrive, frame.actions.importCollaboration,
                      frame.actions.importPics4Learning, frame.actions.importK12Share }, new boolean[]
                    { true, true, true, true, true}, false, false, false, false, true);
        else
            importButton = makeButton(frame.actions.importPages, false);

        groupButton = makeButton(frame.actions.group, false);
        ungroupButton = makeButton(frame.actions.ungroup, false);
        copyButton = makeButton(frame.actions.copy, false);
        pasteButton = makeButton(frame.actions.paste, false);
        undoButton = makeButton(frame.actions.undo, false);

        // A popup marker is drawn over the project button's own icon, keeping its tooltip text.
        Icon projectIcon = projectButton.getIcon();
        projectIcon = new CompositeIcon(projectIcon, ToolbarButton.normalPopup, projectButton.getToolTipText());

        projectButton.setIcon(projectIcon);

        installUI();
    }

    /**
     * Every toolbar button here is built through this helper, with the same false and true
     * settings passed to makeToolbarButton.
     */
    private AbstractButton makeButton(AbstractAction action, boolean toggle)
    {
        return frame.actions.makeToolbarButton(action, false, toggle, true);
    }

    protected void installUI()
    {
        // Order of the add calls is the visual order: project, save group, page group, then
        // editing group, with gaps between groups.
        add(projectButton, 3, 0, false);
        addGap(90);
        add(saveWithChoiceButton, 0, 0, false);
        add(saveButton, 0, 0, false);
        add(shareButton, 0, 0, false);

        addGap(90);

        add(addPageButton, 0, 0, false);
        add(importButton, 0, 0, false);

        addGap(90);

        add(groupButton, 0, 0, false);
        add(ungroupButton, 0, 0, false);
        add(copyButton, 0, 0, false);
        add(pasteButton, 0, 0, false);
        add(undoButton, 0, 20, false);

        addGap(90);

        addGap(90);

        addSeparator();
    }

    public void updateControls() {
        boolean showSavePopup = isSavePopupAvailable();

        // Only one of the two save buttons is visible at any time.
        saveButton.setVisible(!showSavePopup);
        saveWithChoiceButton.setVisible(showSavePopup);

        // Ungroup is shown only while its action is enabled, and group is shown in every other
        // case.
        ungroupButton.setVisible(frame.actions.ungroup.isEnabled());
        groupButton.setVisible(!ungroupButton.isVisible());

        // Each button except the project button is enabled only when its action is enabled and the
        // project menu is closed; components that are not buttons are disabled while that menu is
        // open.
        for (int index = 0; index < getComponentCount(); index++) {

            if (getComponent(index) instanceof AbstractButton) {
                AbstractButton button = (AbstractButton)getComponent(index);
                if (button != projectButton) {
                    Action action = button.getAction();
                    button.setEnabled(action.isEnabled() && !frame.projectMenu.isVisible());
                }

            } else
                ((JComponent) getComponent(index)).setEnabled(!frame.projectMenu.isVisible());
        }

        // Each import source stays listed only while its preference or application flag allows it.
        ActionList.setMenuItemVisible(importButton, frame.actions.importK12Share, K12SharePreference.isEnabled());
        ActionList.setMenuItemVisible(importButton, frame.actions.importCollaboration, CollaborationPreference.isEnabled());
        ActionList.setMenuItemVisible(importButton, frame.actions.importPics4Learning, Application.isPics4LearningAllowed);
        ActionList.setMenuItemVisible(importButton, frame.actions.importGoogleDrive, GoogleDrivePreference.isEnabled());
   }
}
