package com.t4l.swing.pm;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ProjectEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.online.CredentialsException;
import com.t4l.prefs.PreferenceManager;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A power menu shown over its window's contents, from below the row of its trigger button to
 * the bottom of the window (add {@link #getComponent()} to the window's layered pane). Its
 * window's controls are brought up to date each time it opens or closes.
 */
public abstract class PowerMenuPanel extends PowerMenu
{
	protected static final LocalizedString.Basic CURRENTLY_OPENED_DOCUMENTS = new LocalizedString.Basic("PowerMenu.openWindows");
	protected static final LocalizedString.Basic CURRENTLY_OPENED_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.openWindowsEmpty");
	protected static final LocalizedString.Basic RECENTLY_OPENED_DOCUMENTS = new LocalizedString.Basic("PowerMenu.recentDocuments");
	protected static final LocalizedString.Basic RECENTLY_OPENED_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.recentDocumentsEmpty");
	protected static final LocalizedString.Basic MY_DOCUMENTS = new LocalizedString.Basic("PowerMenu.myDocuments");
	protected static final LocalizedString.Basic MY_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.myDocumentsEmpty");
	protected static final LocalizedString.Basic DESKTOP = new LocalizedString.Basic("PowerMenu.desktop");
	protected static final LocalizedString.Basic DESKTOP_EMPTY = new LocalizedString.Basic("PowerMenu.desktopEmpty");
	protected static final LocalizedString.Basic GOOGLE_DRIVE = new LocalizedString.Basic("PowerMenu.googleDrive");
	protected static final LocalizedString.Basic GOOGLE_DRIVE_EMPTY = new LocalizedString.Basic("PowerMenu.googleDriveEmpty");
	protected static final LocalizedString.Basic NEW_BLANK_DOCS = new LocalizedString.Basic("PowerMenu.newBlankDocs");
	protected static final LocalizedString.Basic NEW_BLANK_SPECIALTY_DOCS = new LocalizedString.Basic("PowerMenu.newBlankSpecialtyDocs");
	protected static final LocalizedString.Basic TEMPLATES = new LocalizedString.Basic("PowerMenu.templates");
	private static final LocalizedString.Basic K12SHARE = new LocalizedString.Basic("K12ShareSidebarLocation.Name");
	private static final LocalizedString.Basic K12SHARE_EMPTY = new LocalizedString.Basic("PowerMenu.k12ShareEmpty");
	private static final LocalizedString.Basic K12SHARE_SIGN_IN = new LocalizedString.Basic("PowerMenu.k12ShareSignIn");

	/** The panel of the current project's settings: its editor's rows, brought up to date when shown. */
	public static class CurrentProjectOptions extends JPanel
	{
		private static final long serialVersionUID = 1L;

		public CurrentProjectOptions(final ProjectEditor editor)
		{
			setOpaque(false);
			editor.addToInspector(new InspectorGridBagLayout(this));
			addHierarchyListener(new HierarchyListener()
			{
				public void hierarchyChanged(HierarchyEvent e)
				{
					// This runs only when the panel becomes showing, so the editor's rows are
					// brought up to date each time the settings appear, not on every hierarchy
					// change.
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
						editor.updateComponents();
				}
			});
		}
	}

	protected ApplicationFrame<?> appFrame;
	/** The highest index of a folder the user added, kept in "projectMenu.customDoc" + index. */
	protected int customDocIndex = -1;
	/** The section of the online portal's projects, once added. */
	protected LocationSubpanel.LocationSection k12ShareOpenSection;

	/**
	 * @param frame the window the menu shows over
	 * @param trigger the button the menu opens below
	 */
	public PowerMenuPanel(ApplicationFrame<?> frame, AbstractButton trigger)
	{
		super(trigger);
		appFrame = frame;
		// The menu starts hidden, so it is first shown through setVisible(true), which prepares
		// its content and sets its bounds before it appears.
		getContent().setVisible(false);
		getContent().addHierarchyBoundsListener(new HierarchyBoundsAdapter()
		{
			public void ancestorResized(HierarchyEvent e)
			{
				// Only a visible menu follows the window's size; a hidden one gets its bounds when
				// it is next shown.
				if (isVisible())
					updateBounds();
			}
		});
	}

	/** The menu, to add to the window's layered pane. */
	public JComponent getComponent()
	{
		return getContent();
	}

	public boolean isVisible()
	{
		return getContent().isVisible();
	}

	public void setVisible(boolean b)
	{
		// Asking for the state the menu is already in does nothing, so shown(), hidden() and
		// updateControls() run once per change.
		if (b == isVisible())
			return;
		if (b)
		{
			// The content is prepared and placed before it is made visible, so it never appears
			// with old contents or at the old size.
			prepareToShow();
			updateBounds();
			getContent().setVisible(true);
			getContent().requestFocusInWindow();
			shown();
		}
		else
		{
			getContent().setVisible(false);
			hidden();
		}
		// This runs after the visibility has changed, so the window's controls see the new state.
		appFrame.updateControls();
	}

	/** Covers the window from below the trigger's row down. */
	private void updateBounds()
	{
		Container parent = getContent().getParent();
		// The menu is not in the layered pane yet, so there is nothing to cover.
		if (parent == null)
			return;
		int y = 0;
		Container row = trigger.getParent();
		// The row can only be located while both it and the parent are showing; otherwise y stays
		// 0 and the menu covers the whole parent.
		if (row != null && row.isShowing() && parent.isShowing())
			y = Math.max(0, SwingUtilities.convertPoint(row, new Point(0, row.getHeight()), parent).y);
		getContent().setBounds(0, y, parent.getWidth(), parent.getHeight() - y);
		getContent().revalidate();
	}

	/** A filter that keeps files with one of the suffixes (and folders, if asked). */
	public IOLocationFilter createFilter(String[] suffixes, boolean acceptDirectories)
	{
		return new SuffixIOLocationFilter(suffixes, acceptDirectories, false);
	}

	/** Forgets the folders the user added that no longer exist. */
	public void cleanCustomDirectories()
	{
		// Without roaming preferences there are no stored folders to check.
		if (PreferenceManager.roaming == null)
			return;
		for (int i = 0; i < CUSTOM_DIR_COUNT; i++)
		{
			String stored = PreferenceManager.roaming.getString(CUSTOM_DIR_KEY + i, null);
			if (stored == null)
				continue;
			// Each slot holds a bookmark string. A slot is cleared when the bookmark cannot be
			// resolved or no longer names a folder.
			String path = SecurityScopedBookmark.resolveBookmarkString(stored);
			if (path == null || !new File(path).isDirectory())
				PreferenceManager.roaming.setString(CUSTOM_DIR_KEY + i, null);
		}
	}

	/**
	 * Adds the section of the online portal's projects (see {@link #k12ShareOpenSection}). Its
	 * location is made on another thread; until the user signs in, the section offers to.
	 * 
	 * @param index where the section goes in the subpanel; -1 adds it last
	 */
	public void addK12ShareSection(final ApplicationFrame<?> frame, LocationSubpanel subpanel, IOLocationFilter filter,
			final K12ShareSidebarLocation location, IOLocationListListener listener, int index, Dimension thumbnailSize)
	{
		final LocationSubpanel.LocationSection section = subpanel.insertSection(new LocationSubpanel.Header(K12SHARE,
				true, false, subpanel, null), null, thumbnailSize, K12SHARE_EMPTY, filter, listener, index);
		// The field is set before the location is looked up, so it refers to the section even
		// while the section has no location yet.
		k12ShareOpenSection = section;
		section.setNoLocationAction(K12SHARE_SIGN_IN, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The location is made again only when sign-in succeeds.
				if (IOLocationFactory.doK12ShareAuthentication(frame, location))
					openK12Share(section, location);
			}
		});
		openK12Share(section, location);
	}

	private static void openK12Share(final LocationSubpanel.LocationSection section, final K12ShareSidebarLocation location)
	{
		// Making the location can fail with an IOException, so it is done on its own thread and
		// the event dispatch thread does not wait for it.
		new Thread("PowerMenuPanel K12Share")
		{
			public void run()
			{
				final IOLocation loc;
				try
				{
					loc = location.createIOLocation(null);
				}
				catch (CredentialsException e)
				{
					// The user is not signed in, so the section is left without a location and
					// keeps offering to sign in.
					return;
				}
				catch (IOException e)
				{
					// Other failures are logged, and the section likewise stays without a
					// location.
					ErrorManager.println(e);
					return;
				}
				// The section is a Swing component, so it is changed on the event dispatch thread.
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						section.setLocation(loc);
					}
				});
			}
		}.start();
	}
}
