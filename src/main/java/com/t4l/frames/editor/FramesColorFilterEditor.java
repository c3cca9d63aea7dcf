package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicColorFilterEditor;
import com.t4l.frames.FRWindow;

public class FramesColorFilterEditor extends BasicColorFilterEditor {
	public FramesColorFilterEditor(FRWindow appFrame)
	{
		super(appFrame);
	}

	/** @return whether or not to show editing for rollover and mouse down states. **/
	public boolean includeMouseStates()
	{
		return false;
	}

	/**
	 * Chroma key controls are always offered.
	 */
	public boolean includeChromaKey()
	{
		return true;
	}
}

/* vim: set sw=4 : */
