package com.t4l.doc.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.InspectorComponent;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The inspector sheet of the editors: it shows, one block after another in the order they were
 * given, the editors that should show for the selection, under a header naming what is selected.
 */
public class EditorInspectorSheet implements InspectorSheet {
	protected final Inspector inspector;
	private Editor[] editors = new Editor[0];
	private final JPanel contents = new JPanel();
	private final InspectorGridBagLayout layout = new InspectorGridBagLayout(contents);
	private final LocalizedLabel headerLabel = new LocalizedLabel();
	private InspectorComponent header;
	private HeaderText headerText = new HeaderText();
	private boolean usingSeparators = true;
	private List<Editor> shown = new ArrayList<Editor>();

	/**
	 * Names the selection above the editors: a kind of object and how many, or null for no header.
	 */
	public static class HeaderText {
		/** Counts the kinds of objects selected. */
		public LocalizedString get(Inspector inspector, DocumentNode[] selection) {
			// Slots follow the order of the kinds in the other get: 0 page, 1 clip art, 2 button,
			// 3 text box, 4 audio, 5 shape, 6 transition, 7 image. Each node counts in one slot at
			// most, the first test it passes. A node of no listed kind counts nowhere.
			int[] n = new int[8];
			for (DocumentNode node : selection) {
				// Tested before VisualCanvas, so a node that is both counts only as a transition.
				if (node instanceof TransitionCanvas)
					n[6]++;
				else if (node instanceof VisualCanvas)
					n[0]++;
				else if (VisualGroup.isClipArt(node))
					n[1]++;
				else if (node instanceof VisualGroup && ((VisualGroup) node).isButton())
					n[2]++;
				else if (node instanceof VisualTextBox)
					n[3]++;
				else if (node instanceof AudioEntry)
					n[4]++;
				else if (node instanceof VisualShape)
					n[5]++;
				else if (node instanceof VisualImage)
					n[7]++;
			}
			// The argument order must match the parameter order. Transitions, slot 6, go to
			// nTransitions, not to the seventh kind by position.
			return get(inspector, selection, n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7]);
		}

		/**
		 * @return the header when every object is of one kind counted (singular or plural), or
		 *         the number of objects; null when nothing is selected
		 */
		protected LocalizedString get(Inspector inspector, DocumentNode[] selection, int nPages, int nClipArt, int nButtons,
				int nTextBoxes, int nAudio, int nShapes, int nTransitions, int nImages) {
			// Null hides the header label altogether.
			if (selection.length == 0)
				return null;
			String[] kinds = { "page", "clipArt", "button", "textBox", "audio", "shape", "transition", "image" };
			int[] counts = { nPages, nClipArt, nButtons, nTextBoxes, nAudio, nShapes, nTransitions, nImages };
			String kind = "object";
			for (int i = 0; i < kinds.length; i++) {
				// A kind is named only when every selected object is of it. Three text boxes give
				// "textBox"; two text boxes and an image give "object". Each node counts once, so
				// no two counts can both equal the length.
				if (counts[i] == selection.length)
					kind = kinds[i];
			}
			if (selection.length == 1)
				return new LocalizedString.Basic("EditorInspectorSheet.header." + kind);
			// Three text boxes give the key "EditorInspectorSheet.header.textBox.plural" with the
			// argument "3".
			return new LocalizedString.Basic("EditorInspectorSheet.header." + kind + ".plural", Integer.toString(selection.length));
		}
	}

	public EditorInspectorSheet(Inspector inspector) {
		this.inspector = inspector;
		Inspector.standardize(contents, null);
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
	}

	/** The editors this sheet may show, in order. */
	public void setEditors(Editor[] editors) {
		// The array is copied, so later changes to the caller's array don't reach the sheet.
		this.editors = editors == null ? new Editor[0] : editors.clone();
		// Null never equals a list, so the next getContents lays everything out again.
		shown = null;
	}

	public Editor[] getEditors() {
		return editors.clone();
	}

	/** The editors of a type, those inside compound editors included, in order. */
	@SuppressWarnings("unchecked")
	public <T> T[] getEditors(Class<T> type) {
		List<T> list = new ArrayList<T>();
		collect(editors, type, list);
		// Compound editors are searched depth first, so an inner editor comes right after its
		// compound editor.
		return list.toArray((T[]) Array.newInstance(type, list.size()));
	}

	@SuppressWarnings("unchecked")
	private static <T> void collect(Editor[] editors, Class<T> type, List<T> list) {
		for (Editor e : editors) {
			// A compound editor of the type is listed, and so are its inner editors of the type.
			if (type.isInstance(e))
				list.add((T) e);
			if (e instanceof CompoundObjectEditor)
				collect(((CompoundObjectEditor) e).getEditors(), type, list);
		}
	}

	/** Controls (a toolbar) shown across the top, above the header text and the editors. */
	public void setHeader(InspectorComponent header) {
		this.header = header;
		shown = null;
	}

	/** Whether a line separates the editors shown. */
	public void setUsingSeparators(boolean b) {
		usingSeparators = b;
		shown = null;
	}

	public void setHeaderText(HeaderText headerText) {
		this.headerText = headerText;
	}

	/** The editors that should show now, in order. */
	protected List<Editor> getShownEditors() {
		List<Editor> list = new ArrayList<Editor>();
		for (Editor e : editors) {
			try {
				if (e.shouldShow())
					list.add(e);
			} catch (RuntimeException x) {
				// An editor that throws here is left out, and the others still show.
				ErrorManager.println(x);
			}
		}
		return list;
	}

	/** Lays out the editors that should show, refreshed, when they differ from those shown. */
	public JPanel getContents() {
		List<Editor> now = getShownEditors();
		// The rows are rebuilt only when the editors to show change. The header text below is set
		// on every call.
		if (!now.equals(shown)) {
			shown = now;
			layout.clear();
			if (header != null) {
				layout.setIsHeaderMode(true);
				header.populate(layout);
				layout.setIsHeaderMode(false);
			}
			layout.addRow(headerLabel, SwingConstants.LEFT, false);
			boolean previous = false;
			for (Editor e : now) {
				// Brought up to date with the selection before its rows are added.
				e.updateComponents();
				// Once any editor has added rows, a separator goes before every later editor, even
				// one that adds nothing.
				if (previous && usingSeparators)
					layout.addSeparator();
				previous = e.addToInspector(layout) || previous;
			}
			contents.revalidate();
			contents.repaint();
		}
		// Without a selection model there is no header.
		LocalizedString text = inspector.appFrame.getSelectionModel() == null ? null
				: headerText.get(inspector, inspector.appFrame.getSelectionModel().getSelection());
		headerLabel.setText(text);
		headerLabel.setVisible(text != null);
		return contents;
	}

	public String getName() {
		return "editors";
	}

	/** Lets each editor shown add its items to the menu of the selected objects. */
	public void populateMenu(JMenu menu) {
		// In Inspector itself this test passes whenever cloneable controls are included, as here.
		// Only a subclass can make it fail.
		if (!inspector.shouldDisplayLockedControls(true, Inspector.DisplayType.MENU))
			return;
		for (Editor e : getShownEditors())
			e.updateObjectMenu(menu);
	}

	/** Whether some editor should show, and the inspector shows controls now. */
	public boolean shouldShow() {
		// The locked test passes as in populateMenu, so in Inspector itself this comes down to
		// whether some editor should show.
		return inspector.shouldDisplayLockedControls(true, Inspector.DisplayType.INSPECTOR) && getShownEditors().size() > 0;
	}

	public void updateLocale(Locale locale) {
		for (Editor e : editors)
			e.updateEditorLocale(locale);
		Localization.update(contents, locale);
		contents.revalidate();
	}
}
