/*
 * Checks the spell checker after initialize. A misspelt word is flagged and its suggestions
 * include the right spelling, keeping a leading capital, as Teh gives The. Capitalised known
 * words, possessives, contractions, all-capital acronyms and ordinals are not flagged.
 */
package com.t4l.spell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class SpellCheckTest {

	@Test
	public void misspeltWordIsFlaggedWithSuggestion() {
		SpellCheck.initialize();
		assertTrue(SpellCheck.isMisspelled("speling"));
		assertTrue(Arrays.asList(SpellCheck.getSuggestions("speling")).contains("spelling"));
		assertTrue(Arrays.asList(SpellCheck.getSuggestions("Teh")).contains("The"));

		// known words in any case, possessives, acronyms and numbers pass
		for (String w : new String[] { "Spelling", "dog's", "don't", "NASA", "42nd" })
			assertFalse(SpellCheck.isMisspelled(w), w);
		// A word that passes gets an empty array, not null, and gibberish gets an empty array too.
		assertArrayEquals(new String[0], SpellCheck.getSuggestions("NASA"));
		assertEquals(0, SpellCheck.getSuggestions("qzxqzxqzx").length);
	}
}
