/*
 * Configures an external converter executable, run through FileConverterExecutable, that turns the
 * listed video and audio suffixes into mp4 files and is offered only on Windows 7 or later.
 */
package com.t4l.win;

import com.t4l.OSTricks;
import com.t4l.io.FileConverterExecutable;

import java.io.FileNotFoundException;

public class WMFFileConverter extends FileConverterExecutable
{
	private final static String executableName = "WMFMovieConverter.exe";

	public WMFFileConverter() throws FileNotFoundException
	{
		super(executableName, getSupportedFiles(), new String[] { "mp4" });
	}

	public boolean isSupportedPlatform()
	{
		return isPlatformSupported();
	}

	public static boolean isPlatformSupported()
	{
		return OSTricks.usingWindows7OrLater;
	}

	public static boolean isSupported(String suffix)
	{
		String[] arr = getSupportedFiles();
		for (int i = 0; i < arr.length; ++i)
		{
			// Matching ignores case, so "MOV" is accepted; a null suffix matches nothing.
			if (arr[i].equalsIgnoreCase(suffix))
				return true;
		}
		return false;
	}

	public static String[] getSupportedFiles()
	{
		return new String[] { "mov", "avi", "3g2", "3gp", "3gp2", "3gpp", "asf", 
				"sami", "smi", "wmv", "m4a", "m4v", "mp4" };
	}
}
