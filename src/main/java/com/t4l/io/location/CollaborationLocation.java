package com.t4l.io.location;

import com.t4l.collaboration.CollaborationGroup;

/**
 * The document a collaboration team shares: choosing it joins (or imports from) the team's
 * document rather than reading a file.
 */
public class CollaborationLocation extends IOLocation
{
	private final CollaborationGroup group;
	private final String name;

	/**
	 * @param name the shared document's name, as the team shows it
	 */
	public CollaborationLocation(CollaborationGroup group, String name)
	{
		this.group = group;
		this.name = name;
	}

	public CollaborationGroup getGroup()
	{
		return group;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		// A path of the form "team:<owner>/<name>".
		return "team:" + group.getOwner() + "/" + name;
	}

	public IOLocation getParent()
	{
		return null;
	}

	public boolean exists()
	{
		// The shared document is always taken to be present; no file is checked.
		return true;
	}

	public boolean isDirectory()
	{
		return false;
	}

	public boolean equals(Object o)
	{
		return o instanceof CollaborationLocation && ((CollaborationLocation) o).group == group;
	}

	public int hashCode()
	{
		// An identity hash, matching the == comparison of groups in equals.
		return System.identityHashCode(group);
	}
}
