package com.t4l.about;

import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.registrar.Registrar;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Makes the About item of the Help menu. Its dialog shows the program's picture with the about
 * text and the state of the registration written over it; the registration is only read.
 */
public class AboutDialogManager
{
	/**
	 * Only static methods are used; no instances are made.
	 */
	private AboutDialogManager()
	{
	}

	/**
	 * @param image the picture of the dialog
	 * @param itemKey the key of the item's text
	 * @param titleKey the key of the dialog's title
	 * @param text the lines of the about text
	 * @param textColor the colour of the text
	 * @param registrationColor the colour of the registration line, or null for textColor
	 */
	public static LocalizedMenuItem createAboutMenuItem(final Frame frame, final URL image, final Registrar registrar,
			String itemKey, final String titleKey, final LocalizedString text, final Color textColor,
			final Color registrationColor)
	{
		LocalizedMenuItem item = new LocalizedMenuItem(itemKey);
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				WindowManager.preparingDialog();
				JDialog d = createDialog(frame, image, registrar, Strings.Get(titleKey), text, textColor,
						registrationColor);
				// The dialog is modal, so this call returns when it is closed. Each click makes a
				// new dialog.
				d.setVisible(true);
			}
		});
		return item;
	}

	/** The registration's state as the dialog shows it. */
	static String getRegistrationText(Registrar registrar)
	{
		if (registrar.isRegistered())
			return Strings.Get("AboutDialogManager.registered");
		// A locked-down trial shows as unregistered, not with days left.
		if (registrar instanceof TrialPeriodRegistrar && !registrar.isLockedDown())
			return Strings.Get("AboutDialogManager.trial", ((TrialPeriodRegistrar) registrar).getDaysLeft());
		return Strings.Get("AboutDialogManager.unregistered");
	}

	static JDialog createDialog(Frame frame, URL imageURL, Registrar registrar, String title, LocalizedString text,
			final Color textColor, Color registrationColor)
	{
		BufferedImage read = null;
		try
		{
			read = imageURL == null ? null : ImageIO.read(imageURL);
		}
		catch (IOException e)
		{
			// An unreadable picture gives a dark grey dialog of 420 by 260.
			read = null;
		}
		final BufferedImage image = read;
		// The registration line follows a blank line under the text. split drops any trailing
		// empty lines of the text.
		final List<String> lines = new ArrayList<String>(Arrays.asList(text.getLocalizedText().split("\n")));
		lines.add("");
		lines.add(getRegistrationText(registrar));
		final Color lastColor = registrationColor == null ? textColor : registrationColor;
		final JDialog dialog = new JDialog(frame, title, true);
		JComponent content = new JComponent()
		{
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g0)
			{
				Graphics2D g = (Graphics2D) g0;
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				if (image != null)
					g.drawImage(image, 0, 0, null);
				else
				{
					g.setColor(Color.darkGray);
					g.fillRect(0, 0, getWidth(), getHeight());
				}
				g.setFont(dialog.getFont());
				FontMetrics fm = g.getFontMetrics();
				// This is the baseline of the first line, chosen so the last line's descent ends
				// 16 pixels above the bottom. Height 260, line height 15, descent 4 and 5 lines
				// give 180, and the last baseline falls at 240.
				int y = getHeight() - 16 - fm.getDescent() - fm.getHeight() * (lines.size() - 1);
				for (int i = 0; i < lines.size(); i++)
				{
					// Only the last line, the registration state, takes lastColor.
					g.setColor(i == lines.size() - 1 ? lastColor : textColor);
					g.drawString(lines.get(i), 16, y);
					y += fm.getHeight();
				}
			}
		};
		// Sized to the picture, which is drawn unscaled at 0,0; the dialog cannot be resized.
		content.setPreferredSize(image == null ? new Dimension(420, 260)
				: new Dimension(image.getWidth(), image.getHeight()));
		// A click anywhere or Escape closes the dialog.
		content.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				dialog.dispose();
			}
		});
		content.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.setContentPane(content);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(false);
		dialog.pack();
		WindowManager.centerWindow(dialog);
		return dialog;
	}
}
