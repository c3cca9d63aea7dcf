/*
 * Provides a read-only, unsaved sidebar entry for Pics4Learning; each instance holds one
 * Pics4LearningLocation that supplies the nickname and is returned by createIOLocation, and any
 * Pics4LearningLocation counts as a match.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.Pics4LearningLocation;
import com.t4l.swing.ScaledIcon;

import java.io.IOException;

import javax.swing.Icon;

public class Pics4LearningSidebarLocation extends SidebarLocation {
  
  private final Pics4LearningLocation picsLoc = new Pics4LearningLocation();

  private static final Icon icon = new ScaledIcon(Tech4Learning.getIcon("resources/projectsPics4Learning.png"),16);  

	public Pics4LearningSidebarLocation() {
		super("pics4learning");
		setEditable(false);
		setDeletable(false);
		setNickname(picsLoc.getName());
		setSerializable(false);
	}

	/**
	 * The field initializer still runs, so a clone gets its own new Pics4LearningLocation rather
	 * than the source's.
	 */
	protected Pics4LearningSidebarLocation(Pics4LearningSidebarLocation loc) {
		super(loc);
	}

	@Override
	public SidebarLocation cloneLocation() {
		return new Pics4LearningSidebarLocation(this);
	}

	@Override
	public boolean matches(IOLocation loc) {
		boolean matches = false;
		if (loc instanceof Pics4LearningLocation) {
			matches = true;
		}
		return matches;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	@Override
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		// The Cancellable is ignored, and each call returns the same instance.
		return picsLoc;
	}
}
