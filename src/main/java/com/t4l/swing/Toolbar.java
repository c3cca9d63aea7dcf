package com.t4l.swing;

import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * A row of toolbar buttons, whose texts can be shown or hidden together.
 */
public class Toolbar extends JPanel {
	private static final long serialVersionUID = 1L;

	/** null until set: buttons keep their own setting */
	private Boolean textVisible;

	public Toolbar() {
		super(new FlowLayout(FlowLayout.CENTER, 4, 0));
	}

	/**
	 * A button added after setTextVisible takes the toolbar's setting; buttons added through the
	 * other add methods do not.
	 */
	public void add(AbstractButton button) {
		super.add(button);
		applyTextVisible(button);
	}

	/** Shows or hides the text of every button (of those that take their text from an action). */
	public void setTextVisible(boolean b) {
		textVisible = b;
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof AbstractButton)
				applyTextVisible((AbstractButton) getComponent(i));
		}
		revalidate();
	}

	private void applyTextVisible(AbstractButton b) {
		// While textVisible is null, each button keeps its own setting.
		if (textVisible != null)
			b.setHideActionText(!textVisible);
	}
}
