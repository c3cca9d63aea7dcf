package com.t4l.awt;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SecondaryLoop;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.UIManager;

/**
 * Static helpers for AWT and Swing: running work on or off the event dispatch thread, menus,
 * panels, colours, and caching images in files.
 */
public class MiscAWT {

	/** A computation run on the event dispatch thread by {@link MiscAWT#invokeAndWait(Invocation)}. */
	public static abstract class Invocation<T> {
		public abstract T invoke();
	}

	private MiscAWT() {
	}

	/** Returns the colour as six upper-case hex digits, "RRGGBB" (no '#'). */
	public static String RGBtoHex(Color c) {
		// The mask drops alpha and %06X pads with zeros: pure blue gives "0000FF".
		return String.format("%06X", c.getRGB() & 0xffffff);
	}

	/** Queues the runnable on the event dispatch thread. */
	public static void invokeLater(Runnable r) {
		EventQueue.invokeLater(r);
	}

	/**
	 * Runs the runnable on the event dispatch thread and waits for it; on that thread it runs at
	 * once. An exception thrown by the runnable is rethrown here.
	 */
	public static void invokeAndWait(Runnable r) {
		// On the dispatch thread, EventQueue.invokeAndWait throws an Error, so the runnable is run
		// directly.
		if (EventQueue.isDispatchThread()) {
			r.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(r);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping. The runnable stays queued and may
			// still run later.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// Unchecked throwables are rethrown as they are, so callers see the runnable's own
			// exception; checked ones are wrapped.
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		}
	}

	/** Computes a value on the event dispatch thread and returns it to the calling thread. */
	public static <T> T invokeAndWait(final Invocation<T> invocation) {
		// A one-element list carries the result out of the anonymous class. If invoke throws,
		// invokeAndWait rethrows before get(0) is reached.
		final List<T> result = new ArrayList<T>(1);
		invokeAndWait(new Runnable() {
			public void run() {
				result.add(invocation.invoke());
			}
		});
		return result.get(0);
	}

	/** Same as <code>runInEventDispatchThread(wait, false, r)</code>. */
	public static void runInEventDispatchThread(boolean wait, Runnable r) {
		runInEventDispatchThread(wait, false, r);
	}

	/**
	 * Runs the runnable on the event dispatch thread: at once when called there, otherwise
	 * waiting for it or only queueing it.
	 * 
	 * @param reportErrors when true an exception from the runnable is reported to the
	 *            {@link ErrorManager} instead of reaching the caller or the event queue.
	 */
	public static void runInEventDispatchThread(boolean wait, boolean reportErrors, final Runnable r) {
		// The wrapper catches only RuntimeException; an Error still propagates.
		Runnable task = r;
		if (reportErrors) {
			task = new Runnable() {
				public void run() {
					try {
						r.run();
					} catch (RuntimeException e) {
						ErrorManager.println(e);
					}
				}
			};
		}
		// Without waiting, a call on the dispatch thread runs the task at once rather than
		// queueing it, so it has finished on return.
		if (wait) {
			invokeAndWait(task);
		} else if (EventQueue.isDispatchThread()) {
			task.run();
		} else {
			EventQueue.invokeLater(task);
		}
	}

	/**
	 * Runs the runnable on a new thread when called on the event dispatch thread, otherwise on the
	 * calling thread. When <code>wait</code> is true this returns after the runnable has finished;
	 * the event dispatch thread keeps dispatching events meanwhile, so the runnable may itself use
	 * {@link #invokeAndWait(Runnable)}.
	 */
	public static void runOffEventDispatchThread(boolean wait, final Runnable r) {
		// Off the dispatch thread the runnable always runs on the caller, so the call returns
		// after it even when wait is false.
		if (!EventQueue.isDispatchThread()) {
			r.run();
			return;
		}
		if (!wait) {
			new Thread(r, "runOffEventDispatchThread").start();
			return;
		}
		// enter blocks this call but keeps dispatching events. The worker can therefore use
		// invokeAndWait without deadlocking the dispatch thread.
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					// exit is in finally so enter returns even if the runnable throws. That
					// exception goes to the worker thread's handler, not to the caller.
					loop.exit();
				}
			}
		}, "runOffEventDispatchThread");
		t.start();
		loop.enter();
		// join ensures the worker has ended. If interrupted, the flag is restored and this returns
		// without waiting further.
		while (t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** The size of the label font in dialogs, in points. */
	public static float getDialogFontSize() {
		Font f = UIManager.getFont("Label.font");
		// 12 points when the look and feel has no label font.
		return f == null ? 12f : f.getSize2D();
	}

	/** The panel background darkened by 10%, used behind tinted groups of controls. */
	public static Color getDarkenedBackgroundColor() {
		Color c = UIManager.getColor("Panel.background");
		if (c == null)
			c = new Color(238, 238, 238);
		// Each channel is scaled by 0.9 and truncated: the fallback grey 238 becomes 214.
		return new Color((int) (c.getRed() * 0.9), (int) (c.getGreen() * 0.9), (int) (c.getBlue() * 0.9));
	}

	/**
	 * Gives the panel and the containers and plain controls inside it the background colour, so
	 * the group shows as one tinted area. Lists, text fields and other components that show data
	 * keep their own background.
	 */
	public static void tintPanel(JComponent panel, Color color) {
		panel.setBackground(color);
		for (Component c : panel.getComponents()) {
			// Containers are tinted recursively; other component kinds keep their own background.
			if (c instanceof JPanel || c instanceof JToolBar || c instanceof JScrollPane || c instanceof JViewport) {
				tintPanel((JComponent) c, color);
			} else if (c instanceof JCheckBox || c instanceof JRadioButton || c instanceof JLabel || c instanceof JSlider) {
				c.setBackground(color);
			}
		}
	}

	/** Enables or disables the container and everything inside it. */
	public static void setEnabled(Container container, boolean enabled) {
		setEnabled(container, enabled, new Component[0]);
	}

	/**
	 * Enables or disables the container and everything inside it except the given components
	 * (and what they contain), which keep their state.
	 */
	public static void setEnabled(Container container, boolean enabled, Component[] except) {
		// Compared by identity. An excepted container is left untouched, together with everything
		// inside it.
		for (Component c : except) {
			if (c == container)
				return;
		}
		container.setEnabled(enabled);
		for (Component c : container.getComponents()) {
			// Swing components are Containers, so most children take this branch and their own
			// children are reached too.
			if (c instanceof Container) {
				setEnabled((Container) c, enabled, except);
			} else {
				c.setEnabled(enabled);
			}
		}
	}

	/** Adds the listener to every item of the menu and of its submenus. */
	public static void addActionListener(JMenu menu, ActionListener listener) {
		for (JMenuItem item : getItems(menu)) {
			// Submenus get no listener themselves; getItems already lists the items inside them.
			if (!(item instanceof JMenu))
				item.addActionListener(listener);
		}
	}

	/** Selects or deselects every item of the menu (and its submenus) that runs the action. */
	public static void setSelected(JMenu menu, Action action, boolean selected) {
		for (JMenuItem item : getItems(menu)) {
			if (isBound(item, action))
				item.setSelected(selected);
		}
	}

	/** Shows or hides every item of the menu (and its submenus) that runs the action. */
	public static void setVisible(JMenu menu, Action action, boolean visible) {
		for (JMenuItem item : getItems(menu)) {
			if (isBound(item, action))
				setVisible(item, visible);
		}
	}

	/**
	 * Shows or hides a menu item, then hides the separators of its menu that would separate
	 * nothing: leading, trailing and repeated ones. A null item is ignored.
	 */
	public static void setVisible(JMenuItem item, boolean visible) {
		if (item == null)
			return;
		item.setVisible(visible);
		// Only items inside a popup menu, as the items of a JMenu are, have separators to tidy.
		if (!(item.getParent() instanceof JPopupMenu))
			return;
		Component[] c = ((JPopupMenu) item.getParent()).getComponents();
		JSeparator pending = null;
		boolean itemBefore = false;
		// All separators are hidden. After a visible item, the first separator of a run is
		// remembered and shown when another visible item follows. With [sep, A, sep, sep, hidden
		// B, C, sep], only the separator after A shows.
		for (int a = 0; a < c.length; a++) {
			if (c[a] instanceof JSeparator) {
				c[a].setVisible(false);
				if (itemBefore && pending == null)
					pending = (JSeparator) c[a];
			} else if (c[a].isVisible()) {
				if (pending != null)
					pending.setVisible(true);
				pending = null;
				itemBefore = true;
			}
		}
	}

	/** True when the item runs the action: it is the item's action or one of its listeners. */
	private static boolean isBound(JMenuItem item, Action action) {
		// Both checks compare by identity.
		return item.getAction() == action || Arrays.asList(item.getActionListeners()).contains(action);
	}

	private static List<JMenuItem> getItems(JMenu menu) {
		List<JMenuItem> list = new ArrayList<JMenuItem>();
		for (int a = 0; a < menu.getItemCount(); a++) {
			JMenuItem item = menu.getItem(a);
			// getItem gives null for components that are not menu items, such as separators.
			if (item == null)
				continue;
			list.add(item);
			if (item instanceof JMenu)
				list.addAll(getItems((JMenu) item));
		}
		return list;
	}

	/** Rendering hints for the best quality: antialiasing, bicubic interpolation. */
	public static RenderingHints getQualityHints() {
		RenderingHints h = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return h;
	}

	/** The union of the members' bounds on their canvas (with the room their shadows take); null for none. */
	public static Rectangle2D getBounds(VisualMember[] members) {
		Rectangle2D r = null;
		for (VisualMember m : members) {
			Rectangle2D b = m.getBounds(true, true);
			// createUnion returns a new rectangle, so the members' own bounds are not changed. An
			// empty array gives null.
			r = r == null ? b : r.createUnion(b);
		}
		return r;
	}

	/**
	 * A picture of the members (the visual members among the objects), as large as their bounds.
	 * 
	 * @param background the colour behind them, or null for a transparent picture
	 * @param playback whether they are painted as when played (animated members at rest)
	 * @param printing whether they are painted as for printing
	 * @param quality whether with the best quality hints (else the fast ones)
	 * @return null if there is no visual member or they have no size
	 */
	public static BufferedImage paint(Object[] members, Color background, boolean playback, boolean printing, boolean quality) {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (Object o : members) {
			if (o instanceof VisualMember)
				list.add((VisualMember) o);
		}
		Rectangle2D r = getBounds(list.toArray(new VisualMember[list.size()]));
		// Anything less than one pixel wide or high yields no picture.
		if (r == null || r.getWidth() < 1 || r.getHeight() < 1)
			return null;
		// ceil keeps the partial pixels at the edges: 10.2 wide gives 11. With an opaque
		// background, no alpha channel is needed.
		BufferedImage bi = new BufferedImage((int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()),
				background == null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		}
		g.setRenderingHints(quality ? VisualComponent.qualityHints : VisualComponent.previewHints);
		if (playback)
			g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
		if (printing)
			g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);
		// Moves the top-left of the bounds to the image origin.
		g.translate(-r.getX(), -r.getY());
		for (VisualMember m : list)
			m.paint(g, true);
		g.dispose();
		return bi;
	}

	/** Paints a focus ring along the outline of the shape. */
	public static void paintFocus(Graphics2D g, Shape shape) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color focus = UIManager.getColor("Focus.color");
		if (focus == null)
			focus = new Color(0x5E94D9);
		g2.setColor(focus);
		// A wide, half-transparent halo is drawn first, then a thin opaque line on top of it.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g2.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(shape);
		// The opaque composite is restored so the inner line is not faded.
		g2.setComposite(AlphaComposite.SrcOver);
		g2.setStroke(new BasicStroke(1.5f));
		g2.draw(shape);
		g2.dispose();
	}

	/** True when the shape's outline is an axis-aligned rectangle. */
	public static boolean isRectangle(Shape shape) {
		if (shape instanceof Rectangle2D)
			return true;
		List<double[]> points = new ArrayList<double[]>();
		double[] coords = new double[6];
		// Only one subpath of straight lines qualifies. A curve, or a second moveTo, means it is
		// not a rectangle. Repeated points in a row are counted once.
		for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next()) {
			int type = i.currentSegment(coords);
			if (type == PathIterator.SEG_CLOSE)
				continue;
			if (type != PathIterator.SEG_MOVETO && type != PathIterator.SEG_LINETO)
				return false;
			if (type == PathIterator.SEG_MOVETO && points.size() > 0)
				return false;
			double[] p = new double[] { coords[0], coords[1] };
			if (points.size() == 0 || !samePoint(points.get(points.size() - 1), p))
				points.add(p);
		}
		// A path that returns to its start with a lineTo before closing has that start point
		// twice.
		if (points.size() == 5 && samePoint(points.get(0), points.get(4)))
			points.remove(4);
		if (points.size() != 4)
			return false;
		Rectangle2D r = shape.getBounds2D();
		Set<String> corners = new HashSet<String>();
		// Each point must lie on a corner of the bounding box, and all four corners must be used.
		// A rotated square fails because its vertices are not at those corners.
		for (double[] p : points) {
			boolean xEdge = Math.abs(p[0] - r.getMinX()) < 1e-6 || Math.abs(p[0] - r.getMaxX()) < 1e-6;
			boolean yEdge = Math.abs(p[1] - r.getMinY()) < 1e-6 || Math.abs(p[1] - r.getMaxY()) < 1e-6;
			if (!xEdge || !yEdge)
				return false;
			// A key such as "true,false" names the corner a point lies on.
			corners.add((Math.abs(p[0] - r.getMinX()) < 1e-6) + "," + (Math.abs(p[1] - r.getMinY()) < 1e-6));
		}
		return corners.size() == 4;
	}

	private static boolean samePoint(double[] a, double[] b) {
		return Math.abs(a[0] - b[0]) < 1e-6 && Math.abs(a[1] - b[1]) < 1e-6;
	}

	/** Returns a copy of the rectangle whose edges are rounded to whole pixels. */
	public static Rectangle2D round(Rectangle2D r) {
		double x = Math.round(r.getX());
		double y = Math.round(r.getY());
		// The edges are rounded, not the size: x 0.4 and width 10.4 give x 0 and width 11 (edge
		// 10.8 rounds to 11).
		return new Rectangle2D.Double(x, y, Math.round(r.getMaxX()) - x, Math.round(r.getMaxY()) - y);
	}

	/**
	 * Returns the size <code>d</code> scaled up or down, keeping its proportions, to fit inside
	 * <code>bounds</code>.
	 */
	public static Dimension scaleInto(Dimension d, Dimension bounds) {
		// The ratio may be above 1, so small sizes are enlarged: 400 x 200 into 100 x 100 gives a
		// ratio of 0.25 and a result of 100 x 50.
		double ratio = Math.min(bounds.getWidth() / d.getWidth(), bounds.getHeight() / d.getHeight());
		// Each side is at least 1 pixel: 1000 x 1 into 100 x 100 gives 100 x 1.
		return new Dimension(Math.max(1, (int) Math.round(d.width * ratio)), Math.max(1, (int) Math.round(d.height * ratio)));
	}

	/** The horizontal offset of a drag image from the cursor, as a share of the image width. */
	public static double getDNDHorizontalMultiplier() {
		// -0.5 of the width and height centres the image on the cursor.
		return -0.5;
	}

	/** The vertical offset of a drag image from the cursor, as a share of the image height. */
	public static double getDNDVerticalMultiplier() {
		return -0.5;
	}

	/** The format, and file suffix, of images cached in files: lossless, with transparency. */
	public static String getTempImageExt() {
		return "png";
	}

	/** Writes the image to the file in the cache format. */
	public static void cache(BufferedImage image, File file) throws IOException {
		// ImageIO.write returns false, rather than throwing, when it has no writer for the format.
		if (!ImageIO.write(image, getTempImageExt(), file))
			throw new IOException("No writer for " + getTempImageExt());
	}

	/**
	 * Writes the image to a new temporary file, removed when the program exits, and returns it.
	 * 
	 * @param expectedSize the bytes the file is expected to take, or -1 if not known
	 */
	public static File cache(long expectedSize, BufferedImage image) throws IOException {
		File f = FileManager.createTempFile(expectedSize, null, "cache", getTempImageExt(), true);
		cache(image, f);
		return f;
	}

	/**
	 * Reads an image written by {@link #cache(BufferedImage, File)}. With a destination image,
	 * the cached image is drawn scaled to fill it and the destination is returned; otherwise the
	 * image read is returned.
	 */
	public static BufferedImage uncache(BufferedImage dest, File file) throws IOException {
		BufferedImage bi = ImageIO.read(file);
		// ImageIO.read returns null when no reader recognises the file.
		if (bi == null)
			throw new IOException("Unreadable image: " + file);
		if (dest == null)
			return bi;
		Graphics2D g = dest.createGraphics();
		// Src replaces the destination's pixels, alpha included, instead of blending with what was
		// there.
		g.setComposite(AlphaComposite.Src);
		g.setRenderingHints(getQualityHints());
		// The image is stretched to the destination's size; its proportions are not kept.
		g.drawImage(bi, 0, 0, dest.getWidth(), dest.getHeight(), null);
		g.dispose();
		return dest;
	}
}
