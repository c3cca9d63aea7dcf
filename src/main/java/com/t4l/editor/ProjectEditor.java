package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.action.RemoveAction;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.MediaServerLibraryObject;
import com.t4l.swing.library.ResourceObject;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetValueAction;

import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The settings of the whole project: an overview (a picture of its first page, which takes the
 * user back to the project when clicked, its name and its number of pages) above the options the
 * subclasses give.
 */
public abstract class ProjectEditor extends Editor implements Localizable {
	/** The value (a media server category's address) naming the library category a project opens the library at. */
	private static final String DEFAULT_LIBRARY_CATEGORY_KEY = "defaultLibraryCategory";
	/**
	 * A 4:3 picture of the first page.
	 */
	private static final int THUMBNAIL_WIDTH = 120, THUMBNAIL_HEIGHT = 90;

	private final JButton thumbnailButton = new JButton();
	private final JLabel nameLabel = new JLabel();
	private final JLabel pagesLabel = new JLabel();

	public ProjectEditor(ApplicationFrame<?> frame) {
		super(frame);
		thumbnailButton.setToolTipText(Strings.Get("ProjectEditor.thumbnailTip"));
		thumbnailButton.addActionListener(getThumbnailActionListener());
	}

	/**
	 * The library category the project names (see {@link #DEFAULT_LIBRARY_CATEGORY_KEY}), kept by
	 * its root or the root's first child, for the library panel; null if none is named.
	 */
	public static ResourceObject getDefaultLibraryCategory(DocumentNode root, LibraryPanel panel) {
		// The root's value comes first; the first child's is read only when the root has none. An
		// empty value counts as none.
		Object value = root == null ? null : root.getValue(DEFAULT_LIBRARY_CATEGORY_KEY);
		if (value == null && root != null && root.getChildCount() > 0)
			value = root.getChildAt(0).getValue(DEFAULT_LIBRARY_CATEGORY_KEY);
		if (value == null || value.toString().length() == 0)
			return null;
		try {
			// A value that is not a valid URL is logged and gives null, as if none were named.
			return new MediaServerLibraryObject(panel, new URL(value.toString()));
		} catch (MalformedURLException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/** What clicking the picture of the project does. */
	protected abstract ActionListener getThumbnailActionListener();

	/** The rows of the options, below the overview. */
	public abstract JComponent[][] getOptionsComponents();

	/** Adds the rows of the options to the layout. */
	public abstract void addOptionsToInspector(InspectorLayout layout);

	private JComponent[][] getOverviewComponents() {
		return new JComponent[][] { { thumbnailButton }, { nameLabel }, { pagesLabel } };
	}

	public JComponent[][] getComponents() {
		JComponent[][] overview = getOverviewComponents(), options = getOptionsComponents();
		// Overview rows come first, then the option rows. copyOf pads with nulls, which arraycopy
		// then fills.
		JComponent[][] rows = Arrays.copyOf(overview, overview.length + options.length);
		System.arraycopy(options, 0, rows, overview.length, options.length);
		return rows;
	}

	public boolean addToInspector(InspectorLayout layout) {
		for (JComponent[] row : getOverviewComponents())
			layout.addRow(row[0], SwingConstants.LEFT, false);
		addOptionsToInspector(layout);
		return true;
	}

	/** Shows the project's first page, name and number of pages. */
	public void updateOverviewComponents() {
		DocumentEditor editor = getDocumentEditor();
		DocumentNode root = editor == null || editor.getDocument() == null ? null : editor.getDocument().getRoot();
		// The first canvas in depth-first order from the root, the root itself first.
		VisualCanvas first = root == null ? null : findCanvas(root);
		ImageIcon icon = null;
		if (first != null) {
			BufferedImage image = new BufferedImage(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, BufferedImage.TYPE_INT_ARGB);
			first.getThumbnail(image);
			icon = new ImageIcon(image);
		}
		thumbnailButton.setIcon(icon);
		// The picture can be clicked only while there is a document editor. With none, it shows no
		// picture and the labels are empty.
		thumbnailButton.setEnabled(editor != null);
		nameLabel.setText(editor == null ? "" : editor.getName());
		pagesLabel.setText(editor == null ? "" : Strings.Get("ProjectEditor.pages", editor.getPageCount()));
	}

	private static VisualCanvas findCanvas(DocumentNode n) {
		if (n instanceof VisualCanvas)
			return (VisualCanvas) n;
		for (DocumentNode child : n.getChildArray()) {
			VisualCanvas c = findCanvas(child);
			if (c != null)
				return c;
		}
		return null;
	}

	/** The project's settings are values of its nodes; its pages are added and removed. */
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { SetValueAction.class, AddAction.class, RemoveAction.class });
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		// The tool tip and page count are read from the strings again for the new locale.
		thumbnailButton.setToolTipText(Strings.Get("ProjectEditor.thumbnailTip"));
		updateOverviewComponents();
	}

	public void updateLocale(Locale locale) {
		// Both locale calls do the same work.
		updateEditorLocale(locale);
	}
}
