/*
 * Adds "show rulers" and "show guides" check items to the canvas right-click menu. Toggling them
 * changes the frame's ruler visibility or the current canvas's guide visibility. Each menu build
 * first syncs the check marks from the frame and canvas while adjustingControls is set, so the
 * shared item listener ignores the events that syncing fires. The editor has no panel controls and
 * no update model.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Guides;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Canvas View editor for the Web Blender app
 */
public class WBCanvasViewEditor extends Editor
{

    JCheckBoxMenuItem rulersItem;
    JCheckBoxMenuItem guidesItem;

    public WBCanvasViewEditor(WebBlenderFrame frame)
    {
        super(frame);

        rulersItem = new LocalizedCheckBoxMenuItem("menuShowRulers");
        guidesItem = new LocalizedCheckBoxMenuItem("menuShowGuides");
        // The itemListener field initializer runs before this constructor body, so the listener is
        // already non-null when it is attached here.
        rulersItem.addItemListener(itemListener);
        guidesItem.addItemListener(itemListener);
    }

    public UpdateModel createUpdateModel()
    {
        return null;
    }

    public boolean acceptsSelection()
    {
        return acceptsAllInSelection(true);
    }

    public void updateEditorLocale(Locale locale)
    {
        Strings.getDefaultStrings().setLocale(locale);

        rulersItem.setText(Strings.Get("menuShowRulers"));
        guidesItem.setText(Strings.Get("menuShowGuides"));
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        if (obj instanceof VisualCanvas) 
            return true;

        return false;
    }

    public JComponent[][] getComponents()
    {
        return new JComponent[][]{new JComponent[0]};
    }

    public void updateComponents()
    {
    }

    DocumentNode[] contextualArray = new DocumentNode[0];

    public void updateContextualMenu( JPopupMenu menu, DocumentNode clickedObject, Point2D point)
    {
        contextualArray = new DocumentNode[]{clickedObject};
        // Raised while the check marks are set from the current state, so the resulting ItemEvents
        // do not toggle anything back.
        adjustingControls = true;
        VisualCanvas vc = appFrame.getCanvas();
        // With no current canvas, both items are disabled and their checked state is left as it
        // was.
        if(vc==null)
        {
            rulersItem.setEnabled(false);
            guidesItem.setEnabled(false);
        }
        else
        {
            Guides guides = vc.getGuides();
            // The guides item is enabled only when at least one guide exists. Its check mark still
            // shows the guides' visibility either way.
            boolean guidesExist = guides.getGuidesCount()>0;
    
            guidesItem.setEnabled(guidesExist);
            guidesItem.setSelected(guides.areVisible());
            rulersItem.setSelected(appFrame.areRulersVisible());
        }
        adjustingControls = false;

        if(menu.getComponentCount()>0)
            menu.addSeparator();

        menu.add(rulersItem);
        menu.add(guidesItem);
    }

    /**
     * A plain flag rather than a counter; updateContextualMenu raises it and clears it.
     */
    boolean adjustingControls = false;

    ItemListener itemListener = new ItemListener()
    {
        public void itemStateChanged(ItemEvent e)
        {
            if(adjustingControls)
                return;
            
            // Selects the node stored at the last menu build before the change is applied.
            select(contextualArray, false);

            VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
            VisualCanvas      vc = appFrame.getCanvas();

            // With no canvas or no canvas panel, the toggle changes nothing.
            if(vc==null || vcp==null)
                return;

            if(e.getSource()==rulersItem)
            {
                appFrame.setRulersVisible(rulersItem.isSelected());
            }
            else if(e.getSource()==guidesItem)
            {
                vc.getGuides().setVisible(guidesItem.isSelected());
            }
            
            ((WebBlenderFrame)appFrame).updateControls();
            vcp.repaint();
        }
    };

}
