/*
 * Renames canvases through a dialog and a single item on the right-click menu. Canvases inside the
 * frame's master group are refused. The menu item and its listener are created once; each menu
 * build stores the clicked node so the listener can select it before calling changeName. The item
 * is disabled when the canvas is locked, when locks are unavailable, or in playback mode. A locale
 * change reloads the dialog strings and relabels the item.
 */
package com.t4l.wb.editor;

import com.t4l.UserCancelledException;
import com.t4l.editor.NameEditor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WBCanvasNameEditor extends NameEditor
{

    /**
     * These strings are read once, in the locale current at construction, and are read again in
     * updateEditorLocale.
     */
    String      DIALOG_MSG          = Strings.Get("canvasNameEditorTitleLabel");
    String      DIALOG_TITLE        = Strings.Get("canvasNameEditorDialogTitle");
    String      editMemberMenu      = Strings.Get("canvasNameEditorMenuItem");

    WebBlenderFrame wbFrame;

    /** menu item in the contextual menu */
    JMenuItem   nameContextualItem;

    public WBCanvasNameEditor(WebBlenderFrame frame)
    {
        super(frame);
        wbFrame = frame;
        setDialogMessage(DIALOG_MSG);
        setDialogTitle(DIALOG_TITLE);
        // The menu string gets a trailing ellipsis because choosing it opens a dialog.
        setMenuString(editMemberMenu + "..."); //$NON-NLS-1$
    }

    public boolean acceptsSelection()
    {
        return acceptsAllInSelection(true);
    }

    /**
     * Holds the node from the most recent right-click. The single listener reads it at click time,
     * so each menu build overwrites it.
     */
    DocumentNode[] contextualArray = new DocumentNode[0];

    public void updateContextualMenu(JPopupMenu menu, final DocumentNode clickedObject, Point2D point)
    {
        contextualArray = new DocumentNode[]{clickedObject};

        // The item and its listener are built only once, so repeated menu builds never add a
        // second listener.
        if(nameContextualItem==null)
        {
            nameContextualItem = makeMenuItem(editMemberMenu, null, true,
                "canvasNameEditorMenuItem");

            ActionListener actionListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Object src = e.getSource();

                    // The clicked node is selected before the source check, so changeName works on
                    // that node.
                    select(contextualArray, true);

                    if(src==nameContextualItem)
                    {
                        try
                        {
                            // A UserCancelledException from the dialog is caught and ignored.
                            changeName();
                        }
                        catch(UserCancelledException ex)
                        {
                        }
                    }
                }

            };
            
            nameContextualItem.addActionListener(actionListener);
        }
        // For a node that is not a canvas, nothing is added to the menu.
        if(clickedObject instanceof VisualCanvas)
        {
            boolean locked = ((VisualCanvas)clickedObject).isLocked();
            boolean locksAvailable = areLocksAvailable(clickedObject);
            // If locks are not available, the canvas is treated as locked and the item is
            // disabled.
            if(!locksAvailable)
                locked = true;
    
            nameContextualItem.setEnabled(!locked);
    
            if(menu.getComponentCount()>0)
                menu.addSeparator();

            boolean playbackMode =  appFrame.getVisualCanvasPanel().getMode()==
                VisualCanvasPanel.PLAYBACK_MODE;

            // Playback mode disables the item even when the canvas is unlocked.
            if(playbackMode)
                nameContextualItem.setEnabled(false);

            menu.add(nameContextualItem);
        }
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        if (obj instanceof VisualCanvas) 
        {
            // Canvases under the master group are excluded, so master pages cannot be renamed with
            // this editor.
            if(obj.isDescendantOf(wbFrame.getMasterGroup()))
                return false;
            
            return true;
        }

        return false;
    }

    public void updateEditorLocale(Locale locale)
    {
        super.updateEditorLocale(locale);

        DIALOG_MSG      = Strings.Get("canvasNameEditorTitleLabel");
        DIALOG_TITLE    = Strings.Get("canvasNameEditorDialogTitle");
        editMemberMenu  = Strings.Get("canvasNameEditorMenuItem");

        setDialogMessage(DIALOG_MSG);
        setDialogTitle(DIALOG_TITLE);
        setMenuString(editMemberMenu+ "..."); //$NON-NLS-1$

        if (nameContextualItem != null)
            ((Localizable)nameContextualItem).updateLocale(locale);
    }

}
