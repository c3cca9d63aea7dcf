package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.job.JobManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The base of every inspector editor: the controls that show the current values of the selected
 * objects (the rows of {@link #getComponents()}) and change them through undoable actions.
 * <p>
 * An editor shows while the selection of the window's document is one it accepts
 * ({@link #shouldShow()}), and, when it names workspace modes, while the canvas is in one of them.
 * Its controls are refreshed ({@link #updateComponents()}) when the selection changes while it
 * shows, and when an action its {@link UpdateModel} names is performed, undone or redone.
 * <p>
 * The actions one gesture makes (a slider dragged, a field typed in) share the editor's
 * {@link #eventKey}, so they undo as one step; see {@link #installListeners(JComponent, Set)}.
 */
public abstract class Editor {
	/** The font of labels in editors. */
	public static final Font defaultFont = UIManager.getFont("Label.font") != null ? UIManager.getFont("Label.font")
			: new Font("Dialog", Font.PLAIN, 12);
	/** The gap around each control of an editor laid out in a grid. */
	public static final Insets normalInsets = new Insets(3, 3, 3, 3);

	/**
	 * Shared by every editor. Each gesture takes a new Long from it, so no two gestures share a
	 * key within one run.
	 */
	private static final AtomicLong eventKeys = new AtomicLong();

	/** The kinds of listeners {@link Editor#installListeners(JComponent, Set)} adds to a control. */
	public enum ComponentListenerType {
		/** A new {@link Editor#eventKey} for each gesture on the control: a press, or focus. */
		EVENT_KEY,
		/** The undo step of a gesture is closed when the gesture ends: a release, or focus lost. */
		ACTION_BUFFERING,
		/** The background jobs ({@link JobManager#background}) wait while a gesture lasts. */
		BACKGROUND_JOB
	}

	/** Decides which actions oblige an editor to refresh its controls. */
	public static abstract class UpdateModel {
		protected final Editor editor;

		protected UpdateModel(Editor editor) {
			this.editor = editor;
		}

		/** Whether the action, performed, undone or redone, may have changed what the editor shows. */
		public abstract boolean isUpdateNeeded(Action action);
	}

	/**
	 * Refreshes after actions of given classes (and their subclasses), and after
	 * {@link SetValueAction}s that set any of given value keys.
	 */
	public static class DefaultUpdateModel extends UpdateModel {
		private final Class<?>[] actionClasses;
		private final String[] keys;

		public DefaultUpdateModel(Editor editor, Class<?>[] actionClasses) {
			this(editor, actionClasses, null);
		}

		public DefaultUpdateModel(Editor editor, String[] keys) {
			this(editor, null, keys);
		}

		public DefaultUpdateModel(Editor editor, Class<?>[] actionClasses, String[] keys) {
			super(editor);
			// Copies, with null taken as empty, so isUpdateNeeded needs no null checks.
			this.actionClasses = actionClasses == null ? new Class<?>[0] : actionClasses.clone();
			this.keys = keys == null ? new String[0] : keys.clone();
		}

		/** The same model for another editor. */
		public UpdateModel clone(Editor otherEditor) {
			return new DefaultUpdateModel(otherEditor, actionClasses, keys);
		}

		public boolean isUpdateNeeded(Action action) {
			for (Class<?> c : actionClasses) {
				// isInstance counts subclasses and is false for a null action.
				if (c.isInstance(action))
					return true;
			}
			// Keys are checked only for SetValueAction; other actions match only by class.
			if (action instanceof SetValueAction) {
				for (String key : keys) {
					if (((SetValueAction) action).containsKey(key))
						return true;
				}
			}
			return false;
		}
	}

	protected final ApplicationFrame<?> appFrame;
	/** The selection of the document the window shows, whichever that is. */
	protected final SelectionModel selectionModel;
	/** The key of the gesture under way, shared by the actions it makes; null between gestures. */
	protected Object eventKey;
	private final ScrollablePreview.WorkspaceMode[] modes;
	private UpdateModel updateModel;
	/**
	 * A flag separate from updateModel, because createUpdateModel may return null. Without it, a
	 * null model would be created again on every action.
	 */
	private boolean updateModelCreated;

	public Editor(ApplicationFrame<?> frame) {
		this(frame, null, null);
	}

	/**
	 * @param inspector an inspector whose change of sheet refreshes this editor, or null
	 * @param modes the workspace modes this editor shows in, or null for all
	 */
	public Editor(ApplicationFrame<?> frame, Inspector inspector, ScrollablePreview.WorkspaceMode[] modes) {
		appFrame = frame;
		this.modes = modes == null ? null : modes.clone();
		// The delegate follows whichever document the window shows, so one listener covers them
		// all.
		selectionModel = frame.getSelectionModelDelegate();
		selectionModel.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				// Every selection change queues a refresh, even while the editor is hidden.
				// refreshLater skips it if the editor does not show then.
				refreshLater();
			}
		});
		DocumentManager dm = frame.getDocumentManager();
		// With no document manager, actions never refresh this editor.
		if (dm != null) {
			dm.addActionListener(new ActionManagerListener() {
				public void actionPerformed(ActionManagerEvent e) {
					UpdateModel m = getUpdateModel();
					if (m != null && m.isUpdateNeeded(e.getSourceAction()))
						refreshLater();
				}
			});
		}
		if (inspector != null) {
			inspector.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					refreshLater();
				}
			});
		}
	}

	/** The rows of controls this editor shows: a row is a control alone, or a label (maybe null) and its controls. */
	public abstract JComponent[][] getComponents();

	/** Shows the values of the selected objects in the controls. */
	public abstract void updateComponents();

	/** Whether this editor edits that object. */
	public abstract boolean acceptsObject(DocumentNode obj);

	/** The model deciding which actions refresh this editor, or null when none does. */
	public abstract UpdateModel createUpdateModel();

	/** The update model, created once. */
	public synchronized UpdateModel getUpdateModel() {
		// synchronized, so createUpdateModel runs once even when the first calls overlap.
		if (!updateModelCreated) {
			updateModel = createUpdateModel();
			updateModelCreated = true;
		}
		return updateModel;
	}

	/** Whether this editor edits the selection: by default, every selected object, none locked. */
	public boolean acceptsSelection() {
		return acceptsAllInSelection(false);
	}

	/** Whether this editor shows now: in one of its workspace modes, for a selection it accepts. */
	public boolean shouldShow() {
		if (modes != null) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			// With modes set, the editor hides when there is no canvas panel.
			if (vcp == null || !Arrays.asList(modes).contains(vcp.getMode()))
				return false;
		}
		return acceptsSelection();
	}

	/**
	 * @param acceptLocked whether locked objects are edited too
	 * @return true when there is a selection, and this editor accepts every object of it
	 */
	public boolean acceptsAllInSelection(boolean acceptLocked) {
		return acceptsAllObjects(getSelection(), acceptLocked);
	}

	/** Same as {@link #acceptsAllInSelection(boolean)}, for the innermost selected objects. */
	public boolean acceptsLeafNodesInSelection(boolean acceptLocked) {
		return acceptsAllObjects(selectionModel.getLeafObjects(), acceptLocked);
	}

	/** @return true when there are objects and this editor accepts each of them */
	public boolean acceptsAllObjects(DocumentNode[] objects, boolean acceptLocked) {
		// An empty or null selection is never accepted.
		if (objects == null || objects.length == 0)
			return false;
		for (DocumentNode n : objects) {
			// A null entry rejects the whole array.
			if (n == null || !acceptsObject(n) || (!acceptLocked && n.isLocked()))
				return false;
		}
		return true;
	}

	/**
	 * Adds the rows of {@link #getComponents()} to the layout.
	 * 
	 * @return whether anything was added
	 */
	public boolean addToInspector(InspectorLayout layout) {
		boolean added = false;
		for (JComponent[] row : getComponents()) {
			// A single control takes the row alone. Two controls are a label and a control. Three
			// add a trailing control. With more, the label is followed by all the rest.
			if (row == null || row.length == 0)
				continue;
			if (row.length == 1) {
				layout.addRow(row[0], javax.swing.SwingConstants.LEFT, false);
			} else if (row.length == 2) {
				layout.addRow(row[0], row[1], true);
			} else if (row.length == 3) {
				layout.addRow(row[0], row[1], true, row[2]);
			} else {
				layout.addRow(row[0], Arrays.copyOfRange(row, 1, row.length));
			}
			added = true;
		}
		return added;
	}

	/** Adds this editor's items to the window's menu of the selected objects, while it shows. */
	public void updateObjectMenu(JMenu objectMenu) {
	}

	/** Adds this editor's items to the contextual menu of an object clicked at a point. */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D clickPoint) {
	}

	/** Brings the controls to a new locale. */
	public void updateEditorLocale(Locale locale) {
		for (JComponent[] row : getComponents()) {
			// Null rows and null cells (such as a missing label) are skipped.
			for (int i = 0; row != null && i < row.length; i++) {
				if (row[i] != null)
					Localization.update(row[i], locale);
			}
		}
	}

	/** Refreshes the controls on the event thread, if this editor shows then. */
	protected void refreshLater() {
		// queued even on the event thread, so no refresh runs in the middle of a change (a project closing...)
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				try {
					if (shouldShow())
						updateComponents();
				} catch (RuntimeException e) {
					ErrorManager.println(e);
				}
			}
		});
	}

	public DocumentManager getDocumentManager() {
		return appFrame.getDocumentManager();
	}

	public DocumentEditor getDocumentEditor() {
		return appFrame.getDocumentEditor();
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public DocumentNode[] getSelection() {
		return selectionModel.getSelection();
	}

	/** The first selected node, or null. */
	public DocumentNode getLeadingSelection() {
		return selectionModel.getLeadingSelection();
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return appFrame.getVisualCanvasPanel();
	}

	/** The key of the gesture under way. */
	public Object getEventKey() {
		return eventKey;
	}

	/**
	 * Selects the objects.
	 * 
	 * @param exclusively true to select exactly them; false leaves a selection that already holds them all
	 */
	public void select(DocumentNode[] nodes, boolean exclusively) {
		// With exclusively false, a selection that already holds every node keeps its extra
		// objects. An empty nodes array then changes nothing.
		if (!exclusively && Arrays.asList(getSelection()).containsAll(Arrays.asList(nodes)))
			return;
		selectionModel.setSelection(nodes);
	}

	/** Whether this window may change the objects now: no collaborator holds them. */
	public boolean areLocksAvailable(DocumentNode... nodes) {
		ActionManager am = appFrame.getActionManager();
		// With no action manager, the locks count as available.
		return am == null || am.areLocksAvailable(nodes);
	}

	/**
	 * A menu item reading its text from the strings table, or showing <code>text</code> where the
	 * table has no text for the key.
	 */
	public LocalizedMenuItem makeMenuItem(String text, Icon icon, boolean enabled, String key) {
		LocalizedMenuItem item = new LocalizedMenuItem(key);
		// The given text is used only when the strings table has no entry for the key. A null text
		// leaves the table's text.
		if (text != null && Strings.getDefaultStrings().get(key) == null)
			item.setText(text);
		item.setIcon(icon);
		item.setEnabled(enabled);
		return item;
	}

	public LocalizedMenuItem makeMenuItem(String text, Icon icon, String key) {
		return makeMenuItem(text, icon, true, key);
	}

	/** Shows a panel of more controls in a window of its own beside the inspector. */
	public void showSubpanel(JPanel panel, String titleKey) {
		showSubpanel(panel, titleKey, false);
	}

	/**
	 * @param modal whether the window keeps the rest of the program waiting until it is closed
	 */
	public void showSubpanel(JPanel panel, String titleKey, boolean modal) {
		final JDialog dialog = new JDialog(appFrame, Strings.Get(titleKey), modal);
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(Inspector.standardizedHeaders.createHeader(new LocalizedString.Basic(titleKey)), BorderLayout.NORTH);
		content.add(panel, BorderLayout.CENTER);
		LocalizedButton done = new LocalizedButton("Editor.done");
		done.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
				dialog.dispose();
			}
		});
		JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		footer.add(done);
		content.add(footer, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Enter presses Done, which closes the window.
		dialog.getRootPane().setDefaultButton(done);
		dialog.pack();
		dialog.setLocationRelativeTo(appFrame);
		// A modal window blocks here until it is closed.
		dialog.setVisible(true);
	}

	/** Draws combo box items that are labels with their text and icon. */
	public ListCellRenderer getLabelCellRenderer() {
		return new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
				JLabel r = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focus);
				// A JLabel value shows its own text and icon. Other values are drawn as the
				// default renderer draws them.
				if (value instanceof JLabel) {
					r.setText(((JLabel) value).getText());
					r.setIcon(((JLabel) value).getIcon());
				}
				return r;
			}
		};
	}

	// ---- gestures ----

	public void installEventKeyListeners(JComponent c) {
		installListeners(c, EnumSet.of(ComponentListenerType.EVENT_KEY));
	}

	public void installActionBufferingListeners(JComponent c) {
		installListeners(c, EnumSet.of(ComponentListenerType.ACTION_BUFFERING));
	}

	public void installBackgroundJobSuppresionListeners(JComponent c) {
		installListeners(c, EnumSet.of(ComponentListenerType.BACKGROUND_JOB));
	}

	/** Adds listeners of the given kinds to the control and to all it holds. */
	public void installListeners(JComponent c, Set<ComponentListenerType> types) {
		GestureListener l = new GestureListener(types);
		// One listener is shared by the control and every component it holds now. Components added
		// later get none.
		install(c, l);
	}

	private static void install(Component c, GestureListener l) {
		c.addMouseListener(l.mouse);
		c.addFocusListener(l);
		c.addKeyListener(l.keys);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents())
				install(child, l);
		}
	}

	private class GestureListener implements FocusListener {
		final Set<ComponentListenerType> types;
		final MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				startGesture();
			}

			public void mouseReleased(MouseEvent e) {
				endGesture();
			}
		};
		final KeyAdapter keys = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// A key press makes a key only when none is set, so a run of typing shares one key
				// until the gesture ends. Key presses never pause background jobs.
				if (types.contains(ComponentListenerType.EVENT_KEY) && eventKey == null)
					eventKey = Long.valueOf(eventKeys.incrementAndGet());
			}
		};

		GestureListener(Set<ComponentListenerType> types) {
			this.types = EnumSet.copyOf(types);
		}

		void startGesture() {
			// Each mouse press or focus gain replaces any current key with a new one.
			if (types.contains(ComponentListenerType.EVENT_KEY))
				eventKey = Long.valueOf(eventKeys.incrementAndGet());
			if (types.contains(ComponentListenerType.BACKGROUND_JOB))
				JobManager.background.setEnabled(false);
		}

		void endGesture() {
			if (types.contains(ComponentListenerType.EVENT_KEY))
				eventKey = null;
			if (types.contains(ComponentListenerType.BACKGROUND_JOB))
				JobManager.background.setEnabled(true);
			final ActionManager am = appFrame.getActionManager();
			if (am != null && types.contains(ComponentListenerType.ACTION_BUFFERING))
				am.flushBufferedAction();
		}

		public void focusGained(FocusEvent e) {
			// Temporary focus changes, such as to a menu or another window, neither start nor end
			// a gesture.
			if (!e.isTemporary())
				startGesture();
		}

		public void focusLost(FocusEvent e) {
			if (!e.isTemporary())
				endGesture();
		}
	}

	// ---- helpers for laying out controls ----

	/** A row with the first control at the left and the second beside it, filling the rest. */
	public static JPanel createAlignedPanel(JComponent first, JComponent second) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		// A 4 px gap to the right of the first control.
		c.insets = new Insets(0, 0, 0, 4);
		p.add(first, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);
		p.add(second, c);
		return p;
	}

	/** A line between groups of controls, SwingConstants.HORIZONTAL or VERTICAL. */
	public JSeparator getJSeparator(int orientation) {
		JSeparator s = new JSeparator(orientation);
		s.setOpaque(false);
		return s;
	}

	/** Two controls side by side at their preferred sizes. */
	public static JComponent createPanel(JComponent first, JComponent second) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		p.setOpaque(false);
		p.add(first);
		p.add(second);
		return p;
	}

	/** Whether the component, or one it holds, has the keyboard focus. */
	public static boolean hasFocus(Component c) {
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// A focused component inside c counts as c having focus.
		return owner != null && (owner == c || SwingUtilities.isDescendingFrom(owner, c));
	}

	/** The number written with that many decimals, rounded half up. */
	public static String round(double value, int decimals) {
		// new BigDecimal(double) takes the exact binary value. With 2 decimals, 0.125 gives
		// "0.13", but 2.675 is held just below and gives "2.67". toPlainString never uses an
		// exponent: 1e-7 with 3 decimals gives "0.000".
		return new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
