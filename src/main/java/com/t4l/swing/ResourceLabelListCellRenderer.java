package com.t4l.swing;

import com.t4l.prefs.general.LibraryViewPreference;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Draws the {@link ResourceLabel}s of a library list: each label itself, brought up to date,
 * marked selected or not, in the list's colours and at the rendering size. Other elements are
 * drawn as text.
 */
public class ResourceLabelListCellRenderer implements ListCellRenderer<Object> {

	/**
	 * A renderer for a list showing a fixed number of columns: as the list is resized, its cells
	 * are made as wide as an equal share of its width.
	 */
	public static class FixedColumnCount extends ResourceLabelListCellRenderer {
		/**
		 * @param renderingSize the size of a cell, or null for the labels' own (the width then
		 *            follows the list)
		 */
		public FixedColumnCount(Dimension renderingSize, final int columns, final JList<?> list) {
			setRenderingSize(renderingSize);
			list.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// An integer share of the visible width, at least 1 so a list not yet shown
					// gets no zero width: 500 pixels over 3 columns gives 166. It is set only on a
					// change, to avoid relayout on every resize.
					int w = Math.max(1, list.getVisibleRect().width / columns);
					if (list.getFixedCellWidth() != w)
						list.setFixedCellWidth(w);
				}
			});
		}
	}

	private final DefaultListCellRenderer textRenderer = new DefaultListCellRenderer();
	private Dimension renderingSize;
	private float playbackVolume = 1;
	private LibraryViewPreference.Mode mode = LibraryViewPreference.Mode.uiDefault;
	/** Draws a label as its icon alone, in the icons-without-names mode. */
	private final JLabel iconOnly = new JLabel();

	/**
	 * How labels are laid out: names beside icons (list), names below icons (icon), or icons
	 * alone (iconNoLabel); uiDefault as the UI mode asks.
	 */
	public void setMode(LibraryViewPreference.Mode m) {
		mode = m == null ? LibraryViewPreference.Mode.uiDefault : m;
	}

	/** The size every cell is drawn at; null for each label's own size. */
	public void setRenderingSize(Dimension d) {
		// Copied, so later changes to the caller's Dimension have no effect.
		renderingSize = d == null ? null : new Dimension(d);
	}

	/**
	 * The volume (0 to 1) labels play their previews at; each label drawn carries it as its client
	 * property "playbackVolume".
	 */
	public float getPlaybackVolume() {
		return playbackVolume;
	}

	public void setPlaybackVolume(float v) {
		// Clamped to 0 to 1: 1.5 becomes 1, and -0.2 becomes 0.
		playbackVolume = Math.max(0, Math.min(1, v));
	}

	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if (!(value instanceof ResourceLabel))
			return textRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		ResourceLabel l = (ResourceLabel) value;
		// The label itself is the cell, so its state, colours, size and alignment are set again on
		// every paint. Otherwise it would keep those from its last paint.
		if (!l.isUpdated())
			l.updateIcon();
		l.setSelected(isSelected);
		l.setOpaque(true);
		l.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		l.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		l.setFont(list.getFont());
		l.setEnabled(list.isEnabled());
		// null gives the label back its own preferred size.
		l.setPreferredSize(renderingSize);
		l.putClientProperty("playbackVolume", playbackVolume);
		LibraryViewPreference.Mode m = LibraryViewPreference.getMode(mode);
		// In the list mode the name sits beside the icon; in the other modes the icon is centred
		// with the name below.
		boolean icons = m != LibraryViewPreference.Mode.list;
		l.setHorizontalAlignment(icons ? SwingConstants.CENTER : SwingConstants.LEADING);
		l.setHorizontalTextPosition(icons ? SwingConstants.CENTER : SwingConstants.TRAILING);
		l.setVerticalTextPosition(icons ? SwingConstants.BOTTOM : SwingConstants.CENTER);
		if (m != LibraryViewPreference.Mode.iconNoLabel)
			return l;
		// In icons-only mode a shared label stands in, so the label keeps its text; the name
		// becomes the tooltip. getIcon may read a cached icon back from its file.
		iconOnly.setIcon(l.getIcon());
		iconOnly.setHorizontalAlignment(SwingConstants.CENTER);
		iconOnly.setOpaque(true);
		iconOnly.setBackground(l.getBackground());
		iconOnly.setEnabled(l.isEnabled());
		iconOnly.setToolTipText(l.getText());
		iconOnly.setPreferredSize(renderingSize);
		return iconOnly;
	}
}
