/*
 * Provides the capture-mode inspector panel for the camera. It lays out the capture controls, a
 * zoom slider row, the time-lapse settings, the snapshot toggle, a hidden feedback panel and an
 * onion skin editor. Pressing the snapshot button either adds one frame right away or starts a
 * time-lapse run. That run uses a single-thread scheduled executor: one task repeatedly captures
 * frames and another ends the run. After each capture the feedback text is rebuilt and pushed into
 * a dialog shown on its own thread. The onion skin depth here is mirrored with the inspector's own
 * editor, offset by one, and the adjusting flag stops the two listeners from feeding each other.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.animation.DVCapturePanel;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FROnionSkinEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.DecoratableIcon;
import com.t4l.image.NoIcon;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.swing.BoundedSpinnerNumberModel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PaddedIcon;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCameraInspectorSheet extends JPanel implements InspectorSheet
{
	/**
	 * A shared icon used for the snapshot button. It is shared
	 * so that the decoration can be toggled in one place
	 * (see setShowDecoration).
	 */
	private static DecoratableIcon SNAPSHOT_ICON = new DecoratableIcon(new PaddedIcon(
														Tech4Learning.getIcon("frames/resources/buttonSnapPicture.png"), 
														new Insets(0, 1, 0, 0)), 
														new NoIcon(10, 10, 2));

	private static final long serialVersionUID = 1L;
	FRWindow window;

	/**
	 * Each constant carries a localization key, its length in milliseconds and the next smaller
	 * unit. The chain runs HOURS to MINUTES to SECONDS to null, and the feedback text uses it when
	 * a remaining time rounds to zero.
	 */
	enum TimeLapseUnit {
		SECONDS("TimeUnit.Seconds", 1000, null),
		MINUTES("TimeUnit.Minutes", 60000, SECONDS),
		HOURS("TimeUnit.Hours", 3600000, MINUTES);
		
		private String key;
		private int numMillis;
		private TimeLapseUnit nextLowerUnit;
		
		TimeLapseUnit(String key, int numMillis, TimeLapseUnit nextLowerUnit) {
			this.key = key;
			this.numMillis = numMillis;
			this.nextLowerUnit = nextLowerUnit;
		}
		
		public TimeLapseUnit getNextLowerUnit() {
			return nextLowerUnit;
		}

		/**
		 * The combo boxes are built from values(), so this localized short name is what they
		 * display.
		 */
		@Override
		public String toString() {
			return Strings.Get(key);
		}
		
		/**
		 * The long forms add a suffix to the key, for example "TimeUnit.Minutes.Long.Singular".
		 */
		public String getLongSingularForm() {
			return Strings.Get(key + ".Long.Singular");
		}
		
		public String getLongPluralForm() {
			return Strings.Get(key + ".Long.Plural");
		}
		
		public int getMillis() {
			return numMillis;
		}
	}

	LocalizedLabel zoomLabel = new LocalizedLabel(Strings.getDefaultStrings(), "CAMERA_MODE_ZOOM");

	FRInspectorToolbar inspectorToolbar;
	InspectorGridBagLayout layout = new InspectorGridBagLayout(this);	
	LocalizedToggleButton snapshotButton = new LocalizedToggleButton(SNAPSHOT_ICON);
	LocalizedCheckBox useTimeLapseCheckbox = new LocalizedCheckBox("FRCameraInspectorSheet.UseTimeLapse");
	LocalizedLabel timeLapseLabel = new LocalizedLabel("FRCameraInspectorSheet.TimeLapseLabel");
	LocalizedLabel timeLapseDurationLabel = new LocalizedLabel("FRCameraInspectorSheet.TimeLapseDurationLabel");
	/**
	 * The interval runs from 1 to 1000 in steps of 1. Its lower bound of 1 keeps the delay in
	 * milliseconds positive, and startCapture divides by that delay.
	 */
	BoundedSpinnerNumberModel timeLapseIntervalModel = new BoundedSpinnerNumberModel(1, 1, 1000, 1);
	BoundedSpinnerNumberModel timeLapseDurationModel = new BoundedSpinnerNumberModel(10, 1, 1000, 1);
	LocalizedSpinner timeLapseInterval = new LocalizedSpinner(timeLapseIntervalModel, "FRCameraInspectorSheet.TimeLapseInterval");
	LocalizedSpinner timeLapseDurationInterval = new LocalizedSpinner(timeLapseDurationModel, "FRCameraInspectorSheet.TimeLapseInterval");
	LocalizedComboBox timeLapseUnit = new LocalizedComboBox("FRCameraInspectorSheet.TimeLapseUnitTip", TimeLapseUnit.values());
	LocalizedComboBox timeLapseDurationUnit = new LocalizedComboBox("FRCameraInspectorSheet.DurationUnitTip", TimeLapseUnit.values());
	/**
	 * This is non-null only while a time-lapse run is active. startCapture tests it so that a
	 * second press cannot start a second run.
	 */
	ScheduledExecutorService timeLapseExecutor = null;
	FROnionSkinEditor onionSkinEditor; 
	
	private JPanel timeLapseFeedbackPanel;
	private LocalizedTextArea timeLapseFeedback;
	/**
	 * Reset to 0 when a run starts and raised after every capture attempt. The feedback text uses
	 * it for the current picture number and the remaining time.
	 */
	private int timeLapseCounter = 0;
	/**
	 * expectedNumCaptures is the whole-picture count for the run. actualNumCaptures counts
	 * attempts, whether or not they succeed, and the stop task compares the two.
	 */
	private int expectedNumCaptures = 0;
	private int actualNumCaptures = 0;

	/**
	 * Toggling the time-lapse checkbox only re-evaluates which setting fields are enabled.
	 */
	private ActionListener timeLapseListener = new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
			updateComponents();
		}
	};

	/**
	 * The toggle button's selected state drives the capture. Selecting it starts a single shot or
	 * a run, and deselecting it stops any run.
	 */
	private ActionListener snapshotListener = new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
			if (snapshotButton.isSelected())
				startCapture();
			else
				stopCapture();
		}
	};

	/**
	 * Without time-lapse, one frame is inserted (appendToEnd false) and stopCapture then clears
	 * the toggle at once. With time-lapse, nothing happens if a run is already active.
	 */
	private void startCapture()
	{
		if (!useTimeLapseCheckbox.isSelected())
		{
			doCapture(false);
			stopCapture();
		}
		else if (timeLapseExecutor == null)
		{
			// Pull out settings from UI for convenience
			final int delay = timeLapseIntervalModel.getNumber().intValue() * 
									((TimeLapseUnit)timeLapseUnit.getSelectedItem()).getMillis();
			// For example, an interval of 30 seconds gives a delay of 30000 ms, and a duration of
			// 10 minutes gives 600000 ms, so expectedNumCaptures becomes 20. With 7 seconds over 1
			// minute, 60000 / 7000 truncates to 8.
			final int duration = timeLapseDurationModel.getNumber().intValue() * 
									((TimeLapseUnit)timeLapseDurationUnit.getSelectedItem()).getMillis();
			actualNumCaptures = 0;
			// Round down to make sure we don't get extra at the end
			expectedNumCaptures = duration / delay;
			// Set up the executor and assign the tasks
			timeLapseExecutor = Executors.newSingleThreadScheduledExecutor();
			// Runs on the executor thread. A task given to scheduleWithFixedDelay stops repeating
			// once it throws, so the catch keeps the run alive. The finally block counts the
			// attempt even when the capture fails, so the stop task can still reach its target.
			Runnable captureCommand = new Runnable() {
				public void run() 
				{
					try {
						doCapture(true);
						updateTimelapseFeedbackInfo();
					} catch (Throwable t) {
						ErrorManager.println(t);
					} finally {
						++timeLapseCounter;
						++actualNumCaptures;
					}
				}
			};
			// For example, if 18 of 20 pictures exist and the delay is 30000 ms, the stop is
			// rescheduled for 60000 ms later. Once the target is reached, stopCapture shuts the
			// executor down.
			Runnable stopCommand = new Runnable() {
				public void run() 
				{
					// Check to see if we have taken the expected number of pictures;
					// if not, reschedule the stop for the time the remaining pictures need.
					if (actualNumCaptures < expectedNumCaptures) {
						int picturesLeftToTake = expectedNumCaptures - actualNumCaptures;
						int newDuration = picturesLeftToTake * delay; 
						timeLapseExecutor.schedule(this, newDuration, TimeUnit.MILLISECONDS);
					} else {
						stopCapture();
					}
				}
			};
			// Set the UI into a state that shows we're now taking snapshots, and do the initial
			// settings/bookkeeping.
			doTimeLapseNotificationStuff(true);			
			// Do the capturing 
			timeLapseExecutor.scheduleWithFixedDelay(captureCommand, 0, delay, TimeUnit.MILLISECONDS);
			timeLapseExecutor.schedule(stopCommand, duration, TimeUnit.MILLISECONDS);
			// The button is selected at this point, so this locks the capture and time-lapse
			// settings for the run.
			updateComponents();
		}
	}

	/**
	 * Grabs the capture panel's image, forcing a fresh one when this sheet is not on screen, and
	 * names the frame from a counter kept on the visual root. Time-lapse frames are appended to
	 * the end, while single shots pass false. Any failure is logged and rethrown as a
	 * RuntimeException.
	 */
	protected void doCapture(boolean appendToEnd)
	{
		try
		{
			// name the frame using a running snapshot counter
			VisualCanvasGroup visualRoot = window.getVisualRoot();
			window.getDefaultDimension();
			boolean forceUpdate = !isShowing();
			BufferedImage bi = window.capturePanel.getCaptureImage(forceUpdate);
			// The counter defaults to 1 when there is no visual root or no stored value. For
			// example, a stored 5 names the frame with 5 and stores 6, because ctr++ passes the
			// value before incrementing.
			Number n = visualRoot != null ? (Number) visualRoot.getValue("snapshotCounter") : new Integer(1);
			if (n == null)
				n = new Integer(1);
			int ctr = n.intValue();
			String name = Strings.Get("SnapshotFrameName", ctr++);
			if (visualRoot != null)
				visualRoot.setValue("snapshotCounter", new Integer(ctr));
			window.addFrame(bi, name, true, true, appendToEnd);
		}
		catch (Throwable t)
		{
			ErrorManager.println(t);
			throw new RuntimeException("Cannot capture camera", t);
		}		
	}

	/**
	 * Reached from the UI thread, the stop task on the executor thread and the dialog thread, so
	 * it is synchronized. It can be called when no run is active, and then it only resets the
	 * button, dialog, panel and controls.
	 */
	public synchronized void stopCapture()
	{
		if (timeLapseExecutor != null) {
			// shutdownNow cancels the pending captures and any scheduled stop. Setting the field
			// to null allows a later run to start.
			timeLapseExecutor.shutdownNow();
			timeLapseExecutor = null;
		}
		
		snapshotButton.setSelected(false);
		doTimeLapseNotificationStuff(false);
		updateComponents();
	}
	
	/**
	 * On start it resets the picture counter, fills the feedback text and opens the info dialog.
	 * On stop it closes the current dialog. Either way the feedback panel's visibility and the
	 * shared icon's decoration follow the running state.
	 */
	private void doTimeLapseNotificationStuff(boolean doTimeLapse) {
		// Tell the window whether a time lapse is running
		window.setDoingTimeLapse(doTimeLapse);
		// Time lapse notification stuff
		if (doTimeLapse) {
			timeLapseCounter = 0;
			updateTimelapseFeedbackInfo();
			showTimeLapseInfoDialog();
		} 
		else {
			MessageDialog.closeCurrentDialog();
		}
		// Manage the button look and the inspector panel			
		timeLapseFeedbackPanel.setVisible(doTimeLapse);
		SNAPSHOT_ICON.setShowDecoration(doTimeLapse);
	}

	/**
	 * The dialog offers three buttons from top to bottom: save, stop and keep working. Its body
	 * text is copied from the feedback area, and updateTimelapseFeedbackInfo later replaces that
	 * text as captures happen.
	 */
	private void showTimeLapseInfoDialog() {
		Runnable dialogRunnable = new Runnable() {
			public void run() {
				String title = Strings.Get("TimeLapseInfoDialog.Title");
				String text = timeLapseFeedback.getText();
				String[] options = {Strings.Get("Frames.saveAnimation"),
									Strings.Get("TimeLapseInfoDialog.StopOption"),
									Strings.Get("TimeLapseInfoDialog.KeepWorkingOption")};
				// Only the save button is marked false in this policy array. Its action below
				// closes the dialog itself and reopens it after saving.
				boolean[] buttonDismissalPolicies = {false, true, true};  // indexed from TOP to BOTTOM.
				ActionListener[] buttonActions = {null, null, null};
				// The save is requested while capturing continues. A save error is reported, and
				// the dialog is shown again either way through a fresh thread.
				buttonActions[0] = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						MessageDialog.closeCurrentDialog();
				    	try	{
				    		window.getDocumentEditor().requestSave(true);
				    	} catch (Exception ex) {
				    		ErrorDialog.showDialogForSaveError(ex);
				    	}
				    	// Put the dialog back up again
				    	showTimeLapseInfoDialog();
					}
				};
				int choice = MessageDialog.showDialog(FRCameraInspectorSheet.this,
									title,
									Tech4Learning.getIcon("frames/resources/inspectorToolbarCamera26.png"),
									text,
									null,
									options, 
									buttonDismissalPolicies,
									buttonActions,
									null, 
									null,
									"timeLapseInfoCheck",
									false,
									false,
									true);

				// Choice 1 is the stop option. Choosing keep working only dismisses the dialog,
				// and the run goes on in the background.
				if (choice == 1) {
					timeLapseExecutor.shutdownNow();
					stopCapture();
				}

			}};
		
		new Thread(dialogRunnable).start();  // MUST be a new thread so that the dialog doesn't run in the EventDispatch thread!!
	}

	/**
	 * Shared by the two depth-sync listeners. Each of them sets the other editor's spinner, which
	 * would fire the other listener back without this guard.
	 */
	private boolean adjusting = false;
	JPanel sizeSliderPanel;

	/**
	 * Wires the snapshot and time-lapse listeners, then builds an onion skin editor tied to the
	 * inspector's editor. layoutGUI must run before any capture starts, because it creates the
	 * feedback panel that doTimeLapseNotificationStuff uses.
	 */
	public FRCameraInspectorSheet(FRWindow w, final FRInspector i)
	{
		window = w;
		inspectorToolbar = new FRInspectorToolbar(w);		
	    snapshotButton.addActionListener(snapshotListener);
	    snapshotButton.setToolTipText(new LocalizedString.Basic("CAPTURE_TIP"));
	    snapshotButton.setOpaque(false);
	    snapshotButton.setBorderPainted(false);
	    snapshotButton.setUI(new CircleButtonUI(37));
	    useTimeLapseCheckbox.addActionListener(timeLapseListener);	    
	    
	    
		// The subclass overrides initGUI so that this sheet's onion skin checkbox and depth
		// spinner stay linked to the inspector's onion skin editor.
		onionSkinEditor = new FROnionSkinEditor(w, i) {

			@Override
			protected void initGUI() {
				super.initGUI();
				// The checkbox uses an action taken from the inspector's editor, so toggling it
				// here changes the same onion skin state.
				onionSkinCB.setAction(i.getOnionSkinEditor().getOnionSkinAction(onionSkinCB));

				onionSkinCB.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e)
					{
						updateComponents();
					}
				});

				// The depth spinner must also conform to the 1-based units used on the other inspectors,
				// so compensate by +1 on the onion skin and -1 on the draw inspector.
				onionSkinDepth.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e)
					{
						if (adjusting)
						{
							return;
						}

						adjusting = true;
						// Updates on the other editor are suppressed while its spinner is set, and
						// the depth is then applied once with this sheet's value. For example, 3
						// here puts 2 in the draw inspector's spinner.
						i.getOnionSkinEditor().setUpdatesSuppressed(true);

						Number value = (Number) ((JSpinner) e.getSource()).getValue();
						Number newValue = null;
						if (value != null)
						{
							newValue = new Integer(value.intValue() - 1);
						}
						i.getOnionSkinEditor().setOnionSkinDepthSpinnerValue(newValue);

						i.getOnionSkinEditor().setUpdatesSuppressed(false);
						
						i.getOnionSkinEditor().setOnionSkinDepth(value.intValue());
						
						adjusting = false;
					}
				});
			}
		};
		
		// Whenever the inspector changes while this sheet is its current sheet, this sheet's depth
		// is pushed to the inspector's editor.
		i.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (i.getSheet() == FRCameraInspectorSheet.this) {
					int newValue = onionSkinEditor.getSkinDepth();
					i.getOnionSkinEditor().setOnionSkinDepth(newValue);
					System.out.println("camera sheet showing, setting value to: " + newValue);
				}
			}});
		
		layoutGUI();

		// The time-lapse controls are enabled only when the capture panel reports the
		// "capture_panel" mode. The new value is compared by identity with that literal.
		window.getCapturePanel().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Object newValue = evt.getNewValue();
				if ("mode change".equals(evt.getPropertyName())) {
					boolean enabled = (newValue == "capture_panel");
					useTimeLapseCheckbox.setEnabled(enabled);
					timeLapseInterval.setEnabled(enabled);
					timeLapseUnit.setEnabled(enabled); 
					timeLapseDurationInterval.setEnabled(enabled);
					timeLapseDurationUnit.setEnabled(enabled);
				}}});
		
		// Switching the inspector to library mode returns the window to edit mode. shouldShow also
		// hides this sheet in that mode.
		i.addPropertyChangeListener("modeProperty", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt)	{
				if (evt.getNewValue() == FRInspector.Mode.LIBRARY) { 
					window.setEditMode();
				}
			}});
		
		// This is the reverse of the depth link above. The inspector's value gains one here, so 2
		// there shows as 3 on this sheet.
		i.getOnionSkinEditor().addDepthChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)	{
				if (adjusting) {
					return;
				}

				adjusting = true;
				onionSkinEditor.setUpdatesSuppressed(true);
				Number value = (Number)((JSpinner) e.getSource()).getValue();
				if (value != null) {
					value = new Integer(value.intValue() + 1);
				}
				onionSkinEditor.setOnionSkinDepthSpinnerValue(value);
				onionSkinEditor.setUpdatesSuppressed(false);
				adjusting = false;
			}});
	}

	/**
	 * The order of rows is: header toolbar, capture controls, zoom row, two time-lapse rows,
	 * settings button, snapshot button, gap, feedback panel and onion skin rows. The feedback
	 * panel starts hidden and appears only during a run.
	 */
	private void layoutGUI()
	{
		layout.clear();
		layout.setIsHeaderMode(true);
		inspectorToolbar.populate(layout);
		layout.setIsHeaderMode(false);
		
		layout.addLabel(new LocalizedString.Basic("Frames.captureModeInspectorHeader"));
		JPanel controls = window.getCapturePanel().getControls();
		if (controls != null) {
			controls.setOpaque(false);
			layout.addRow(controls, 0, true);
		}

		// The zoom row panel is built only once and reused on later layouts. It stays empty if the
		// capture panel has no zoom buttons.
		if (sizeSliderPanel == null)
		{
			sizeSliderPanel = new JPanel(new GridBagLayout());
			DVCapturePanel capturePanel = window.getCapturePanel();
			if (capturePanel != null && capturePanel.getReduceZoomButton() != null)
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weighty = 1.0;
				c.weightx = 0.0;
				c.fill = GridBagConstraints.NONE;
				sizeSliderPanel.add(capturePanel.getReduceZoomButton(), c);

				c.gridx++;
				c.weightx = 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				
				JComponent slider = capturePanel.getZoomSlider();
				sizeSliderPanel.add(slider, c);

				c.gridx++;
				c.weightx = 0;
				c.fill = GridBagConstraints.NONE;
				sizeSliderPanel.add(capturePanel.getEnlargeZoomButton(), c);

				// Setting the slider's preferred and minimum width to 10 lets the horizontal fill
				// decide its width, not the slider's natural size.
				Dimension d = slider.getPreferredSize();
				d.width = 10;
				slider.setPreferredSize(d);
				slider.setMinimumSize(d);
			}
		}
		
		layout.addRow(zoomLabel, sizeSliderPanel, true);
		
		layout.addRow(InspectorGridBagLayout.bundle(useTimeLapseCheckbox, 
											timeLapseLabel, 
											timeLapseInterval, 
											timeLapseUnit), 
											4, false);

		layout.addRow(InspectorGridBagLayout.bundle(timeLapseDurationLabel,
											timeLapseDurationInterval,  
											timeLapseDurationUnit), 
											4, false);
		
		layout.addRow(window.getCapturePanel().changeSettingsButton, 0, false);
		layout.addRow(snapshotButton, 0, false);
		layout.addGap();
		JPanel panel = getTimeLapseFeedbackPanel();
		panel.setVisible(false);
		layout.addRow(panel, 0, true);
		onionSkinEditor.addToInspector(layout);
		window.getCapturePanel().sizeToolbar.setOpaque(false);
	}

	public JPanel getContents()
	{
		return this;
	}

	@Override
	public String getName()
	{
		return getClass().getName();
	}

	public void populateMenu(JMenu menu)
	{}

	/**
	 * This sheet shows only in capture mode and never in library mode.
	 */
	public boolean shouldShow()
	{
		return window.isCaptureMode() && window.inspector.getMode() != FRInspector.Mode.LIBRARY;
	}

	public void updateLocale(Locale l)
	{
		Localization.update(this, l, true, "");
	}

	/**
	 * While the snapshot button is selected, the size toolbar, the settings button and every
	 * time-lapse control are disabled. The interval and duration fields also need the checkbox to
	 * be ticked.
	 */
	private void updateComponents()
	{
		boolean enabled = !snapshotButton.isSelected();

		window.getCapturePanel().sizeToolbar.setEnabled(enabled);
		window.getCapturePanel().changeSettingsButton.setEnabled(enabled);

		useTimeLapseCheckbox.setEnabled(enabled);

		boolean timeLapseEnabled = enabled && useTimeLapseCheckbox.isSelected();

		timeLapseInterval.setEnabled(timeLapseEnabled);
		timeLapseUnit.setEnabled(timeLapseEnabled);		
		timeLapseDurationInterval.setEnabled(timeLapseEnabled);
		timeLapseDurationUnit.setEnabled(timeLapseEnabled);		
		
		onionSkinEditor.updateComponents();
	}

	/**
	 * Builds four localized lines: a header, the settings, the progress and an estimated remaining
	 * time. The plural forms are chosen for values above 1, so a value of 1 uses the singular.
	 * This runs on the UI thread at start and on the executor thread after each capture.
	 */
	private void updateTimelapseFeedbackInfo() {
		LocalizedString timeLapseMessage = new LocalizedString.Basic("FRCameraInspectorSheet.TimeLapseInProgressMessage");
		
		TimeLapseUnit intervalUnit = (TimeLapseUnit)timeLapseUnit.getSelectedItem();
		int timeLapseIntervalValue = ((Number)timeLapseInterval.getValue()).intValue();
		String timeLapseIntervalUnitValue = timeLapseIntervalValue > 1
				? ((TimeLapseUnit)timeLapseUnit.getSelectedItem()).getLongPluralForm()
				: ((TimeLapseUnit)timeLapseUnit.getSelectedItem()).getLongSingularForm();
		TimeLapseUnit durationUnit = (TimeLapseUnit)timeLapseDurationUnit.getSelectedItem();
		int timeLapseDurationValue = ((Number)timeLapseDurationInterval.getValue()).intValue();
		String timeLapseDurationIntervalUnitValue = timeLapseDurationValue > 1
				? ((TimeLapseUnit)timeLapseDurationUnit.getSelectedItem()).getLongPluralForm()
				: ((TimeLapseUnit)timeLapseDurationUnit.getSelectedItem()).getLongSingularForm();
		
		LocalizedString timeLapseSettingsMessage = new LocalizedString.Basic("FRCameraInspectorSheet.TimeLapseSettingsMessage",
																new String[]{String.valueOf(timeLapseIntervalValue), 
																	timeLapseIntervalUnitValue,
																	String.valueOf(timeLapseDurationValue),
																	timeLapseDurationIntervalUnitValue});
		
		// Both values are converted to milliseconds so that the picture count matches the one in
		// startCapture. For example, 30 seconds over 10 minutes gives 20 pictures.
		timeLapseIntervalValue *= intervalUnit.getMillis();
		timeLapseDurationValue *= durationUnit.getMillis();
		int numberOfPics = timeLapseDurationValue / timeLapseIntervalValue;
		
		String pictureString = numberOfPics > 1
				? Strings.Get("FRCameraInspectorSheet.TimeLapseStatusMessage.Picture.Plural")
				: Strings.Get("FRCameraInspectorSheet.TimeLapseStatusMessage.Picture.Singular");
		String ownershipString = numberOfPics > 1
				? Strings.Get("FRCameraInspectorSheet.TimeLapseStatusMessage.Have.Plural")
				: Strings.Get("FRCameraInspectorSheet.TimeLapseStatusMessage.Have.Singular");
		// This runs after a capture but before the capture task increments the counter. So the
		// first capture shows picture 1 of the total.
		LocalizedString timeLapseProgressMessage = new LocalizedString.Basic("FRCameraInspectorSheet.TimeLapseStatusMessage",
				new String[]{String.valueOf(timeLapseCounter+1), 
					String.valueOf(numberOfPics), 
					pictureString,
					ownershipString});

		// The remaining time is rounded half up in the duration unit. For example, with 20
		// pictures, a counter of 5 and a 30000 ms interval, 450000 ms is 7.5 minutes, which
		// becomes 8.
		int estimatedTime = (numberOfPics - timeLapseCounter) * timeLapseIntervalValue;
		estimatedTime = (int)(0.5 + ((double)estimatedTime/(double)durationUnit.getMillis()));
		// When the remaining time rounds to zero, display it in the next lower unit
		// (e.g. seconds instead of minutes)
		if (estimatedTime == 0 && durationUnit.getNextLowerUnit() != null) {
			durationUnit = durationUnit.getNextLowerUnit();
			estimatedTime = (numberOfPics - timeLapseCounter) * timeLapseIntervalValue;
			estimatedTime = (int)(0.5 + ((double)estimatedTime / (double)durationUnit.getMillis()));
		}
			
		String estimatedTimeString = estimatedTime > 1
				? durationUnit.getLongPluralForm()
				: durationUnit.getLongSingularForm();
		LocalizedString timeLapseEstimatedCompletionMessage = new LocalizedString.Basic("FRCameraInspectorSheet.TimeLapseEstimatedCompletionMessage",
				new String[] {String.valueOf(estimatedTime),
					estimatedTimeString});
				
		timeLapseFeedback.setText(new LocalizedString[]{timeLapseMessage, 
				timeLapseSettingsMessage, 
				timeLapseProgressMessage,
				timeLapseEstimatedCompletionMessage});
		
		// Update the dialog if it's showing. Swallow exceptions
		try {
			MessageDialog.updateDialogText(timeLapseFeedback.getText());
		} catch (ArrayIndexOutOfBoundsException aio) {
			// Retry once, then give up
			try {
				MessageDialog.updateDialogText(timeLapseFeedback.getText());
			} catch(ArrayIndexOutOfBoundsException aio2) {
				// swallow
			}
		}		
	}
	
	/**
	 * The text area and panel are created only on the first call, and later calls just refresh the
	 * text. The text is filled after the area exists, because updateTimelapseFeedbackInfo writes
	 * into it.
	 */
	private JPanel getTimeLapseFeedbackPanel() {
		if (timeLapseFeedbackPanel != null) {
			updateTimelapseFeedbackInfo();
			return timeLapseFeedbackPanel;
		}

		timeLapseFeedback = new LocalizedTextArea("");
		timeLapseFeedback.setWrapStyleWord(true);
		timeLapseFeedback.setLineWrap(true);
		timeLapseFeedback.setOpaque(false);
		
		timeLapseFeedbackPanel = new JPanel(new GridBagLayout());
		timeLapseFeedbackPanel.setOpaque(false);
		
		// This local layout shadows the sheet's field, so the row goes into the feedback panel and
		// not into the sheet.
		InspectorGridBagLayout layout = new InspectorGridBagLayout(timeLapseFeedbackPanel);
		layout.addRow(timeLapseFeedback, 2, true);
		updateTimelapseFeedbackInfo();
		
		return timeLapseFeedbackPanel;
	}		
	
}
