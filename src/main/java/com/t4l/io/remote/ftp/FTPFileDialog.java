package com.t4l.io.remote.ftp;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A modal dialog that connects to an FTP server and lets the user choose a folder on it, and, unless
 * a folder is what is wanted, the name of a file to save there. The server, port, user and last
 * folder are remembered in the preferences; the password is not.
 */
public class FTPFileDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JTextField host = new JTextField(18);
	private final JTextField port = new JTextField("21", 4);
	private final JTextField user = new JTextField(12);
	private final JPasswordField password = new JPasswordField(12);
	private final JButton connect = new JButton(Strings.Get("FTPFileDialog.connect"));
	private final JLabel path = new JLabel(" ");
	private final DefaultListModel<String> folders = new DefaultListModel<String>();
	private final JList<String> folderList = new JList<String>(folders);
	private final JButton up = new JButton(Strings.Get("FTPFileDialog.up"));
	private final JButton newFolder = new JButton(Strings.Get("FTPFileDialog.newFolder"));
	private final JLabel nameLabel = new JLabel(Strings.Get("FTPFileDialog.name"));
	private final JTextField name = new JTextField(20);
	private final JButton ok = new JButton(Strings.Get("OK"));
	private final JButton cancel = new JButton(Strings.Get("Cancel"));

	private FTPCommons session;
	private String currentPath;
	private boolean directory;
	private FTPCommons result;

	public FTPFileDialog(Frame owner) {
		super(owner, Strings.Get("FTPFileDialog.title"), true);
		PreferenceManager prefs = PreferenceManager.roaming;
		if (prefs != null) {
			host.setText(prefs.getString("ftp.host", ""));
			port.setText(prefs.getString("ftp.port", "21"));
			user.setText(prefs.getString("ftp.user", ""));
		}

		JPanel server = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		addRow(server, c, 0, "FTPFileDialog.server", host, new JLabel(Strings.Get("FTPFileDialog.port")), port);
		addRow(server, c, 1, "FTPFileDialog.user", user, new JLabel(Strings.Get("FTPFileDialog.password")), password);
		c.gridx = 4;
		c.gridy = 1;
		server.add(connect, c);

		JPanel browser = new JPanel(new BorderLayout(5, 5));
		browser.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		browser.add(path, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(folderList);
		scroll.setPreferredSize(new java.awt.Dimension(360, 200));
		browser.add(scroll, BorderLayout.CENTER);
		JPanel folderButtons = new JPanel();
		folderButtons.add(up);
		folderButtons.add(newFolder);
		browser.add(folderButtons, BorderLayout.SOUTH);

		JPanel bottom = new JPanel(new BorderLayout());
		JPanel namePanel = new JPanel();
		namePanel.add(nameLabel);
		namePanel.add(name);
		bottom.add(namePanel, BorderLayout.NORTH);
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		buttons.add(ok);
		bottom.add(buttons, BorderLayout.EAST);

		getContentPane().add(server, BorderLayout.NORTH);
		getContentPane().add(browser, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);

		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == cancel) {
					close(null);
					return;
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					if (src == connect)
						connect();
					else if (src == up)
						open(FTPCommons.getParentPath(currentPath));
					else if (src == newFolder)
						createFolder();
					else if (src == ok)
						approve();
				} catch (IOException ex) {
					ErrorManager.println(ex);
					JOptionPane.showMessageDialog(FTPFileDialog.this,
							Strings.Get("FTPFileDialog.error", ex.getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
				} finally {
					setCursor(null);
					updateControls();
				}
			}
		};
		for (JButton b : new JButton[] { connect, up, newFolder, ok, cancel })
			b.addActionListener(listener);
		folderList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String folder = folderList.getSelectedValue();
				if (e.getClickCount() == 2 && folder != null) {
					try {
						open(FTPCommons.getPath(currentPath, folder));
					} catch (IOException ex) {
						ErrorManager.println(ex);
						JOptionPane.showMessageDialog(FTPFileDialog.this,
								Strings.Get("FTPFileDialog.error", ex.getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
					}
					updateControls();
				}
			}
		});
		updateControls();
	}

	private static void addRow(JPanel panel, GridBagConstraints c, int row, String key, JComponent field,
			JComponent label2, JComponent field2) {
		c.gridy = row;
		c.gridx = 0;
		panel.add(new JLabel(Strings.Get(key)), c);
		c.gridx = 1;
		panel.add(field, c);
		c.gridx = 2;
		panel.add(label2, c);
		c.gridx = 3;
		panel.add(field2, c);
	}

	private void updateControls() {
		boolean connected = session != null;
		up.setEnabled(connected && FTPCommons.getParentPath(currentPath) != null);
		newFolder.setEnabled(connected);
		nameLabel.setVisible(!directory);
		name.setVisible(!directory);
		path.setText(connected ? session.getHost() + ":" + currentPath : Strings.Get("FTPFileDialog.notConnected"));
	}

	/** Connects with the fields' settings and opens the folder used last on that server. */
	private void connect() throws IOException {
		if (session != null)
			session.disconnect();
		session = null;
		int portNumber;
		try {
			portNumber = Integer.parseInt(port.getText().trim());
		} catch (NumberFormatException e) {
			throw new IOException(Strings.Get("FTPFileDialog.badPort", port.getText()));
		}
		FTPCommons s = new FTPCommons(host.getText().trim(), portNumber, user.getText().trim(),
				new String(password.getPassword()), null);
		String start = s.getDirectory();
		session = s;
		PreferenceManager prefs = PreferenceManager.roaming;
		String last = prefs == null ? null : prefs.getString("ftp.directory", null);
		if (last != null && host.getText().trim().equals(prefs.getString("ftp.host", null))) {
			try {
				open(last);
				return;
			} catch (IOException gone) {
				// the folder was removed; start where the server starts
			}
		}
		open(start);
	}

	/** Shows the folders in a folder. */
	private void open(String folder) throws IOException {
		if (folder == null)
			return;
		List<String> names = new ArrayList<String>();
		for (FTPFile f : session.list(folder)) {
			if (f.isDirectory())
				names.add(f.getName());
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		currentPath = folder;
		folders.clear();
		for (String s : names)
			folders.addElement(s);
	}

	private void createFolder() throws IOException {
		String s = JOptionPane.showInputDialog(this, Strings.Get("FTPFileDialog.newFolderName"));
		if (s == null || s.trim().length() == 0)
			return;
		session.makeDirectory(FTPCommons.getPath(currentPath, s.trim()));
		open(currentPath);
	}

	private void approve() throws IOException {
		if (session == null)
			connect();
		if (!directory && name.getText().trim().length() == 0) {
			name.requestFocus();
			return;
		}
		session.setDirectory(currentPath);
		PreferenceManager prefs = PreferenceManager.roaming;
		if (prefs != null) {
			prefs.setString("ftp.host", host.getText().trim());
			prefs.setString("ftp.port", port.getText().trim());
			prefs.setString("ftp.user", user.getText().trim());
			prefs.setString("ftp.directory", currentPath);
		}
		close(session);
	}

	private void close(FTPCommons value) {
		if (value == null && session != null)
			session.disconnect();
		result = value;
		setVisible(false);
		dispose();
	}

	/** The session at the chosen folder, or null if the user cancelled. */
	public FTPCommons getResult() {
		return result;
	}

	/** Whether a folder is chosen, rather than a file to save in a folder. */
	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
		updateControls();
	}

	/** The name of the file to save, as the user left it. */
	public String getSaveName() {
		return name.getText().trim();
	}

	public void setSaveName(String s) {
		name.setText(s);
	}
}
