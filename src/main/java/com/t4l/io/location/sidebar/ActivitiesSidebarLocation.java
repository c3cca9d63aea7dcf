/*
 * Provides a read-only, unsaved sidebar entry that shows one combined view of the locale's local
 * and media-server activities folders, with a My Activities folder added as a file entry. A single
 * static combined location is created lazily by createIOLocation and filled by updateLocale, so
 * every instance shares the same view and the same folder fields. matches forces that setup first,
 * then tests an incoming location against the folder paths or the media server URL. Inside the
 * view, sorting weights put My Activities first, other folders next and files last.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.Sandbox;
import com.t4l.io.location.CombinedLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.SharedMediaLocation;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.library.LibraryUtils;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.Icon;

/**
 * A sidebar for Activities, combining the local and remote activities folders
 * and a special My Activities folder.
 */
public class ActivitiesSidebarLocation extends SidebarLocation {
  private static final LocalizedString ACTIVITIES = new LocalizedString.Basic("PowerMenu.activities");
  private static final Icon icon = new ScaledIcon(Tech4Learning.getIcon("resources/projectsActivities.png"), 16);
  
	/**
	 * Shared by all instances; stays null until createIOLocation first runs.
	 */
	private static CombinedLocation activitiesLocation;
	private static SharedMediaLocation localActivitiesDir;
	private static MediaServerLocation remoteActivitiesDir;
	/**
	 * Set only outside the sandbox and only when LibraryUtils.getMyActivities returns a file;
	 * otherwise it keeps its previous value.
	 */
	private static SharedMediaLocation myActivitiesDir;

	public ActivitiesSidebarLocation() {
		super("activities");
		setEditable(false);
		setDeletable(false);
		setNickname(ACTIVITIES.getLocalizedText());
		setSerializable(false);
	}

	protected ActivitiesSidebarLocation(ActivitiesSidebarLocation loc) {
		super(loc);
	}

	@Override
	public SidebarLocation cloneLocation() {
		return new ActivitiesSidebarLocation(this);
	}

	@Override
	public boolean matches(IOLocation loc) {
		// Called for its side effect, so the static folder fields are filled before they are
		// compared.
		createIOLocation();

		boolean matches = false;
		// Only this file can create this private type, and makeCombinedLocation also uses it for
		// nested views, so the activities view and its subfolders all match.
		if (loc instanceof DirectoryFirstCombinedLocation) {
			matches = true;
		} else if (loc instanceof FileLocation) {
			String filePath = null;

			if (localActivitiesDir != null) {
				filePath = localActivitiesDir.getFile().getAbsolutePath();
				matches = FileSidebarLocation.matches(loc, filePath);
			}

			// My Activities is tried only when the local folder did not match.
			if (!matches && myActivitiesDir != null) {
				filePath = myActivitiesDir.getFile().getAbsolutePath();
				matches = FileSidebarLocation.matches(loc, filePath);
			}

		} else if (loc instanceof MediaServerLocation && remoteActivitiesDir != null) {

			// Remote matching compares URL strings; the branch is skipped when the remote folder
			// never loaded.
			String mediaURL = remoteActivitiesDir.getURL().toString();
			matches = MediaServerSidebarLocation.matches(loc, mediaURL);
		}

		return matches;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	@Override
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		// The Cancellable is ignored and the shared static view is returned.
		return createIOLocation();
	}

	public static IOLocation createIOLocation() {
		// The field is assigned before updateLocale(null) runs, so updateLocale's own null check
		// does not recurse back here.
		if (activitiesLocation == null) {
			activitiesLocation = new DirectoryFirstCombinedLocation();
			updateLocale(null);
		}
		return activitiesLocation;
	}

	/**
	 * A null locale means the default locale. If no view exists yet, one is created, which fills
	 * it once for the default locale before this call refills it for l.
	 */
	public static void updateLocale(Locale l) {
		if (activitiesLocation == null) {
			createIOLocation();
		}
		if (l == null) {
			l = Locale.getDefault();
		}
		localActivitiesDir = SharedMediaLocation.getActivities(l);
		// A failed remote lookup is logged and leaves remoteActivitiesDir unchanged (null on first
		// use), and that value still goes into the source array.
		try {
			remoteActivitiesDir = MediaServerLocation.getActivities(l);
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
		activitiesLocation.setSourceDirectories(new IOLocation[] { localActivitiesDir, remoteActivitiesDir });

		if (!Sandbox.isActive()) {
			File f = LibraryUtils.getMyActivities();
			if (f != null) {
				myActivitiesDir = new SharedMediaLocation(f);
				activitiesLocation.setFiles(new IOLocation[] { myActivitiesDir });
			}
		}

	}

	private static class DirectoryFirstCombinedLocation extends CombinedLocation {
		public DirectoryFirstCombinedLocation() {
			super(null/* parent */, ACTIVITIES.getLocalizedText()/* name */, null/* sourceDirectories */,
					null/* sourceFiles */, null/* comparator */);
		}

		public DirectoryFirstCombinedLocation(IOLocation parent, String name, IOLocation[] directories,
				IOLocation[] files, Comparator<IOLocation> comparator) {
			super(parent, name, directories, files, comparator);
		}

		/**
		 * Ensures the My Activities folder is before all other directories
		 */
		@Override
		public int getSortingWeight(IOLocation child) {
			int weight = 0;
			File myActivities = LibraryUtils.getMyActivities();
			if (myActivities != null && child.getName().equals(myActivities.getName())) {
				// show the My Activities folder first
				weight = -3;
			} else {
				if (child.isDirectory()) {
					// show other directories before files
					weight = super.getSortingWeight(child) - 1;
				} else {
					weight = super.getSortingWeight(child);
				}
			}

			return weight;
		}

		@Override
		public CombinedLocation makeCombinedLocation(IOLocation parent, String name, IOLocation[] directories,
				IOLocation[] files, Comparator<IOLocation> comparator) {
			// Nested views keep this type, so subfolders keep the same ordering and still pass
			// matches.
			return new DirectoryFirstCombinedLocation(parent, name, directories, files, comparator);
		}

	}

}
