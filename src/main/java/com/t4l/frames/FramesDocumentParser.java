/*
 * Opens documents, sending files that FRWindow.isVB2Doc accepts through VBAnimation and converting
 * them to a VisualTreeAnimation, and passing every other file to the inherited
 * DocumentParser.parse. A 2.0 file whose reading or conversion throws a RuntimeException also
 * falls through to the inherited parser after its stack trace is printed.
 */
package com.t4l.frames;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.io.File;
import java.io.FileInputStream;

public class FramesDocumentParser extends DocumentParser
{
	public DocumentNode parse(ApplicationFrame host, File file, TaskDescription td, boolean revert, boolean shouldFinishMonitor) throws Exception
	{
		// Check for a 2.0 document, if so do the conversion and return the converted animation
		if (FRWindow.isVB2Doc(file))
		{
			if (td != null)
			{
	    			td.setNote(Strings.Get("OpeningDocument"));
	    			td.setTitle(Strings.Get("OpeningDocumentDialogTitle"));
			}

			FileInputStream fileIn = null;
			try
			{
				fileIn = new FileInputStream(file);
				VBAnimation vbAnimation = new VBAnimation(fileIn, td);
				if (td != null)
				{
					td.setIndeterminate(true);
					td.setNote(Strings.Get("Converting20Format"));
				}
				VisualTreeAnimation va = vbAnimation.convertToVisualAnimation();
				// The monitor is finished only when shouldFinishMonitor is set; otherwise it is
				// left running.
				if (td != null && shouldFinishMonitor) td.finish();
				return va;
			}
			catch (RuntimeException e)
			{
				// Print the stack trace, to ease debugging.
				e.printStackTrace();
			}
			finally
			{
				// Runs whether the conversion returned or threw, and any error raised while
				// closing is ignored.
				try
				{
					// close the stream
					fileIn.close();
				}
				catch (Exception e1){}
			}
		    
		}

		return super.parse(host, file, td, revert, shouldFinishMonitor);
	}

    public boolean isResolvingFiles()
    {
        return false;
    }

}
