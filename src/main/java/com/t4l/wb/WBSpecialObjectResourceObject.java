/*
 * Models a library tree holding a folder of special insertable objects and its leaf entries. The
 * no-argument constructor builds the DIRECTORY root with weight -100, which creates one child for
 * each other Type, passing itself as parent. Each node owns a label built from its type's icon and
 * localized text, and getName reads that label's text. When a leaf is dropped onto a frame,
 * createVisualMember picks the frame method that inserts matching content. Leaves hold an empty
 * child array, so only the root reports itself as a container.
 */
package com.t4l.wb;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.pixel.Scaling;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryQuery;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.visual.VisualIFrameMember;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class WBSpecialObjectResourceObject implements ResourceObject {
	int weight;
	ResourceObject parent;
	WBSpecialObjectResourceObject[] specialObjectList;
	final Type type;
	ResourceLabel label;

	public enum Type {

		DIRECTORY("wb/resources/librarySpecialObjects.png",
				"WBLibrary.special.name"),
		TABLE("wb/resources/tableBig.png", "WBLibrary.special.tableObject"),
		WIXIE("wb/resources/wixieiconBig.png", "WBLibrary.special.wixieObject"),
		YOUTUBE("wb/resources/youtubeiconBig.png",
				"WBLibrary.special.youtubeObject"),
		PODCAST("wb/resources/toolNetcastBig.png",
				"WBLibrary.special.podcastObject"),
		IFRAME("wb/resources/iframeBig.png", "WBLibrary.special.iframeObject");

		public final BufferedImage image;
		public final LocalizedString.Basic string;
		/**
		 * Caches scaled copies of the image, keyed by the requested size; a null key is stored too
		 * and maps to the 20x20 fallback.
		 */
		private Map<Dimension, BufferedImage> imageTable;

		private Type(String imagePath, String localizationKey) {
			imageTable = new HashMap<Dimension, BufferedImage>();
			image = Tech4Learning.getImage(imagePath);
			string = new LocalizedString.Basic(localizationKey);
		}

		/**
		 * Scales on the first request for a size and returns the cached image afterwards, so
		 * repeated equal Dimension requests share one image.
		 */
		public BufferedImage getImage(Dimension maxSize) {
			BufferedImage bi = imageTable.get(maxSize);
			if (bi == null) {
				bi = Scaling.scaleProportionally(image,
						maxSize == null ? new Dimension(20, 20) : maxSize);
				imageTable.put(maxSize, bi);
			}
			return bi;
		}
	}

	/**
	 * Label shown in the library panel, taking its icon, text and preview from the enclosing
	 * node's type.
	 */
	class MyResourceLabel extends ResourceLabel implements LibraryResourceLabel {

		private static final long serialVersionUID = 1L;

		MyResourceLabel() {
			setIcon(new ImageIcon(type.image));
			setText(type.string.getLocalizedText());
		}

		@Override
		public boolean updateIcon() {
			return true;
		}

		@Override
		public boolean isUpdated() {
			return true;
		}

		@Override
		public Object getObject() {
			return null;
		}

		@Override
		protected boolean _isContainer() {
			return isResourceContainer();
		}

		@Override
		public BufferedImage getPreview() {
			return type.image;
		}

		@Override
		public ResourceObject getLibraryObject() {
			return WBSpecialObjectResourceObject.this;
		}

		@Override
		public void dispatchEvent(MouseEvent me) {
		}

		@Override
		public boolean isCached() {
			return false;
		}

		public LocalizedMenuItem[] getContextualMenuItems() {
			return new LocalizedMenuItem[] {};
		}

		// we don't want to drag the directory!
		public boolean isDraggable() {
			return !Type.DIRECTORY.equals(type);
		}
	}

	public WBSpecialObjectResourceObject() {
		this(null, Type.DIRECTORY, -100);
	}

	public WBSpecialObjectResourceObject(ResourceObject parent, Type type,
			int weight) {

		// The type is dereferenced by the label, by getImage lookups and by createVisualMember, so
		// it is rejected up front.
		if (type == null)
			throw new NullPointerException();
		this.type = type;
		this.parent = parent;

		// Only the root builds children, one for each non-DIRECTORY constant; recursion stops
		// because each child's type is never DIRECTORY.
		if (Type.DIRECTORY.equals(type)) {
			List<WBSpecialObjectResourceObject> c = new ArrayList<WBSpecialObjectResourceObject>();
			int w = 0;
			for (Type t : Type.values()) {
				if (!Type.DIRECTORY.equals(t)) {
					// Weights follow enum order: TABLE gets 0, WIXIE 1, YOUTUBE 2, PODCAST 3 and
					// IFRAME 4.
					c.add(new WBSpecialObjectResourceObject(this, t, w++));
				}
			}

			specialObjectList = c
					.toArray(new WBSpecialObjectResourceObject[c.size()]);
			// Arranges the children with the same comparator that getSortOrderForChildren reports.
			Arrays.sort(specialObjectList, SortedListModel.DEFAULT_COMPARATOR);

		} else {
			specialObjectList = new WBSpecialObjectResourceObject[] {};
		}

		setWeight(weight);
		// Built last, after the type is set, because the label reads the type; getName also
		// returns the label's text.
		label = new MyResourceLabel();
	}

	@Override
	public String getName() {
		return getResourceLabel().getText();
	}

	@Override
	public LibraryPanel.Directory getDirectory() {
		return LibraryPanel.Directory.K12SHARE_PROJECTS;
	}

	@Override
	public boolean isMissing() {
		return false;
	}

	@Override
	public boolean isResourceContainer() {
		return specialObjectList.length > 0;
	}

	@Override
	public ResourceObject[] listChildren(final SortedListModel lm,
			Cancellable cancelable) {
		// Works in two modes: with a list model, the children are added to it and null is
		// returned; without one, a fresh array is filled and returned.
		final ResourceObject[] children = (lm == null) ? new ResourceObject[specialObjectList.length]
				: null;
		// Both the model update and the array copy run inside the runnable passed to
		// MiscAWT.invokeAndWait.
		MiscAWT.invokeAndWait(new Runnable() {
			public void run() {
				if (lm != null) {
					lm.addAll(specialObjectList);
				} else {
					System.arraycopy(specialObjectList, 0, children, 0,
							specialObjectList.length);
				}
			}
		});
		return (lm == null) ? children : null;
	}

	@Override
	public int getChildCount() {
		return specialObjectList.length;
	}

	@Override
	public ResourceObject[] searchChildren(LibraryQuery query,
			SortedListModel lm, boolean recursive, Cancellable cancellable) {
		return new ResourceObject[] {};
	}

	@Override
	public Object getObject() {
		return this;
	}

	@Override
	public void createVisualMember(WebBlenderFrame frame, Point2D loc) {
		// Picks the insertion by type; the DIRECTORY node inserts nothing, and any other unmatched
		// type raises TechnicalException.
		if (Type.YOUTUBE.equals(type)) {
			frame.addExternalWebContent("YouTube",false,loc);
		} else if (Type.WIXIE.equals(type)) {
			frame.addExternalWebContent("Wixie",false,loc);
		} else if (Type.IFRAME.equals(type)) {
			frame.add(new VisualIFrameMember(), loc);
		} else if (Type.PODCAST.equals(type)) {
			frame.addNetcast(loc);
		} else if (Type.TABLE.equals(type)) {
			frame.addTable(-1, -1, loc);
		} else {
			if (!Type.DIRECTORY.equals(type)) {
				throw new TechnicalException("unsupported type: " + type);
			}
		}
	}

	@Override
	public ResourceObject getParentObject() {
		return parent;
	}

	@Override
	public ResourceLabel getResourceLabel() {
		return label;
	}

	@Override
	public Comparator getSortOrderForChildren() {
		return SortedListModel.DEFAULT_COMPARATOR;
	}

	@Override
	public int getWeight() {
		return weight;
	}

	@Override
	public void setWeight(int weight) {
		this.weight = weight;

	}

	@Override
	public String toString() {
		return "WBSpecialObjectResourceObject[ type = " + type + "]";
	}
}
