package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;

import java.io.IOException;

import javax.swing.Icon;

/**
 * An entry of a browser's sidebar (Desktop, the online portal, an FTP server ...): it makes the
 * location it leads to, and tells whether a location shown belongs to it, so the entry can be
 * highlighted. The user may rename an editable entry and remove a deletable one; serializable
 * entries are kept in the user's preferences.
 */
public abstract class SidebarLocation {
	private final String id;
	private String nickname;
	/**
	 * All three flags start true. Built-in entries turn them off in their own constructors.
	 */
	private boolean editable = true;
	private boolean deletable = true;
	private boolean serializable = true;

	/**
	 * @param id names the kind of entry, such as "activities"
	 */
	public SidebarLocation(String id) {
		this.id = id;
		// The nickname starts as the id until setNickname is called.
		this.nickname = id;
	}

	/** A copy of another entry. */
	protected SidebarLocation(SidebarLocation loc) {
		// All flags are copied, so a clone of a fixed entry stays fixed. Subclasses copy their own
		// fields after this.
		id = loc.id;
		nickname = loc.nickname;
		editable = loc.editable;
		deletable = loc.deletable;
		serializable = loc.serializable;
	}

	public abstract SidebarLocation cloneLocation();

	/** The location this entry leads to; it may ask the network or the user. */
	public abstract IOLocation createIOLocation(Cancellable cancellable) throws IOException;

	public abstract Icon getIcon();

	/** Whether a location is this entry's own, or inside it. */
	public abstract boolean matches(IOLocation loc);

	public String getID() {
		return id;
	}

	/** The name the sidebar shows. */
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean b) {
		editable = b;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean b) {
		deletable = b;
	}

	public boolean isSerializable() {
		return serializable;
	}

	public void setSerializable(boolean b) {
		serializable = b;
	}

	/**
	 * List renderers show this text, so the nickname is what the sidebar displays.
	 */
	public String toString() {
		return nickname;
	}
}
