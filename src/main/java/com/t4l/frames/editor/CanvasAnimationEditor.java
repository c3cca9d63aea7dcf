/*
 * Edits the pan-and-zoom animation of the selected visual canvas from the inspector. A check box
 * turns the animation on or off for every selected canvas through an undoable action. An Edit
 * button puts the canvas panel into pan-and-zoom mode and opens a detailed panel with on/off and
 * in/out choices and a small live preview. Rectangles dragged in the canvas panel are kept as a
 * transient value on the current canvas. Each radio change runs updatePreview, which first posts a
 * ChangeCanvasAnimationAction if the canvas's animation differs from the controls and then
 * rebuilds the preview. Two adjusting counters, one on the editor and one on the panel, stop the
 * code's own control updates from posting actions.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.TrivialAnimation;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.swing.AnimationPanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.text.effects.CanvasAnimationEffectAnimation;
import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Accepts only plain visual canvases and offers both the pan-and-zoom workspace mode and the
 * default mode.
 */
public class CanvasAnimationEditor extends Editor {
	
	/**
	 * Built as the last step of the constructor; changeListener and rectangleChangeListener
	 * dereference it, so they rely on no event reaching them before then.
	 */
	DetailedPanel detailedPanel = null;
	
	private final LocalizedCheckBox animateCheckBox = new LocalizedCheckBox("CanvasAnimationEditor.Animate");
	private final LocalizedButton editButton = new LocalizedButton("CanvasAnimationEditor.Edit");
	/**
	 * Field initializers run in textual order, so this must stay below the check box and button or
	 * it would receive nulls.
	 */
	JComponent row = Editor.createAlignedPanel ( animateCheckBox, editButton );
	
	public CanvasAnimationEditor (FRWindow w) {
	
		super(w, w.getInspector(), 
			new ScrollablePreview.WorkspaceMode[] {
					VisualCanvasPanel.PAN_AND_ZOOM_MODE,
					ScrollablePreview.DEFAULT_MODE } );

		animateCheckBox.setToolTipText(Strings.Get("Frames.panZoomCheckboxTip"));
		editButton.setToolTipText(Strings.Get("Frames.panZoomEditTip"));
		
		animateCheckBox.addItemListener(
			new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// updateComponents sets the check box itself; without this guard that refresh
					// would post a SetAnimationActiveAction for a value the canvas already has.
					if (adjusting > 0)
						return;
					setAnimationActive(animateCheckBox.isSelected());
				}
			});
		
		editButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The workspace mode is switched first so that the pan-and-zoom listener
						// is the one in use before this editor subscribes to its rectangle
						// changes.
						appFrame.getVisualCanvasPanel().setMode(VisualCanvasPanel.PAN_AND_ZOOM_MODE);
						appFrame.getVisualCanvasPanel().panAndZoomListener.addPropertyChangeListener(rectangleChangeListener);
						showSubpanel (detailedPanel, "CanvasAnimationEditor.Animate");;
					}
				});
		
		detailedPanel = new DetailedPanel();
	}

	/**
	 * Registers the two action classes that change canvas animation state with the default update
	 * model.
	 */
	public Editor.UpdateModel createUpdateModel() {
		return new Editor.DefaultUpdateModel(this, new Class[] {
				SetAnimationActiveAction.class,
				ChangeCanvasAnimationAction.class
		});
	}
	
	public boolean acceptsObject(DocumentNode obj) {
		// A TransitionCanvas is also a VisualCanvas, so it has to be excluded explicitly.
		return obj instanceof VisualCanvas && !(obj instanceof TransitionCanvas);
	}

	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow (row, 0, true);
		return true;
	}
	
	public JComponent[][] getComponents() {
		return new JComponent[][] {
				{ row }
		};
	}
	
	public boolean acceptsSelection() {
		// In capture mode the editor stays out of the inspector; otherwise every selected object
		// must pass acceptsObject.
		if (appFrame.isCaptureMode())
			return false;
		return acceptsAllObjects(appFrame.getSelectionModel().getSelection(), true);
	}

	/**
	 * The check box mirrors only the first selected canvas, so with several canvases whose states
	 * differ it shows the first one's flag.
	 */
	public void updateComponents() {
		DocumentNode [] selection = getSelection();
		adjusting++;
		if (selection.length > 0 && selection[0] instanceof VisualCanvas) {
			VisualCanvas canvas = (VisualCanvas)selection[0];
			animateCheckBox.setSelected(canvas.isCanvasAnimationActive());
		}
		adjusting--;
		// Runs after the editor counter is released, because the panel guards its own updates with
		// its own counter.
		detailedPanel.load();
	}
	
	/**
	 * Sets the animation-active flag on several canvases at once and creates a default zoom-in
	 * animation for any canvas that has none.
	 */
	public static class SetAnimationActiveAction extends AsynchronousAction {
		private static final long serialVersionUID = 1L;
		boolean active;
		/**
		 * Keyed by canvas ID; filled only on the first doWork, so a redo keeps the flags from
		 * before the very first run and undo restores those.
		 */
		Map<Long,Boolean> oldValues;
		
		public SetAnimationActiveAction (
				InitiatingActionContext context,
				VisualCanvas [] canvases,
				boolean active) throws LockedException {
			super(context, canvases);
			this.active = active;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			DocumentNode [] objects = getChangedObjects(context);
			
			if (oldValues == null) {
				oldValues = new Hashtable<Long,Boolean>();
				for (int i = 0; i < objects.length; i++) {
					VisualCanvas c = (VisualCanvas)objects[i];
					oldValues.put(c.getID(), c.isCanvasAnimationActive());
				}
			}
			for (int i = 0; i < objects.length; i++) {
				VisualCanvas c = (VisualCanvas)objects[i];
				// A canvas without an animation gets a zoom-in toward the default zoom rectangle,
				// sized to the canvas, before the flag is turned on.
				if (!c.hasCanvasAnimation()) {
					SerializableRectangle2D defaultTarget = new SerializableRectangle2D(BasicCanvasEffects.DEFAULT_ZOOM_RECTANGLE);
					c.setCanvasAnimation(new ManagedCanvasAnimation (
								c.getWidth(), c.getHeight(),
								BasicCanvasEffects.ZOOM,
								BasicCanvasEffects.IN,
								defaultTarget));
				}
				c.setCanvasAnimationActive(active);
			}
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			DocumentNode [] objects = getChangedObjects(context);
			for (int i = 0; i < objects.length; i++) {
				VisualCanvas c = (VisualCanvas)objects[i];
				// Restores only the flag; an animation created by doWork stays on the canvas after
				// undo.
				c.setCanvasAnimationActive(oldValues.get(c.getID()));
			}
		}

		/**
		 * Returning false keeps each toggle a separate undo step.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}
	}
	
	public void setAnimationActive(boolean active) {
		// Only the VisualCanvas instances in the selection are changed; a LockedException is
		// logged and no canvas changes.
		VisualCanvas [] selection = getSelectionModel().getSelection(VisualCanvas.class);
		try {
			SetAnimationActiveAction setAnimationActiveAction = 
				new SetAnimationActiveAction(
					appFrame.getDocumentEditor().getActionManager().newActionContext(),
					selection,
					active);
			appFrame.getActionManager().perform(setAnimationActiveAction);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}        	
	}
	
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Runs for every change event of the four radio buttons; it updates the enabled state
			// from onButton and then calls updatePreview, which may post an action.
			MiscAWT.setEnabled(detailedPanel, detailedPanel.onButton.isSelected(), 
					new Component[] {
						detailedPanel.animateLabel,
						detailedPanel.onButton,
						detailedPanel.offButton });
			detailedPanel.updatePreview();				
		}
	};
	
	/**
	 * Incremented around code that sets the check box so its item listener ignores those changes.
	 */
	int adjusting = 0;
	
	/**
	 * Key of the transient, per-canvas value holding the rectangle chosen in pan-and-zoom mode.
	 */
	static final String CURRENT_TARGET = "CanvasAnimationEditor.CurrentTarget";
	
	PropertyChangeListener rectangleChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			// load pushes a rectangle into the pan-and-zoom listener inside the panel's counter;
			// this check keeps that echo from being treated as a user edit.
			if (detailedPanel.adjusting > 0)
				return;
			Rectangle2D targetRectangle = (Rectangle2D)e.getNewValue();
			VisualCanvas canvas = appFrame.getCanvas();
			if (canvas != null) {
				canvas.setTransientValue(CURRENT_TARGET, targetRectangle);
				// Dragging a rectangle on an inactive canvas selects onButton. Inside the counter,
				// applyEffect returns at once, so the action is posted by the updatePreview call
				// below with the new rectangle.
				if (!canvas.isCanvasAnimationActive()) {
					detailedPanel.adjusting++;
					try {
						detailedPanel.onButton.setSelected(true);
					} finally {
						detailedPanel.adjusting--;
					}
				}
			}
			if (detailedPanel.isShowing())
				detailedPanel.updatePreview();
			appFrame.getVisualCanvasPanel().repaint();
		}
	};
	
	/**
	 * Replaces the active flag and the animation of a single canvas and records the previous pair
	 * for undo.
	 */
	public static class ChangeCanvasAnimationAction extends AsynchronousAction {
		private final ManagedCanvasAnimation animation;
		private final boolean animationActive;
		public boolean oldAnimationActive;
		public ManagedCanvasAnimation oldAnimation;
		
		public ChangeCanvasAnimationAction (
				InitiatingActionContext context,
				VisualCanvas vc,
				boolean animationActive,
				ManagedCanvasAnimation animation)
			throws LockedException {
			super(context, new DocumentNode[] { vc });
			this.animationActive = animationActive;
			this.animation = animation;
		}
		
		public boolean isVisual(ActionContext context) {
			return false;
		}
		
		protected void doWork(ActionContext context, TaskDescription taskDescription)
				throws Exception {
			VisualCanvas vc = (VisualCanvas)getChangedObjects(context)[0];
			// The previous values are read on every doWork, so they are the state just before each
			// run.
			oldAnimationActive = vc.isCanvasAnimationActive();
			oldAnimation = vc.getCanvasAnimation();
			vc.setCanvasAnimationActive(animationActive);
			vc.setCanvasAnimation(animation);
		}
		
		protected void undoWork(ActionContext context, TaskDescription taskDescription)
				throws Exception {
			VisualCanvas vc = (VisualCanvas)getChangedObjects(context)[0];
			vc.setCanvasAnimationActive(oldAnimationActive);
			vc.setCanvasAnimation(oldAnimation);
		}
		
		/**
		 * Returning false keeps each change a separate undo step.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}
	}

	/**
	 * Detailed pan-and-zoom controls plus a preview; it reads and writes the current canvas of the
	 * window, not the selection.
	 */
	protected class DetailedPanel extends JPanel
	{
		int adjusting = 0;

		/**
		 * Copies the canvas state into the radio buttons under the counter, so the change events,
		 * and the updatePreview called here, build only a preview and post no action.
		 */
		public void load()
		{
			if (appFrame.getCanvas() == null)
				return;
			adjusting++;
			boolean enabled = appFrame.getCanvas().isCanvasAnimationActive();
			boolean zoomOut = false;
			Rectangle2D target = null;

			ManagedCanvasAnimation a = appFrame.getCanvas().getCanvasAnimation();
			if (a != null) {
				// Only the OUT option selects outButton; any other option, including a missing
				// animation, selects inButton.
				zoomOut = StringUtils.equals(a.getOption(), BasicCanvasEffects.OUT);
				// Data that is not a Rectangle2D leaves the target null, and that null is also
				// written to the transient value and the listener.
				if (a.getData() instanceof Rectangle2D)
					target = (Rectangle2D)a.getData();
			}
		
			if (enabled)
				onButton.setSelected(true);
			else
				offButton.setSelected(true);
	
			if (zoomOut)
				outButton.setSelected(true);
			else
				inButton.setSelected(true);

			appFrame.getCanvas().setTransientValue(CURRENT_TARGET, target);
			appFrame.getVisualCanvasPanel().panAndZoomListener.setTargetRectangle(target);
			updatePreview();
			adjusting--;
		}

		/**
		 * Plays the scaled preview built by getAnimation.
		 */
		AnimationPanel preview = new AnimationPanel(null, true, false);

		LocalizedLabel animateLabel = new LocalizedLabel("CanvasAnimateLabel");
		LocalizedRadioButton onButton = new LocalizedRadioButton("CanvasAnimateOn");
		LocalizedRadioButton offButton = new LocalizedRadioButton("CanvasAnimateOff");

		LocalizedLabel zoomLabel = new LocalizedLabel("CanvasAnimateZoomLabel");
		LocalizedRadioButton inButton = new LocalizedRadioButton("CanvasAnimateZoomIn");
		LocalizedRadioButton outButton = new LocalizedRadioButton("CanvasAnimateZoomOut");
		
		LocalizedLabel previewLabel = new LocalizedLabel("TextEffectPreviewLabel");
		Insets normalInsets = new Insets(3,3,3,3);
		JPanel previewPanel = new JPanel();
				
		Insets indentInsets = new Insets(3,10,3,3);
		
		public DetailedPanel()
		{
			setLayout(new GridBagLayout());
			
			CanvasAnimationManager.initialize();
			
			GridBagConstraints c = new GridBagConstraints();
			// Four extra pixels on top, so 7 in all, for the labels in the first column.
			Insets leftInsets = new Insets (normalInsets.top + 4, normalInsets.left, normalInsets.bottom, normalInsets.right);
			
			c.gridx = 0; c.gridy = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 1;
			c.weighty = 0;
			c.insets = normalInsets;
			
			c.insets = leftInsets;
			add(animateLabel, c); c.gridx++;
			c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);
			add(onButton, c); c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(offButton, c);

			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.gridx = 0; c.gridy++;
			c.insets = leftInsets;
			add(zoomLabel, c); c.gridx++;
			c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);
			add(inButton, c); c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(outButton, c);

			// Each group makes its two buttons mutually exclusive, so switching fires change
			// events on both buttons.
			ButtonGroup onOffGroup = new ButtonGroup();
			onOffGroup.add(onButton);
			onOffGroup.add(offButton);

			ButtonGroup inOutGroup = new ButtonGroup();
			inOutGroup.add(inButton);
			inOutGroup.add(outButton);
			
			// All four buttons share one listener, so a single click can run updatePreview several
			// times; the comparisons in applyEffect and getAnimation keep repeats from posting
			// duplicate actions or rebuilding the preview.
			onButton.addChangeListener(changeListener);
			offButton.addChangeListener(changeListener);
			inButton.addChangeListener(changeListener);
			outButton.addChangeListener(changeListener);

			c.gridwidth = 1;
			c.gridy ++; c.gridx = 0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = leftInsets;
			add(previewLabel, c);
			c.gridx ++;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = 2;
			add(previewPanel, c);
			c.gridx++;
			// Takes weightx 1 so extra width goes here rather than to the controls.
			JComponent fluff = new JComponent() {
			};
			fluff.setOpaque(false);
			c.weightx = 1.0;
			add (fluff, c);
			
			previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
			previewPanel.setLayout(new GridBagLayout());
			c.insets = new Insets(0,0,0,0);
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.CENTER;
			previewPanel.add(preview, c);			
			
			getSelectionModel().addChangeListener(
					new SelectionListener() {
						public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
							// Marks that the selection changed; updatePreview clears the flag
							// after it installs a new preview.
							dirtySelection = true;
						}
					});
			
			setOpaque(false);	
		}
		
		boolean dirtySelection = false;
		
		/**
		 * Brings the current canvas's animation in line with the radio buttons by posting a
		 * ChangeCanvasAnimationAction, and does nothing while the panel's counter is raised.
		 */
		public void applyEffect()
		{
			VisualCanvas target = getTargetCanvas();
			if (target == null || adjusting > 0)
				return;

			String effect = null;
			String option = null;
			
			if (onButton.isSelected()) {
				effect = BasicCanvasEffects.ZOOM;
				option = BasicCanvasEffects.IN;
				if (outButton.isSelected())
					option = BasicCanvasEffects.OUT;

				appFrame.getVisualCanvasPanel().panAndZoomListener.setActive(true);
				
				// The action is posted only if the canvas has no animation or its name, option or
				// rectangle differs from the controls; an equal animation leaves the undo history
				// alone.
				if ((effect == null && target.getCanvasAnimation() != null) ||
						effect != null && (target.getCanvasAnimation() == null ||
								!StringUtils.equals(effect, target.getCanvasAnimation().getName()) ||
								!StringUtils.equals(option, target.getCanvasAnimation().getOption()) ||
								!ObjectUtils.equals(getTargetRectangle(), target.getCanvasAnimation().getData())))
					try {
						ChangeCanvasAnimationAction setAnimationAction = 
							new ChangeCanvasAnimationAction(
									appFrame.getDocumentEditor().getActionManager().newActionContext(),
									target,
									effect != null, 
									new ManagedCanvasAnimation(
											target.getWidth(), target.getHeight(), 
											effect, option, (Serializable)getTargetRectangle()));
						// Keeps the current selection after the action runs and after undo or
						// redo.
						setAnimationAction.setSelectionAfterAction(getSelection());
						appFrame.getActionManager().perform(setAnimationAction);
						// Blocks until the action finishes, so the next change event compares
						// against the updated animation.
						appFrame.getActionManager().waitForAction(setAnimationAction.getActionID());
					}
				catch (Exception e) {
					ErrorManager.println(e);					
				}
				return;
			} else {
				// Turning the animation off posts an action only while the pan-and-zoom listener
				// or the canvas animation is still active, so a repeated "off" does not stack
				// identical actions.
				if (appFrame.getVisualCanvasPanel().panAndZoomListener.isActive() || target.isCanvasAnimationActive()) {
					appFrame.getVisualCanvasPanel().panAndZoomListener.setActive(false);
					try {
						ChangeCanvasAnimationAction setAnimationAction = 
							new ChangeCanvasAnimationAction(
									appFrame.getDocumentEditor().getActionManager().newActionContext(),
									target,
									false, 
									null);
						setAnimationAction.setSelectionAfterAction(getSelection());
						appFrame.getActionManager().perform(setAnimationAction);
						// Wait for the action so that the canvas animation is already off when the
						// next change event reaches this check.
						appFrame.getActionManager().waitForAction(setAnimationAction.getActionID());
					} catch (Exception e) {
						ErrorManager.println(e);
					}        							
				}
			}
		}		

		/**
		 * Applies the effect, then sizes the preview to fit 100 by 75 pixels at the visual root's
		 * proportions.
		 */
		private void updatePreview()
	    {
			applyEffect();
			VisualCanvas target = getTargetCanvas();
			if (target == null)
				return;
			
	    	int maxWidth = 100;
	    	int maxHeight = 75;
	    	
			FRWindow w = (FRWindow)appFrame;
			VisualCanvasGroup visualRoot = w.getVisualRoot();
			// Despite the name, this is height over width; with no visual root, 1 is used, which
			// gives a 75 by 75 preview.
			float widthRatio = visualRoot == null ?
					1.0f :
					(float)visualRoot.getHeight() / (float)visualRoot.getWidth();
			
			Dimension d = new Dimension();
			// A 1920 by 1080 root gives 0.5625, and 56.25 is less than 75, so the size is 100 by
			// 56; an 800 by 600 root gives 0.75, and 75 is not less than 75, so the size is 75
			// high and 100 wide.
			if (widthRatio * maxWidth < maxHeight) {
				d.width = maxWidth;
				d.height = (int)(maxWidth * widthRatio + 0.5);
			} else {
				d.height = maxHeight;
				d.width = (int)(maxHeight / widthRatio + 0.5);
			}
			
	        Animation animation = getAnimation(d);
	        // Null means the cached base animation still matches, so the running preview is kept
	        // and dirtySelection stays set.
	        if (animation == null) {
	        	return;
	        	}
	        preview.setAnimation (animation);
	        preview.start();

			dirtySelection = false;
	    }
		
		public VisualCanvas getTargetCanvas() {
			return appFrame.getCanvas();
		}

		/**
		 * Cache of the last base animation and the canvas and duration it was built for; the
		 * preview is rebuilt only when one of them changes.
		 */
		private float lastBaseCanvasDuration = -1.0f;
		private VisualCanvas lastBaseCanvas = null;
		private Animation lastBaseAnimation = null;
		
		/**
		 * Returns null when nothing relevant changed, and otherwise a new base animation wrapped
		 * to the requested size.
		 */
		protected ScaledAnimation getAnimation(Dimension size) {
			VisualCanvas animatedCanvas = getTargetCanvas();
			if (animatedCanvas == null)
				return null;

			Animation a = null;
			if (onButton.isSelected()) {
				// With the animation on, the effect is rebuilt if the cached one is of another
				// kind, belongs to another canvas or duration, or differs in effect, option or
				// rectangle.
				if (lastBaseAnimation == null || !(lastBaseAnimation instanceof CanvasAnimationEffectAnimation)
					|| lastBaseCanvas != animatedCanvas
					|| lastBaseCanvasDuration != animatedCanvas.getDuration()
					|| !StringUtils.equals(((CanvasAnimationEffectAnimation)lastBaseAnimation).getAnimation().getName(), getEffect())
					|| !StringUtils.equals(((CanvasAnimationEffectAnimation)lastBaseAnimation).getAnimation().getOption(), getOption())
					|| !ObjectUtils.equals(((CanvasAnimationEffectAnimation)lastBaseAnimation).getAnimation().getData(), getTargetRectangle())) {
					a = new CanvasAnimationEffectAnimation(animatedCanvas, 
							new ManagedCanvasAnimation(animatedCanvas.getWidth(), animatedCanvas.getHeight(), 
								getEffect(), getOption(), (Serializable)getTargetRectangle()));
				}
			} else {
				// With the animation off, a static animation of the canvas is reused until the
				// canvas changes.
				if (lastBaseAnimation == null || !(lastBaseAnimation instanceof TrivialAnimation)
						|| lastBaseCanvas != animatedCanvas)
					a = new TrivialAnimation(animatedCanvas);
			}
			if (a == null)
				return null;

			lastBaseCanvas = animatedCanvas;
			lastBaseAnimation = a;
			// The cache is updated only when a new base is built.
			lastBaseCanvasDuration = lastBaseCanvas.getDuration();
			
			ScaledAnimation s = new ScaledAnimation(a, false, size.width, size.height, true);
			return s;
		}
		
		/**
		 * May return null when no rectangle was set for the canvas, and that null then becomes the
		 * animation's data.
		 */
		protected Rectangle2D getTargetRectangle() {
			if (appFrame.getCanvas() != null)
				return (Rectangle2D)appFrame.getCanvas().getTransientValue(CURRENT_TARGET);
			else
				return null;
		}
		
		protected String getEffect() {
			if (onButton.isSelected()) {
				return BasicCanvasEffects.ZOOM;
			} else {
				return null;
			}
		}
		
		/**
		 * When the animation is on, any state other than inButton selected gives OUT.
		 */
		protected String getOption() {
			if (onButton.isSelected()) {
				if (inButton.isSelected()) {
					return BasicCanvasEffects.IN;
				} else {
					return BasicCanvasEffects.OUT;
				}
			} else {
				return null;
			}
		}
	}
}
