/*
 * Provides the movie settings page of the preferences: a panel to edit the default frame
 * dimensions for standard and widescreen documents and to choose which of the two a new document
 * uses, plus static readers other code can call without an instance. Values live in
 * PreferenceManager.roaming under the three key fields; load copies them into the widgets, and
 * save validates the widgets and writes them back. The constructor builds every widget, so load
 * and save rely on the fields it assigns.
 */
package com.t4l.frames.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MoviePreference extends Preference
{
	/**
	 * Group passed to the superclass constructor together with the page label.
	 */
	public static PreferenceGroup MOVIE_PREF = new PreferenceGroup(Strings.getDefaultStrings(), "MoviePreference.MovieOptionsGroup");

	public static String STANDARD_PREF_KEY = "Frames.standardFrameDimension";
	public static String WIDESCREEN_PREF_KEY = "Frames.widescreenFrameDimension";
	public static String NEW_DOC_SIZE_PREF_KEY = "Frames.newDocumentSize";
	
	public static enum DocumentSize { STANDARD, WIDESCREEN }
	
	/**
	 * Bounds shared by the four integer panels and by the range check in saveForSize, so a value
	 * outside 16..1280 is rejected on save.
	 */
	public static final int MIN_SIZE = 16;
	public static final int MAX_SIZE = 1280;
	
	JLabel customStandardSizeLabel = new JLabel(Strings.Get("MoviePreference.DefaultStandardSizeLabel"));
	JLabel widthStandardLabel = new JLabel(Strings.Get("MoviePreference.WidthLabel"));
	JLabel heightStandardLabel = new JLabel(Strings.Get("MoviePreference.HeightLabel"));

	JLabel customWidescreenSizeLabel = new JLabel(Strings.Get("MoviePreference.DefaultWidescreenSizeLabel"));
	JLabel widthWidescreenLabel = new JLabel(Strings.Get("MoviePreference.WidthLabel"));
	JLabel heightWidescreenLabel = new JLabel(Strings.Get("MoviePreference.HeightLabel"));

	IntegerPanel widthStandardField = new IntegerPanel(MIN_SIZE, MAX_SIZE);
	IntegerPanel heightStandardField = new IntegerPanel(MIN_SIZE, MAX_SIZE);

	IntegerPanel widthWidescreenField = new IntegerPanel(MIN_SIZE, MAX_SIZE);
	IntegerPanel heightWidescreenField = new IntegerPanel(MIN_SIZE, MAX_SIZE);
	
	/**
	 * Assigned in the constructor and read by load and save; both sit in one ButtonGroup, so
	 * selecting one clears the other.
	 */
	JRadioButton standardButton;
	JRadioButton widescreenButton;
	
	JPanel panel;

	public MoviePreference()
	{
		super(Strings.Get("MoviePreference.MovieSettingsLabel"), MOVIE_PREF);

		JPanel sizePanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);

		//--------------------------------------------------------------------
		// Layout the Standard Size Stuff
		//--------------------------------------------------------------------
		c.gridx = 0; c.gridy = 0;
		// Standard widgets use columns 0 and 1: the heading spans the rest of row 0, then the
		// width and height labels sit in column 0 of rows 1 and 2 with their fields in column 1.
		c.anchor = GridBagConstraints.WEST;

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;

		sizePanel.add(customStandardSizeLabel, c);
		c.gridy++;

		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		// Spare horizontal space is split 1 to 7 between the label and field columns.
		c.weightx = 1;

		sizePanel.add(widthStandardLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;

		sizePanel.add(widthStandardField, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;

		sizePanel.add(heightStandardLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;

		sizePanel.add(heightStandardField, c);

		//--------------------------------------------------------------------
		// Now layout the Widescreen Stuff
		//--------------------------------------------------------------------
		
		c.gridx = 2; c.gridy = 0;
		// Widescreen widgets repeat the same pattern in columns 2 and 3, again starting at row 0.
		c.anchor = GridBagConstraints.WEST;

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;

		sizePanel.add(customWidescreenSizeLabel, c);
		c.gridy++;

		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;

		sizePanel.add(widthWidescreenLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;

		sizePanel.add(widthWidescreenField, c);
		c.gridy++;
		// Reset to column 2, not 0, so the height label stays under the widescreen heading.
		c.gridx = 2;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;

		sizePanel.add(heightWidescreenLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7;

		sizePanel.add(heightWidescreenField, c);

		//--------------------------------------------------------------------
		// Throw in a huge dummy panel below to squash everything up!
		//--------------------------------------------------------------------
		c.gridx = 4;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// gridy is 2 after the last height field, so the two increments put the filler in row 4,
		// column 4; with weighty 1 and fill BOTH it takes the spare vertical space and keeps the
		// rows above at the top.
		c.gridy++;
		c.weightx = 1;
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;

		sizePanel.add(new JPanel(), c);

		//--------------------------------------------------------------------
		// Layout New Document Default Stuff
		//--------------------------------------------------------------------
		
		JPanel newDocDefaultPanel = new JPanel(new GridBagLayout());

		JLabel newDocDefaultLabel = new JLabel(Strings.Get("MoviePreference.NewDocumentDefault"));
		standardButton = new JRadioButton(Strings.Get("MoviePreference.Standard"));
		widescreenButton = new JRadioButton(Strings.Get("MoviePreference.Widescreen"));
		ButtonGroup newDocGroup = new ButtonGroup();
		newDocGroup.add(standardButton);
		newDocGroup.add(widescreenButton);
		// Standard is preselected so the pair has a selection before load runs.
		standardButton.setSelected(true);
		
		newDocDefaultPanel.add(newDocDefaultLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		newDocDefaultPanel.add(standardButton, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		newDocDefaultPanel.add(widescreenButton, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));

		//--------------------------------------------------------------------
		// Now, finish up, by putting everthing together
		//--------------------------------------------------------------------

		panel = new JPanel(new GridBagLayout());
		panel.add(sizePanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(newDocDefaultPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 0), 0, 0));
		// The glue in column 1 has the only nonzero weightx here, so spare width goes to it and
		// both sub-panels stay at the left.
		panel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 0, 0, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
	}

	@Override
	public JPanel getPanel()
	{
		return panel;
	}
	
	/**
	 * Returns the dimension a new document should be created with, based on
	 * the default document size preference.
	 */
	public static Dimension getDefaultDocumentDimension()
	{
		DocumentSize newDocDefaultSize = getDefaultDocumentSize();
		// With only two sizes, the else branch covers WIDESCREEN.
		if (newDocDefaultSize == DocumentSize.STANDARD)
		return getDefaultDimension(DocumentSize.STANDARD);
		else
		return getDefaultDimension(DocumentSize.WIDESCREEN);
	}
	
	public static Dimension getDefaultDimension(DocumentSize documentSize)
	{
		// Uses the same fallback dimensions as load, 800x600 for standard and 1280x720 otherwise,
		// so new documents and the editor agree.
		if (documentSize == DocumentSize.STANDARD)
			return PreferenceManager.roaming.getDimension(STANDARD_PREF_KEY, new Dimension(800, 600));
		else
			return PreferenceManager.roaming.getDimension(WIDESCREEN_PREF_KEY, new Dimension(1280, 720));
	}
	
	@Override
	public void load() throws Exception
	{
		Dimension standardDefaultDimension = PreferenceManager.roaming.getDimension(STANDARD_PREF_KEY, new Dimension(800, 600));

		widthStandardField.setInt(standardDefaultDimension.width);
		heightStandardField.setInt(standardDefaultDimension.height);

		Dimension widescreenDefaultDimension = PreferenceManager.roaming.getDimension(WIDESCREEN_PREF_KEY, new Dimension(1280, 720));

		widthWidescreenField.setInt(widescreenDefaultDimension.width);
		heightWidescreenField.setInt(widescreenDefaultDimension.height);
		
		// Restores the radio choice through the same parser new documents use, so an unparsable
		// stored value shows as Standard.
		DocumentSize newDocDefaultSize = getDefaultDocumentSize();
		if (newDocDefaultSize == DocumentSize.STANDARD)
			standardButton.setSelected(true);
		else
			widescreenButton.setSelected(true);
	}

	public static DocumentSize getDefaultDocumentSize()
	{
		// The stored text is upper-cased before matching, so "widescreen" or "Widescreen" both
		// give WIDESCREEN; a value such as "wide" makes valueOf throw, which is logged and
		// answered with STANDARD.
		String preferenceValue = PreferenceManager.roaming.getString(NEW_DOC_SIZE_PREF_KEY, DocumentSize.STANDARD.toString()).toUpperCase();
		try
		{
			DocumentSize docSize = DocumentSize.valueOf(preferenceValue);
			return docSize;
		}
		catch (Throwable enumFail)
		{
			enumFail.printStackTrace();
			return DocumentSize.STANDARD;
		}
	}
	
	public boolean isDirty()
	{
		// Always false: this page reports no unsaved edits.
		return false;
	}
	
	public boolean save() throws Exception
	{
		boolean returnValue = false;
		
		// saveForSize always returns false, so the short-circuit never skips the widescreen call
		// and returnValue stays false; an out-of-range value makes saveForSize throw, which ends
		// save before the later size and the new-document choice are written.
		returnValue = returnValue || saveForSize(STANDARD_PREF_KEY);
		returnValue = returnValue || saveForSize(WIDESCREEN_PREF_KEY);

		DocumentSize newDocPref = standardButton.isSelected() ? DocumentSize.STANDARD : DocumentSize.WIDESCREEN;
		// Stored as the enum name, which getDefaultDocumentSize parses back.
		PreferenceManager.roaming.setString(NEW_DOC_SIZE_PREF_KEY, newDocPref.toString());
		
		return returnValue;
	}

	private boolean saveForSize(String prefKey)
	{
		int w = -1;
		int h = -1;
		// Any key other than the standard key reads the widescreen fields.
		if (prefKey.equals(STANDARD_PREF_KEY))
		{
			w = widthStandardField.getInt();
			h = heightStandardField.getInt();
		}
		else
		{
			w = widthWidescreenField.getInt();
			h = heightWidescreenField.getInt();
		}
		
		String errors = "";
		
		// Both messages can accumulate: width 10 and height 2000 yield the width error followed by
		// the height error in one exception.
		if (w < MIN_SIZE || w > MAX_SIZE)
			errors += Strings.Get("MoviePreference.WidthError");
		
		if (h < MIN_SIZE || h > MAX_SIZE)
			errors += Strings.Get("MoviePreference.HeightError");
		
		if (errors.length() > 0)
			throw new IllegalArgumentException(errors);
		
		Dimension d = null;
		if (w > -1 && h > -1)
			d = new Dimension(w, h);

		PreferenceManager.roaming.setDimension(prefKey, d);

		return false;
	}

	@Override
	public void updatePreferenceLocale(Locale l)
	{
	}
}
