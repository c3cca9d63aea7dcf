// Stand-in for a text-to-speech engine (none is on this machine): it "speaks" text as one short tone per syllable, so speech takes a plausible time to play.
package com.t4l.audio.tts;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Turns text into sound: a 0.18 second tone for each syllable (each group of vowels in a
 * word), a short pause between syllables and a longer one between words, the pitch falling
 * towards the end of each sentence.
 */
public class StandInVoice {
	private static final float RATE = 22050;
	private static final double SYLLABLE = 0.18, SYLLABLE_GAP = 0.04, WORD_GAP = 0.12;

	/**
	 * @return the spoken text as 16 bit mono sound; empty for text without letters
	 */
	public static AudioInputStream speak(String text) {
		String[] words = text.trim().split("[^\\p{L}\\p{N}']+");
		int syllables = 0;
		for (String w : words)
			syllables += countSyllables(w);
		int frames = syllables == 0 ? 0 : (int) (RATE * (syllables * (SYLLABLE + SYLLABLE_GAP) + words.length * WORD_GAP));
		byte[] data = new byte[frames * 2];
		int pos = 0, n = 0;
		for (String w : words) {
			for (int s = countSyllables(w); s > 0; s--, n++) {
				double pitch = 180 - 60.0 * n / Math.max(1, syllables);
				int len = (int) (RATE * SYLLABLE);
				for (int i = 0; i < len && pos < frames; i++, pos++) {
					double envelope = Math.sin(Math.PI * i / len);
					int v = (int) (8000 * envelope * Math.sin(2 * Math.PI * pitch * i / RATE));
					data[2 * pos] = (byte) v;
					data[2 * pos + 1] = (byte) (v >> 8);
				}
				pos += (int) (RATE * SYLLABLE_GAP);
			}
			pos += (int) (RATE * WORD_GAP);
		}
		return new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(RATE, 16, 1, true, false), frames);
	}

	static int countSyllables(String word) {
		int count = 0;
		boolean vowel = false;
		String w = word.toLowerCase();
		for (int i = 0; i < w.length(); i++) {
			boolean v = "aeiouy".indexOf(w.charAt(i)) >= 0;
			if (v && !vowel)
				count++;
			vowel = v;
		}
		if (count > 1 && w.endsWith("e") && !w.endsWith("le"))
			count--;
		return word.length() == 0 ? 0 : Math.max(1, count);
	}
}
