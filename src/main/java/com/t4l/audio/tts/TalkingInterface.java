package com.t4l.audio.tts;

import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Speaks what is under the mouse: the tooltip of a component, and (unless it speaks tooltips
 * only) the text of a label or button without one. Installed as an AWT listener of mouse
 * motion; a text is spoken once each time the mouse comes to it, cutting off the text spoken
 * before.
 */
public class TalkingInterface implements AWTEventListener {
	private static TalkingInterface defaultInterface;

	/**
	 * Volatile, so a change is seen by the thread that delivers mouse events.
	 */
	private volatile boolean running, speakTooltipsOnly;
	private Component lastComponent;
	private String lastText;
	/**
	 * Each speak takes the next number, and a queued text is spoken only if its number is still
	 * the latest.
	 */
	private final AtomicInteger utterance = new AtomicInteger();
	/**
	 * A single thread, so two texts are never spoken at once. It is a daemon so it does not keep
	 * the program running.
	 */
	private final ExecutorService voice = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "speak");
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized TalkingInterface getDefaultInterface() {
		if (defaultInterface == null)
			defaultInterface = new TalkingInterface();
		return defaultInterface;
	}

	/** Turns speaking on or off; off silences what is being spoken. */
	public void setRunning(boolean running) {
		this.running = running;
		if (!running) {
			AudioUtilities.stop(this);
			lastComponent = null;
			lastText = null;
		}
	}

	public void setSpeakTooltipsOnly(boolean speakTooltipsOnly) {
		this.speakTooltipsOnly = speakTooltipsOnly;
	}

	public void eventDispatched(AWTEvent event) {
		if (!running || !(event instanceof MouseEvent))
			return;
		MouseEvent e = (MouseEvent) event;
		if (e.getID() != MouseEvent.MOUSE_MOVED && e.getID() != MouseEvent.MOUSE_ENTERED)
			return;
		Component c = e.getComponent();
		String text = getText(c, e);
		// Moving within the same component with the same text does not repeat it.
		if (text != null && (c != lastComponent || !text.equals(lastText)))
			speak(text);
		// These are updated even when the text is null, so leaving a text and coming back speaks
		// it again.
		lastComponent = c;
		lastText = text;
	}

	private String getText(Component c, MouseEvent e) {
		if (!(c instanceof JComponent))
			return null;
		String text = ((JComponent) c).getToolTipText(e);
		if ((text == null || text.trim().length() == 0) && !speakTooltipsOnly) {
			if (c instanceof AbstractButton)
				text = ((AbstractButton) c).getText();
			else if (c instanceof JLabel)
				text = ((JLabel) c).getText();
		}
		if (text == null)
			return null;
		// tooltips may be HTML
		text = text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		return text.length() == 0 ? null : text;
	}

	/** Speaks the text in the background, silencing what was spoken before. */
	public void speak(final String text) {
		final int n = utterance.incrementAndGet();
		// Stops the text being spoken now, before the new one is queued.
		AudioUtilities.stop(this);
		voice.execute(new Runnable() {
			public void run() {
				// texts that came while another was spoken are skipped, but for the last
				if (n != utterance.get())
					return;
				try {
					AudioUtilities.play(TalkingInterface.this, StandInVoice.speak(text));
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		});
	}
}
