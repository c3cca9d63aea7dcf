/*
 * Routes document opening through format checks before falling back to the general DocumentParser.
 * The File overload tries, in order, the format WixieDocumentParser accepts, an animation member,
 * and a still-image member, and only then calls the superclass. The IOLocation overload tests just
 * the name suffix for that same format and otherwise defers to the superclass.
 */
package com.t4l.wb;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.wixie.WixieDocumentParser;

import java.io.File;

/**
 * Document parser that adds a few new import methods. 
 */

public class WebBlenderDocumentParser extends DocumentParser
{
	
	/**
	 * The first matching check wins, so a file accepted by WixieDocumentParser is never treated as
	 * an animation or image even if those checks would also accept it.
	 */
	public DocumentNode parse(ApplicationFrame host, File file, TaskDescription taskDescription, boolean revert, boolean shouldFinish)
			throws Exception
		{
		if (WixieDocumentParser.accepts(file))
			{
			WixieDocumentParser wdp = new WixieDocumentParser();
			return wdp.parse(host, file, taskDescription, revert, shouldFinish);
			}
		if (VisualAnimationMember.supportsFile(file))
			{
			VisualMember m = VisualAnimationMember.createMember(file, host.getRepaintableDelegate(), taskDescription, false);
			return m;
			}
		// Image failures are swallowed here, including an empty result array whose m[0] throws, so
		// the file falls through to super.parse instead of failing.
		if (ImageUtilities.supportsReadingFileType(MiscIO.getFileType(file, true)))
			{
			try
				{
				VisualMember m[] = VisualMember.createVisualMember(file, taskDescription);
				return m[0];
				}
			catch (Exception e) {}
			}
		return super.parse(host, file, taskDescription, revert, shouldFinish);
		}
	
	public DocumentNode parse(ApplicationFrame host, IOLocation location, TaskDescription td, boolean revert, boolean shouldFinishMonitor)
			throws Exception
		{
		String suffix = MiscIO.getSuffix(location.getName(), true);
		if (WixieDocumentParser.acceptsExtension(suffix))
			{
			WixieDocumentParser wdp = null;
			// A local file is handed to the parser as a File; any other location is opened through
			// its URL.
			if (location instanceof FileLocation)
				{
				FileLocation fl = (FileLocation) location;
				wdp = new WixieDocumentParser(fl.getFile());
				}
			else
				wdp = new WixieDocumentParser(location.getURL());

			DocumentNode node = wdp.parse(td);
			// td may be null, and finishing is then skipped; it is also skipped when the caller
			// keeps the monitor open.
			if (td != null && shouldFinishMonitor)
				td.finish();
			return node;
			}
		
		return super.parse(host, location, td, revert, shouldFinishMonitor);
		}

}
