/*
 * Builds the inspector's row of drawing-tool buttons and keeps their selected state in step with
 * the canvas. Button clicks, the canvas "mode" property, the frame's workspace-mode property, UI
 * preference changes and document switches all lead to updateControls, scheduled through
 * MiscAWT.invokeLater. updateDocumentEditor moves vcpModeListener from the previously tracked
 * editor's canvas to the current one, so only one canvas is watched at a time. The trailing
 * triangle button opens a lazily built popup menu of special object types that can be added to the
 * window.
 */
package com.t4l.wb;

import com.t4l.awt.InspectorComponent;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.resources.TriangleIcon;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBInspectorToolbar implements InspectorComponent
{
private static final long serialVersionUID = 1L;

ToolbarButton textButton;

ToolbarButton arrowButton;

ToolbarButton handButton;

ToolbarButton pencilButton;

ToolbarButton penButton;

ToolbarButton shapeButton;

ToolbarButton popupButton;

/**
 * Set on every click of any toolbar button except the arrow, the popup triangle included, so it
 * holds the most recently pressed non-arrow button.
 */
AbstractButton lastClickedPaintTool;

AbstractT4LToolbar toolRow;

/**
 * Shared by every listener in this class, so any mode, workspace, document or preference change
 * ends in the same recomputation of the selected button.
 */
Runnable updateControlsRunnable=new Runnable(){@Override public void run(){updateControls();} };

ActionListener actionListener=new ActionListener(){
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Arrow clicks leave lastClickedPaintTool unchanged, so switching back to the arrow keeps
		// the last drawing tool recorded.
		if(e.getSource()!=arrowButton)
			lastClickedPaintTool=(AbstractButton)e.getSource();
		
		MiscAWT.invokeLater(updateControlsRunnable);
	}
};

PropertyChangeListener vcpModeListener=new PropertyChangeListener(){
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// The same canvas fires other property events; only "mode" affects which button should
		// look selected.
		if("mode".equals(evt.getPropertyName()))
			MiscAWT.invokeLater(updateControlsRunnable);
	}
};

WebBlenderFrame window;

WBInspectorToolbar(final WebBlenderFrame window)
{
	this.window=window;
	arrowButton=window.actions.makeToolbarButton(window.actions.arrowTool,true,0,true);
	handButton=window.actions.makeToolbarButton(window.actions.handTool,true,0,true);
	pencilButton=window.actions.makeToolbarButton(window.actions.pencilTool,true,0,true);
	penButton=window.actions.makeToolbarButton(window.actions.polygonTool,true,0,true);
	shapeButton=window.actions.makeToolbarButton(window.actions.addShape,true,0,true);
	textButton=window.actions.makeToolbarButton(window.actions.addText,true,0,true);
	
	// Unlike the tool buttons, this one has no action behind it: an 8 by 8 east-pointing triangle
	// with empty text, handled by its own listener below.
	popupButton=new ToolbarButton(new TriangleIcon(SwingConstants.EAST,8,8),"");
	
	ToolbarButton[] buttons={arrowButton,handButton,pencilButton,penButton,
		shapeButton,textButton,popupButton};
	toolRow=new AbstractT4LToolbar(false);
	
	Border padding=new EmptyBorder(9,0,8,0);
	
	// With seven buttons, index 0 (arrow) passes 3,0 to toolRow.add, index 6 (popup) passes 0,3,
	// and the five between pass 0,0. Each button also gets the shared click listener and one
	// shared EmptyBorder of 9 pixels above and 8 below.
	for(int a=0;a<buttons.length;a++)
	{
		if(a==0)
			toolRow.add(buttons[a],3,0,true);
		else if(a==buttons.length-1)
			toolRow.add(buttons[a],0,3,true);
		else
			toolRow.add(buttons[a],0,0,true);
		
		buttons[a].addActionListener(actionListener);
		buttons[a].setBorder(padding);
	}
	
	// A document switch may change which canvas is current, so the mode listener has to be moved
	// before the selection is recomputed.
	window.getDocumentManager().addChangeListener(new ChangeListener(){
		@Override
		public void stateChanged(ChangeEvent e)
		{
			updateDocumentEditor();
		}
	});
	
	window.getRootPane().addPropertyChangeListener("ApplicationFrame.workspaceMode",new PropertyChangeListener(){
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			MiscAWT.invokeLater(updateControlsRunnable);
		}
	});
	
	// The listener is given the method name updateControls as a string, so that name and this
	// argument have to stay in agreement.
	UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<WBInspectorToolbar>(this,"updateControls"));
	
	popupButton.addActionListener(new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The menu is filled only on the first click; later clicks keep the existing items and
			// only refresh their text for the default Locale.
			if(popup.getComponentCount()==0)
			{
				WBSpecialObjectResourceObject.Type[] types=WBSpecialObjectResourceObject.Type.values();
				
				for(final WBSpecialObjectResourceObject.Type t : types)
				{
					// DIRECTORY is left out of the menu; each other type gets one item with a 20
					// by 20 icon drawn from the type.
					if(WBSpecialObjectResourceObject.Type.DIRECTORY.equals(t))
						continue;
					
					// One object per type is made when the menu is built and reused for every
					// later selection of that item.
					final WBSpecialObjectResourceObject k=new WBSpecialObjectResourceObject(null,t,0);
					
					LocalizedMenuItem i=new LocalizedMenuItem(t.string.getKey());
					BufferedImage img=t.getImage(new Dimension(20,20));
					i.setIcon(new ImageIcon(img));
					i.addActionListener(new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent e)
						{
							k.createVisualMember(window,null);
						}
					});
					popup.add(i);
				}
			}
			else
				Localization.update(popup,Locale.getDefault());
			
			// The popup button's bottom-left corner, converted into toolRow coordinates, places
			// the menu directly below the button.
			Point p=SwingUtilities.convertPoint(popupButton,0,popupButton.getHeight(),toolRow);
			popup.show(toolRow,p.x,p.y);
		}
		
		// Belongs to this listener instance: it starts empty and is populated on the first click.
		JPopupMenu popup=new JPopupMenu();
	});
	
	UIPreference.addChangeListener(new WeaklyReferencedChangeListener<WBInspectorToolbar>(this){
		@Override
		public void stateChanged(WBInspectorToolbar t, ChangeEvent e)
		{
			t.updatePopupVisibility();
		}
	});
	// Applies the visibility once now; the weakly referenced listener above repeats it whenever UI
	// preferences change.
	updatePopupVisibility();
}

protected void updatePopupVisibility()
{
	// Touch screens hide the button by default, but a stored "InspectorToolbar.popupVisible"
	// roaming preference overrides that default either way.
	boolean visible=!UIPreference.isTouchScreen();
	visible=PreferenceManager.roaming.getBoolean("InspectorToolbar.popupVisible",visible);
	popupButton.setVisible(visible);
}

/**
 * Held weakly, so the toolbar does not keep a closed editor reachable just to unhook its listener.
 */
WeakReference<DocumentEditor> lastEditorRef=null;

private void updateDocumentEditor()
{
	DocumentEditor docEditor=window.getDocumentEditor();
	
	// If the earlier editor has been collected, get() yields null and the removal step below is
	// skipped.
	DocumentEditor lastEditor=lastEditorRef==null?null:lastEditorRef.get();
	
	// Returning early when the editor is unchanged keeps the listener from being added to the same
	// canvas twice.
	if(lastEditor==docEditor)
		return;
	
	if(lastEditor!=null)
	{
		VisualCanvasPanel vcp=lastEditor.getVisualCanvasPanel();
		vcp.removePropertyChangeListener(vcpModeListener);
	}
	
	if(docEditor!=null)
	{
		VisualCanvasPanel vcp=docEditor.getVisualCanvasPanel();
		vcp.addPropertyChangeListener(vcpModeListener);
	}
	
	lastEditorRef=docEditor==null?null:new WeakReference<DocumentEditor>(docEditor);
	
	MiscAWT.invokeLater(updateControlsRunnable);
}

@Override
public boolean populate(InspectorLayout layout)
{
	layout.addLabel(new LocalizedString.Basic("WebBlender.inspectorToolsHeader"));
	layout.addRow(toolRow,0,true);
	
	return true;
}

/**
 * Selects the tool button that matches the current mode of the visual canvas.
 */
private void updateControls()
{
	VisualCanvasPanel vcp=window.getVisualCanvasPanel();
	
	// When there is no canvas, every button is deselected; textButton is never left selected by
	// this method.
	shapeButton.setSelected(vcp!=null && vcp.getMode()==VisualCanvasPanel.SHAPE_MODE);
	pencilButton.setSelected(vcp!=null && vcp.getMode()==VisualCanvasPanel.FREEHAND_MODE);
	penButton.setSelected(vcp!=null && vcp.getMode()==VisualCanvasPanel.POLYGON_MODE);
	arrowButton.setSelected(vcp!=null && vcp.getMode()==VisualCanvasPanel.DEFAULT_MODE);
	handButton.setSelected(vcp!=null && vcp.getMode()==VisualCanvasPanel.MOVE_MODE);
	textButton.setSelected(false);
}
}
