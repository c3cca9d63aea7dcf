package com.t4l.registrar;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * A registrar that lets an unregistered application run for a trial period of TRIAL_DAYS days,
 * counted from its first start and kept in PreferenceManager.sysclock. The latest time seen is
 * kept there too, so setting the clock back does not lengthen the trial. Once the trial has ended
 * the application is locked down: its registration window then offers only a code or Quit.
 */
public abstract class TrialPeriodRegistrar extends Registrar {

	public static final int TRIAL_DAYS = 30;

	private static final long HOUR = 60L * 60 * 1000;
	private static final long DAY = 24 * HOUR;

	private final JLabel messageLabel = new JLabel();
	private final JTextField nameField = new JTextField(20);
	private final JTextField codeField = new JTextField(20);
	private final JCheckBox onlineBox = new JCheckBox(Strings.Get("Registrar.RegisterOnline"), true);
	private final JButton registerButton = new JButton(Strings.Get("Registrar.Register"));
	private final JButton continueButton = new JButton();
	private final JButton quitButton = new JButton(Strings.Get("Registrar.Quit"));
	private JFrame dialog;
	/** Releases the caller of showDialog once the user continues. */
	private Runnable release;

	/** The picture shown at the top of the registration window. */
	public abstract BufferedImage getImage();

	/**
	 * The whole days left in the trial, 0 once it has ended or when no trial record can be kept.
	 * The first call starts the trial.
	 */
	public int getDaysLeft() {
		PreferenceManager clock = PreferenceManager.sysclock;
		if (clock == null)
			return 0;
		// Kept per name and version, so a new version starts a fresh trial.
		String key = getApplicationName() + " " + getApplicationVersion() + ".trial";
		long now = System.currentTimeMillis();
		long lastSeen = clock.getLong(key + ".clock", -1);
		// A clock behind the latest time seen counts as that time, so setting it back adds no
		// days.
		if (now < lastSeen)
			now = lastSeen;
		else if (lastSeen < 0 || now - lastSeen >= HOUR)
			clock.setLong(key + ".clock", now);
		long start = clock.getLong(key + ".start", -1);
		if (start < 0) {
			start = now;
			clock.setLong(key + ".start", start);
		}
		// A start after the latest time seen ends the trial at once.
		if (start > now)
			return 0;
		// Whole elapsed days are cut down: after 29.9 days 1 day is left, after 30 days none.
		return (int) Math.max(0, TRIAL_DAYS - (now - start) / DAY);
	}

	/** Whether the application may no longer be used: unregistered and past its trial. */
	public boolean isLockedDown() {
		return !isRegistered() && getDaysLeft() <= 0;
	}

	/** Whether the user asked, in the registration window, to complete a registration online. */
	public boolean registerOnline() {
		return onlineBox.isSelected();
	}

	/**
	 * The registration window: the trial's state, an entry for a name and code, and the buttons
	 * Continue Trial (while the trial lasts) and Quit.
	 */
	public synchronized JFrame getDialog() {
		if (dialog == null) {
			dialog = new JFrame(Strings.Get("Registrar.Title", getApplicationName()));
			// Closing goes through windowClosing, so a locked-down application exits rather than
			// carrying on.
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dialog.setResizable(false);
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					if (isLockedDown())
						System.exit(0);
					finish();
				}
			});
			registerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// register takes the code first, then the name; commit true registers once the
					// code is accepted.
					String message = register(codeField.getText().trim(), nameField.getText().trim(), true);
					if (message == null)
						finish();
					else
						JOptionPane.showMessageDialog(dialog, message, dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			});
			continueButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Checked again, as the trial may have ended while the window was open.
					if (!isLockedDown())
						finish();
				}
			});
			quitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});

			JPanel entry = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(3, 3, 3, 3);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			entry.add(messageLabel, c);
			c.gridwidth = 1;
			c.gridy++;
			entry.add(new JLabel(Strings.Get("Registrar.Name")), c);
			c.gridx = 1;
			entry.add(nameField, c);
			c.gridx = 0;
			c.gridy++;
			entry.add(new JLabel(Strings.Get("Registrar.Code")), c);
			c.gridx = 1;
			entry.add(codeField, c);
			c.gridy++;
			entry.add(onlineBox, c);
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			entry.add(registerButton, c);

			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(quitButton);
			buttons.add(continueButton);

			JPanel content = new JPanel(new BorderLayout(6, 6));
			content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			BufferedImage image = getImage();
			if (image != null)
				content.add(new JLabel(new ImageIcon(image)), BorderLayout.NORTH);
			content.add(entry, BorderLayout.CENTER);
			content.add(buttons, BorderLayout.SOUTH);
			dialog.setContentPane(content);
		}
		// Refreshed on every call, so a reused window shows the current days left.
		int days = getDaysLeft();
		String name = getApplicationName();
		messageLabel.setText("<html><body style='width:320px'>"
				+ (days > 0 ? Strings.Get("Registrar.TrialDaysLeft", name, days) : Strings.Get("Registrar.TrialEnded", name)));
		continueButton.setText(Strings.Get("Registrar.ContinueTrial", days));
		continueButton.setEnabled(days > 0);
		// Enter continues the trial while it lasts and submits the code after it.
		dialog.getRootPane().setDefaultButton(days > 0 ? continueButton : registerButton);
		dialog.pack();
		return dialog;
	}

	/**
	 * Shows the registration window and waits until the user continues (Continue Trial, or a
	 * code that is accepted). Quit, or closing the window once the trial has ended, ends the
	 * program.
	 */
	public void showDialog() {
		final JFrame f = getDialog();
		f.setLocationRelativeTo(null);
		// On the event thread a secondary loop keeps events dispatching while this call waits, so
		// the window itself stays live.
		if (EventQueue.isDispatchThread()) {
			final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			// Set before the window shows, so a quick continue finds it.
			setRelease(new Runnable() {
				public void run() {
					loop.exit();
				}
			});
			f.setVisible(true);
			loop.enter();
		} else {
			final CountDownLatch latch = new CountDownLatch(1);
			setRelease(new Runnable() {
				public void run() {
					latch.countDown();
				}
			});
			// Off the event thread the window is shown on it, and this thread waits on the latch.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					f.setVisible(true);
				}
			});
			boolean interrupted = false;
			// An interrupt does not end the wait; the flag is restored once the user continues.
			while (latch.getCount() > 0) {
				try {
					latch.await();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}

	private synchronized void setRelease(Runnable r) {
		release = r;
	}

	private void finish() {
		dialog.setVisible(false);
		Runnable r;
		// Taken and cleared under the lock so it runs at most once per showDialog, however often
		// finish is reached.
		synchronized (this) {
			r = release;
			release = null;
		}
		if (r != null)
			r.run();
	}
}
