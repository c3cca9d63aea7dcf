/*
 * This inspector sheet for the record-audio mode records a sound and inserts it into the document
 * at the time captured when recording began. The record button's icon holds the state, and
 * clicking it toggles setRecording. On start, setRecording stores the insertion time and the
 * match-duration choice, then starts the recorder. On stop, it resamples the take and adds it
 * through the window. A listener on the window's workspace mode stops a running recording once the
 * sheet should no longer show.
 */
package com.t4l.frames;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioRecorder;
import com.t4l.audio.AudioRecorderFactory;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Inspector panel for the "Record Audio" mode. Contains options and a big
 * record button.
 */
public class FRRecordAudioInspectorSheet extends JPanel implements InspectorSheet {
    
    /**
     * Button texts for the idle and recording states; setRecording switches each one together with
     * its icon.
     */
    private static final LocalizedString
            RECORD_TEXT_KEY = new LocalizedString.Basic("RecordAudioInspector.recordText"),
            STOP_TEXT_KEY   = new LocalizedString.Basic("RecordAudioInspector.stopText");
    
    /**
     * Icons loaded from resources beside this class; STOP_ICON on the button is what isRecording
     * reads as recording.
     */
    private static final ImageIcon
            RECORD_ICON = new ImageIcon(FRRecordAudioInspectorSheet.class.getResource("resources/record.png")),
            STOP_ICON   = new ImageIcon(FRRecordAudioInspectorSheet.class.getResource("resources/stopRecording.png"));
    
    /**
     * Stays null when the factory fails; the record button is then disabled.
     */
    AudioRecorder audioRecorder;
    
    LocalizedButton recordButton = new LocalizedButton(RECORD_TEXT_KEY, RECORD_ICON);
    LocalizedCheckBox matchDurationCheckbox = new LocalizedCheckBox("FRRecordAudioInspectorSheet.MatchDuration");
    
    FRInspectorToolbar inspectorToolBar;
        
    private FRWindow appFrame;
    /**
     * Read when recording starts, so the take is placed at the insertion time from the start, not
     * from the stop.
     */
    private double insertionTime;
    /**
     * Copied from the checkbox at start; the checkbox stays disabled while recording, so stop sees
     * the same choice.
     */
    private boolean matchDuration;
    
    public FRRecordAudioInspectorSheet(FRWindow editor) {
        
		this.appFrame = editor;
		// Must exist before initGUI, which asks it to populate the layout.
		inspectorToolBar = new FRInspectorToolbar(editor);
        
        initGUI();
        installListeners();
        
        try {
            audioRecorder = AudioRecorderFactory.get().create();
        }
        catch (Exception e) {
            ErrorManager.println(e);
            recordButton.setEnabled(false);
        }
    }
    
    private void initGUI() { 
        InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
        // Toolbar rows are added in header mode and the option rows after it in normal mode.
        layout.setIsHeaderMode(true);
        
        inspectorToolBar.populate(layout);
        
        layout.setIsHeaderMode(false);
        layout.addLabel(new LocalizedString.Basic("RecordAudioInspector.recordOptions"));
        layout.addRow(matchDurationCheckbox, 2, false);
        layout.addRow(recordButton, 0, false);
        layout.addGap();
    }

    private void installListeners() {
        recordButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A click starts recording when the button shows the record icon and stops it
                // otherwise.
                setRecording(recordButton.getIcon().equals(RECORD_ICON));
            }
        });

        // Leaving record-audio mode while recording stops the recording and keeps the take.
        appFrame.getRootPane().addPropertyChangeListener("ApplicationFrame.workspaceMode", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!shouldShow() && isRecording()) {
                    // The stop is deferred to a later event rather than run inside the
                    // property-change callback.
                    MiscAWT.invokeLater(new Runnable() {
                        public void run() {
                            setRecording(false);
                        }
                    });
                }
            }
        });
    }
    
    private void setRecording(boolean recording) {
        
        if (recording) {
            try {
                // The space check and initialization run before recording starts, so an exception
                // here leaves the button idle.
                insertionTime = appFrame.getAudioInsertionTime();
                matchDuration = matchDurationCheckbox.isSelected();

                appFrame.checkSpaceForNewAudio(true);
                AudioUtilities.initialize();

                // Without match duration, the document preview plays during recording; the stop
                // branch halts it with controller.stop.
                if (!matchDuration)
                    appFrame.controller.startSoundRecordingPreview();
                
                audioRecorder.startRecording();
                // The UI switches only after startRecording returns, so a failed start keeps the
                // idle UI.
                recordButton.setText(STOP_TEXT_KEY, true);
                recordButton.setIcon(STOP_ICON);
                matchDurationCheckbox.setEnabled(false);
            }
            catch (Exception e) {
                System.err.println("The following error occurred while trying to record.");
                ErrorManager.println(e);
            }
        }
        else {
            // Read at stop time; when the mode listener triggers the stop, record-audio mode is
            // already gone, so this is false and the new audio is not selected.
            boolean selectAudio = appFrame.isRecordAudioMode();
            
            // The idle UI is restored before the recorder is stopped, so it resets even if
            // stopping throws.
            recordButton.setText(RECORD_TEXT_KEY, true);
            recordButton.setIcon(RECORD_ICON);
            matchDurationCheckbox.setEnabled(true);
            
            try {
                if (!matchDuration)
                    appFrame.controller.stop();

                audioRecorder.stopRecording();
                
                AudioEntry audioEntry = audioRecorder.getAudioEntry();
                // With no entry or no file, nothing is added.
                File file = (audioEntry != null) ? audioEntry.getFile() : null;

            	if (file != null) {
            		// A start of 0.0 is used here; the real placement comes from insertionTime
            		// passed to addAudioEntry.
            		AudioEntry audioRecording = new AudioEntry(0.0,
            				file,
            				Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
            	
	            	// Quality comes from the roaming "sound.recording" preference, or
	            	// SoundRecordingOption.DEFAULT_QUALITY when that preference is unset.
	            	String quality = PreferenceManager.roaming.getString("sound.recording", SoundRecordingOption.DEFAULT_QUALITY);
	            	AudioUtilities.resampleAudioEntry(audioRecording, quality);
	            	
	            	// After resampling, a fresh entry is built from the start, file, name and
	            	// duration of the resampled one.
	            	AudioEntry resampled = new AudioEntry(audioRecording.getStartTime(), 
	            			   audioRecording.getFile(),
	            			   audioRecording.getName(),
	            			   audioRecording.getDuration());
                
	            	// The controller is moved to the insertion time before the entry is added
	            	// there.
	            	appFrame.controller.goToTime(insertionTime);

	                appFrame.addAudioEntry(insertionTime, resampled, null, matchDuration, selectAudio, 0, true);
            	}
            }
            catch (Exception e) {
                System.err.println("The following error occurred while trying to stop recording.");
                ErrorManager.println(e);
            }
        }
    }

    private boolean isRecording() {
        // Compares by identity with STOP_ICON, while the click handler uses equals against
        // RECORD_ICON.
        return recordButton.getIcon() == STOP_ICON;
    }
    
    public String getName() {
        return getClass().getName();
    }
    
    public void updateLocale(Locale l) {
        Localization.update(this, l, true, "");
    }

    public JPanel getContents() {
        return this;
    }
    
    public boolean shouldShow() {    
		// The sheet shows only in record-audio mode; the mode listener uses this to decide when to
		// stop.
		return appFrame.isRecordAudioMode();
	}

    public void populateMenu(JMenu menu) {
    }
    
}
