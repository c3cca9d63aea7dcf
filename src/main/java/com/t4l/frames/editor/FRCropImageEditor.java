/*
 * Drives image cropping from an inspector row and two object-menu items. Two SelectableAction
 * instances each hold a plain flag: toggleCroppingAction for whether a crop exists and
 * toggleEditCroppingAction for whether crop editing is on. The check box, toggle button and menu
 * items are built on these actions, and their listeners copy each control's state into the
 * matching flag. updateComponents pushes the editor's hasCropping and isCropping state back into
 * the controls while adjustingControls is set, so that the listeners skip those programmatic
 * changes.
 */
package com.t4l.frames.editor;

import com.t4l.editor.CropImageEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;

/**
 * Inspector content pane for cropping images.
 */
public class FRCropImageEditor extends CropImageEditor{
	
	
	FRWindow frw;
	/**
	 * Indicator whether components are currently being adjusted by method.
	 */
	private boolean adjustingControls = false;

	/**
	 * Creates a new FRCropImageEditor.
	 */
	public FRCropImageEditor(FRWindow f) {
		super(f);
		this.frw=f;
		// Field initializers, including the actions and controls, run after super(f) returns and
		// before this line, so every control exists when its listener is attached here.
		installListeners();
	}
	
	/**
	 * When the flag is cleared, the crop is removed through setCropping(null, null). When it is
	 * set, the edit flag is also set and the edit action runs, so turning cropping on goes
	 * straight into edit mode.
	 */
	SelectableAction toggleCroppingAction = new SelectableAction() {
		public void actionPerformed(final ActionEvent e) {
				
				
	                if (!isSelected()) {
	                    setCropping(null, null);
	                } else {
	                	toggleEditCroppingAction.setSelected(true);
	                	toggleEditCroppingAction.actionPerformed(e);
	                }
	            }
				
				
			
		};
	
	/**
	 * Passes only its own flag to setCropping, so this one action serves both entering and leaving
	 * edit mode.
	 */
	SelectableAction toggleEditCroppingAction = new SelectableAction() {
		public void actionPerformed(final ActionEvent e) {
			
			
                setCropping(isSelected());
            }
			
			
		
	};
	
	/**
	 * Crop menu item.
	 */
	LocalizedCheckBoxMenuItem croppingMenuItem = new LocalizedCheckBoxMenuItem(toggleCroppingAction, "CropImageEditor.CropMenuItem");
    LocalizedCheckBoxMenuItem croppingEditMenuItem = new LocalizedCheckBoxMenuItem(toggleEditCroppingAction,
            "CropImageEditor.CropEditMenuItem");
	LocalizedCheckBox cropCheckBox = new LocalizedCheckBox(toggleCroppingAction, "CropImageEditor.CropMaskCB");
    LocalizedToggleButton editButton = new LocalizedToggleButton(toggleEditCroppingAction,
            "CropImageEditor.CropEditButton");

	private void installListeners() {
		// An item listener fires on setSelected as well as on clicks, so it needs the
		// adjustingControls guard to ignore the sync done in updateComponents.
		editButton.addItemListener(new ItemListener() {

			
			public void itemStateChanged(ItemEvent e) {
				if (adjustingControls)
					return;
				toggleEditCroppingAction.setSelected(editButton.isSelected());
				
			}
			
		});
		
		// The listeners only update the flags, and each returns early while the controls are being
		// synced.
		cropCheckBox.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls)
					return;
					toggleCroppingAction.setSelected(cropCheckBox.isSelected());
				
				
			}

			
		});

		croppingMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls)
					return;
					toggleCroppingAction.setSelected(croppingMenuItem.isSelected());
					
				
			}

			
		});

        croppingEditMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (adjustingControls)
                    return;
                toggleEditCroppingAction.setSelected(croppingEditMenuItem
                        .isSelected());

            }

        });
	}
	
	
	
	

	/**
	 * Rejects clip art groups and images that were clip art.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualGroup && ((VisualGroup) obj).isClipArt())
			return false;
		if (obj instanceof VisualImage && ((VisualImage) obj).wasClipart())
			return false;
		
		return super.acceptsObject(obj);
	}

	/**
	 * Returns the main components.
	 */
	public JComponent[][] getComponents() {

		// Gives one row: the crop check box, an empty JLabel as the middle cell, then the edit
		// toggle button.
		return new JComponent[][] { { cropCheckBox, new JLabel(),editButton} };
	}


	/**
	 * Syncs the components and menu items with the current cropping state.
	 */
	public void updateComponents() {
		// Without this guard, the editButton item listener would fire on the next line and write
		// the flag back into toggleEditCroppingAction.
		adjustingControls = true;
		
		editButton.setSelected(isCropping());
		cropCheckBox.setSelected(hasCropping());
		
		
		
		adjustingControls = false;
		// Runs after the guard is cleared; setSelected on the menu items fires item events, not
		// action events, so their action listeners stay quiet.
		updateMenuItems();
	
	}

	/**
	 * Updates the object menu with the cropping items.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		
		// A separator goes in only when the menu already has items, so the crop items never start
		// with a blank separator.
		if (objectMenu.getItemCount() > 0){
			objectMenu.addSeparator();
		}
		
		updateMenuItems();
        objectMenu.add(croppingMenuItem);
        objectMenu.add(croppingEditMenuItem);
        
	}
	
	private void updateMenuItems(){
		
		croppingMenuItem.setSelected(hasCropping());
		croppingEditMenuItem.setSelected(isCropping());
		
	}
	
	
	/**
	 * The selection is a bare boolean: setSelected fires no events and does not touch any
	 * component.
	 */
	abstract class SelectableAction extends AbstractAction{
		
		private boolean selected = false;
		
		void setSelected(boolean selected){
			
			this.selected = selected;
		}
		
		boolean isSelected(){
			
			return selected;
		}
		
		
	}
	

	

}
