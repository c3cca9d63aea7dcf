/*
 * Builds a six-frame animation and checks how it handles sound. A file that is not a sound is
 * refused with a message. Two recordings are made from the inspector, and a one-second tone is
 * added from the library. The tone's volume is set and undone, and the playback controls move the
 * timeline. sounds gathers the AudioEntry objects of all audio tracks of the document root, and
 * most waits poll its size, which grows by one with each sound added.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioEntry;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

public class FramesMediaTest {
	/**
	 * Flattens every audio track into one list, in track order; the list is empty when the root
	 * has no tracks.
	 */
	static List<AudioEntry> sounds(FRWindow w) {
		List<AudioEntry> list = new ArrayList<AudioEntry>();
		for (int i = 0; i < w.getDocumentNodeRoot().getAudioTrackCount(); i++)
			for (AudioEntry e : w.getDocumentNodeRoot().getAudioTrack(i).getAudioEntries())
				list.add(e);
		return list;
	}

	/**
	 * Jobs 13-16: narration recorded through the (stand-in) microphone and a sound file from the
	 * library go on the timeline; the sound's editor changes its volume (undoably); play, stop,
	 * rewind and step move through the frames.
	 */
	@Test
	public void soundsOnTheTimelineAndPlayback() throws Exception {
		final FRWindow main = start();
		choose(main, main.actions.newAnimation);
		final FRWindow w = newWindow(main);
		// The new animation's one frame plus five blank ones gives six.
		for (int i = 0; i < 5; i++)
			choose(w, w.actions.addFrameBlank);
		FramesDocumentTest.frames(w, 6);

		// a sound file that can't be read is told in a message, and adds nothing
		File broken = new File(Files.createTempDirectory("broken").toFile(), "broken.wav");
		Files.write(broken.toPath(), "not a sound".getBytes("UTF-8"));
		// (no control binds "Sound from File": the action is run as one would)
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.actions.addAudioFile.actionPerformed(new java.awt.event.ActionEvent(w.actions.addAudioFile, 0, null));
			}
		});
		pickFile(broken);
		String title = Strings.Get("MessageDialog.MessageTitle");
		// The message is read from the dialog's JTextArea and must match the localized text built
		// with the file's name.
		assertEquals(Strings.Get("AudioError1", "broken.wav"), component((java.awt.Container) window(title), javax.swing.JTextArea.class).getText());
		close(title, com.t4l.swing.MessageDialog.getOkText());
		assertEquals(0, sounds(w).size());

		// narration is recorded from the first frame on
		choose(w, w.actions.rewind);
		choose(w, w.actions.addAudioRecord);
		click(button(w.inspector, Strings.Get("RecordAudioInspector.recordText")));
		// About a second is recorded; the duration check allows anything between 0.5 and 3
		// seconds.
		Thread.sleep(1000);
		click(button(w.inspector, Strings.Get("RecordAudioInspector.stopText")));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sounds(w).size() == 1;
			}
		});
		assertTrue(sounds(w).get(0).getDuration() > 0.5 && sounds(w).get(0).getDuration() < 3);
		// the Select tool leaves Record Sound: the recording under way stops and is added
		choose(w, w.actions.addAudioRecord);
		click(button(w.inspector, Strings.Get("RecordAudioInspector.recordText")));
		Thread.sleep(1000);
		choose(w, w.actions.arrowTool);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sounds(w).size() == 2;
			}
		});

		File wav = new File(Files.createTempDirectory("sounds").toFile(), "tone.wav");
		// 44100 two-byte samples of silence (88200 bytes) make one second at 44100 Hz mono 16-bit,
		// which is the 1 ± 0.05 the duration check expects.
		byte[] data = new byte[44100 * 2];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100, 16, 1, true, false), 44100),
				AudioFileFormat.Type.WAVE, wav);
		choose(w, w.actions.libraryInspectorView);
		w.inspector.library.fileSelected("tone", wav, null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sounds(w).size() == 3;
			}
		});
		AudioEntry named = null;
		// The tone is picked out by name because the two recordings come before it; if several
		// entries match, the last one wins.
		for (AudioEntry e : sounds(w))
			named = "tone".equals(e.getName()) ? e : named;
		final AudioEntry tone = named;
		assertEquals(1, tone.getDuration(), 0.05);

		choose(w, w.actions.defaultInspectorView);
		choose(w, w.actions.timelineView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.timeline.isShowing();
			}
		});
		// Selecting the sound in the timeline shows its editor, and the first LocalizedFloatSlider
		// there is taken as the volume.
		click(w.timeline, w.timeline.getUI().getBounds(tone, false));
		final LocalizedFloatSlider volume = component(w.inspector, LocalizedFloatSlider.class);
		onEDT(new Callable<Void>() {
			public Void call() {
				volume.setFloatValue(0.25f);
				return null;
			}
		});
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tone.getVolume() == 0.25f;
			}
		});
		// Undo brings the volume back to 1, which shows the change to 0.25 was one undoable edit.
		choose(w, w.actions.undo);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tone.getVolume() == 1f;
			}
		});

		// Play runs until the timeline has moved past half a second.
		choose(w, w.actions.play);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.timeline.getSelectedTime() > 0.5;
			}
		});
		choose(w, w.actions.stop);
		// After Stop and Rewind, the wait checks that the controller has stopped and the time is
		// back at 0.
		choose(w, w.actions.rewind);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !w.controller.isRunning() && w.timeline.getSelectedTime() == 0;
			}
		});
		// Step Next from time 0 makes the second frame current.
		choose(w, w.actions.stepNext);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getCanvas() == w.getVisualRoot().getAllCanvases()[1];
			}
		});
		choose(w, w.actions.closeAnimation);
		close(Strings.Get("ApplicationFrame.SaveChangesTitle"), Strings.Get("ApplicationFrame.DontSave"));
	}
}
