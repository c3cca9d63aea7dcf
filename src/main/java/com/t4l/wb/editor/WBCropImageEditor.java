/*
 * Crops a single selected image; netcast, channel and episode nodes are refused. A crop checkbox
 * and an edit button on the panel, and two check items in the object menu, drive the same
 * inherited calls. Turning crop off calls setCropping(null, null), turning it on applies the
 * default cropping, and the edit controls switch crop editing mode. The controls are synced back
 * from hasCropping and isCropping after a SetClipAction, when the canvas panel's mode changes, and
 * in updateComponents. The adjusting counter keeps those syncs from reaching the button listener.
 */
package com.t4l.wb.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CropImageEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class WBCropImageEditor extends CropImageEditor
{

    LocalizedCheckBox cropButton = new LocalizedCheckBox("CropImageEditor.CropMaskCB");
    LocalizedButton editButton = new LocalizedButton("CropImageEditor.CropEditButton");
    
    
    
    public WBCropImageEditor(ApplicationFrame frame)
    { 
        super(frame);

        // Any SetClipAction performed by the document manager refreshes the menu check marks,
        // whatever started the clip change.
        getDocumentManager().addActionListener(new ActionManagerListener()
            {
                public void actionPerformed(ActionManagerEvent e)
                {
                    Object src = e.getSourceAction();
                    
                    if(src instanceof SetClipAction)
                    {
                        updateMenuItems();
                    }
                    
                }
            });

        appFrame.addVCPPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    if(e.getPropertyName().equals("mode"))
                    { 
                        // The adjusting counter stops the setSelected calls below from
                        // reaching the button listener.
                        adjusting ++;
                        updateMenuItems();
                        editButton.setSelected(isCropping());
                        cropButton.setSelected(hasCropping());
                        adjusting --;
                    }
                }
            });
        
        editButton.addActionListener(actionListener);
        cropButton.addActionListener(actionListener);

        editButton.setFocusable(true);
     }

    public boolean acceptsObject(DocumentNode obj)
    {
        if(obj instanceof VisualNetcast)
            return false;
        
        if(obj instanceof VisualNetcastChannel)
            return false;
        
        if(obj instanceof VisualNetcastEpisode)
            return false;

        return super.acceptsObject(obj);
    }

    /**
     * Counts nested sections where button state is set by code. The button listener does nothing
     * while it is above zero.
     */
    int adjusting = 0;

    ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if(adjusting>0)
                    return;

                // Raised while the event is handled, so setSelected calls made below cannot run
                // the listener again.
                adjusting ++;
                if(cropButton == e.getSource())
                {
                    if(!cropButton.isSelected())
                    {
                        setCropping(null, null);
                    }
                    else
                    {
                        setDefaultCropping();
                    }
                }
                else
                if(editButton == e.getSource())
                {
                    // The edit button's selected state is inverted here, and the new state decides
                    // crop editing. For example, not selected becomes selected, which calls
                    // setCropping(true).
                    editButton.setSelected(!editButton.isSelected());
                    setCropping(editButton.isSelected());
                }
                adjusting --;
            }
        };
    
    public JComponent[][] getComponents()
    {
        return new JComponent[][] { new JComponent[] { cropButton, null, editButton} };
    }

    public void updateComponents()
    {
        // Syncs both panel controls from the current cropping state without triggering the
        // listener.
        adjusting ++;
        editButton.setSelected(isCropping());
        cropButton.setSelected(hasCropping());
        adjusting --;
    }

    /** menu items in the object menu */
    LocalizedCheckBoxMenuItem   
                            croppingItem, 
                            croppingModeItem;


    /**
     * The two menu items are created once, on the first menu build. Their check marks are
     * refreshed from the cropping state on every build.
     */
    public void updateObjectMenu(JMenu objectMenu)
    {
        if (objectMenu.getItemCount() > 0) 
            objectMenu.addSeparator();

        if (croppingItem == null) 
        {
            croppingItem = new LocalizedCheckBoxMenuItem("CropImageEditor.CropMenuItem");
            croppingItem.addActionListener(new ActionListener () {
                    public void actionPerformed(ActionEvent e) 
                    {
                        if (croppingItem.isSelected())
                        {
                           setDefaultCropping(); 
                        }
                        else 
                        {
                            setCropping(null, null);
                        }                        
                    }
                });

            croppingModeItem = new LocalizedCheckBoxMenuItem("CropImageEditor.CropEditMenuItem");
            croppingModeItem.addActionListener(new ActionListener () {
                    public void actionPerformed(ActionEvent e) 
                    {
                        setCropping(croppingModeItem.isSelected());
                    }
                });

        }
        updateMenuItems();

        objectMenu.add(croppingItem);
        objectMenu.add(croppingModeItem);

    }

    /**
     * Does nothing until updateObjectMenu has created the menu items.
     */
    private void updateMenuItems() 
    {
        if (croppingItem != null) 
        {
            croppingItem.setSelected(hasCropping());
            croppingModeItem.setSelected(isCropping());
        }
    }
    
    /**
     * Besides the superclass test, the selection must be exactly one VisualImage; two images, or a
     * single non-image, are refused.
     */
    public boolean acceptsSelection()
    {
        boolean accepts = super.acceptsSelection();

        if(accepts)
        {
            DocumentNode[] selection = getSelectionModel().getSelection();

            return selection.length==1 && selection[0] instanceof VisualImage;
        }

        return false;
    }    
    
    /**
     * Relabels each menu item only once it exists, reading the texts from the default strings
     * after the locale update.
     */
    public void updateEditorLocale(Locale locale)
    {
        Strings.updateLocale(locale);
        
        Strings strs = Strings.DEFAULT;
        if (croppingItem != null) 
        {
            croppingModeItem.setText( strs.get("CROPPING_MODE_MENU_ITEM"));
            croppingItem.setText( strs.get("CROPPING_MENU_ITEM"));
        }
        if (croppingModeItem != null) 
            croppingModeItem.setText( strs.get("CROPPING_MODE_MENU_ITEM"));

        if (croppingItem != null) 
            croppingItem.setText( strs.get("CROPPING_MENU_ITEM"));
    }

}
