package com.t4l.doc.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.LockEditor;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.tree.DocumentNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The panel beside a document that shows one of its sheets at a time: the first, in the order
 * they were added, that should show now, else the sheet of a locked selection when that should
 * show. It looks again whenever the selection or the document changes ({@link #updateSheet()});
 * change listeners hear when another sheet is shown.
 */
public abstract class Inspector extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Where controls of selected objects are shown. */
	public enum DisplayType {
		MENU, INSPECTOR
	}

	/** The headers every inspector panel uses. */
	public static final HeaderLabelFactory standardizedHeaders = new HeaderLabelFactory();

	protected final ApplicationFrame<?> appFrame;
	/** Holds the contents of the sheet shown. */
	protected final JPanel cards = new JPanel(new BorderLayout());
	/** Shown when objects selected are locked and their controls should not be. */
	protected final LockedSelectionSheet lockedSelectionSheet = new LockedSelectionSheet();
	/** The sheet of the editors, which shows when no added sheet should. */
	protected final EditorInspectorSheet editorSheet;

	/**
	 * Copy-on-write lists are iterated over a snapshot. A sheet or listener added during
	 * updateSheet or stateChanged doesn't disturb the loop.
	 */
	private final List<InspectorSheet> sheets = new CopyOnWriteArrayList<InspectorSheet>();
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	private InspectorSheet sheet;
	private JPanel shownContents;

	protected Inspector(ApplicationFrame<?> frame) {
		super(new BorderLayout());
		appFrame = frame;
		cards.setOpaque(false);
		add(cards, BorderLayout.CENTER);
		// Both are called from this constructor, so an override runs before the subclass's own
		// fields are set.
		editorSheet = createEditorSheet();
		editorSheet.setEditors(createEditors());
		// Every listener sends its change through this one Runnable, run on the event dispatch
		// thread, because the Swing work in updateSheet belongs there.
		final Runnable update = new Runnable() {
			public void run() {
				updateSheet();
			}
		};
		frame.getSelectionModelDelegate().addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				MiscAWT.runInEventDispatchThread(false, update);
			}
		});
		frame.getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				MiscAWT.runInEventDispatchThread(false, update);
			}
		});
		// the window's mode (recording sound, capturing...) decides sheets too
		frame.addPropertyChangeListener("mode", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				MiscAWT.runInEventDispatchThread(false, update);
			}
		});
		// so does the canvas's mode (drawing shapes, cropping...), which editors name
		frame.addVCPPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if ("mode".equals(e.getPropertyName()))
					MiscAWT.runInEventDispatchThread(false, update);
			}
		});
		// the window's object menu holds what the sheet shown offers for the objects selected
		final JMenu objectMenu = frame.getObjectMenu();
		if (objectMenu != null) {
			objectMenu.addMenuListener(new MenuListener() {
				public void menuSelected(MenuEvent e) {
					// The menu is rebuilt on every opening: emptied, the sheet brought up to date,
					// then filled by the sheet that is shown.
					objectMenu.removeAll();
					updateSheet();
					if (sheet != null)
						sheet.populateMenu(objectMenu);
				}

				public void menuDeselected(MenuEvent e) {
				}

				public void menuCanceled(MenuEvent e) {
				}
			});
		}
	}

	/** Gives a panel the inspector's look: the inspector's background shows through it. */
	public static void standardize(JComponent c) {
		// An empty border of 2 pixels on every side.
		standardize(c, BorderFactory.createEmptyBorder(2, 2, 2, 2));
	}

	/** @param border the panel's border, or null for none */
	public static void standardize(JComponent c, Border border) {
		c.setOpaque(false);
		c.setBorder(border);
	}

	/** The sheet of the editors; called while this inspector is constructed. */
	protected EditorInspectorSheet createEditorSheet() {
		return new EditorInspectorSheet(this);
	}

	/** The editors of the editor sheet, in the order they show; called while this inspector is constructed. */
	protected abstract Editor[] createEditors();

	public EditorInspectorSheet getEditorInspectorSheet() {
		return editorSheet;
	}

	public void addSheet(InspectorSheet s) {
		sheets.add(s);
	}

	/** The sheet shown, or null. */
	public InspectorSheet getSheet() {
		return sheet;
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	/** Shows the sheet that should show now. */
	public void updateSheet() {
		// Precedence: the added sheets in the order they were added, then the editor sheet, then
		// the locked sheet. Once one is found, the sheets after it are not asked.
		InspectorSheet next = null;
		for (InspectorSheet s : sheets) {
			if (next == null && s.shouldShow())
				next = s;
		}
		if (next == null && editorSheet.shouldShow())
			next = editorSheet;
		if (next == null && lockedSelectionSheet.shouldShow())
			next = lockedSelectionSheet;
		// getContents is called on every update. For the editor sheet this also refreshes the
		// header text.
		JPanel contents = next == null ? null : next.getContents();
		// Compared by reference. The panel is swapped only when a different panel is returned.
		if (contents != shownContents) {
			cards.removeAll();
			if (contents != null)
				cards.add(contents, BorderLayout.CENTER);
			shownContents = contents;
			cards.revalidate();
			cards.repaint();
		}
		// Listeners hear only when the sheet changes, after its contents are in place.
		if (next != sheet) {
			sheet = next;
			ChangeEvent e = new ChangeEvent(this);
			for (ChangeListener l : changeListeners)
				l.stateChanged(e);
		}
	}

	/**
	 * Whether the controls of the objects selected are shown although some of them are locked:
	 * only those that copy them (the cloneable controls) are, when included.
	 */
	protected boolean shouldDisplayLockedControls(boolean includeCloneable, DisplayType displayType) {
		// In this class the answer is true whenever cloneable controls are included, and otherwise
		// only when nothing selected is locked.
		return includeCloneable || !isSelectionLocked();
	}

	private boolean isSelectionLocked() {
		SelectionModel m = appFrame.getSelectionModel();
		// With no selection model, nothing counts as locked.
		for (DocumentNode n : m == null ? new DocumentNode[0] : m.getSelection()) {
			if (n.isLocked())
				return true;
		}
		return false;
	}

	/** The widest the inspector gets, in pixels. */
	protected int getDefaultMaximumWidth() {
		return 260;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Preferred width is capped at the maximum. The maximum width is always that maximum, even
		// when the preferred width is smaller.
		d.width = Math.min(d.width, getDefaultMaximumWidth());
		return d;
	}

	@Override
	public Dimension getMaximumSize() {
		Dimension d = super.getMaximumSize();
		d.width = getDefaultMaximumWidth();
		return d;
	}

	/** Says that objects selected are locked, with a button that unlocks them. */
	public class LockedSelectionSheet implements InspectorSheet, ActionListener {
		private final JPanel panel = new JPanel(new BorderLayout(6, 6));
		private final LocalizedLabel label = new LocalizedLabel("Inspector.LockedText");
		private final LocalizedButton button = new LocalizedButton("Inspector.UnlockButton");
		private final LocalizedMenuItem menuItem = new LocalizedMenuItem("Inspector.UnlockButton");

		LockedSelectionSheet() {
			standardize(panel);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttons.setOpaque(false);
			buttons.add(button);
			panel.add(label, BorderLayout.NORTH);
			panel.add(buttons, BorderLayout.CENTER);
			button.addActionListener(this);
			menuItem.addActionListener(this);
		}

		public void setTextKey(String key) {
			label.setText(new LocalizedString.Basic(key));
		}

		public void setButtonKey(String key) {
			button.setText(new LocalizedString.Basic(key), true);
			menuItem.setKey(key);
		}

		public void setButtonToolTipKey(String key) {
			button.setToolTipText(key);
		}

		public JPanel getContents() {
			return panel;
		}

		public String getName() {
			return "locked";
		}

		public void populateMenu(JMenu menu) {
			menu.add(menuItem);
		}

		public boolean shouldShow() {
			// Unless overridden, the second test is the opposite of the first, so this sheet can
			// show whenever something selected is locked. It is reached only if no earlier sheet
			// shows.
			return isSelectionLocked() && !shouldDisplayLockedControls(false, DisplayType.INSPECTOR);
		}

		public void updateLocale(Locale locale) {
			Localization.update(panel, locale);
			menuItem.updateLocale(locale);
		}

		/** Unlocks the objects selected, in one undoable action. */
		public void actionPerformed(ActionEvent e) {
			ActionManager am = appFrame.getActionManager();
			SelectionModel m = appFrame.getSelectionModel();
			if (am == null || m == null)
				return;
			// Only the locked objects go into the action, and the selection stays as it was
			// afterwards.
			List<DocumentNode> locked = new ArrayList<DocumentNode>();
			for (DocumentNode n : m.getSelection()) {
				if (n.isLocked())
					locked.add(n);
			}
			try {
				Action a = new LockEditor.LockAction(am.newActionContext(), locked.toArray(new DocumentNode[locked.size()]), false);
				a.setSelectionAfterAction(m.getSelection());
				am.perform(a);
			} catch (LockedException x) {
				// A locked exception is only reported, and the sheet is still brought up to date.
				ErrorManager.println(x);
			}
			// Brought up to date so that the editors show once the objects are unlocked.
			updateSheet();
		}
	}
}
