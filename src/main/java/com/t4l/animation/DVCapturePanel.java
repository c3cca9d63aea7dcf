package com.t4l.animation;

import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows what the camera sees and takes pictures of it at the capture size, zoomed in on the
 * middle and mirrored as the user chose (the preference "dvcamera.mirror"). While it previews it
 * takes a picture from the camera {@value #FRAME_RATE} times a second, tells its capture change
 * listeners, and fires the property "mode change" with {@link #MODE_CAPTURE} (or
 * {@link #MODE_STOPPED} when it stops).
 */
public abstract class DVCapturePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final String MODE_CAPTURE = "capture_panel";
	public static final String MODE_STOPPED = "stopped";
	static final String MIRROR_KEY = "dvcamera.mirror";
	private static final int FRAME_RATE = 15;
	private static final int MIN_ZOOM = 100, MAX_ZOOM = 400, ZOOM_STEP = 25;

	/** Opens the camera settings: which camera, and mirroring. */
	public final JButton changeSettingsButton = new LocalizedButton("DVCapturePanel.Settings");
	/** The zoom controls (when the panel has them). */
	public final JToolBar sizeToolbar = new JToolBar() {
		private static final long serialVersionUID = 1L;

		// Enabling or disabling the toolbar does the same to each of its buttons and the slider.
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			for (Component c : getComponents())
				c.setEnabled(b);
		}
	};

	private final ApplicationFrame<?> frame;
	private final StandInCamera camera = new StandInCamera();
	private final CopyOnWriteArrayList<ChangeListener> captureListeners = new CopyOnWriteArrayList<ChangeListener>();
	private final Timer timer;
	private final JPanel controls;
	private final JSlider zoomSlider;
	private final JButton reduceZoom, enlargeZoom;
	private Dimension captureSize;
	private BufferedImage current;

	/**
	 * @param captureSize the size of the pictures taken
	 * @param includeControls whether {@link #getControls()} gives controls (the camera's name and
	 *            mirroring)
	 * @param includeSnapshotButton whether the panel has a button that calls {@link #doSnapshot()}
	 * @param startPreviewing whether the panel previews as soon as it shows
	 * @param includeZoom whether the panel has zoom controls
	 */
	public DVCapturePanel(ApplicationFrame<?> frame, Dimension captureSize, boolean includeControls, boolean includeSnapshotButton,
			boolean startPreviewing, boolean includeZoom) {
		super(new BorderLayout());
		this.frame = frame;
		this.captureSize = new Dimension(captureSize);
		setBackground(Color.black);
		// 1000 / 15 is 66 ms in integer division, so the timer fires about 15.15 times a second.
		timer = new Timer(1000 / FRAME_RATE, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		changeSettingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showSettings();
			}
		});
		if (includeControls) {
			controls = new JPanel(new FlowLayout(FlowLayout.LEADING));
			controls.add(new JLabel(camera.getName()));
			final LocalizedCheckBox mirror = new LocalizedCheckBox("DVCameraLibraryObject.MirrorCapture");
			mirror.setSelected(isMirroring());
			mirror.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setMirroring(mirror.isSelected());
				}
			});
			controls.add(mirror);
		} else {
			controls = null;
		}
		if (includeZoom) {
			zoomSlider = new JSlider(MIN_ZOOM, MAX_ZOOM, MIN_ZOOM);
			reduceZoom = new JButton("-");
			enlargeZoom = new JButton("+");
			ActionListener step = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The slider keeps its value between 100 and 400, so stepping past either end
					// stops there.
					zoomSlider.setValue(zoomSlider.getValue() + (e.getSource() == reduceZoom ? -ZOOM_STEP : ZOOM_STEP));
				}
			};
			reduceZoom.addActionListener(step);
			enlargeZoom.addActionListener(step);
			zoomSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// While previewing, the timer takes pictures anyway. When stopped, a new
					// picture is taken here so the zoom change shows.
					if (!isCapturing())
						update();
				}
			});
			sizeToolbar.setFloatable(false);
			sizeToolbar.add(reduceZoom);
			sizeToolbar.add(zoomSlider);
			sizeToolbar.add(enlargeZoom);
			add(sizeToolbar, BorderLayout.NORTH);
		} else {
			zoomSlider = null;
			reduceZoom = enlargeZoom = null;
		}
		if (includeSnapshotButton) {
			JButton snapshot = new LocalizedButton("CAPTURE_TIP");
			snapshot.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doSnapshot();
				}
			});
			JPanel south = new JPanel();
			south.setOpaque(false);
			south.add(snapshot);
			add(south, BorderLayout.SOUTH);
		}
		if (startPreviewing)
			startPreviewing();
	}

	/** Takes the picture the user asked for with the panel's snapshot button. */
	public abstract void doSnapshot();

	/** Whether the chosen frame is drawn faintly over the camera's picture; it is not unless overridden. */
	protected boolean shouldPaintOnionSkin() {
		return false;
	}

	/** The camera's name and the mirror choice, or null if the panel was made without controls. */
	public JPanel getControls() {
		return controls;
	}

	/** The zoom slider (from 100 to 400 percent), or null without zoom controls. */
	public JComponent getZoomSlider() {
		return zoomSlider;
	}

	public Component getReduceZoomButton() {
		return reduceZoom;
	}

	public Component getEnlargeZoomButton() {
		return enlargeZoom;
	}

	public void addCaptureChangeListener(ChangeListener l) {
		// A listener added twice is told only once.
		captureListeners.addIfAbsent(l);
	}

	/**
	 * Clearing the picture makes the next getCaptureImage take a new one at this size.
	 */
	public synchronized void setCaptureDimension(Dimension d) {
		captureSize = new Dimension(d);
		// Without roaming preferences, mirroring is off and setMirroring does nothing.
		current = null;
	}

	public boolean isCapturing() {
		return timer.isRunning();
	}

	public boolean isMirroring() {
		return PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean(MIRROR_KEY, false);
	}

	private void setMirroring(boolean b) {
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.setBoolean(MIRROR_KEY, b);
	}

	public void startPreviewing() {
		// Starting again while previewing does nothing and fires no second mode change.
		if (timer.isRunning())
			return;
		// A picture is taken first, so there is one to show and listeners hear at once, before the
		// first tick 66 ms later.
		update();
		timer.start();
		firePropertyChange("mode change", MODE_STOPPED, MODE_CAPTURE);
	}

	/** @param releaseCamera whether the camera is let go (it is taken again when previewing starts) */
	public void stopPreviewing(boolean releaseCamera) {
		if (!timer.isRunning())
			return;
		timer.stop();
		if (releaseCamera) {
			synchronized (this) {
				// With the picture cleared, paintComponent draws only the background until the
				// next picture.
				current = null;
			}
		}
		firePropertyChange("mode change", MODE_CAPTURE, MODE_STOPPED);
	}

	/**
	 * A copy of the last picture taken, at the capture size.
	 * 
	 * @param forceUpdate true to take a new picture from the camera first
	 */
	public BufferedImage getCaptureImage(boolean forceUpdate) {
		BufferedImage bi;
		synchronized (this) {
			// A picture is taken on demand even while stopped.
			if (forceUpdate || current == null)
				current = takePicture();
			bi = current;
		}
		// The caller gets its own RGB copy, so changing it leaves the shown picture alone.
		BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return copy;
	}

	/** Puts a picture from the camera on the clipboard. */
	public void doCopyCamera() {
		ClipboardManager.postClipboardContents(getCaptureImage(true), this, false);
	}

	private void update() {
		synchronized (this) {
			// The picture is taken under the lock, but listeners are told outside it.
			current = takePicture();
		}
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : captureListeners)
			l.stateChanged(e);
		repaint();
	}

	/** The camera's picture, cropped to the zoom, scaled to the capture size and mirrored if chosen. */
	private synchronized BufferedImage takePicture() {
		BufferedImage raw = camera.grab();
		// The zoom runs from 1 to 4; without zoom controls it is always 1.
		double zoom = zoomSlider == null ? 1 : zoomSlider.getValue() / 100.0;
		// A zero or negative capture size is treated as 1 pixel.
		int w = Math.max(1, captureSize.width), h = Math.max(1, captureSize.height);
		// the largest middle part of the camera's picture with the capture's proportions, zoomed
		double k = Math.min((double) raw.getWidth() / w, (double) raw.getHeight() / h) / zoom;
		int sw = (int) Math.round(w * k), sh = (int) Math.round(h * k);
		int sx = (raw.getWidth() - sw) / 2, sy = (raw.getHeight() - sh) / 2;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Mirroring swaps the left and right edges of the destination, w and 0, so the picture is
		// flipped across.
		if (isMirroring())
			g.drawImage(raw, w, 0, 0, h, sx, sy, sx + sw, sy + sh, null);
		else
			g.drawImage(raw, 0, 0, w, h, sx, sy, sx + sw, sy + sh, null);
		g.dispose();
		return bi;
	}

	private void showSettings() {
		LocalizedCheckBox mirror = new LocalizedCheckBox("DVCameraLibraryObject.MirrorCapture");
		mirror.setSelected(isMirroring());
		Object[] message = { Strings.Get("DVCapturePanel.Camera"), new JLabel(camera.getName()), mirror };
		if (JOptionPane.showConfirmDialog(frame, message, Strings.Get("DVCapturePanel.Settings"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			setMirroring(mirror.isSelected());
			update();
		}
	}

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		BufferedImage bi;
		synchronized (this) {
			bi = current;
		}
		if (bi == null)
			return;
		Graphics2D g = (Graphics2D) g0.create();
		// The toolbar's height is left free only when the toolbar sits in this panel.
		int top = sizeToolbar.getParent() == this ? sizeToolbar.getHeight() : 0;
		int aw = getWidth(), ah = getHeight() - top;
		// The picture is fitted whole, keeping its proportions, and centered in the space left.
		double k = Math.min((double) aw / bi.getWidth(), (double) ah / bi.getHeight());
		int w = (int) (bi.getWidth() * k), h = (int) (bi.getHeight() * k);
		int x = (aw - w) / 2, y = top + (ah - h) / 2;
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(bi, x, y, w, h, null);
		// The onion skin is the last selected canvas, drawn at 40 percent over the picture at the
		// picture's shown size.
		VisualCanvas[] selected = frame == null || frame.getSelectionModel() == null ? null : frame.getSelectionModel().getSelection(
				VisualCanvas.class);
		if (shouldPaintOnionSkin() && selected != null && selected.length > 0) {
			BufferedImage skin = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			selected[selected.length - 1].getThumbnail(skin);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .4f));
			g.drawImage(skin, x, y, null);
		}
		g.dispose();
	}
}
