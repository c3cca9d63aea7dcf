/*
 * Edits the fill of canvas objects. A combo box offers a solid color, a horizontal or vertical
 * linear gradient, or a fill chosen from a file. Each fill change, and each switch of the fill on
 * or off, goes first to the superclass. Any table among the fillables then has its per-cell "cell
 * background" values cleared through the document editor's action manager. When the frame's master
 * list is visible, only the background master page can be selected for editing. The color wells'
 * tooltips and enabled state depend on whether the selection is all text and whether that text
 * carries a hyperlink.
 */
package com.t4l.wb.editor;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.ColorWell;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetValueAction;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

public class WBCanvasFillableEditor extends BasicGradientFillableEditor 
    implements Localizable
{

    /**
     * Combo box items for the two gradient directions, created in createComboBox. The combo
     * listener and updateComboBox both match them by identity.
     */
    protected LocalizedLabel horizontalLabel;
    protected LocalizedLabel verticalLabel;

    public WBCanvasFillableEditor(ApplicationFrame appFrame)
    {
        super(appFrame, false, false);
    }

    protected boolean getShowEditButton()
    {
        return false;
    }

    public void updateEditorLocale(Locale locale)
    {
        // Sets the shared default strings to the new locale before updateComponents, so the
        // tooltips it reads through Strings.Get come out in that language.
        Strings.getDefaultStrings().setLocale(locale);

        updateComponents();
    }

    public SetFillAction setFill(Paint paint, Object eventKey)
    {
        // The superclass applies the fill first, and table cell backgrounds are cleared after it.
        // The caller still gets the superclass's action back.
        SetFillAction returnValue = super.setFill(paint, eventKey);
        removeTableCellColors();
        return returnValue;
    }
    
    public boolean setFillActive(boolean active)
    {
        boolean returnValue = super.setFillActive(active);
        removeTableCellColors();
        return returnValue;
    }
    
    
    /**
     * Looks at each VisualTable among the fillables. A table gets one SetValueAction, setting
     * "cell background" to null on all of its children, only if at least one child has a non-null
     * value; tables without one are left alone. Each table's failure is caught and printed, so the
     * other tables are still processed.
     */
    protected void removeTableCellColors() 
    {
        // The selection is captured once, before any action runs, so every action restores the
        // selection as it was when the fill was set.
        DocumentNode[] selection	= getSelectionModel().getSelection();
        Object[] fillables			= getFillables();
        
        for (int i = 0; i < fillables.length; i ++) 
        {
            if (fillables[i] instanceof VisualTable) 
            {
                VisualTable table	= (VisualTable)fillables[i];
                Object[] children	= table.getChildArray();
                boolean hit			= false;
                
                for (int j = 0; j < children.length; j ++) 
                {
                    if (((DocumentNode)children[j]).getValue("cell background") != null) 
                    {
                        hit = true;
                        // Pushing j to the array length ends the scan at the first child with a
                        // background, which works like a break.
                        j	= children.length;
                    }
                }
                
                if (hit) 
                {
                    try 
                    {
                        SetValueAction action = new SetValueAction(
                            getDocumentEditor().getActionManager().newActionContext(),
                            table.getChildArray(),
                            "cell background",
                            (Color)null,
                            null);

                        // Each action puts back the selection captured at the top of the method
                        // once it has been performed.
                        action.setSelectionAfterAction(selection);
                        action.setTransparent(true);

                        getDocumentEditor().getActionManager().perform(action);
                    }
                    catch (Exception e) 
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * With the master list visible, the selection must be exactly one VisualCanvas, that canvas
     * must be the background master page, and every selected node must be accepted. A null
     * selection model refuses. With the master list hidden, only the all-accepted test applies.
     */
    public boolean acceptsSelection()
    {
        boolean masterListVisible = ((WebBlenderFrame)appFrame).isMasterListVisible();
        
        if(masterListVisible)
        {
            SelectionModel model = getSelectionModel();
            if(model==null)
                return false;
            
            DocumentNode[] selection = model.getSelection();

            // Any selection other than a single canvas yields null here. If the background master
            // page is also null, the identity test below is true and the answer falls to
            // acceptsAllInSelection alone.
            VisualCanvas currentCanvas = selection.length==1 && 
                selection[0] instanceof VisualCanvas ? (VisualCanvas)selection[0] : null;

            boolean onlyBackgroundPageSelected = currentCanvas==((WebBlenderFrame)appFrame).getBackgroundMasterPage();
            
            return acceptsAllInSelection(true) && onlyBackgroundPageSelected;
        }
        
        return acceptsAllInSelection(true);
    }

    /**
     * Only VisualCanvas nodes are editable here; every other node type is refused.
     */
    public boolean acceptsObject(DocumentNode obj)
    {
        if (obj instanceof VisualCanvas) 
            return true;

        return false;
    }

    public boolean isFillRequired() 
    {
        return false;
    }
    
    public boolean showFileFills()
    {
        return true;
    }
    
    /**
     * Sets the tooltip and enabled state of both color wells before the superclass refreshes the
     * rest of the controls.
     */
    public void updateComponents()
    {
        ColorWell[] colorWells = new ColorWell[]{colorWell1, colorWell2};
        if (colorWells == null)
            return;

        for (int i = 0; i < colorWells.length; i ++)
        {
            // An empty selection counts as only text, so it gets the text tooltip.
            // isSelectedTextLink returns false for an empty selection, so the wells stay enabled.
            if(this.isSelectionOnlyText())
            {
                colorWells[i].setToolTipText( Strings.Get("fillEditorColorWellTextToolTip"));
                if(this.isSelectedTextLink())
                    colorWells[i].setEnabled(false);
                else
                    colorWells[i].setEnabled(true);
                    
            } 
            else 
            {
                colorWells[i].setToolTipText( Strings.Get("fillEditorColorWellToolTip"));
                colorWells[i].setEnabled(true);
            }
        }
        super.updateComponents();        
    }
    
    /**
     * Decides from the first selected item only, because both branches return during the first
     * pass. A scroll pane is replaced by its first child. A non-text-box item gives false. A text
     * box reports whether the hyperlink attribute is defined over its current selection while
     * editing, or over its whole text otherwise.
     */
    public boolean isSelectedTextLink()
    {
        Object[] selection = getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i ++) 
        {
            if (selection[i] instanceof VisualScrollPane) 
            {
                selection[i] = ((VisualScrollPane)selection[i]).getChildAt(0);
            }
            if (!(selection[i] instanceof VisualTextBox)) 
            {
                return false;
            }
            else
            {
                VisualTextBox textBox = (VisualTextBox)selection[i];
                boolean result;
                if (textBox.isEditing()) 
                {
                    int[] range = textBox.getSelection();
                    // An end of -1 is treated as a caret with no extent, so the query covers an
                    // empty range at the start. For example, {5, -1} becomes 5..5.
                    if (range[1] == -1) 
                    {
                        range[1] = range[0];
                    }
                    result = textBox.isAttributeDefined(range[0], range[1], BasicElement.Hyperlink, true);

                }
                else 
                {
                    result = textBox.isAttributeDefined(0, textBox.getTextLength(), BasicElement.Hyperlink, true);
                }
                return result;
            }
        }
        return false;
    }
    
    
    /**
     * True when every selected item is a VisualTextBox, once a scroll pane is replaced by its
     * first child. An empty selection returns true.
     */
    public boolean isSelectionOnlyText() 
    {
    		Object[] selection = getSelectionModel().getSelection();
    		for (int i = 0; i < selection.length; i ++) 
    		{
    			if (selection[i] instanceof VisualScrollPane) 
    			   selection[i] = ((VisualScrollPane)selection[i]).getChildAt(0);

    			if (!(selection[i] instanceof VisualTextBox)) 
    			    return false;
    		}
	    return true;
    }
    
    /**
     * Builds the four labelled items in a fixed order: color, horizontal, vertical, file. The
     * listener maps the chosen item to a fill type code, or to the file chooser.
     */
    protected LocalizedComboBox createComboBox() 
    {
        colorLabel = new LocalizedLabel("FILL_COLOR_POPUP", Tech4Learning.getIcon("editor/gui/resources/solidColor.png"), 10);
        horizontalLabel = new LocalizedLabel("FILL_LINEAR_HORIZONTAL_POPUP", Tech4Learning.getIcon("editor/gui/resources/linearGradientHorizontal.png"), 10);
        verticalLabel = new LocalizedLabel("FILL_LINEAR_VERTICAL_POPUP", Tech4Learning.getIcon("editor/gui/resources/linearGradientVertical.png"), 10);
        patternLabel = new LocalizedLabel("FILL_FILE_POPUP", Tech4Learning.getIcon("editor/gui/resources/otherFill.png"), 10);

        LocalizedComboBox comboBox = new LocalizedComboBox();
        comboBox.setRenderer(getLabelCellRenderer());
        comboBox.addItem(colorLabel);
        comboBox.addItem(horizontalLabel);
        comboBox.addItem(verticalLabel);
        comboBox.addItem(patternLabel);
        comboBox.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    // While the inherited adjustingControls counter is above zero, selection
                    // changes are ignored, so programmatic changes made during that time set no
                    // fill.
                    if (adjustingControls > 0)
                        return;

                    LocalizedComboBox comboBox = (LocalizedComboBox)e.getSource();
                    Object obj = comboBox.getSelectedItem();
                    // fill types: 0 = solid color, 6 = horizontal gradient, 7 = vertical gradient
                    if (obj == colorLabel)  
                        setFillType(0, null);
                    else if (obj == horizontalLabel) 
                        setFillType(6, null);
                    else if (obj == verticalLabel) 
                        setFillType(7, null);
                    else if (obj == patternLabel) 
                    {
                        // The file chooser is deferred with MiscAWT.invokeLater instead of being
                        // opened inside the combo box's event handler.
                        MiscAWT.invokeLater(new Runnable() 
                        {
                            public void run () 
                            {
                                chooseTexturePaintFile();
                            }
                        });
                    }
                }
            });

        return comboBox;
    }

    /**
     * A Color selects the color item. A GradientPaintExt selects horizontal when its x span is
     * larger than its y span, and vertical otherwise. Anything else, including null, selects the
     * file item. For example, start (0,0) and end (100,20) give dx 100 > dy 20, so horizontal;
     * equal spans of 50 and 50 give vertical.
     */
    protected void updateComboBox(Paint paint, LocalizedComboBox comboBox) 
    {
        boolean isLinearGradient = paint instanceof GradientPaintExt;
        boolean  isColorOrLinearGradient = paint instanceof Color || isLinearGradient;

        if (isColorOrLinearGradient) 
        {
            if (paint instanceof Color)
                comboBox.setSelectedItem(colorLabel);

            else if (isLinearGradient) 
            {
                GradientPaintExt gr = (GradientPaintExt)paint;

                Point2D start	= gr.getStart();
                Point2D end		= gr.getEnd();
                double dx = Math.abs(start.getX() - end.getX());
                double dy = Math.abs(start.getY() - end.getY());

                if(dx > dy)
                    comboBox.setSelectedItem(horizontalLabel);
                else
                    comboBox.setSelectedItem(verticalLabel);
            }
        } 
        else 
        {
            comboBox.setSelectedItem(patternLabel);
        }
    }
}
