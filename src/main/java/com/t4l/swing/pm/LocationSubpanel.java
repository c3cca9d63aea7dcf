package com.t4l.swing.pm;

import com.t4l.Cancellable;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.swing.JLink;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A subpanel of a power menu made of sections one above the other, each under a {@link Header}.
 * A {@link LocationSection} shows what a location holds (a folder, the recent documents, the open
 * windows ...) as thumbnails to choose from; another section holds any component. The sections
 * scroll, unless the subpanel was made to fill its height with them.
 */
public class LocationSubpanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final List<Section> sections = new ArrayList<Section>();
	private final SectionsPanel sectionsPanel = new SectionsPanel();
	/**
	 * Fixed at construction. It decides whether the sections scroll and which of them takes the
	 * spare height.
	 */
	private final boolean fill;

	public LocationSubpanel()
	{
		this(false);
	}

	/**
	 * @param fill true for the sections to take the subpanel's whole height (the last one getting
	 *            what is left) instead of scrolling
	 */
	public LocationSubpanel(boolean fill)
	{
		super(new BorderLayout());
		this.fill = fill;
		// The panels here are transparent so that the subpanel's own background shows through.
		sectionsPanel.setOpaque(false);
		if (fill)
		{
			add(sectionsPanel);
		}
		else
		{
			// There is never a horizontal scroll bar: SectionsPanel follows the viewport's width,
			// so the tiles wrap instead.
			JScrollPane scrollPane = new JScrollPane(sectionsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBorder(null);
			// The viewport and scroll pane are transparent too, or they would paint over the
			// subpanel's background.
			scrollPane.getViewport().setOpaque(false);
			scrollPane.setOpaque(false);
			add(scrollPane);
		}
	}

	/**
	 * Adds a section holding a component.
	 * 
	 * @param description a line shown below the header, or an empty text for none
	 */
	public void addSection(Header header, JComponent component, LocalizedString description)
	{
		insert(new Section(header, component, description), -1);
	}

	/**
	 * Adds a section showing what a location holds.
	 * 
	 * @param header the header's text
	 * @param collapsible whether a click on the header hides and shows the section
	 * @param thumbnailSize the size of each thumbnail
	 * @param emptyText what the section shows when the location holds nothing
	 * @param filter what of the location is shown, or null for all
	 * @param listener told when the user chooses a thumbnail
	 */
	public LocationSection addSection(LocalizedString header, boolean collapsible, IOLocation location,
			Dimension thumbnailSize, LocalizedString emptyText, IOLocationFilter filter, IOLocationListListener listener)
	{
		return insertSection(new Header(header, collapsible, false, this, null), location, thumbnailSize, emptyText,
				filter, listener, -1);
	}

	/** Adds a section showing what a location holds, under a header of its own. */
	public LocationSection addSection(Header header, IOLocation location, Dimension thumbnailSize,
			IOLocationFilter filter, LocalizedString emptyText, IOLocationListListener listener)
	{
		return insertSection(header, location, thumbnailSize, emptyText, filter, listener, -1);
	}

	/**
	 * Inserts a section showing what a location holds.
	 * 
	 * @param index where the section goes among the others; -1 adds it last
	 */
	public LocationSection insertSection(Header header, IOLocation location, Dimension thumbnailSize,
			LocalizedString emptyText, IOLocationFilter filter, IOLocationListListener listener, int index)
	{
		LocationSection s = new LocationSection(header, location, thumbnailSize, emptyText, filter, listener);
		insert(s, index);
		return s;
	}

	public int getSectionCount()
	{
		return sections.size();
	}

	private void insert(Section s, int index)
	{
		// An index below 0 or past the end adds the section last. Example: with 3 sections, index
		// -1 or 5 puts the new one fourth.
		sections.add(index < 0 || index > sections.size() ? sections.size() : index, s);
		layoutSections();
	}

	void removeSection(Section s)
	{
		// Removing a section that is not here changes nothing but still lays the sections out
		// again.
		sections.remove(s);
		layoutSections();
	}

	private void layoutSections()
	{
		// The grid is rebuilt each time, so its rows follow the list's order with no gaps.
		sectionsPanel.removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTH;
		for (int i = 0; i < sections.size(); i++)
		{
			c.gridy = i;
			// With fill, only the last section takes the spare height. Without it, no section
			// does, and the filler below takes it, keeping the sections at the top.
			c.weighty = fill && i == sections.size() - 1 ? 1 : 0;
			sectionsPanel.add(sections.get(i), c);
		}
		if (!fill)
		{
			JPanel filler = new JPanel();
			filler.setOpaque(false);
			c.gridy = sections.size();
			c.weighty = 1;
			sectionsPanel.add(filler, c);
		}
		revalidate();
		repaint();
	}

	/** The sections, as wide as the view they scroll in. */
	private static class SectionsPanel extends JPanel implements Scrollable
	{
		private static final long serialVersionUID = 1L;

		SectionsPanel()
		{
			super(new GridBagLayout());
		}

		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return 20;
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			// A page keeps 20 pixels of the previous view in sight but moves at least 20. Example:
			// a 300 pixel view pages by 280.
			return Math.max(20, visibleRect.height - 20);
		}

		public boolean getScrollableTracksViewportWidth()
		{
			return true;
		}

		public boolean getScrollableTracksViewportHeight()
		{
			// The panel stretches to the viewport only while the viewport is taller than the
			// content. Otherwise it keeps its preferred height and scrolls.
			return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
		}
	}

	/** A header and what it heads. */
	static class Section extends JPanel
	{
		private static final long serialVersionUID = 1L;

		final JComponent body;

		Section(Header header, JComponent body, LocalizedString description)
		{
			super(new BorderLayout());
			this.body = body;
			// This links the header back so its click and remove handlers know their section. A
			// header given to two sections refers only to the last one.
			header.section = this;
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
			add(header, BorderLayout.NORTH);
			JPanel center = new JPanel(new BorderLayout());
			center.setOpaque(false);
			// A null or empty description adds no label.
			String text = description == null ? "" : description.getLocalizedText();
			if (text.length() > 0)
			{
				JLabel label = new JLabel(text);
				label.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
				center.add(label, BorderLayout.NORTH);
			}
			center.add(body);
			add(center);
		}
	}

	/**
	 * The title bar of a section. A collapsible header hides and shows its section when clicked;
	 * a removable one has a button that removes its section.
	 */
	public static class Header extends JPanel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Set when the header is put in a Section. Until then it is null, and clicks on the header
		 * do nothing.
		 */
		Section section;

		/**
		 * @param subpanel the subpanel a removable section is removed from
		 * @param removeListener told once the section was removed, or null
		 */
		public Header(LocalizedString text, final boolean collapsible, boolean removable, final LocationSubpanel subpanel,
				final ActionListener removeListener)
		{
			super(new BorderLayout());
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
			final JLabel label = new JLabel(text.getLocalizedText());
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			add(label, BorderLayout.WEST);
			if (collapsible)
			{
				label.setIcon(UIManager.getIcon("Tree.expandedIcon"));
				addMouseListener(new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
					{
						if (section != null)
						{
							// Only the body hides. The header stays, so it can be clicked to show
							// the body again.
							boolean show = !section.body.isVisible();
							section.body.setVisible(show);
							label.setIcon(UIManager.getIcon(show ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
							section.revalidate();
						}
					}
				});
			}
			if (removable)
			{
				JButton remove = new JButton("\u00d7");
				remove.setToolTipText(Strings.Get("LocationSubpanel.remove"));
				remove.setMargin(new Insets(0, 4, 0, 4));
				remove.setBorderPainted(false);
				remove.setContentAreaFilled(false);
				remove.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// The subpanel given must not be null for a removable header. Removing
						// happens before the listener is told.
						subpanel.removeSection(section);
						if (removeListener != null)
							removeListener.actionPerformed(new ActionEvent(Header.this, ActionEvent.ACTION_PERFORMED, "remove"));
					}
				});
				add(remove, BorderLayout.EAST);
			}
		}

		/** A header with the text of a key. */
		public Header(String key, boolean collapsible)
		{
			// This header is not removable, so it needs no subpanel.
			this(new LocalizedString.Basic(key), collapsible, false, null, null);
		}

		/** A header that is a link: clicking it sends an action event (its source the link). */
		public Header(String key, String tipKey, ActionListener listener)
		{
			// A link header neither collapses nor removes its section.
			super(new BorderLayout());
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
			JLink link = new JLink(Strings.Get(key), key, listener);
			link.setToolTipText(Strings.Get(tipKey));
			add(link, BorderLayout.WEST);
		}

		/** Paints a band fading to the right above a line. */
		protected void paintComponent(Graphics g0)
		{
			// A copy, so the paint and colour set here do not carry over to the painting of the
			// children.
			Graphics2D g = (Graphics2D) g0.create();
			Color c = UIManager.getColor("controlShadow");
			if (c == null)
				c = Color.gray;
			// The band starts at alpha 70 on the left and fades to 0 at the right edge.
			g.setPaint(new GradientPaint(0, 0, new Color(c.getRed(), c.getGreen(), c.getBlue(), 70), getWidth(), 0,
					new Color(c.getRed(), c.getGreen(), c.getBlue(), 0)));
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(c);
			g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
			g.dispose();
		}
	}

	/**
	 * A section showing what a location holds as thumbnails, read on another thread each time
	 * the section shows. Choosing a thumbnail tells the listener; when the listener does not act
	 * on a folder, the section shows that folder, with a link back.
	 */
	public static class LocationSection extends Section
	{
		private static final long serialVersionUID = 1L;

		private final Dimension thumbnailSize;
		private final LocalizedString emptyText;
		private final IOLocationFilter filter;
		private final IOLocationListListener listener;
		private final JPanel tiles = new JPanel(new WrapLayout());
		private final JPanel emptyRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		/**
		 * The locations shown before, the most recent last. The back link returns to the last one.
		 */
		private final LinkedList<IOLocation> history = new LinkedList<IOLocation>();
		private final JLink backLink;
		private IOLocation location;
		/** Counts the readings asked for, so the results of one no longer wanted are dropped. */
		private int generation;
		private LocalizedString noLocationText;
		private ActionListener noLocationAction;

		LocationSection(Header header, IOLocation location, Dimension thumbnailSize, LocalizedString emptyText,
				IOLocationFilter filter, IOLocationListListener listener)
		{
			super(header, new JPanel(new BorderLayout()), null);
			this.location = location;
			this.thumbnailSize = thumbnailSize;
			this.emptyText = emptyText;
			this.filter = filter;
			this.listener = listener;
			backLink = new JLink(Strings.Get("LocationSubpanel.back"), "back", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (!history.isEmpty())
					{
						// Going back pushes nothing, so repeated backs walk up to the first
						// location.
						LocationSection.this.location = history.removeLast();
						refresh();
					}
				}
			});
			backLink.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
			backLink.setVisible(false);
			tiles.setOpaque(false);
			emptyRow.setOpaque(false);
			body.setOpaque(false);
			body.add(backLink, BorderLayout.NORTH);
			body.add(tiles);
			body.add(emptyRow, BorderLayout.SOUTH);
			addHierarchyListener(new HierarchyListener()
			{
				public void hierarchyChanged(HierarchyEvent e)
				{
					// The location is read again every time the section comes into view, since it
					// may have changed while the section was hidden.
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
						refresh();
				}
			});
		}

		/** Shows another location (null shows nothing), from its top. */
		public void setLocation(IOLocation location)
		{
			this.location = location;
			// The history belongs to the old location, so the back link goes away.
			history.clear();
			// A hidden section reads the new location when it shows next, through the hierarchy
			// listener.
			if (isShowing())
				refresh();
		}

		/** While the section has no location, it shows a link that runs an action. */
		void setNoLocationAction(LocalizedString text, ActionListener action)
		{
			noLocationText = text;
			noLocationAction = action;
		}

		private void showEmpty(String text)
		{
			emptyRow.removeAll();
			emptyRow.add(new JLabel(text));
		}

		/** Reads the location again, on another thread, and shows what it holds. */
		void refresh()
		{
			// Raising the generation makes every earlier reading see itself as cancelled.
			final int asked = ++generation;
			// Captured so that a later change of location does not affect this reading.
			final IOLocation loc = location;
			tiles.removeAll();
			emptyRow.removeAll();
			backLink.setVisible(!history.isEmpty());
			revalidate();
			repaint();
			if (loc == null)
			{
				if (noLocationAction == null)
					showEmpty(emptyText.getLocalizedText());
				else
					emptyRow.add(new JLink(noLocationText.getLocalizedText(), "noLocation", noLocationAction));
				return;
			}
			final Cancellable cancellable = new Cancellable()
			{
				public boolean isCancelled()
				{
					return asked != generation;
				}
			};
			new Thread("LocationSection " + loc.getName())
			{
				public void run()
				{
					IOLocation[] children;
					String error = null;
					try
					{
						children = loc.listChildren(filter, cancellable);
					}
					catch (IOException e)
					{
						// A failed listing shows the error's message where the empty text would
						// go.
						children = new IOLocation[0];
						error = e.getLocalizedMessage();
					}
					final IOLocation[] shown = children;
					final String message = error == null ? emptyText.getLocalizedText() : error;
					// The labels are filled on the event thread by the first runnable. The
					// thumbnail runnables are queued after it, so each label exists when its icon
					// arrives. Cancellation never reverts, so if the first runnable drops its
					// work, every later one does too.
					final JLabel[] labels = new JLabel[shown.length];
					EventQueue.invokeLater(new Runnable()
					{
						public void run()
						{
							if (cancellable.isCancelled())
								return;
							for (int i = 0; i < shown.length; i++)
							{
								labels[i] = createTile(shown[i]);
								tiles.add(labels[i]);
							}
							if (shown.length == 0)
								showEmpty(message);
							revalidate();
							repaint();
						}
					});
					// Thumbnails load one at a time on this thread and stop once the reading is
					// cancelled.
					for (int i = 0; i < shown.length && !cancellable.isCancelled(); i++)
					{
						final BufferedImage image = shown[i].getThumbnail(thumbnailSize, cancellable);
						final int index = i;
						EventQueue.invokeLater(new Runnable()
						{
							public void run()
							{
								// A null thumbnail leaves the tile showing only its name.
								if (!cancellable.isCancelled() && image != null)
									labels[index].setIcon(new ImageIcon(image));
							}
						});
					}
				}
			}.start();
		}

		private JLabel createTile(final IOLocation loc)
		{
			final JLabel tile = new JLabel(loc.getName(), SwingConstants.CENTER);
			tile.setToolTipText(loc.getName());
			tile.setVerticalTextPosition(SwingConstants.BOTTOM);
			tile.setHorizontalTextPosition(SwingConstants.CENTER);
			tile.setVerticalAlignment(SwingConstants.BOTTOM);
			// Each tile has room for the thumbnail, one line of text and 16 pixels. Example: a
			// 64x64 thumbnail with a 16 pixel line gives an 80x96 tile.
			tile.setPreferredSize(new Dimension(thumbnailSize.width + 16,
					thumbnailSize.height + tile.getFontMetrics(tile.getFont()).getHeight() + 16));
			// The 1 pixel empty border is as wide as the hover line border, so hovering does not
			// shift the tile.
			tile.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			tile.addMouseListener(new MouseAdapter()
			{
				public void mouseEntered(MouseEvent e)
				{
					tile.setBorder(BorderFactory.createLineBorder(UIManager.getColor("List.selectionBackground")));
				}

				public void mouseExited(MouseEvent e)
				{
					tile.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				}

				public void mouseClicked(MouseEvent e)
				{
					// only the first click of a double click acts: the tiles may change under the second
					if (e.getClickCount() == 1)
						choose(loc);
				}
			});
			return tile;
		}

		/** The user chose a location: the listener acts on it, else a folder is shown. */
		void choose(IOLocation loc)
		{
			// The listener takes the choice when it returns true. Without a listener, only
			// navigable locations respond.
			boolean done = listener != null
					&& listener.locationChosen(new IOLocation[] { loc }, IOLocationListListener.ListSelectionType.CLICK);
			// A location the listener ignored that cannot be navigated does nothing.
			if (!done && loc.isNavigable())
			{
				// The location being left is pushed so the back link returns to it.
				history.add(location);
				location = loc;
				refresh();
			}
		}
	}

	/** A flow of tiles wrapped into rows as wide as the container (or its nearest sized ancestor). */
	private static class WrapLayout extends FlowLayout
	{
		private static final long serialVersionUID = 1L;

		WrapLayout()
		{
			super(LEFT, 6, 6);
		}

		public Dimension preferredLayoutSize(Container target)
		{
			// Sizes are read under the tree lock, as FlowLayout does.
			synchronized (target.getTreeLock())
			{
				Container c = target;
				int width = c.getWidth();
				// A container not yet sized (width 0) takes the width of its nearest sized
				// ancestor.
				while (width <= 0 && c.getParent() != null)
				{
					c = c.getParent();
					width = c.getWidth();
				}
				Insets insets = target.getInsets();
				// With no sized ancestor, 600 pixels is assumed. Example: a width of 400 with no
				// insets and a gap of 6 leaves 388 per row.
				int max = (width <= 0 ? 600 : width) - insets.left - insets.right - 2 * getHgap();
				int x = 0, rowHeight = 0, height = 0, widest = 0;
				for (Component m : target.getComponents())
				{
					if (!m.isVisible())
						continue;
					Dimension d = m.getPreferredSize();
					// A component wider than a row still goes first on a row of its own; no empty
					// row is left before it.
					if (x > 0 && x + d.width > max)
					{
						height += rowHeight + getVgap();
						x = 0;
						rowHeight = 0;
					}
					x += d.width + getHgap();
					widest = Math.max(widest, x);
					rowHeight = Math.max(rowHeight, d.height);
				}
				return new Dimension(widest + insets.left + insets.right + getHgap(),
						height + rowHeight + insets.top + insets.bottom + 2 * getVgap());
			}
		}

		public Dimension minimumLayoutSize(Container target)
		{
			Dimension d = preferredLayoutSize(target);
			// A minimum width of 0 lets the container narrow, so the tiles rewrap instead of
			// holding the width.
			d.width = 0;
			return d;
		}
	}
}
