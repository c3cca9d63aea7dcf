package com.t4l.swing;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that is only its images: one for its normal state and one shown while it is pressed,
 * with no border or background of its own.
 */
public class ImageButton extends JButton {
	private static final long serialVersionUID = 1L;

	public ImageButton(Icon icon, Icon pressedIcon) {
		super(icon);
		setPressedIcon(pressedIcon);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		// With no border and no filled area, the button's size and look are those of its icons
		// alone.
		setBorder(null);
	}
}
