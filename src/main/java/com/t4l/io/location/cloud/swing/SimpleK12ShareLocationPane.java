package com.t4l.io.location.cloud.swing;

import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.online.K12ShareConnection;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A plain chooser of one of the signed-in user's projects on the online portal (to link to it).
 */
public class SimpleK12ShareLocationPane extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JList<IOLocation> list;

	private SimpleK12ShareLocationPane(IOLocation[] projects)
	{
		super(new BorderLayout(0, 6));
		list = new JList<IOLocation>(projects);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(320, 200));
		add(new JLabel(Strings.Get("SimpleK12ShareLocationPane.Prompt")), BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Asks the user to sign in where needed, then to choose a project.
	 * 
	 * @param selectedURL the address of the project chosen before (selected first), or null
	 * @return the chosen project, or null when the user cancelled
	 */
	public static IOLocation showDialog(Frame parent, String selectedURL)
	{
		IOLocationFactory.authenticateIfNecessary(parent);
		K12ShareConnection connection = IOLocationFactory.getK12ShareConnection();
		// There is still no password when the user cancelled signing in or no portal is set; this
		// returns null, as a cancel does.
		if (connection == null || !connection.hasCredentials())
			return null;
		IOLocation[] projects;
		try
		{
			projects = new K12ShareLocation(connection).listChildren(null, null);
		}
		catch (IOException e)
		{
			MessageDialog.showErrorDialog(parent, e.getMessage());
			return null;
		}
		SimpleK12ShareLocationPane pane = new SimpleK12ShareLocationPane(projects);
		for (int i = 0; selectedURL != null && i < projects.length; i++)
		{
			URL url = projects[i].getURL();
			// Addresses are compared without their queries, so a stored address with another key
			// still matches. startsWith lets the address of a file in a project select that
			// project. The last match wins.
			if (url != null && selectedURL.startsWith(url.toString().split("\\?")[0]))
				pane.list.setSelectedIndex(i);
		}
		// The first project is selected by default, so OK gives a project. With no projects, OK
		// gives null.
		if (projects.length > 0 && pane.list.getSelectedIndex() < 0)
			pane.list.setSelectedIndex(0);
		int answer = JOptionPane.showConfirmDialog(parent, pane, Strings.Get("SimpleK12ShareLocationPane.Title"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? pane.list.getSelectedValue() : null;
	}
}
