package com.t4l.export;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.IOLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.Accessory;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Saves a document's pages as pictures: into a folder, one PNG or JPEG file a page named after
 * the page (when the pane saves a folder), or the page shown as one file. The picture type is
 * chosen below the name and remembered in a preference.
 */
public class ImageSaveLocationPane extends T4LSaveLocationPane {
	private static final long serialVersionUID = 1L;
	private static final String TYPE = "type";

	private final ApplicationFrame<?> frame;
	private final DocumentEditor editor;
	private final JComboBox<String> typeBox = new JComboBox<String>(new String[] { "png", "jpg" });

	/** @param showsK12Share whether the pane offers saving to the online portal */
	public ImageSaveLocationPane(ApplicationFrame<?> frame, DocumentEditor editor, boolean showsK12Share) {
		// "png" matches the type box's first item.
		super(frame, "png");
		this.frame = frame;
		this.editor = editor;
		setShowsK12Share(showsK12Share);
		setUI(new NovelSavePaneUI(this));
		setSaveName(editor.getName());
		typeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Keeps the file name's suffix in step with the chosen type.
				setSuffix((String) typeBox.getSelectedItem());
			}
		});
		Accessory accessory = new Accessory() {
			private static final long serialVersionUID = 1L;

			// The source may be null or lack the type; the selection then stays as it is.
			public void read(Map<String, Object> source) {
				if (source != null && source.get(TYPE) != null)
					typeBox.setSelectedItem(source.get(TYPE));
			}

			public void save(Map<String, Object> dest) {
				dest.put(TYPE, typeBox.getSelectedItem());
			}
		};
		accessory.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
		accessory.add(new JLabel(Strings.Get("ImageSaveLocationPane.Type")));
		accessory.add(typeBox);
		setAccessory(accessory);
	}

	/**
	 * Asks where to save the pictures, then saves them.
	 * 
	 * @param typeKey the preference that remembers the picture type (and, with ".folder" added,
	 *            the folder)
	 * @return where the pictures were saved, or null when the user cancelled
	 */
	public IOLocation showDialog(String typeKey) {
		// Set before the dialog opens, so the accessory shows the last type used.
		typeBox.setSelectedItem(PreferenceManager.roaming.getString(typeKey, "png"));
		IOLocation loc = showDialog(typeKey + ".folder", frame, Strings.Get("ImageSaveLocationPane.Title"));
		if (loc != null) {
			// Must come before save, which reads the type from this preference, not from the box.
			PreferenceManager.roaming.setString(typeKey, (String) typeBox.getSelectedItem());
			save(loc, typeKey);
		}
		return loc;
	}

	/**
	 * Saves the pictures there, of the type the preference names (PNG when none); a failure is
	 * shown to the user.
	 */
	public void save(IOLocation loc, String typeKey) {
		String type = PreferenceManager.roaming.getString(typeKey, "png");
		try {
			if (!isDirectory()) {
				VisualCanvas shown = frame.getCanvas();
				// Without a canvas, or when the canvas is not found on a page, the first page is
				// saved.
				int[] index = shown == null ? new int[0] : editor.getPageIndexForComponent(shown);
				write(index.length == 0 ? 0 : index[0], loc, type);
				return;
			}
			loc.mkdir();
			Set<String> names = new HashSet<String>();
			for (int i = 0; i < editor.getPageCount(); i++) {
				String base = editor.getPageName(i);
				// Blank names become "page1", "page2" and so on; characters not allowed in Windows
				// file names become "_", e.g. "A/B" gives "A_B".
				base = base == null || base.trim().length() == 0 ? "page" + (i + 1) : base.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
				String name = base + "." + type;
				// Names are compared in lower case so that files do not collide on
				// case-insensitive disks: a second "Intro" becomes "Intro_2.png", a third
				// "Intro_3.png".
				for (int n = 2; !names.add(name.toLowerCase()); n++)
					name = base + "_" + n + "." + type;
				write(i, loc.getChild(name), type);
			}
		} catch (IOException e) {
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(frame, Strings.Get("ImageSaveLocationPane.Failed", e.getMessage()));
		}
	}

	/** Paints a page into a picture file of the type (a JPEG on white). */
	private void write(int page, IOLocation dest, String type) throws IOException {
		boolean jpeg = "jpg".equals(type);
		// BufferedImage rejects a zero size, hence the minimum of 1. JPEG has no alpha channel, so
		// it gets an RGB image.
		BufferedImage image = new BufferedImage(Math.max(1, editor.getPageWidth(page)), Math.max(1, editor.getPageHeight(page)),
				jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHints(MiscAWT.getQualityHints());
		// An RGB image starts out black, so the parts the page leaves unpainted would otherwise be
		// black.
		if (jpeg) {
			g.setColor(Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
		}
		// Each root object is cast to VisualComponent; any other kind throws ClassCastException,
		// which save does not catch.
		for (Object c : DocumentNodeUtils.filterRootObjects(editor.getPage(page)))
			((VisualComponent) c).paint(g, true);
		g.dispose();
		OutputStream out = dest.createOutputStream();
		try {
			// ImageIO is given the format name "jpeg", while the file suffix stays "jpg".
			ImageIO.write(image, jpeg ? "jpeg" : "png", out);
		} finally {
			out.close();
		}
	}
}
