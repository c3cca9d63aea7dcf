package com.t4l.prefs.general;

import com.t4l.audio.AudioUtilities;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.SoundRecordingOption;

/**
 * Sound and movie handling: the quality recordings are kept in, which movies are converted when
 * they are added, and (in programs with podcasts) whether recorded podcasts become movies.
 */
public class SoundAndVideoPreference extends KeyedPreference
{
	/** A program without podcasts. */
	public SoundAndVideoPreference(boolean hideRecordingQuality, boolean hideVideoConversion)
	{
		// The podcast check box is hidden.
		this(hideRecordingQuality, hideVideoConversion, true);
	}

	public SoundAndVideoPreference(boolean hideRecordingQuality, boolean hideVideoConversion,
			boolean hidePodcastConversion)
	{
		super("SoundAndVideoPreference.PanelTitle", PreferenceGroup.GENERAL_GROUP);
		if (!hideRecordingQuality)
		{
			// When the option gives no default quality, high quality is the default.
			String quality = SoundRecordingOption.DEFAULT_QUALITY == null ? AudioUtilities.VALUE_QUALITY_HIGH
					: SoundRecordingOption.DEFAULT_QUALITY;
			addChoice("SoundAndVideoPreference.RecordingQuality", "sound.recording",
					new String[] { AudioUtilities.VALUE_QUALITY_HIGH, "original" },
					new String[] { "SoundAndVideoPreference.QualityHigh", "SoundAndVideoPreference.QualityOriginal" },
					quality);
		}
		if (!hideVideoConversion)
		{
			// "MP4" and "All" are the stored values; their label keys follow in the same order.
			addChoice("SoundAndVideoPreference.VideoConversion", "Incoming.Video.Conversion",
					new String[] { "MP4", "All" },
					new String[] { "SoundAndVideoPreference.ConvertUnsupported", "SoundAndVideoPreference.ConvertAll" },
					"MP4");
		}
		if (!hidePodcastConversion)
			addCheckBox("SoundAndVideoPreference.PodcastMovies", null, "convertRecordedPodcastToMovies", true);
		// With every control hidden, the panel holds only the filler.
		finishPanel();
	}
}
