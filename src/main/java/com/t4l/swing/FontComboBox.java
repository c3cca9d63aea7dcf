package com.t4l.swing;

import com.t4l.awt.FontList;
import com.t4l.i18n.Localizable;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A combo box of font family names, drawn each in its own font, listing the fonts of several
 * {@link FontList}s one after the other (such as the recent, then the web-safe, then the other
 * fonts). A font the user picks goes to the top of the recent fonts, and the list is read again
 * each time it opens. Its tooltip is read from the strings table by key.
 */
public class FontComboBox extends JComboBox<String> implements Localizable {
	private static final long serialVersionUID = 1L;

	private final String tipKey;
	private final FontList[] lists;
	/**
	 * Counts nested reloads. While above zero, fireActionEvent sends nothing, so refilling the
	 * model is not taken as the user's pick.
	 */
	private int adjusting = 0;

	public FontComboBox(String tipKey, FontList[] lists) {
		this.tipKey = tipKey;
		this.lists = lists;
		setRenderer(new FontCellRenderer(this));
		setMaximumRowCount(16);
		reload();
		addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				reload();
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		// The locale argument is ignored, so null here just reads the tooltip once.
		updateLocale(null);
	}

	/** Fills the list again from the font lists if they changed, keeping the selection. */
	private void reload() {
		List<String> fonts = new ArrayList<String>();
		for (FontList list : lists)
			fonts.addAll(Arrays.asList(list.getFonts()));
		DefaultComboBoxModel<String> m = (DefaultComboBoxModel<String>) getModel();
		// Unchanged lists leave the model alone, so opening the popup fires no events and keeps
		// its place.
		boolean same = m.getSize() == fonts.size();
		for (int i = 0; same && i < fonts.size(); i++)
			same = fonts.get(i).equals(m.getElementAt(i));
		if (same)
			return;
		Object selected = getSelectedItem();
		adjusting++;
		try {
			m.removeAllElements();
			for (String font : fonts)
				m.addElement(font);
			m.setSelectedItem(selected);
		} finally {
			adjusting--;
		}
	}

	@Override
	protected void fireActionEvent() {
		if (adjusting > 0)
			return;
		Object selected = getSelectedItem();
		// Only a choice made while the popup shows counts as picked. A selection set from code
		// with the popup closed does not reach the recent fonts.
		if (selected instanceof String && isPopupVisible())
			FontList.recentFontList.add((String) selected);
		super.fireActionEvent();
	}

	public void updateLocale(Locale l) {
		if (tipKey != null)
			setToolTipText(Strings.Get(tipKey));
	}
}
