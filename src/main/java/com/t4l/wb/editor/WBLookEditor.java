/*
 * Shows the available looks as a scrollable grid of 50-pixel thumbnails, three per row with two
 * rows visible, next to a checkbox that turns the current look on or off for the selected images.
 * Clicking a thumbnail applies that look's border, mask, transform, effect and edge through
 * setLook. The checkbox sets the matching "-active" properties through setProperties.
 * updateComponents works the other way: it reads the selected image's default look and sets the
 * checkbox and list to match. The adjusting counter is shared between the two directions so that
 * those programmatic list changes are not applied back as a new look.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.editor.LookEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.raster.looks.Look;
import com.t4l.swing.TooltippedJList;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WBLookEditor extends LookEditor {
	static float BORDER_MAX = 10;
	static float BEVEL_MAX = 10;
	static float EDGE_MAX = 20;
	static float SHADOW_MAX = 20;
	static float REFLECTION_MAX = 20;
	static float SHADOW_OFFSET_MAX = 100;

	protected static final ImageIcon SHADOW_DROP_ICON = new ImageIcon(
			Tech4Learning.class.getResource("editor/gui/resources/shadow_drop.png"));
	protected static final ImageIcon SHADOW_REFLECTION_ICON = new ImageIcon(
			Tech4Learning.class.getResource("editor/gui/resources/shadow_reflection.png"));
	protected static final ImageIcon SHADOW_PERSPECTIVE_ICON = new ImageIcon(
			Tech4Learning.class.getResource("editor/gui/resources/shadow_perspective.png"));

	/**
	 * Above zero while updateComponents is changing the list selection; the selection listener
	 * ignores events during that time.
	 */
	int adjusting = 0;

	LocalizedCheckBox checkBox = new LocalizedCheckBox("WebBlender.lookEditor.lookLabel");
	JList list;
	JScrollPane scrollPane;

	public WBLookEditor(WebBlenderFrame appFrame) {
		super(appFrame);
		
		final int squareCellPixels = 50;
		final int cellHeight = squareCellPixels, cellWidth = squareCellPixels;
		final int numLooks = looks.size();
		final int numCols = 3;
		// Rounds up so a partial last row still counts, e.g. 7 looks gives ceil(7/3.0) = 3 rows.
		final int numRows = (int)Math.ceil(numLooks/(double)numCols);
		final int numVisibleRows = 2;
	
		// With no looks the constructor stops here, leaving list and scrollPane null and skipping
		// the locale update at the end.
		if (1 > numLooks) {	
			return;
		}
		
	    list = new TooltippedJList(looks);
	    list.setCellRenderer(new LookRenderer(squareCellPixels));
	    
	    list.setFixedCellHeight(cellHeight);
		list.setFixedCellWidth(cellWidth);
	    list.setVisibleRowCount(numRows);
	    list.setLayoutOrientation(JList.HORIZONTAL_WRAP); 
	    // Passes each look through the renderer once, unselected and unfocused, before the list is
	    // placed in its scroll pane.
	    for (int o = 0; o < looks.size(); o++) {
	    	Look l = (Look) looks.get(o);
	    	 list.getCellRenderer().getListCellRendererComponent(list, l, o, false, false);
	    }
	    scrollPane = new JScrollPane(list);
	    list.setBackground(Color.white);
	    list.setOpaque(true);
	    scrollPane.setBackground(Color.white);
	    scrollPane.setOpaque(true);
	    
	    
	    // Fixes the viewport at 150 by 100 pixels (three cells across, two down), so any further
	    // rows are reached by scrolling.
	    Dimension desiredSize = new Dimension(cellWidth * numCols, cellHeight * numVisibleRows);
	    scrollPane.setMinimumSize(desiredSize);
	    scrollPane.setMaximumSize(desiredSize);
	    scrollPane.setPreferredSize(desiredSize);
		
	    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    list.addListSelectionListener(new ListSelectionListener() {
	    	/** Saving last object is necessary because when setLook
	    	  * is notified of the change, it tells the selection
	    	  * model to clear the selection, causing this method to
	    	  * be called again with value == null. */
	    	Look lastSelectedValue = null;
	    	
	    	public void valueChanged(ListSelectionEvent e) {
	    		Look value = (Look)WBLookEditor.this.list.getSelectedValue();
				try {
					if (adjusting > 0) return;
					// Null events from cleared selections are skipped, and a look equivalent to
					// the last one seen is not applied again.
					if (value != null && !value.isEquivalentTo(lastSelectedValue)) {
						String[] attrsToConsider = new String[] {"border", "mask", "transform", "effect", "edge"};
			    		setLook(value, attrsToConsider, null);
			    	}
				} finally {
					// Runs even when the event is ignored, so the remembered value always follows
					// the list's actual selection.
					lastSelectedValue = value;
				}
	    	}
	    });
		
		// Maps the list's copy key binding to the application frame's copy, in place of the list's
		// own copy behaviour.
		list.getActionMap().put("copy", new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				WBLookEditor.this.appFrame.copy();
		   }
		 });
	    
		checkBox.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// All five flags take the checkbox state, so unchecking switches every part of the
        		// look off in one setProperties call.
        		Hashtable properties = new Hashtable();
        		Boolean active = new Boolean(checkBox.isSelected());
        		properties.put("border-active", active);
        		properties.put("mask-active", active);
        		properties.put("edge-active", active);
        		properties.put("transform-perspective-active", active);
        		properties.put("effect-active", active);
        		// When switching on, a look is applied only if the re-activated look matches a
        		// list entry; otherwise the first look in the list is used.
        		if (active.booleanValue()) {
        			// turning looks back on
        			Look currentLook = getLook(VisualMember.MouseState.DEFAULT);
        			if (currentLook == null) {
        				setLook((Look)list.getModel().getElementAt(0), null);
        				return;
        			}
        			Look memberLook = (Look)currentLook.clone();
        			memberLook.getBorder().setActive(true);
        			memberLook.getEdge().setActive(true);
        			memberLook.getEffect().setActive(true);
        			boolean hit = false;
        			// Matches on border, edge and effect only; the loop stops at the first match.
        			for (int i = 0; i < list.getModel().getSize() && !hit; i++) {
        				Look recentLook = (Look)list.getModel().getElementAt(i);
        				if (memberLook.getBorder().equals(recentLook.getBorder()) &&
        					memberLook.getEdge().equals(recentLook.getEdge()) &&
        					memberLook.getEffect().equals(recentLook.getEffect()))
        					hit = true;
        			}
        			if (!hit) {
        				Look recentLook = (Look)list.getModel().getElementAt(0);
        				setLook(recentLook, null);
        				return;
        			}
        		}
        		setProperties(properties, null, false);
	        }
        });
		
		updateEditorLocale(null);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return accepts(obj);
	}
	
	public static boolean accepts(DocumentNode n) {
		return n instanceof VisualImage;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] {{checkBox, scrollPane}};
	}
	
	
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * Selects the first list entry whose border, mask and edge equal the current look's. Nothing
	 * stays selected when the checkbox is off or no entry matches.
	 */
	public void updateComponents() {
		adjusting++;
		try {
			Look l = getLook(VisualMember.MouseState.DEFAULT);
			// Checked when any of border, mask or edge is active; the effect flag plays no part
			// here.
			checkBox.setSelected(l != null && (l.getBorder().isActive() || l.getMask().isActive() || l.getEdge().isActive()));
			list.getSelectionModel().clearSelection();
			if (!checkBox.isSelected()) return;
			
			for (int i = 0; i < looks.size(); i++) {
				Look recentLook = (Look)looks.get(i); 

				if (l.getBorder().equals(recentLook.getBorder()) &&
					l.getMask().equals(recentLook.getMask()) &&
					l.getEdge().equals(recentLook.getEdge())) {
					list.setSelectedIndex(i);
			        return;
				}
			}
		}
		finally {
			adjusting--;
		}
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		scrollPane.setToolTipText(Strings.getDefaultStrings().get("WebBlender.lookEditor.lookListTip"));
	}
}
