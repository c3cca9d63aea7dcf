/*
 * Records one sound in a modal dialog. The record button toggles setRecording, and the Swing
 * timer's running state serves as the is-recording flag. Each start asks the factory for a fresh
 * recorder, so a new take replaces the last one. close stops any running take, keeps the
 * recorder's file only for OK, and disposes the dialog; getFile then returns that file.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A modal dialog that records one sound: the record button starts and stops recording (a new
 * recording replaces the last), OK keeps the recording, cancel drops it.
 */
public class SimpleJavaAudioCaptureDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JLabel timeLabel = new JLabel(formatTime(0), SwingConstants.CENTER);
	private final JButton recordButton = new JButton(Strings.Get("RecordAudioInspector.recordText"));
	private final JButton okButton = new JButton(MessageDialog.getOkText());
	private final JButton cancelButton = new JButton(MessageDialog.getCancelText());
	/**
	 * Every 200 ms while recording, shows the time elapsed since recordingStart, rounded down to
	 * whole seconds.
	 */
	private final Timer timer = new Timer(200, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			timeLabel.setText(formatTime(System.currentTimeMillis() - recordingStart));
		}
	});
	private AudioRecorder recorder;
	private long recordingStart;
	private File file;

	public SimpleJavaAudioCaptureDialog(Window owner) {
		super(owner, Strings.Get("SimpleJavaAudioCaptureDialog.title"), ModalityType.APPLICATION_MODAL);
		timeLabel.setFont(timeLabel.getFont().deriveFont(24f));
		timeLabel.setBorder(BorderFactory.createEmptyBorder(12, 40, 12, 40));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(recordButton);
		buttons.add(cancelButton);
		buttons.add(okButton);
		getContentPane().add(timeLabel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		okButton.setEnabled(false);
		getRootPane().setDefaultButton(recordButton);

		recordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A running timer means a take is in progress, so this press stops it; otherwise
				// it starts a new one.
				setRecording(!timer.isRunning());
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(true);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close(false);
			}
		});
		// The window's close box goes through close(false), like cancel, so a running take is
		// stopped and nothing is kept.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close(false);
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	private static String formatTime(long millis) {
		// For example, 75500 ms gives s = 75 and "1:15"; minutes are not wrapped, so 3725 s gives
		// "62:05".
		long s = millis / 1000;
		return String.format("%d:%02d", s / 60, s % 60);
	}

	private void setRecording(boolean recording) {
		try {
			if (recording) {
				// Mixers are looked up again so a microphone plugged in since the last recording
				// is found.
				AudioUtilities.initialize();
				recorder = AudioRecorderFactory.get().create();
				recorder.startRecording();
				recordingStart = System.currentTimeMillis();
				timeLabel.setText(formatTime(0));
				timer.start();
				recordButton.setText(Strings.Get("RecordAudioInspector.stopText"));
				// OK is usable during recording because close stops the take before reading it.
				okButton.setEnabled(true);
			} else {
				timer.stop();
				recordButton.setText(Strings.Get("RecordAudioInspector.recordText"));
				recorder.stopRecording();
				// OK stays enabled only if the stopped recorder produced an entry.
				okButton.setEnabled(recorder.getAudioEntry() != null);
			}
		} catch (Exception e) {
			// A failure in either branch resets the controls to idle and disables OK.
			ErrorManager.println(e);
			timer.stop();
			recordButton.setText(Strings.Get("RecordAudioInspector.recordText"));
			okButton.setEnabled(false);
			MessageDialog.showErrorDialog(this, Strings.Get("SimpleJavaAudioCaptureDialog.error"));
		}
	}

	private void close(boolean keep) {
		// The recording is stopped first so the recorder's entry is complete before it is read.
		if (timer.isRunning())
			setRecording(false);
		AudioEntry entry = recorder == null ? null : recorder.getAudioEntry();
		file = keep && entry != null ? entry.getFile() : null;
		dispose();
	}

	/** The recorded WAV file, or null if the dialog was cancelled or nothing was recorded. */
	public File getFile() {
		return file;
	}
}
