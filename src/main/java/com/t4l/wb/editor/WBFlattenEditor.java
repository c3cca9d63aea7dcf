/*
 * Adds an "Optimize For Web..." item to the object menu when all selected objects are visual
 * members. Choosing it gathers the visual members from the selection and shows one OptimizeDialog,
 * which is built on first use and given the new members on later uses. It puts no controls in the
 * inspector.
 */
package com.t4l.wb.editor;

import com.t4l.action.AddAction;
import com.t4l.action.RemoveAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class WBFlattenEditor extends Editor
{
    JMenuItem menuItem = new JMenuItem("Optimize For Web...");
    ActionListener actionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            showOptions();
        }
    };
    OptimizeDialog dialog;

    public WBFlattenEditor(ApplicationFrame<?> f)
    {
        super(f);
        menuItem.addActionListener(actionListener);
    }

    @Override public boolean acceptsSelection()
    {
        return acceptsAllInSelection(true);
    }

    @Override public boolean acceptsObject(DocumentNode obj)
    {
        return obj instanceof VisualMember;
    }

    @Override public JComponent[][] getComponents()
    {
        return new JComponent[][] { new JComponent[] {} };
    }

    @Override public void updateComponents()
    {
    }

    @Override public void updateObjectMenu(JMenu objectMenu)
    {
        // The separator is added only when the menu already has items, so it never appears first.
        if (objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();
        objectMenu.add(menuItem);
    }

    @Override public UpdateModel createUpdateModel()
    {
        return new DefaultUpdateModel(this, new Class[] { RemoveAction.class, AddAction.class });
    }

    public void showOptions()
    {
        Object[] obj = getSelectionModel().getSelection();
        VisualMember[] m = isolateVisualMembers(obj);

        // The dialog is kept between uses and only its members are replaced.
        if (dialog == null)
            dialog = new OptimizeDialog(appFrame, m, appFrame);
        else
            dialog.setMembers(m);

        dialog.pack();

        // A null reference centers the dialog on the screen.
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * Two passes, one to count and one to fill, give an exact-size array in selection order; other
     * objects are dropped, and an empty array results when none match.
     */
    protected VisualMember[] isolateVisualMembers(Object[] obj)
    {
        int ctr = 0;
        for (int i = 0; i < obj.length; i++)
            if (obj[i] instanceof VisualMember)
                ctr++;

        VisualMember[] m = new VisualMember[ctr];
        ctr = 0;
        for (int i = 0; i < obj.length; i++)
            if (obj[i] instanceof VisualMember)
                m[ctr++] = (VisualMember) obj[i];
        return m;
    }
}
