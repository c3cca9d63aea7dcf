package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleJavaAudioCaptureDialog;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.MiscFileDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.action.SetValueAction;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A sound editor for the Web Blender.  Supports only the following
 * audio elements:<br>
 * <ul>
 *  <li>TTS audio.</li>
 *  <li>Audio files.</li>
 *  <li>No audio.</li>
 * </ul>
 */
public class WBSoundEditor extends Editor
{
	/**
	 * Set to true if the audio was recorded;
	 */
	protected static final String KEY_IS_RECORDED = "isRecorded";
	
	/**
	 * Simple utility to get the audio entry from the "c";
	 */
	public static AudioEntry getAudioEntry(VisualComponent c)
	{
		Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
		if (obj != null)
			return (AudioEntry) obj;
		return null;
	}
	
	public static boolean isRecorded(AudioEntry entry)
	{
		if (entry == null)
			return false;
		Boolean b = (Boolean) entry.getValue(KEY_IS_RECORDED);
		if (b == null)
			b = Boolean.FALSE;
		return b.booleanValue();
	}

	ActionListener actionListener = new ActionListener()
	{
		// -----------------------------------------------------------------------------------
		public void actionPerformed(ActionEvent e)
		{
			// Controls are being refreshed from the model by updateComponents, so combo box and
			// checkbox events fired then are not user choices and must not write back to the
			// document.
			if (adjustingControls > 0)
				return;
			Object source = e.getSource();
			if (source == comboBox)
			{
				// Stop playing.  In particular for the de-queueing of the TTS.
				AudioEntry ae = getAudioEntry(appFrame.getCanvas());
				if (ae != null)
					ae.stopPlaying();
				
				// Defer the work until after this event has been handled.
				MiscAWT.invokeLater(new Runnable() 
				{
					public void run()
					{
						// The indices follow populateComboBox's order: 0 none, 1 record, 2 file, 3
						// TTS. Index 3 is acted on only on Windows, where it holds the TTS item
						// rather than the unsupported one.
						try
						{
							// Figure out what to do with the combo box.
							if (comboBox.getSelectedIndex() == 0)
								doNone();
							else if (comboBox.getSelectedIndex() == 1)
								doRecord(false);
							else if (comboBox.getSelectedIndex() == 2)
								doBrowse(false);
							else if (comboBox.getSelectedIndex() == 3 && OSTricks.usingWindows)
								doTTS();
						}
						finally
						{
							// Runs even when a handler throws (for example UserCancelledException
							// from the file dialog), so the combo box snaps back to the audio the
							// canvas really holds.
							updateComponents();
						}
					}
				});
				// The combo box work is already deferred, so the shared try/finally below is
				// skipped for it.
				return;
			}
			
			// -----------------------------------------------------------------------------------
			try
			{
			
			if (source == browseButton)
				doBrowse(true);
			else if (source == recordButton)
				doRecord(true);
			else if (source == playButton)
			{
				AudioEntry ae = getAudioEntry(appFrame.getCanvas());
				if (ae != null)
				{
					// Make a thread.
					Thread play = new Thread(playSoundRunnable);
					play.start();
				}
			}
			else if (source == stopButton)
			{
				// The flag is set here but is not read anywhere in this class; stopPlaying on the
				// entry is what halts playback.
				stopSoundRunning = true;
				AudioEntry ae = getAudioEntry(appFrame.getCanvas());
				if (ae != null)
					ae.stopPlaying();
			}
			else if (source == loopCheckbox)
				doSetLoop(loopCheckbox.isSelected());
			else if (source == ttsComboBox)
			{
				int i = ttsComboBox.getSelectedIndex();
				// An index of -1 comes from clearing or deselecting the TTS combo box and is
				// ignored.
				if (i >= 0)
					setTTSEntry(i);
			}

			}

			finally
			{
				MiscAWT.invokeLater(new Runnable()
				{ 
					public void run()
					{
					}
				});
			}
		}
	};
	
	/**
	 * In case we are adjusting the controls,
	 */
	private int adjustingControls = 0;
	
	/**
	 * Graphic Components
	 */
	LocalizedLabel audioLabel = new LocalizedLabel("WBSoundEditor.SoundLabel");
	LocalizedButton browseButton = new LocalizedButton("WBSoundEditor.BrowseButton");
	LocalizedComboBox comboBox = new LocalizedComboBox("WBSoundEditor.ComboBoxTip");
	
	/**
	 * For the play, stop buttons.
	 */
	private final JPanel controllerButtons = new JPanel(new GridBagLayout());
	
	LocalizedLabel currentLabel = new LocalizedLabel("WBSoundEditor.CurrentLabel");
	LocalizedCheckBox loopCheckbox = new LocalizedCheckBox("WBSoundEditor.LoopCheckbox");
	
	/**
	 * Longest TTS item text kept whole; longer text is cut to maxChar - 3 characters plus "...".
	 * On Mac the limit is 17, so a 30 character text becomes 14 characters plus "...".
	 */
	private int maxChar = 24;
	
	JLabel nameLabel = new JLabel()
	{
		private static final long serialVersionUID = 1L;

		// ----------------------------------------------------------------------------
		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			
			/*
			 * The preferred size for the name is actually bad if the name is really
			 * long, so report a small fixed width.
			 */
			d.width = 10;
			return d;
		}
	};
	
	private final LocalizedLabel optionLabelFile = new LocalizedLabel("WBSoundEditor.ComboBox.FileItem",
			Tech4Learning.getIcon("wb/resources/iconSoundFile.png"), 10);

	private final LocalizedLabel optionLabelNone = new LocalizedLabel("WBSoundEditor.ComboBox.NoneItem",
			Tech4Learning.getIcon("wb/resources/blankIcon.png"), 10);
	
	private final LocalizedLabel optionLabelRecord = new LocalizedLabel("WBSoundEditor.ComboBox.RecordItem",
			Tech4Learning.getIcon("wb/resources/iconSoundRecord.png"), 10);
	
	private final LocalizedLabel optionLabelTTS = new LocalizedLabel("WBSoundEditor.ComboBox.TTSItem",
			Tech4Learning.getIcon("wb/resources/ttsIcon.png"), 10);
	
	private final LocalizedLabel optionLabelUnsupported = new LocalizedLabel("WBSoundEditor.ComboBox.UnsupportedItem");

	LocalizedButton playButton = new LocalizedButton("WBSoundEditor.PlayButton");
	
	/**
	 * A runnable used for the playSound thread.
	 */
	Runnable playSoundRunnable = new Runnable()
	{
		public void run()
		{
			// Get audio entry
			AudioEntry ae = getAudioEntry(appFrame.getCanvas());
			if (ae == null) 
				return;
			
			// Play.
			MiscAWT.invokeAndWait(new Runnable()
			{
				public void run()
				{
					playButton.setVisible(false);
					stopButton.setVisible(true);
				}
			});
			// Blocks this worker thread until playback finishes or stopPlaying is called, and only
			// then are the buttons restored.
			ae.play(System.currentTimeMillis(), false);
			MiscAWT.invokeAndWait(new Runnable()
			{
				public void run()
				{
					playButton.setVisible(true);
					stopButton.setVisible(false);
				}
			});
		}
	};
	
	LocalizedButton recordButton = new LocalizedButton("WBSoundEditor.RecordButton");
	
	/**
	 * For the browse and record buttons.
	 */
	private final JPanel redoButtons = new JPanel(new GridBagLayout());
	
	LocalizedButton stopButton = new LocalizedButton("WBSoundEditor.StopButton");
	
	boolean stopSoundRunning = false;
	LocalizedComboBox ttsComboBox = new LocalizedComboBox("WBSoundEditor.TTSComboBoxTip");
	/**
	 * Parallel to ttsComboBox: entry i is the Long ID of the text node shown as item i. Both are
	 * cleared and refilled together.
	 */
	Vector ttsIDs = new Vector();
	LocalizedLabel ttsLabel = new LocalizedLabel("WBSoundEditor.TTSLabel");
	// -----------------------------------------------------------------------------------
	public WBSoundEditor(WebBlenderFrame frame)
	{
		super(frame);
		
		// Mac uses a shorter TTS item label limit than other platforms.
		if (OSTricks.usingMac)
			maxChar = 17;
		
		// Action listeners
		comboBox.addActionListener(actionListener);
		browseButton.addActionListener(actionListener);
		recordButton.addActionListener(actionListener);
		ttsComboBox.addActionListener(actionListener);
		loopCheckbox.addActionListener(actionListener);
		playButton.addActionListener(actionListener);
		stopButton.addActionListener(actionListener);
		
		// Layout the little buttons.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0d;
		c.weighty = 1.0d;
		c.fill = GridBagConstraints.BOTH;
		// Both buttons share one grid cell, and only one of each pair is visible at a time.
		controllerButtons.add(playButton, c);
		controllerButtons.add(stopButton, c);
		
		redoButtons.add(browseButton, c);
		redoButtons.add(recordButton, c);
		
		// renderer
		comboBox.setRenderer(getLabelCellRenderer());
	}

	// -----------------------------------------------------------------------------------
	public boolean acceptsObject(DocumentNode obj) 
	{
		if (obj instanceof VisualCanvas)
			return true;
		return false;
	}
	
	/**
	 * Stops playing the current audio assigned to the current canavs node in the selection
	 * model.
	 */
	private void stopPlaying()
	{
		// Get the canvas.  This is the current <canvas> surface.
		VisualCanvas vc = appFrame.getCanvas();
		if (vc == null)
			return;
		
		AudioEntry entry = getAudioEntry(vc);
		if (entry != null)
		{
			stopSoundRunning = true;
			entry.stopPlaying();
		}
	}
	
	// ---------------------------------------------------------------------------------
	private void doBrowse(boolean replaceExistingFile)
	{
		// Stop current sound.
		stopPlaying();
		
		VisualCanvas canvas = appFrame.getCanvas();
		
		// If the current audio is not a file, fall back to the last audio file
		// (assuming it is not a recording).
		AudioEntry entry = getAudioEntry(canvas);
		// When the canvas has no plain file audio, the last file chosen for this canvas is offered
		// again, and the dialog opens only if there was none.
		if (entry instanceof TTSEntry || entry == null || isRecorded(entry))
		{
			entry = (AudioEntry) canvas.getTransientValue("last.audio.file");
		}
		else if (entry != null && !replaceExistingFile)
			return;
		
		if (entry == null)
			replaceExistingFile = true;
		
		if (replaceExistingFile)
		{
			File file = MiscFileDialog.openFileDialog(null, 
				   comboBox,
				   WebBlender.SUPPORTED_AUDIO_FILES, Strings.Get("soundEditorAudioFilesFilter"));
			// Thrown rather than returned, so the combo box handler's finally resets the controls
			// to the canvas's actual audio.
			if (file == null)
				throw new UserCancelledException();
			entry = ((WebBlenderFrame) appFrame).createAudioEntry(file, file.getName());
		
			// No dialog is shown when the entry could not be created; the current audio stays.
			if (entry == null)
				return;
			entry.setValue(KEY_IS_RECORDED, Boolean.FALSE);
		}
		
		setAudioEntry(entry);
		// Remembered per canvas as a transient value so that switching to none or TTS and back to
		// file restores it without a new dialog.
		canvas.setTransientValue("last.audio.file", entry);
	}
	
	/**
	 * Removes the current audio from the canvas.
	 */
	private void doNone()
	{
		stopPlaying();
		setAudioEntry(null);
	}
	
	/**
	 * Records a new audio entry.  If the replace function is true always replace.  Otherwise
	 * do so based on some conditions (See method).
	 */
	private void doRecord(boolean replaceExistingRecording)
	{
		// Stop current sound.
		stopPlaying();
		
		VisualCanvas canvas = appFrame.getCanvas();
		AudioEntry entry = getAudioEntry(canvas);
		
		// Want the last recorded audio -  if the current sound was not recorded.
		if (entry instanceof TTSEntry || entry == null || !isRecorded(entry))
		{
			entry = (AudioEntry) canvas.getTransientValue("last.audio.recorded");
		}
		else if (entry != null && !replaceExistingRecording)
			return;
			
		if (entry == null)
			replaceExistingRecording = true;
		
		if (replaceExistingRecording)
		{
			try
			{
				SimpleJavaAudioCaptureDialog cap = new SimpleJavaAudioCaptureDialog(appFrame);
				cap.setVisible(true);
				File recordedFile = cap.getFile();
				
				// Cancelled
				if (recordedFile == null)
					return;
				
				entry = new AudioEntry(recordedFile);
				
				// Designate this as recorded.
				entry.setValue(KEY_IS_RECORDED, Boolean.TRUE);
				//This is the default name if it is recorded.
				entry.setName(Strings.Get("WBSoundEditor.recordedAudioName"));
				
				// Make sure that all records not loop.  Usually they would not.
				entry.setLooping(false);
			}
			catch (Exception e)
			{
				// Capture errors are only printed, and the canvas audio stays unchanged.
				e.printStackTrace();
				return;
			}
		}
		
		setAudioEntry(entry);
		
		// Save the entry for future.
		canvas.setTransientValue("last.audio.recorded", entry);
	}
	
	// ---------------------------------------------------------------------------------
	/**
	 * Sets the current entry to loop and creates an undo-able action.
	 */
	private void doSetLoop(boolean loop)
	{
		AudioEntry ae = getAudioEntry(appFrame.getCanvas());
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		try
		{
			// Going through the action manager makes the change undoable, and a LockedException
			// leaves the entry unchanged. The target entry may be null if the canvas has no audio.
			SetValueAction action = new SetValueAction(docEditor.getActionManager().newActionContext(),
					new DocumentNode[] {ae}, "looping", new Boolean(loop), null);
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e)
		{
			e.printStackTrace();
		}
	}
	
	// ---------------------------------------------------------------------------------
	public UpdateModel createUpdateModel()
	{
		// The editor refreshes when a SetAudio action runs or a "looping" value changes.
		return new DefaultUpdateModel(this, 
				new Class[] {SetAudio.class}, 
				new String[] {"looping"});
	}

	// -----------------------------------------------------------------------------------
	/**
	 * If the current audio is not a TTS entry, sets a TTS entry for the first text object.
	 */
	private void doTTS()
	{
		// Stop current sound.
		stopPlaying();
		
		AudioEntry ae = getAudioEntry(appFrame.getCanvas());
		// Keeps an existing TTS entry so that re-selecting the TTS option does not reset its
		// chosen text box.
		if (!(ae instanceof TTSEntry))
			setTTSEntry(0);
	}
	
	// -----------------------------------------------------------------------------------
	/**
	 * Creates and returns the components.
	 */
	public JComponent[][] getComponents() 
	{
		// Each inner array is one row of the editor's layout.
		return new JComponent[][]{
				// Sound and combo box.
				new JComponent[] {audioLabel, comboBox},
				
				// Name, and maybe buttons : This must be the same for each type.
				new JComponent[] {currentLabel, nameLabel, redoButtons},
				// TTS label and combo
				new JComponent[] {ttsLabel, ttsComboBox},
				// And the rest : Looping Checkbox
				new JComponent[] {null, loopCheckbox},
				// Play and stop buttons.
				new JComponent[] {controllerButtons},
		};	
	}
	
	/**
	 * Attempts to get the text attribute of the visual textbox.
	 * Handles descending through bubbles and scroll panes.
	 */
	protected String getText(DocumentNode node)
	{
		// Child 1 of a bubble is taken as its text part and child 0 of a scroll pane as its
		// content, so only this nesting order is followed.
		if (node instanceof VisualBubble)
			node = node.getChildAt(1);
		if (node instanceof VisualScrollPane)
			node = node.getChildAt(0);
		
		if (node instanceof VisualTextBox)
			return ((VisualTextBox) node).getText();
		return null;
	}
	
	/**
	 * Properly populates the comboBox with options.
	 */
	private void populateComboBox(boolean includeTTSItem, boolean includeUnsupportedItem)
	{
		// Item order fixes the indices used by the combo box handler and updateComponents.
		comboBox.removeAllItems();
		comboBox.addItem(optionLabelNone);
		comboBox.addItem(optionLabelRecord);
		comboBox.addItem(optionLabelFile);
		if (includeTTSItem)
			comboBox.addItem(optionLabelTTS);
		
		// The unsupported item takes index 3 when TTS is left out, so TTS audio on another OS
		// still has an index 3 to select.
		if (includeUnsupportedItem)
			comboBox.addItem(optionLabelUnsupported);
	}
	
	/**
	 * Populates the TTS combo box with the textboxes
	 */
	private void populateTTSComboBox(VisualCanvas canvas)
	{
		ttsComboBox.removeAllItems();
		ttsIDs.clear();
		
		// Only do this on Windows
		if (OSTricks.usingWindows && canvas != null)
		{
			VisualMember[] members = canvas.getMembers();
			for (int i = 0; i < members.length; i++)
			{
				VisualMember m = members[i];
				String text = getText(m);
				VisualMember[] t = null;
				
				// The member itself has text
				if (text != null)
				{
					t = new VisualMember[] {m};
				}
				else if (m instanceof VisualTable)
				{
					// Only cells that themselves carry text are offered, so a table can add
					// several items.
					Vector v = new Vector();
					DocumentNode[] cells = ((VisualTable) m).getChildArray();
					for (int k = 0; k < cells.length; k++)
					{
						DocumentNode node = cells[k];
						text = getText(node);
						if (text != null)
							v.add(node);
					}
					if (v.size() > 0)
						t = (VisualMember[]) v.toArray(new VisualMember[v.size()]);
				}
				
				// Add all the collected children to the combo box.
				for (int j = 0; t != null && j < t.length; j++)
				{
					text = getText(t[j]);
					if (text.length() >= maxChar)
						text = text.substring(0, maxChar - 3) + "...";
					ttsComboBox.addItem(text);
					
					// assign the current long
					long ttsid = t[j].getID();
					ttsIDs.add(new Long(ttsid));
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------------------
	/**
	 * Sets the audio for the selection.
	 */
	public void setAudioEntry(AudioEntry entry)
	{
		try
		{
			SetAudio action = new SetAudio(getDocumentEditor().getActionManager().newActionContext(), 
					new Object[] {appFrame.getCanvas()}, 
					entry,
					eventKey);
			getDocumentEditor().getActionManager().perform(action);
		}
		catch (LockedException e)
		{
			// No can do.
			e.printStackTrace();
		}
	}
	
	/**
	 * Based on the current selection set the TTS Entry in the selected
	 * particular canvas audio object.
	 * @param  index -- The index into ttsIds.
	 */
	private void setTTSEntry(int index)
	{
		// Indices past the list are ignored; callers pass only indices of 0 or more, and doTTS
		// passes 0 even when the list may be empty.
		if (index >= ttsIDs.size())
			return;
		
		// Set the VisualTextBox component who's ID we care about
		// as the new ID entry on a new TTSEntry.  Create the ttsEntry
		// on this current canvas.
		VisualCanvas vc = appFrame.getCanvas();
		long ttsid = ((Long) ttsIDs.get(index)).longValue();
		DocumentNode node = vc.getDocument().getObjectByID(ttsid);
		
		// A TTS object must have text.
		String text = getText(node);
		if (text != null)
		{
			TTSEntry ttsent = new TTSEntry();
			ttsent.setTextBoxRoot(vc.getDocument());
			ttsent.setLooping(false);
			ttsent.setTextBoxID(node.getID());
			setAudioEntry(ttsent);
		}
		else
			throw new IllegalArgumentException(Strings.Get("soundEditorTTSTextObjectError") + node.getClass());
	}
	
	// -----------------------------------------------------------------------------------
	public boolean acceptsSelection()
	{
		// Resets the flag each time a new selection is checked.
		stopSoundRunning = false;
		return acceptsAllInSelection(true)
			   && !((WebBlenderFrame) appFrame).isMasterListVisible();
	}
	
	// -----------------------------------------------------------------------------------
	/**
	 * Updates the components to reflect changes that occur.
	 */
	public void updateComponents()
	{	
		// A counter rather than a flag, so nested refreshes keep events suppressed until the
		// outermost one ends.
		++adjustingControls;
		try
		{	
			// Keep the loop checkbox hidden.
			loopCheckbox.setVisible(false);
			
			// Things things about and try to stay in synch with what is selected.
			SelectionModel model = getSelectionModel();
			VisualCanvas[] canvases = (VisualCanvas[]) model.getSelection(VisualCanvas.class);
			VisualCanvas canvas = canvases.length > 0 ? canvases[0] : null;
			
			// First populate the TTS combo box.  Really, this should only do something if you
			// are on windows, otherwise it's a null op.
			populateTTSComboBox(canvas);
		
			// Obtain the audio entry from the canvas.
			AudioEntry audio = canvas != null ? getAudioEntry(canvas) : null;
			
			if (audio instanceof TTSEntry)
			{	
				// Populate with TTS if this is a windows OS.
				if (OSTricks.usingWindows)
				{
					// This can have the TTS item.
					populateComboBox(true, false);
					
					// The comboBox must have the TTS item since this is a TTS entry.
					comboBox.setSelectedIndex(3);
					ttsLabel.setVisible(true);
					ttsComboBox.setVisible(true);
					
					controllerButtons.setVisible(true);
					
					// Only enable if there are items.
					ttsComboBox.setEnabled(ttsIDs.size() > 0);
					TTSEntry e = (TTSEntry) audio;
					long id = e.getTextBoxID();
					
					//Get the index of the text box that is associated with the entry.
					int index = ttsIDs.indexOf(new Long(id));
					// An entry whose text box is no longer listed shows no selection rather than a
					// wrong one.
					if (index != -1)
						ttsComboBox.setSelectedIndex(index);
					else
						ttsComboBox.setSelectedIndex(-1);
				}
				else  // need to put something in the combo box otherwise the app crashes
				{
					populateComboBox(false, true);
					ttsLabel.setVisible(false);
					ttsComboBox.setVisible(false);
					controllerButtons.setVisible(false);
				}
				
				// Selects TTS on Windows and the unsupported item elsewhere; both lists have an
				// item at index 3.
				comboBox.setSelectedIndex(3);
				
				currentLabel.setVisible(false);
				nameLabel.setVisible(false);
				redoButtons.setVisible(false);
				
				loopCheckbox.setSelected(audio.isLooping());
			}
			else
			{
				populateComboBox(OSTricks.usingWindows, false);
				ttsLabel.setVisible(false);
				ttsComboBox.setVisible(false);
				
				if (audio != null)
				{
					// If recorded, show the record index - if at all.
					if (isRecorded(audio))
					{
						comboBox.setSelectedIndex(1);
						browseButton.setVisible(false);
						recordButton.setVisible(true);
					}
					else
					{
						comboBox.setSelectedIndex(2);
						browseButton.setVisible(true);
						recordButton.setVisible(false);
					}
					nameLabel.setText(audio.getName());
					currentLabel.setVisible(true);
					nameLabel.setVisible(true);
					redoButtons.setVisible(true);
					loopCheckbox.setSelected(audio.isLooping());
					controllerButtons.setVisible(true);
				}
				else
				{
					currentLabel.setVisible(false);
					nameLabel.setVisible(false);
					redoButtons.setVisible(false);
					controllerButtons.setVisible(false);
				}
			}	
		}
		finally
		{
			--adjustingControls;
		}
	}
}
