/*
 * Lets the user choose, for the selected pages, a transition from a list, one of its options, its
 * length in seconds and whether it plays. All four are stored on each page by one undoable
 * PageTransitionAction. Every setter builds the array {transition, option, duration in ms, active}
 * and hands it to perform; any field the setter does not change is read from the first selected
 * page. updateComponents fills the list the first time it runs, then copies the first page's
 * values into the controls, and the adjusting counter stops the listeners from acting meanwhile.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeTransitionAction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The transition into the next page of the selected pages: the transition from a list, its option
 * and its length in seconds, and whether it plays. The subclasses lay the controls out; the on and
 * off buttons are theirs to wire.
 */
public abstract class BasicTransitionEditor extends Editor {
	protected final LocalizedLabel transitionsLabel = new LocalizedLabel("BasicTransitionEditor.transitionsLabel");
	protected final LocalizedLabel optionsLabel = new LocalizedLabel("BasicTransitionEditor.optionsLabel");
	protected final LocalizedLabel durationLabel = new LocalizedLabel("BasicTransitionEditor.durationLabel");
	protected final LocalizedLabel secondsLabel = new LocalizedLabel("BasicTransitionEditor.seconds");
	protected final LocalizedRadioButton onButton = new LocalizedRadioButton("BasicTransitionEditor.on");
	protected final LocalizedRadioButton offButton = new LocalizedRadioButton("BasicTransitionEditor.off");
	protected final LocalizedComboBox<TransitionOption> options = new LocalizedComboBox<TransitionOption>("BasicTransitionEditor.optionsTip");
	/**
	 * The value is in seconds: it starts at 2.0, runs from 0.1 to 10.0 and steps by 0.1. Setters
	 * turn it into whole milliseconds, so 0.3 becomes 300.
	 */
	protected final LocalizedSpinner duration = new LocalizedSpinner(new SpinnerNumberModel(2.0, 0.1, 10.0, 0.1), "BasicTransitionEditor.durationTip");
	private final JList<ResourceObject> transitionList = new JList<ResourceObject>();
	protected final JScrollPane transitionScrollPane = new JScrollPane(transitionList);
	private int adjusting = 0;

	public BasicTransitionEditor(ApplicationFrame<?> frame) {
		super(frame);
		ButtonGroup group = new ButtonGroup();
		group.add(onButton);
		group.add(offButton);
		// Single selection, so getSelectedValue names exactly one transition.
		transitionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		transitionScrollPane.setPreferredSize(new Dimension(160, 120));
		transitionList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				ResourceObject r = transitionList.getSelectedValue();
				// Ignores refreshes, the interim events of a drag, and entries that are not
				// transitions. A picked transition gets its default option and keeps the page's
				// current length, so a page at 1500 ms stays at 1500.
				if (adjusting == 0 && !e.getValueIsAdjusting() && r != null && r.getObject() instanceof Transition) {
					Transition t = (Transition) r.getObject();
					setPageTransition(t, t.getDefaultOption(), (int) Math.round(getTransitionDuration() * 1000));
				}
			}
		});
		options.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This guard matters because updateComponents empties, refills and reselects the
				// combo box, and JComboBox fires action events for those changes.
				if (adjusting == 0 && options.getSelectedItem() != null)
					setPageTransitionOption((TransitionOption) options.getSelectedItem());
			}
		});
		duration.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting == 0)
					setPageTransitionDuration(((Number) duration.getValue()).doubleValue());
			}
		});
		installEventKeyListeners(duration);
	}

	/** The transitions the list offers. */
	protected ResourceObject[] getAvailableTransitions() {
		// Initialized before the transitions are read.
		TransitionManager.initialize();
		Transition[] t = TransitionManager.getTransitions();
		ResourceObject[] r = new ResourceObject[t.length];
		for (int i = 0; i < t.length; i++)
			r[i] = new TransitionLibraryObject.TransitionObject(t[i]);
		return r;
	}

	/** Pages. */
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualCanvas;
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { PageTransitionAction.class, ChangeTransitionAction.class });
	}

	protected VisualCanvas[] getCanvases() {
		return getSelectionModel().getSelection(VisualCanvas.class);
	}

	private VisualCanvas getCanvas() {
		VisualCanvas[] c = getCanvases();
		return c.length == 0 ? null : c[0];
	}

	/** The transition of the first selected page, or null. */
	protected Transition getTransition() {
		VisualCanvas c = getCanvas();
		return c == null ? null : c.getPageTransition();
	}

	protected TransitionOption getTransitionOption() {
		VisualCanvas c = getCanvas();
		return c == null ? null : c.getPageTransitionOption();
	}

	protected boolean isTransitionActive() {
		VisualCanvas c = getCanvas();
		return c != null && c.isPageTransitionActive();
	}

	/** The length of the transition of the first selected page, in seconds. */
	protected double getTransitionDuration() {
		VisualCanvas c = getCanvas();
		// Pages keep the length in milliseconds and the controls show seconds. With no page
		// selected, the PageTransition default is shown, converted to seconds.
		return c == null ? com.t4l.transition.PageTransition.getDefaultDuration() / 1000.0 : c.getPageTransitionDuration() / 1000.0;
	}

	public void updateComponents() {
		// The list is filled only while it is empty, which makes this a one-time load.
		if (transitionList.getModel().getSize() == 0)
			transitionList.setListData(getAvailableTransitions());
		Transition t = getTransition();
		TransitionOption o = getTransitionOption();
		adjusting++;
		try {
			// Cleared first, so a page with no transition, or whose key matches no entry, shows
			// nothing selected. Entries are matched by key, not by identity.
			transitionList.clearSelection();
			for (int i = 0; t != null && i < transitionList.getModel().getSize(); i++) {
				Object obj = transitionList.getModel().getElementAt(i).getObject();
				if (obj instanceof Transition && ((Transition) obj).getKey().equals(t.getKey()))
					transitionList.setSelectedIndex(i);
			}
			options.removeAllItems();
			for (TransitionOption option : t == null ? new TransitionOption[0] : t.getOptions())
				options.addItem(option);
			// A page with no stored option shows the transition's default option. With no
			// transition, the combo box is left empty.
			options.setSelectedItem(o == null && t != null ? t.getDefaultOption() : o);
			// Enabled only when there is a real choice, that is, more than one option.
			options.setEnabled(options.getItemCount() > 1);
			duration.setValue(Double.valueOf(getTransitionDuration()));
			onButton.setSelected(isTransitionActive());
			offButton.setSelected(!isTransitionActive());
		} finally {
			adjusting--;
		}
	}

	/** Gives the selected pages the transition, with the length they have. */
	public void setPageTransition(Transition transition, TransitionOption option) {
		setPageTransition(transition, option, (int) Math.round(getTransitionDuration() * 1000));
	}

	/**
	 * Gives the selected pages the transition and makes it play.
	 * 
	 * @param duration the length in milliseconds
	 */
	public void setPageTransition(Transition transition, TransitionOption option, int duration) {
		// Active follows from the transition, so passing null turns playing off.
		perform(new Object[] { transition, option, Integer.valueOf(duration), Boolean.valueOf(transition != null) });
	}

	public void setPageTransitionOption(TransitionOption option) {
		// Keeps the transition and the length and replaces only the option.
		setPageTransition(getTransition(), option, (int) Math.round(getTransitionDuration() * 1000));
	}

	/** @param seconds the new length */
	public void setPageTransitionDuration(double seconds) {
		Transition t = getTransition();
		// Without a transition, a change of length is dropped rather than stored.
		if (t != null)
			perform(new Object[] { t, getTransitionOption(), Integer.valueOf((int) Math.round(seconds * 1000)), Boolean.valueOf(isTransitionActive()) });
	}

	/** Makes the transition of the selected pages play, or not. */
	public void setTransitionActive(boolean active) {
		Transition t = getTransition();
		// Turning a transition on needs one to exist. Turning it off goes ahead even when the page
		// has none.
		if (active && t == null)
			return;
		perform(new Object[] { t, getTransitionOption(), Integer.valueOf((int) Math.round(getTransitionDuration() * 1000)), Boolean.valueOf(active) });
	}

	private void perform(Object[] transition) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualCanvas[] canvases = getCanvases();
		// Does nothing when there is no document editor or no selected page. A LockedException is
		// logged rather than thrown.
		if (docEditor == null || canvases.length == 0)
			return;
		try {
			Action action = new PageTransitionAction(docEditor.getActionManager().newActionContext(), canvases, transition, eventKey);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Sets the page transition of pages: {transition, option, duration in milliseconds, active}.
	 * Undo gives each page its old one.
	 */
	static class PageTransitionAction extends Action {
		/**
		 * Holds the new values, shared by every page, and each page's earlier values, indexed like
		 * getChangedObjects.
		 */
		private static final long serialVersionUID = 1L;
		private final Object[] transition;
		private Object[][] old;

		PageTransitionAction(InitiatingActionContext context, VisualCanvas[] canvases, Object[] transition, Object eventKey) throws LockedException {
			super(context, canvases, eventKey);
			this.transition = transition;
		}

		private static void set(VisualCanvas c, Object[] t) {
			c.setPageTransition((Transition) t[0], (TransitionOption) t[1], ((Integer) t[2]).intValue());
			c.setPageTransitionActive(((Boolean) t[3]).booleanValue());
		}

		/**
		 * Uses Arrays.equals on the changed pages of both actions, so this holds only for the same
		 * pages in the same order.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] nodes = getChangedObjects(context);
			// The old values are captured only on the first run, so a redo after an undo keeps the
			// values from before the first change instead of reading pages that were already
			// changed.
			if (old == null) {
				old = new Object[nodes.length][];
				for (int i = 0; i < nodes.length; i++) {
					VisualCanvas c = (VisualCanvas) nodes[i];
					old[i] = new Object[] { c.getPageTransition(), c.getPageTransitionOption(), Integer.valueOf(c.getPageTransitionDuration()),
							Boolean.valueOf(c.isPageTransitionActive()) };
				}
			}
			// Every page gets the same four values.
			for (DocumentNode n : nodes)
				set((VisualCanvas) n, transition);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] nodes = getChangedObjects(context);
			// old[i] belongs to nodes[i], which depends on getChangedObjects returning the pages
			// in the same order each time.
			for (int i = 0; i < nodes.length; i++)
				set((VisualCanvas) nodes[i], old[i]);
		}
	}
}
