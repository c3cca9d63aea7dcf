/*
 * Keeps four kinds of canvas handles (shape nodes, scaling, animation paths and paint) switchable
 * from paired checkboxes and menu items, with the canvas controls objects holding the real state.
 * A click in either widget flips the matching controls object, and updateComponents then copies
 * every controls object's state back into all eight widgets, which keeps each pair in step. The
 * constructor registers this instance on the root pane for get and seeds the menu items from
 * roaming preferences. On each document change it also subscribes to the current canvas's
 * controls, so that changes there trigger updateComponents as well.
 */
package com.t4l.wb.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBHandleEditor extends Editor
{
	public int getEditingPanelAlignment() { return 3; }

	/**
	 * All eight widgets share this listener. The event source picks which controls object to
	 * switch, and each checkbox and its menu item target the same one.
	 */
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			
			if (e.getSource() == nodeCheckbox)
			{
				VisualShapeControls.get(vcp).setActive(nodeCheckbox.isSelected());
			}
			else if (e.getSource() == nodeMenuItem)
			{
				VisualShapeControls.get(vcp).setActive(nodeMenuItem.isSelected());
			}
			else if (e.getSource() == animationCheckbox)
			{
				VisualPathControls.get(vcp).setActive(animationCheckbox.isSelected());
			}
			else if (e.getSource() == animationMenuItem)
			{
				VisualPathControls.get(vcp).setActive(animationMenuItem.isSelected());
			}
			else if (e.getSource() == paintCheckbox)
			{
				VisualPaintControls.get(vcp).setActive(paintCheckbox.isSelected());
			}
			else if (e.getSource() == paintMenuItem)
			{
				VisualPaintControls.get(vcp).setActive(paintMenuItem.isSelected());
			}
			else if (e.getSource() == scalingCheckbox)
			{
				VisualTransformControls vtc = (VisualTransformControls)VisualComponentControls.get(vcp, VisualTransformControls.class);
				vtc.setActive(scalingCheckbox.isSelected());
			}
			else if (e.getSource() == scalingMenuItem)
			{
				VisualTransformControls vtc = (VisualTransformControls)VisualComponentControls.get(vcp, VisualTransformControls.class);
				vtc.setActive(scalingMenuItem.isSelected());
			}
			// Repaints so handles appear or vanish at once, then resyncs every widget from the
			// controls, which also mirrors this click into the partner widget.
			vcp.repaint();
			updateComponents();
		}
	};
	
	/**
	 * Returns the instance the constructor stored under the "WBHandleEditor" client property, or
	 * null if none was built for this frame.
	 */
	public static WBHandleEditor get(ApplicationFrame appFrame)
	{
		return (WBHandleEditor)appFrame.getRootPane().getClientProperty("WBHandleEditor");
	}
	
	ChangeListener changeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			updateComponents();
		}
	};
	
	public UpdateModel createUpdateModel()
	{
		return null;
	}
	
	public WBHandleEditor(ApplicationFrame appFrame, boolean includeCheckboxes)
	{
		super(appFrame);
		// Stored so other code holding only the frame can reach this editor through get.
		appFrame.getRootPane().putClientProperty("WBHandleEditor", this);
		
		this.includeCheckboxes = includeCheckboxes;
		nodeCheckbox.addActionListener(actionListener);
		scalingCheckbox.addActionListener(actionListener);
		animationCheckbox.addActionListener(actionListener);
		paintCheckbox.addActionListener(actionListener);
		nodeMenuItem.addActionListener(actionListener);
		scalingMenuItem.addActionListener(actionListener);
		animationMenuItem.addActionListener(actionListener);
		paintMenuItem.addActionListener(actionListener);
		
		// Runs on each document change and subscribes changeListener to the four controls objects
		// of whatever canvas panel the frame holds at that moment, skipping the step when there is
		// none.
		appFrame.getDocumentManager().addChangeListener
			(
				new ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						VisualCanvasPanel vcp = WBHandleEditor.this.appFrame.getVisualCanvasPanel();
						if (vcp != null)
						{
							VisualShapeControls.get(vcp).addChangeListener(changeListener);
							VisualPathControls.get(vcp).addChangeListener(changeListener);
							VisualPaintControls.get(vcp).addChangeListener(changeListener);

							VisualTransformControls vtc = (VisualTransformControls)VisualComponentControls.get(vcp, VisualTransformControls.class);
							vtc.addChangeListener(changeListener);
						}
					}
				}
			);
		
		// Initial ticks come from roaming preferences. With no stored value, node, scaling and
		// animation handles default on and paint handles off. The checkboxes are not seeded here
		// and get their state from updateComponents.
		nodeMenuItem.setSelected(PreferenceManager.roaming.getBoolean(ApplicationFrame.PREF_KEY_NODE_HANDLES, true));
		paintMenuItem.setSelected(PreferenceManager.roaming.getBoolean(ApplicationFrame.PREF_KEY_FILL_HANDLES, false));
		scalingMenuItem.setSelected(PreferenceManager.roaming.getBoolean(ApplicationFrame.PREF_KEY_TRANSFORM_HANDLES, true));
		animationMenuItem.setSelected(PreferenceManager.roaming.getBoolean(ApplicationFrame.PREF_KEY_ANIMATION_HANDLES, true));
	}
	
	/**
	 * Fixed at construction. When false, addToInspector adds nothing and getComponents gives a
	 * single empty row, while the menu items still work.
	 */
	final boolean includeCheckboxes;
	LocalizedCheckBox nodeCheckbox = new LocalizedCheckBox("HandleEditor.nodeHandles");
	LocalizedCheckBox scalingCheckbox = new LocalizedCheckBox("HandleEditor.scalingHandles");
	LocalizedCheckBox animationCheckbox = new LocalizedCheckBox("HandleEditor.animationHandles");
	LocalizedCheckBox paintCheckbox = new LocalizedCheckBox("HandleEditor.paintHandles");
	LocalizedCheckBoxMenuItem nodeMenuItem = new LocalizedCheckBoxMenuItem("HandleEditor.nodeHandles");
	LocalizedCheckBoxMenuItem scalingMenuItem = new LocalizedCheckBoxMenuItem("HandleEditor.scalingHandles");
	LocalizedCheckBoxMenuItem animationMenuItem = new LocalizedCheckBoxMenuItem("HandleEditor.animationHandles");
	LocalizedCheckBoxMenuItem paintMenuItem = new LocalizedCheckBoxMenuItem("HandleEditor.paintHandles");
	
	public boolean acceptsObject(DocumentNode n)
	{
		return true;
	}
	
	public boolean addToInspector(InspectorLayout layout)
	{
		if (!includeCheckboxes)
		{
			return false;
		}
		layout.addRow(nodeCheckbox, 2, true);
		layout.addRow(scalingCheckbox, 2, true);
		layout.addRow(animationCheckbox, 2, true);
		layout.addRow(paintCheckbox, 2, true);
		return true;
	}
	
	public JComponent[][] getComponents()
	{
		if (!includeCheckboxes)
		{
			return new JComponent[][] { { } };
		}
		else
		{
			return new JComponent[][]
			{
				{ nodeCheckbox },
				{ scalingCheckbox },
				{ animationCheckbox },
				{ paintCheckbox }
			};
		}
	}
	
	public boolean acceptsSelection()
	{
		return true;
	}
	
	public void updateComponents()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		
		// previewMode is false when there is no canvas panel; a missing controls object counts as
		// inactive.
		boolean previewMode = (vcp == null) ? false : (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE);

		VisualTransformControls vtc = (VisualTransformControls)VisualComponentControls.get(vcp, VisualTransformControls.class);
		boolean transformActive = (vtc == null) ? false : vtc.isActive();

		VisualPathControls pathControls = VisualPathControls.get(vcp);
		boolean pathActive = (pathControls == null) ? false : pathControls.isActive();

		VisualPaintControls paintControls = VisualPaintControls.get(vcp);
		boolean paintActive = (paintControls == null) ? false : paintControls.isActive();

		VisualShapeControls shapeControls = VisualShapeControls.get(vcp);
		boolean shapeActive = (shapeControls == null) ? false : shapeControls.isActive();

		// In playback every widget shows unticked and is disabled, but the controls keep their own
		// active flags, so the next update after playback restores the earlier ticks.
		animationMenuItem.setSelected(!previewMode && pathActive);
		paintMenuItem.setSelected(!previewMode && paintActive);
		nodeMenuItem.setSelected(!previewMode && shapeActive);
		scalingMenuItem.setSelected(!previewMode && transformActive);

		animationCheckbox.setSelected(!previewMode && pathActive);
		paintCheckbox.setSelected(!previewMode && paintActive);
		nodeCheckbox.setSelected(!previewMode && shapeActive);
		scalingCheckbox.setSelected(!previewMode && transformActive);

		animationMenuItem.setEnabled(!previewMode);
		paintMenuItem.setEnabled(!previewMode);
		nodeMenuItem.setEnabled(!previewMode);
		scalingMenuItem.setEnabled(!previewMode);

		animationCheckbox.setEnabled(!previewMode);
		paintCheckbox.setEnabled(!previewMode);
		nodeCheckbox.setEnabled(!previewMode);
		scalingCheckbox.setEnabled(!previewMode);
	}
	
	public JMenuItem[] getMenuItems()
	{
		return new JMenuItem[]
		{
			nodeMenuItem,
			scalingMenuItem,
			animationMenuItem,
			paintMenuItem
		};
    }
}
