package com.t4l.swing.library;

import com.t4l.spell.SpellCheck;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A search of the library. A name matches when it holds every word of the query (case ignored):
 * as a whole word when only exact matches are wanted, else anywhere. A word may also match in its
 * singular or plural form when plural combinations are used, and as a suggested spelling when term
 * suggestions are used. Suggestions come from the spelling word list.
 */
public class LibraryQuery
{
  private final String rawQuery;
  private final List<String> words = new ArrayList<String>();
  private boolean exactMatchesOnly;
  private boolean usePlurals;
  private boolean useSuggestions;
  private boolean autoReplace;
  private int maxSuggestions = 5;
  /** Suggested replacements by query word, in the order of the query. */
  private final Map<String, List<String>> suggestions = new LinkedHashMap<String, List<String>>();

  /**
   * @param parent where the search started: the folder shown, or the query it refines, whose
   *          options it keeps
   */
  public LibraryQuery(String query, Object parent)
  {
    // A null query is taken as empty, and surrounding spaces are dropped.
    rawQuery = query == null ? "" : query.trim();
    // Words are runs of letters, digits and apostrophes, lower-cased in a fixed locale so the
    // result does not depend on the user's locale. A leading separator gives an empty first
    // element, which is skipped below, as are repeated words.
    for (String w : rawQuery.toLowerCase(Locale.ENGLISH).split("[^\\p{L}\\p{N}']+"))
    {
      if (w.length() > 0 && !words.contains(w))
      {
        words.add(w);
      }
    }
    // Only the exact-match and plural options carry over to a refining query. Suggestions must be
    // set again.
    if (parent instanceof LibraryQuery)
    {
      exactMatchesOnly = ((LibraryQuery) parent).exactMatchesOnly;
      usePlurals = ((LibraryQuery) parent).usePlurals;
    }
  }

  public boolean getExactMatchesOnly()
  {
    return exactMatchesOnly;
  }

  public void setExactMatchesOnly(boolean b)
  {
    exactMatchesOnly = b;
  }

  public void setUsePlurizationCombinations(boolean b)
  {
    usePlurals = b;
  }

  /**
   * @param maxSuggestions the suggestions tried for each misspelled word
   * @param autoReplace whether the query searched for is the one with the best suggestions in
   *          place of its misspelled words (see {@link #getQuery()})
   */
  public void setUseTermSuggestions(boolean b, int maxSuggestions, boolean autoReplace)
  {
    useSuggestions = b;
    this.maxSuggestions = maxSuggestions;
    this.autoReplace = autoReplace;
    if (b)
    {
      // Suggestions are looked up at once, for misspelled words only.
      getSuggestions(maxSuggestions, true);
    }
  }

  /**
   * The query as typed.
   *
   * @param quoted whether it is put in quotes, as a title shows it
   */
  public String getRawQuery(boolean quoted)
  {
    return quoted ? "\"" + rawQuery + "\"" : rawQuery;
  }

  /** The query searched for: with the best suggestions in place when they replace words. */
  public String getQuery()
  {
    return useSuggestions && autoReplace ? getQueryWithAllBestSuggestedReplacements() : rawQuery;
  }

  /**
   * Finds suggested replacements for the words of the query, nearest first.
   *
   * @param misspelledOnly whether only words missing from the word list get suggestions
   */
  public synchronized void getSuggestions(int max, boolean misspelledOnly)
  {
    suggestions.clear();
    for (String w : words)
    {
      if (misspelledOnly && !SpellCheck.isMisspelled(w))
      {
        continue;
      }
      String[] s = SpellCheck.getSuggestions(w);
      List<String> list = new ArrayList<String>();
      // At most max suggestions are kept for each word. A word with none gets no entry, so every
      // stored list has at least one element.
      for (int i = 0; i < s.length && i < max; i++)
      {
        list.add(s[i]);
      }
      if (!list.isEmpty())
      {
        suggestions.put(w, list);
      }
    }
  }

  /**
   * The suggestions found by {@link #getSuggestions(int, boolean)}, in a new list.
   *
   * @param bestOnly whether only the best one for each word is listed
   */
  public synchronized List<String> getSuggestionList(boolean bestOnly)
  {
    List<String> list = new ArrayList<String>();
    for (List<String> s : suggestions.values())
    {
      // subList(0, 1) always has an element, because only non-empty lists are stored.
      for (String w : bestOnly ? s.subList(0, 1) : s)
      {
        if (!list.contains(w))
        {
          list.add(w);
        }
      }
    }
    return list;
  }

  /**
   * The query with the word a suggestion was made for replaced by it; a text that is no
   * suggestion (such as a whole suggested query) is returned as it is.
   */
  public synchronized String getQueryWithSuggestedReplacement(String replacement)
  {
    for (Map.Entry<String, List<String>> e : suggestions.entrySet())
    {
      if (e.getValue().contains(replacement))
      {
        // Only the first word whose suggestions hold the text is replaced.
        return replaceWord(rawQuery, e.getKey(), replacement);
      }
    }
    return replacement;
  }

  /** The query with each word that has suggestions replaced by the best one. */
  public synchronized String getQueryWithAllBestSuggestedReplacements()
  {
    String q = rawQuery;
    for (Map.Entry<String, List<String>> e : suggestions.entrySet())
    {
      // Replacements build on each other in query order, so a later word is also looked for in
      // text that an earlier replacement put in.
      q = replaceWord(q, e.getKey(), e.getValue().get(0));
    }
    return q;
  }

  private static String replaceWord(String text, String word, String replacement)
  {
    // The look-arounds use the same word characters as the split, so "cat" is replaced in "my cat"
    // but not in "cats". quoteReplacement keeps any "$" or "\" in a suggestion literal.
    return text.replaceAll("(?iu)(?<![\\p{L}\\p{N}'])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}'])",
      Matcher.quoteReplacement(replacement));
  }

  /** Whether a name holds every word of the query (an empty query matches nothing). */
  public boolean matches(String name)
  {
    if (name == null || words.isEmpty())
    {
      return false;
    }
    String n = name.toLowerCase(Locale.ENGLISH);
    List<String> nameWords = new ArrayList<String>();
    for (String w : n.split("[^\\p{L}\\p{N}']+"))
    {
      nameWords.add(w);
    }
    for (String w : words)
    {
      boolean found = false;
      for (String form : getForms(w))
      {
        // Exact matching compares whole words of the name. Otherwise any substring counts, so
        // "cat" matches "Concatenate".
        if (exactMatchesOnly ? nameWords.contains(form) : n.contains(form))
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        return false;
      }
    }
    return true;
  }

  /** The forms a word of the query matches in: it and its suggestions, each also as plural or singular. */
  private synchronized List<String> getForms(String w)
  {
    List<String> bases = new ArrayList<String>();
    bases.add(w);
    // Lists stored by a direct getSuggestions call may be longer, so they are capped again at
    // maxSuggestions.
    List<String> s = useSuggestions ? suggestions.get(w) : null;
    for (int i = 0; s != null && i < s.size() && i < maxSuggestions; i++)
    {
      bases.add(s.get(i).toLowerCase(Locale.ENGLISH));
    }
    List<String> forms = new ArrayList<String>();
    for (String b : bases)
    {
      forms.add(b);
      if (!usePlurals)
      {
        continue;
      }
      // Examples: "stories" gives "story"; "boxes" gives "box" and "boxe"; "cats" gives "cat";
      // "story" gives "stories" and "storyes"; "box" gives "boxs" and "boxes".
      if (b.endsWith("ies") && b.length() > 3)
      {
        forms.add(b.substring(0, b.length() - 3) + "y");
      } else if (b.endsWith("es") && b.length() > 2)
      {
        forms.add(b.substring(0, b.length() - 2));
        forms.add(b.substring(0, b.length() - 1));
      } else if (b.endsWith("s") && b.length() > 1)
      {
        forms.add(b.substring(0, b.length() - 1));
      } else
      {
        forms.add(b.endsWith("y") ? b.substring(0, b.length() - 1) + "ies" : b + "s");
        forms.add(b + "es");
      }
    }
    return forms;
  }

  /**
   * The order of results: names equal to the query first, then names starting with it, then
   * the library's usual order.
   */
  public Comparator<Object> getPreferredComparator()
  {
    final Comparator<Object> usual = new LibraryFileLabelComparator();
    return new Comparator<Object>()
    {
      public int compare(Object o1, Object o2)
      {
        // Ranks are 0 for a name equal to the query, 1 for a name starting with it, and 2
        // otherwise. Ties fall back to the label order.
        int k = rank(o1) - rank(o2);
        return k != 0 ? k : usual.compare(o1, o2);
      }

      private int rank(Object o)
      {
        String n = LibraryFileLabelComparator.getName(o).trim().toLowerCase(Locale.ENGLISH);
        // The query searched for is used, so an auto-replaced spelling ranks names as well.
        String q = getQuery().toLowerCase(Locale.ENGLISH);
        return n.equals(q) ? 0 : n.startsWith(q) ? 1 : 2;
      }
    };
  }

  public String toString()
  {
    return "LibraryQuery[" + rawQuery + "]";
  }
}
