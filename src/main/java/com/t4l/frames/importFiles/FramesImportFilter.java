/*
 * Decides which locations the Frames importer may offer: collaboration locations always pass
 * unchanged, and any other location passes only when its name matches one of the combined image
 * and Frames/Pixie file filters, whose suffixes are also reported.
 */
package com.t4l.frames.importFiles;

import com.t4l.Tech4Learning;
import com.t4l.importFiles.ImportFilter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.util.Strings;

import java.io.FilenameFilter;

public class FramesImportFilter extends ImportFilter
{
	FilenameFilter myFilter = new CombinedFilenameFilter(Strings.getDefaultStrings().get("SupportedImageTypes"),
																							 Tech4Learning.getGraphicImageFileFilter(),
																							 Tech4Learning.getFRVBDFileFilter(),
																							 Tech4Learning.getPixie3FileFilter(),
																							 Tech4Learning.getPixie4FileFilter());

	@Override
	public IOLocation filter(IOLocation loc)
	{
		if (loc instanceof CollaborationLocation) return loc;
		// The directory argument is null, so the match rests on the name alone; a rejected
		// location yields null.
		if (myFilter.accept(null, loc.getName())) return loc;

		return null;
	}

	@Override
	public String[] getSuffixes()
	{
		return SuffixFileFilter.getSuffixes(myFilter);
	}

}
