/*
 * Accepts a location for import when it is a collaboration location, or when its name matches one
 * of the combined image and document filters; any other location yields null.
 */
package com.t4l.wb.importFiles;

import com.t4l.Tech4Learning;
import com.t4l.importFiles.ImportFilter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.util.Strings;

import java.io.FilenameFilter;

public class WBImportFilter extends ImportFilter 
{
	/**
	 * Merges the graphic image filter and the document-format filters under one localized
	 * description; filter() and getSuffixes() both read this single combined filter.
	 */
	FilenameFilter myFilter=new CombinedFilenameFilter(Strings.getDefaultStrings().get("SupportedImageTypes"),
													 Tech4Learning.getGraphicImageFileFilter(),
													 Tech4Learning.getWBFileFilter(),
													 Tech4Learning.getPixie3FileFilter(),
													 Tech4Learning.getPixie4FileFilter(),
													 Tech4Learning.getPixieMobileFileFilter(),
													 Tech4Learning.getWixieFileFilter());
   
    public IOLocation filter(IOLocation loc)
	{
		if(loc instanceof CollaborationLocation)return loc;
		// The directory argument is null, so only the name decides the match.
		if(myFilter.accept(null,loc.getName())){
			return loc;
		}else{
			return null;	
		}
	}   

    public String[] getSuffixes()
	{
		return SuffixFileFilter.getSuffixes( myFilter );
	}
}
