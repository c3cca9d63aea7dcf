package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.StyledTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.TaskDescription;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Offers the words of the spelling dictionary near a misspelt word of a text, and puts the one
 * chosen in its place as an undoable action: in the contextual menu of the word clicked, and
 * optionally in the object menu (for each misspelt word of the selected text) and in the
 * inspector (whether the selected text is checked).
 */
public class SpellCheckEditor extends Editor {
	/** The half side, in pixels, of the square around a click in which a word's letters are looked for. */
	private static final int REACH = 5;
	/** The most misspelt words the object menu lists. */
	private static final int MAX_WORDS = 10;

	private final boolean showInInspector, showInObjectMenu;
	private final LocalizedCheckBox checkBox = new LocalizedCheckBox("SpellCheckEditor.check");
	private final LocalizedMenu menu = new LocalizedMenu("SpellCheckEditor.menu");
	/**
	 * Above zero while updateComponents sets the check box, when the listener changes nothing. It
	 * is a count, so nested updates keep it set.
	 */
	private int adjusting = 0;

	/**
	 * @param showInInspector whether the inspector shows a check box turning the spell check of
	 *            the selected text on and off
	 * @param showInObjectMenu whether the object menu lists the misspelt words of the selected
	 *            text with their suggestions
	 */
	public SpellCheckEditor(ApplicationFrame<?> frame, boolean showInInspector, boolean showInObjectMenu) {
		super(frame);
		this.showInInspector = showInInspector;
		this.showInObjectMenu = showInObjectMenu;
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				// Turning the check on or off is not an undoable action. Every selected text box,
				// nested ones included, is checked again.
				for (VisualTextBox tb : getTextBoxes()) {
					tb.getTextBox().shouldRunSpellcheck(checkBox.isSelected());
					tb.checkSpelling();
					tb.setDirty(true);
				}
			}
		});
	}

	/** Texts, and what holds them (scroll panes, bubbles, tables). */
	public boolean acceptsObject(DocumentNode obj) {
		// With no point given, any text box at all in the node makes it accepted.
		return findTextBox(obj, null) != null;
	}

	/** The text box that is, or is in, the node: the one at the point if the point is given and one is there, else the first; null if none. */
	static VisualTextBox findTextBox(DocumentNode node, Point2D p) {
		List<VisualTextBox> list = new ArrayList<VisualTextBox>();
		collect(node, list);
		for (VisualTextBox tb : list) {
			// Boxes are tried depth-first, the node itself first. The first whose bounds hold the
			// point wins.
			if (p != null && tb.getBounds().contains(p))
				return tb;
		}
		return list.isEmpty() ? null : list.get(0);
	}

	private static void collect(DocumentNode n, List<VisualTextBox> list) {
		if (n instanceof VisualTextBox)
			list.add((VisualTextBox) n);
		for (DocumentNode child : n.getChildArray())
			collect(child, list);
	}

	private List<VisualTextBox> getTextBoxes() {
		List<VisualTextBox> list = new ArrayList<VisualTextBox>();
		for (DocumentNode n : getSelection())
			collect(n, list);
		return list;
	}

	/**
	 * The {start, end} of the misspelt word at the point (in canvas coordinates) of the text box:
	 * where the caret is while the text is edited, else the word drawn there; null if none.
	 */
	static int[] getMisspeltWordAt(VisualTextBox tb, Point2D p) {
		// Checked first, so the ranges match the text as it is now.
		tb.checkSpelling();
		int[][] ranges = tb.getMisspelledRanges();
		if (tb.isEditing()) {
			int caret = tb.getSelection()[0];
			for (int[] r : ranges) {
				// Both ends count, so a caret just after the last letter still picks the word. The
				// end is exclusive, as substring uses it.
				if (r[0] <= caret && caret <= r[1])
					return r;
			}
			return null;
		}
		Point2D q = p;
		List<VisualMember> chain = new ArrayList<VisualMember>();
		// The chain runs from the outermost member down to the text box. Each transform is taken
		// off in turn, outermost first, leaving the point in the text box's own coordinates.
		for (DocumentNode n = tb; n instanceof VisualMember; n = n.getParent())
			chain.add(0, (VisualMember) n);
		try {
			for (VisualMember m : chain)
				q = m.getTransform().inverseTransform(q, null);
		} catch (NoninvertibleTransformException e) {
			// A transform that cannot be inverted, such as a zero scale, leaves no point to test.
			return null;
		}
		// Each word is drawn alone (the rest of the text clear) around the point: the word whose
		// letters show there is the one clicked.
		for (int[] r : ranges) {
			// Words are tried in range order, and the first whose letters reach the square wins.
			// Each word costs one clone and one paint.
			StyledTextBox copy = (StyledTextBox) tb.getTextBox().clone();
			Paragraph par = copy.getParagraph();
			par.addAttribute(BasicElement.Foreground, new Color(0, 0, 0, 0), 0, par.getLength());
			par.addAttribute(BasicElement.Foreground, Color.black, r[0], r[1]);
			// With REACH 5, the image is 11 by 11 pixels with the point at pixel (5, 5), so a
			// letter up to 5 pixels off still counts.
			BufferedImage img = new BufferedImage(2 * REACH + 1, 2 * REACH + 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.translate(REACH - q.getX(), REACH - q.getY());
			copy.paint(g);
			g.dispose();
			for (int rgb : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth())) {
				// The top byte is alpha. Any pixel not fully clear belongs to the word drawn
				// black.
				if ((rgb >>> 24) != 0)
					return r;
			}
		}
		return null;
	}

	/**
	 * Adds the suggestions for the misspelt word clicked to the contextual menu; adds nothing
	 * when the word is spelt right, or nothing near it is known.
	 * 
	 * @param clickPoint the point clicked, in canvas coordinates
	 */
	public void updateContextualMenuSuggestions(JPopupMenu popup, VisualComponent c, Point2D clickPoint, MouseEvent e) {
		// A locked component, or none, offers no suggestions.
		VisualTextBox tb = c == null || c.isLocked() ? null : findTextBox(c, clickPoint);
		int[] word = tb == null ? null : getMisspeltWordAt(tb, clickPoint);
		if (word == null)
			return;
		JMenuItem[] items = createSuggestionItems(tb, word);
		if (items.length == 0)
			return;
		// A separator goes in only between these items and items already there.
		if (popup.getComponentCount() > 0)
			popup.addSeparator();
		for (JMenuItem item : items)
			popup.add(item);
	}

	/** A menu item for each word suggested in place of the word of the text box. */
	private JMenuItem[] createSuggestionItems(final VisualTextBox tb, final int[] word) {
		// The word is the text from start up to, but not including, end.
		String[] suggestions = SpellCheck.getSuggestions(tb.getText().substring(word[0], word[1]));
		JMenuItem[] items = new JMenuItem[suggestions.length];
		for (int i = 0; i < suggestions.length; i++) {
			final String s = suggestions[i];
			items[i] = new JMenuItem(s);
			items[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Uses the range the menu was built with.
					replace(tb, word[0], word[1], s);
				}
			});
		}
		return items;
	}

	/** Puts the word in the place of the text from start to end, as an undoable action. */
	public void replace(VisualTextBox tb, int start, int end, String word) {
		ActionManager am = appFrame.getActionManager();
		if (am == null)
			return;
		try {
			Action a = new ReplaceWordAction(am.newActionContext(), tb, start, end, word);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public JComponent[][] getComponents() {
		// The check box sits in the second column, with the first left empty. With showInInspector
		// false, the editor gives no rows.
		return showInInspector ? new JComponent[][] { { null, checkBox } } : new JComponent[0][];
	}

	public void updateComponents() {
		adjusting++;
		try {
			List<VisualTextBox> list = getTextBoxes();
			checkBox.setSelected(!list.isEmpty() && list.get(0).getTextBox().shouldRunSpellcheck());
		} finally {
			adjusting--;
		}
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { ReplaceWordAction.class });
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		if (!showInObjectMenu)
			return;
		// The same menu is filled again each time, so it is emptied first to keep old words from
		// staying.
		menu.removeAll();
		VisualTextBox tb = findTextBox(selectionModel.getLeadingSelection(), null);
		int[][] ranges = new int[0][];
		if (tb != null && !tb.isLocked()) {
			tb.checkSpelling();
			ranges = tb.getMisspelledRanges();
		}
		// At most MAX_WORDS (10) words are listed, the first in range order. With no text box, or
		// a locked one, none are listed and the menu is disabled.
		for (int i = 0; i < ranges.length && i < MAX_WORDS; i++) {
			JMenu wordMenu = new JMenu(tb.getText().substring(ranges[i][0], ranges[i][1]));
			for (JMenuItem item : createSuggestionItems(tb, ranges[i]))
				wordMenu.add(item);
			// A word with no suggestions still shows, disabled.
			wordMenu.setEnabled(wordMenu.getItemCount() > 0);
			menu.add(wordMenu);
		}
		menu.setEnabled(menu.getItemCount() > 0);
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(menu);
	}

	@Override
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		checkBox.updateLocale(locale);
		menu.updateLocale(locale);
	}

	/** Puts a word in the place of a part of a text; undo puts the text back. */
	static class ReplaceWordAction extends Action {
		private static final long serialVersionUID = 1L;
		private final int start, end;
		private final String word;
		private Paragraph before;

		ReplaceWordAction(InitiatingActionContext context, VisualTextBox tb, int start, int end, String word) throws LockedException {
			super(context, new DocumentNode[] { tb });
			this.start = start;
			this.end = end;
			this.word = word;
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}

		private static void set(VisualTextBox tb, Paragraph p) {
			// The text box is given a clone of p, never the kept paragraph itself.
			tb.getTextBox().setParagraph((Paragraph) p.clone());
			tb.setUntransformedBounds(tb.getUntransformedBounds());
			// Checked again so the misspelt ranges follow the new text.
			tb.checkSpelling();
			tb.setDirty(true);
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			VisualTextBox tb = (VisualTextBox) getChangedObjects(context)[0];
			// The paragraph is kept from the first run only, and each run starts from a clone of
			// it, so a redo gives the same text.
			if (before == null)
				before = (Paragraph) tb.getTextBox().getParagraph().clone();
			Paragraph p = (Paragraph) before.clone();
			// inserted after the word first, so the new word takes the old one's style
			p.insert(end, word);
			// Example: text "teh cat", start 0, end 3, word "the". The insert at 3 gave "tehthe
			// cat"; deleting 0 to 3 leaves "the cat".
			p.delete(start, end);
			set(tb, p);
		}

		/**
		 * Puts back a clone of the paragraph from before the first run.
		 */
		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			set((VisualTextBox) getChangedObjects(context)[0], before);
		}
	}
}
