/*
 * Provides the inspector panel and object-menu items for editing one audio entry: its name, clip
 * and fade points, duration, loop or stretch mode, volume and ducking, plus a play/stop preview.
 * Widget listeners forward user edits to inherited setters such as setDuration, setVolume and
 * setClipAndFadePoints, or perform actions on the document's action manager. updateComponents
 * copies the entry's state back into the widgets while raising the adjusting counters, so the
 * listeners ignore those programmatic writes. Preview playback first acquires locks on the entry
 * under a fresh transaction id and runs on its own thread; stopPlaying releases those locks. The
 * menu items are built once and refreshed after every ChangeAudioEntryAction.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioPlaybackPlan;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AudioClipEditingSlider;
import com.t4l.swing.DataTextField;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.LocalizedFloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetNameAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRAudioEntryEditor extends AudioEntryEditor {

	/**
	 * -1 means no preview holds locks; stopPlaying releases locks only when this differs from -1,
	 * and the playback thread compares it with its own id before stopping.
	 */
	private long currentTransactionID = -1;
	/**
	 * Locks acquired under currentTransactionID, kept so stopPlaying can hand the same collection
	 * back to releaseLocks.
	 */
	private Collection<? extends DocumentNodeLock.LockProperties> currentLocks;

	DataTextField nameField = new DataTextField();
	LocalizedLabel nameLabel = new LocalizedLabel("FRAudioEntryEditor.nameLabel");
	LocalizedFloatPanel durationEditor = new LocalizedFloatPanel("FRAudioEntryEditor.durationTip", 6, 0.1f, 10000f, false);
	LocalizedLabel durationLabel = new LocalizedLabel("FRAudioEntryEditor.durationLabel");
	LocalizedButton playButton = new LocalizedButton("FRAudioEntryEditor.playButton");
	ImageIcon restoreIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundRestore.png"));
	LocalizedButton resetButton = new LocalizedButton(restoreIcon);
	LocalizedLabel volumeLabel = new LocalizedLabel("AUDIO_VOLUME");
	LocalizedCheckBox duckingCheckbox = new LocalizedCheckBox("FRAudioEntryEditor.duckingCheckbox");

	LocalizedFloatSlider volumeSlider = new LocalizedFloatSlider(0f, 1f, "AUDIO_VOLUME_TIP");

	LocalizedRadioButton loopButton = new LocalizedRadioButton("FRAudioEntryEditor.loopButton", true);
	LocalizedRadioButton stretchButton = new LocalizedRadioButton("FRAudioEntryEditor.stretchButton", false);
	AudioClipEditingSlider audioSlider = new AudioClipEditingSlider();
	JComponent audioSliderLabel = audioSlider.getSliderLabel("FRAudioEntryEditor.startStopLabel", "FRAudioEntryEditor.fadeInOutLabel", 4);

	/**
	 * Re-entrancy counters rather than booleans, so nested increments unwind correctly. adjusting
	 * makes widget listeners return early during programmatic updates. adjustingSlider and
	 * adjustingFade are raised while the audio slider pushes its points, so updateComponents
	 * leaves that slider and the duration editor untouched mid-drag.
	 */
	int adjusting = 0, adjustingSlider = 0, adjustingFade = 0;
	int adjustingDucking = 0;
	/**
	 * Non-null only while a preview is playing; the play button toggles between start and stop on
	 * this.
	 */
	AudioEntry playingEntry = null;

	/**
	 * Menu items are created lazily on the first updateObjectMenu call; durationItem being null
	 * means none exist yet.
	 */
	JMenuItem durationItem;
	JMenu loopingMenu;

	JMenuItem restoreItem;

	JRadioButtonMenuItem loopingItem;
	JRadioButtonMenuItem stretchItem;

	public FRAudioEntryEditor(FRWindow frame) {
		super(frame);
		initGUI();
		installListeners();
	}

	private void initGUI() {
		ButtonGroup bg = new ButtonGroup();
		bg.add(loopButton);
		bg.add(stretchButton);
		audioSlider.putClientProperty("standardize", Boolean.FALSE);
		durationEditor.setToolTipText(Strings.Get("AUDIO_DURATION_TIP"));
		// US symbols keep a period as the decimal separator whatever the default locale, with at
		// most two fraction digits: 2.5 shows as "2.5" and 3.456 as "3.46".
		durationEditor.setNumberFormat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)));
		resetButton.setContentAreaFilled(false);
		resetButton.setBorderPainted(false);
		resetButton.setToolTipText("FRAudioEntryEditor.resetButtonTip");
		nameField.setToolTipText(Strings.Get("FRAudioEntryEditor.nameFieldTip"));
		nameLabel.setOpaque(false);
		durationEditor.setOpaque(false);
		loopButton.setOpaque(false);
		stretchButton.setOpaque(false);
		volumeSlider.setOpaque(false);
		playButton.setOpaque(false);
		audioSlider.setShowProgressBar(true);
		audioSlider.setMinimumGap(0.1);
	}

	private void installListeners() {
		// Both sliders register through the base-class overload with the event-key and
		// action-buffering listener types.
		HashSet<com.t4l.editor.Editor.ComponentListenerType> listenerType = new HashSet<>();
		listenerType.add(Editor.ComponentListenerType.EVENT_KEY);
		listenerType.add(Editor.ComponentListenerType.ACTION_BUFFERING);
		installListeners(volumeSlider, listenerType);
		installListeners(audioSlider, listenerType);

		nameField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter and focus loss both commit, so either path goes through the same
				// empty-name check.
				commitNameField();
			}
		});

		nameField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitNameField();
			}
		});

		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restore();

			}
		});

		playButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// A non-null playingEntry means a preview is running, so the same button acts as
				// stop.
				if (playingEntry != null) {
					stopPlaying();
				} else {
					startPlaying();
				}
			}
		});

		ActionListener loopListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ignores selection changes made by updateComponents, which would otherwise write
				// the mode back to the entry.
				if (adjusting > 0) {
					return;
				}
				Object src = e.getSource();
				stopPlaying();

				// Only the button that fired and is now selected decides the mode; an event from a
				// button left unselected changes nothing.
				if ((src == loopButton) && loopButton.isSelected()) {
					setLooping(true);
				} else if ((src == stretchButton) && stretchButton.isSelected()) {
					setLooping(false);
				}

			}

		};

		loopButton.addActionListener(loopListener);
		stretchButton.addActionListener(loopListener);

		ChangeListener durationListener = new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0) {
					return;
				}
				Object eventKey = 800;
				setDuration(durationEditor.getFloat(), eventKey);
			}
		};

		ChangeListener volumeListener = new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0) {
					return;
				}
				float v = volumeSlider.getFloatValue();
				setVolume(v);
				stopPlaying();
			}
		};

		durationEditor.addChangeListener(durationListener);
		volumeSlider.addChangeListener(volumeListener);
		audioSlider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0) {
					return;
				}
				// Raising both counters tells updateComponents, if it runs during
				// setClipAndFadePoints, not to reset the slider or duration editor under the
				// user's drag; finally restores them even when the setter throws.
				adjustingFade++;
				adjustingSlider++;
				try {
					double startTime = audioSlider.getStartPointValue();
					double endTime = audioSlider.getStopPointValue();
					double fadeIn = audioSlider.getFadeInPointValue();
					double fadeOut = audioSlider.getFadeOutPointValue();
					setClipAndFadePoints(startTime, endTime, fadeIn, fadeOut);
				} finally {
					adjustingSlider--;
					adjustingFade--;
				}

			}
		});

		duckingCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Blocks re-entry if setDucking leads to another action event from this checkbox.
				if (adjustingDucking > 0) {
					return;
				}
				adjustingDucking++;
				try {
					setDucking(duckingCheckbox.isSelected());
				} finally {
					adjustingDucking--;
				}
			}
		});
	}

	private void commitNameField() {
		String newName = nameField.getText();
		AudioEntry audioEntry = getAudioEntry();
		// An empty name or no entry is not applied; updateComponents rewrites the field with the
		// entry's current name instead.
		if ((newName.length() > 0) && (audioEntry != null)) {
			try {
				DocumentEditor docEditor = getDocumentEditor();
				// The rename is done as a SetNameAction through the action manager; if the node is
				// locked the exception is printed and no action is performed.
				Action action = new SetNameAction(docEditor.getActionManager().newActionContext(), new DocumentNode[] { audioEntry }, newName);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				e.printStackTrace();
			}
		} else {
			updateComponents();
		}
	}

	private void setButtonEnabled(boolean b) {
		playButton.setEnabled(b);
		resetButton.setEnabled(b);

	}

	/**
	 * Start audio playback.
	 */
	public void startPlaying() {
		FRWindow w = (FRWindow) appFrame;
		// A running window controller is stopped before the preview, with a 20 ms pause; if the
		// sleep throws, the thread yields instead.
		if (w.controller.isRunning()) {
			w.controller.stop();
			try {
				Thread.sleep(20);
			} catch (Exception ex) {
				Thread.yield();
			}

		}

		// If the locks cannot be acquired the method returns before touching any state, so the
		// button keeps its play text and playingEntry stays null.
		long transactionID = Action.ActionIDGenerator.nextLong();
		Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(getAudioEntry());
		if (!getDocumentEditor().getActionManager().acquireLocks(transactionID, locks)) {
			return;
		}

		currentTransactionID = transactionID;
		currentLocks = locks;
		// Slider input is ignored while playing; stopPlaying turns it back on.
		audioSlider.setIgnoreInput(true);
		playButton.setText(new LocalizedString.Basic("FRAudioEntryEditor.stopButton"), true);
		playingEntry = getAudioEntry();

		// start playing in another thread
		final AudioEntry entry = playingEntry;
		// After AudioUtilities.play returns, a task queued on the event dispatch thread stops
		// playback only if currentTransactionID still equals this run's id. A preview started
		// later, or one already stopped (id -1), is left alone.
		Thread playThread = new Thread("play " + entry.getName()) {
			@Override
			public void run() {
				AudioPlaybackPlan plan = new AudioPlaybackPlan(entry, false);
				AudioUtilities.play(entry, plan, playListener);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (currentTransactionID == transactionID) {
							stopPlaying();
						}
					}
				});
			}
		};
		playThread.start();
	}

	/**
	 * Progress is the fraction of the current iteration played: with start 2.0, end 6.0 and
	 * audioTime 3.0 it is (3 - 2) / 4 = 0.25. adjusting is raised so change events from
	 * setProgress do not reach setClipAndFadePoints.
	 */
	AudioPlaybackPlan.PlaybackIterationListener playListener = new AudioPlaybackPlan.PlaybackIterationListener() {
		public void playbackUpdate(AudioPlaybackPlan.PlaybackIteration iteration, double audioTime, double audioTrackTime) {

			adjusting++;
			try {
				double progress = (audioTime - iteration.audioStartTime) / (iteration.audioEndTime - iteration.audioStartTime);
				audioSlider.setProgress(progress, iteration.audioStartTime, iteration.audioEndTime);
			} finally {
				adjusting--;
			}
		}
	};

	/**
	 * Registered with the window controller in updateComponents; a "play" command from the
	 * controller stops this preview.
	 */
	ActionListener playbackListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String t = e.getActionCommand();

			if (t.equals("play")) {
				stopPlaying();
			}
		}
	};

	/**
	 * Stop audio playback.
	 */
	@Override
	public void stopPlaying() {
		// The button and slider are reset first, so calling this when nothing plays just restores
		// the idle widgets.
		playButton.setText(new LocalizedString.Basic("FRAudioEntryEditor.playButton"), true);
		audioSlider.setIgnoreInput(false);

		// Locks are released only if held; with no document editor or action manager the release
		// is skipped but the fields are still cleared.
		if (currentTransactionID != -1) {
			DocumentEditor docEditor = getDocumentEditor();
			ActionManager actionManager = docEditor == null ? null : docEditor.getActionManager();
			if (actionManager != null) {
				actionManager.releaseLocks(currentTransactionID, currentLocks);
			}
			currentTransactionID = -1;
			currentLocks = null;
		}
		if (playingEntry != null) {

			// when called on the event dispatch thread, stop on a separate thread
			if (SwingUtilities.isEventDispatchThread()) {
				final AudioEntry stoppingEntry = playingEntry;
				Thread stopThread = new Thread("stopping " + playingEntry.getName()) {
					@Override
					public void run() {

						AudioUtilities.stop(stoppingEntry);
					}
				};
				stopThread.start();
			} else {
				AudioUtilities.stop(playingEntry);
			}
		}

		playingEntry = null;
	}

	/**
	 * Restore the audio entry to its original settings
	 * 
	 */
	public void restore() {
		// Performs three actions in order: original volume, clip 0 to natural duration with fades
		// at 0 and natural duration, then a transparent action restoring start time, natural
		// duration and the parent track. The buttons stay disabled until the last action's hook
		// runs or an exception occurs.
		stopPlaying();
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		AudioEntry audioEntry = getAudioEntry();
		try {
			setButtonEnabled(false);
			ChangeAudioEntryAction changeVolumeAction = new ChangeAudioEntryAction(docEditor.getActionManager().newActionContext(), audioEntry, audioEntry.getOriginalVolume(), null);
			docEditor.getActionManager().perform(changeVolumeAction);

			// get back the original duration
			ChangeAudioEntryAction changeClipAction = new ChangeAudioEntryAction(docEditor.getActionManager().newActionContext(), audioEntry, 0.0, audioEntry.getNaturalDuration(), 0.0, audioEntry
						.getNaturalDuration(), (Long) getEventKey());
			docEditor.getActionManager().perform(changeClipAction);
			// restore the track
			ChangeAudioEntryAction changeAllAction = new ChangeAudioEntryAction(docEditor.getActionManager().newActionContext(), audioEntry, audioEntry.getStartTime(), audioEntry.getNaturalDuration(),
						(AudioTrack) audioEntry.getParent());
			changeAllAction.setTransparent(true);
			// Waits for the volume action to finish before the final action is hooked and
			// performed.
			docEditor.getActionManager().waitForAction(changeVolumeAction.getActionID());
			changeAllAction.addActionHook(new Runnable() {
				public void run() {
					FRAudioEntryEditor.this.setButtonEnabled(true);
				}
			});

			docEditor.getActionManager().perform(changeAllAction);
		} catch (Exception e) {
			setButtonEnabled(true);
			e.printStackTrace();
		}
	}

	@Override
	public boolean acceptsSelection() {
		// Only a selection of exactly one audio entry is accepted.
		return super.acceptsSelection() && (getAudioEntries().length == 1);
	}

	@Override
	public JComponent[][] getComponents() {

		// Generic component rows; addToInspector below builds its own arrangement instead.
		return (new JComponent[][] { { nameLabel, nameField },

		{ audioSliderLabel, audioSlider },

		{ durationLabel, durationEditor, resetButton },

		{ loopButton }, { stretchButton },

		{ volumeLabel, volumeSlider }, { duckingCheckbox }, { playButton, } });
	}

	@Override
	public boolean addToInspector(InspectorLayout layout) {

		// The row gap applies only to a grid bag layout; any other layout keeps its default.
		try {
			((InspectorGridBagLayout) layout).setRowGap(4);
		} catch (ClassCastException cce) {
			// the layout is not always a grid bag layout
		}
		layout.addRow(nameLabel, nameField, true);

		layout.addRow(audioSliderLabel, audioSlider, true);

		// layout the duration, looping buttons and reset button
		// in a sub panel so that the items look right.
		JPanel durationPanel = new JPanel(new GridBagLayout());
		// The duration editor and both radio buttons stack in column 0; the reset button sits in
		// column 1, spanning all three rows and anchored at the top.
		Inspector.standardize(durationPanel);
		durationPanel.add(durationEditor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
		durationPanel.add(loopButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
		durationPanel.add(stretchButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
		durationPanel.add(resetButton, new GridBagConstraints(1, 0, 1, 3, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));

		layout.addRow(durationLabel, durationPanel, true);

		layout.addRow(volumeLabel, volumeSlider, true);

		// Ducking checkbox has no label; updateComponents hides it when the entry does not support
		// ducking.
		layout.addRow(null, duckingCheckbox, false);
		layout
					.addRow(playButton, 0, false);
		return (true);
	}

	/**
	 * Dialog showing the natural duration read-only and the playback duration as an editable
	 * field; load fills both, save applies the field through setDuration with a null event key.
	 */
	class MenuPanel extends SaveablePanel {
		private static final long serialVersionUID = 1L;

		FloatPanel playbackField = new FloatPanel(6, 0.01f, 9999f, 5f, 0.1f);
		JLabel duration = new JLabel();

		JLabel durationLabel = new JLabel(Strings.Get("AUDIO_DURATION"));
		JLabel playbackLabel = new JLabel(Strings.Get("AUDIO_PLAYBACK"));
		JLabel secondLabel1 = new JLabel(Strings.Get("DURATION_SECONDS_LABEL"));
		JLabel secondLabel2 = new JLabel(Strings.Get("DURATION_SECONDS_LABEL"));

		public MenuPanel() {
			{
				setLayout(new GridBagLayout());
				// One constraints object is reused for p1, p2 and the outer panel, so gridx and
				// gridy are reset before each reuse.
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0.;
				c.weighty = 0.;
				c.fill = GridBagConstraints.NONE;
				c.insets = new Insets(3, 3, 3, 3);

				// arrange everything nice
				JPanel p1 = new JPanel(new GridBagLayout());
				p1.add(duration, c);
				c.gridx++;
				p1.add(secondLabel1, c);

				JPanel p2 = new JPanel(new GridBagLayout());
				c.gridx = 0;
				p2.add(playbackField, c);
				c.gridx++;
				p2.add(secondLabel2, c);

				c.gridx = 0;
				c.anchor = GridBagConstraints.WEST;
				add(durationLabel, c);

				c.gridx++;
				add(p1, c);

				c.gridx = 0;
				c.gridy++;
				add(playbackLabel, c);
				c.gridx++;
				add(p2, c);
			}
		}

		@Override
		protected String getRevertText() {
			return (null);
		}

		@Override
		public void load() {

			// Natural duration is shown rounded to one decimal.
			duration.setText(Editor.round(getNaturalDuration(), 1));
			playbackField.setFloat(getDuration());
		}

		public boolean isDirty() {
			// Returns true when the field differs from the current duration.
			return (playbackField.getFloat() != getDuration());

		}

		/**
		 * Always reports success; any failure from setDuration is only printed later on the event
		 * queue.
		 */
		public boolean save() {
			try {
				setDuration(playbackField.getFloat(), null);
			} catch (final Exception e) {
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						e.printStackTrace();
					}

				});
			}
			return true;
		}
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		// On Linux no items are added to the object menu.
		if (OSTricks.usingLinux) {
			return;
		}

		// A separator goes in only when items already precede these.
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}

		if (durationItem == null) {
			durationItem = new JMenuItem(Strings.Get("AUDIO_DURATION_MENU_ITEM"));
			loopingMenu = new JMenu(Strings.Get("AUDIO_LOOPING_MENU"));
			restoreItem = new JMenuItem(Strings.Get("AUDIO_RESTORE_MENU_ITEM"));

			loopingItem = new JRadioButtonMenuItem(Strings.Get("AUDIO_LOOPING_MENU_ITEM"));
			stretchItem = new JRadioButtonMenuItem(Strings.Get("AUDIO_STRETCH_MENU_ITEM"));

			loopingMenu.add(loopingItem);
			loopingMenu.add(stretchItem);

			durationItem.addActionListener(new ActionListener() {
				// One panel per listener, reused on every open; load refreshes it from the entry
				// each time before showing.
				MenuPanel mp = new MenuPanel();

				public void actionPerformed(ActionEvent e) {
					mp.load();
					mp.showDialog(appFrame, Strings.Get("durationSoundDialogName"));
				}

			});

			stretchItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setLooping(false);
				}
			});

			loopingItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setLooping(true);
				}
			});

			restoreItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					restore();
				}
			});

			// Registered once, inside the lazy block, so every ChangeAudioEntryAction refreshes
			// the menu state.
			appFrame.getActionManager().addActionListener(new ActionManagerListener() {
				public void actionPerformed(ActionManagerEvent e) {
					Object src = e.getSourceAction();
					if (src instanceof ChangeAudioEntryAction) {
						updateMenuItems();
					}
				}

			});

		}
		updateMenuItems();
		objectMenu.add(durationItem);
		objectMenu.add(loopingMenu);
		objectMenu.add(restoreItem);
	}

	private void updateMenuItems() {
		// Nothing to refresh before the menu items have been built.
		if (loopingItem == null) {
			return;
		}

		loopingItem.setSelected(isLooping());
		stretchItem.setSelected(!isLooping());
		AudioEntry e = getAudioEntry();
		if (e != null) {
			// Restore is enabled when the file is not the original (a reference comparison) or the
			// duration differs from the natural duration.
			restoreItem.setEnabled(e.getFile() != e.getOriginalFile() || e.getDuration() != e.getNaturalDuration());
		}
	}

	@Override
	public void updateComponents() {
		FRWindow w = (FRWindow) appFrame;
		if (w.controller != null)
			w.controller.addPlaybackActionListener(playbackListener);
		final AudioEntry audioEntry = getAudioEntry();
		// When the selection moves away from the entry being previewed, clicking the button stops
		// it through the toggle.
		if ((audioEntry != playingEntry) && (playingEntry != null)) {
			playButton.doClick();
		}
		// With no entry the widgets keep their last values.
		if (audioEntry == null) {
			return;
		}

		adjusting++;

		nameField.setText(audioEntry.getName());

		adjustingDucking++;
		try {
			duckingCheckbox.setSelected(audioEntry.isDucking());
			duckingCheckbox.setVisible(audioEntry.isDuckingSupported());
		} finally {
			adjustingDucking--;
		}

		// Skipped while the audio slider is pushing points, so the duration field is not rewritten
		// mid-drag.
		if (adjustingFade == 0) {
			durationEditor.setFloat(durationEditor.getMinimum());
			durationEditor.setFloat((float) audioEntry.getDuration());
		}

		volumeSlider.setFloatValueSafely(getVolume());

		// The slider is only reloaded from the entry when the change did not come from the slider
		// itself.
		if (adjustingSlider == 0) {
			audioSlider.setAudioEntry(audioEntry);
		}

		loopButton.setSelected(audioEntry.isLooping());
		stretchButton.setSelected(!audioEntry.isLooping());

		adjusting--;

		// Reset is enabled when anything differs from the defaults: with natural duration 10,
		// duration 10, fade-in 0, fade-out 10 and the original file, it is disabled.
		boolean reset = audioEntry.getOriginalFile() != audioEntry.getFile()
					|| audioEntry.getDuration() != audioEntry.getNaturalDuration()
					|| audioEntry.getFadeInTime().doubleValue() != 0.0
					|| audioEntry.getFadeOutTime().doubleValue() != audioEntry.getNaturalDuration();
		resetButton.setEnabled(reset);

		updateMenuItems();

	}
}
