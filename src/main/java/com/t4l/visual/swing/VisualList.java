/*
 * Keeps a draggable list's row selection and a shared SelectionModel in step in both directions,
 * and lets the user rename a row's node with an inline text field. Changes in the model reach the
 * list through changeListener, which calls syncListToModel. Changes in the list reach the model
 * through listSelectionListener or the mouse release, which call syncModelToList. Each push raises
 * the adjustingList counter, so the echo that comes back from the other side is ignored. A
 * double-click on a row's name strip shows the field over the bottom of the cell. Enter or focus
 * loss saves the name through the abstract setName, and Escape discards it.
 */
package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.swing.DraggableList;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;
import com.t4l.util.WeaklyReferencedSelectionListener;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/**
* List of document nodes whose selection is kept in sync with a
* SelectionModel, with inline editing of node names.
*/
public abstract class VisualList extends DraggableList {
    /**
     * Shared document selection, assigned once in the constructor and read by both sync
     * directions.
     */
    SelectionModel selectionModel;

    /**
     * When true, a selected node with no row of its own is shown through the nearest ancestor that
     * does have a row.
     */
    boolean traceBack = true;
    /**
     * Counts sync operations in progress; while it is above zero, both sync directions return at
     * once, which stops each side from re-applying the other's half-finished change.
     */
    protected int adjustingList = 0;

    boolean nameVisible = true;

    /**
     * Backs isNameEditable; a double-click starts an inline edit only while this is true.
     */
    private boolean editingName = true;

    /**
     * Held in a field so the listener stays referenced for as long as this list exists; registered
     * with the model in initializeVisualList.
     */
    SelectionListener changeListener = new SyncListToModelListener(this);

    static class SyncListToModelListener
        extends WeaklyReferencedSelectionListener<VisualList> {
        public SyncListToModelListener(VisualList object) {
            super(object);
        }

        /**
         * Ignores the old and new arrays and rebuilds the list selection from the model's current
         * state.
         */
        public void selectionChanged(VisualList list,
                                     SelectionModel selectionModel,
                                     DocumentNode[] oldSelection,
                                     DocumentNode[] newSelection) {
            list.syncListToModel();
        }
    }

    /**
     * Maps every node in the model's selection to a list row through indexOf, climbing parents
     * when traceBack is on. Collecting the rows in a TreeSet merges duplicates: if children A and
     * B are both hidden under the node at row 3, the result is [3]. If A is the lead, leadingRow
     * is 3 as well. The list is only touched when the sorted rows differ from the current ones, so
     * an unchanged selection fires no list events.
     */
    public void syncListToModel() {
        // The list is itself writing to the model, and the model's callback must not overwrite the
        // list mid-change.
        if (adjustingList > 0)
            return;

        TreeSet<Integer> selectedElements = new TreeSet<Integer>();
        Object lead = selectionModel.getLeadingSelection();
        Object[] selectedNodes = selectionModel.getSelection();
        int leadingRow = -1;

        for (int index = 0; index < selectedNodes.length; index++) {
            Object node = selectedNodes[index];
            int row = indexOf(node);
            // Ends once a row is found or the node becomes null; the cast means every selected
            // object must be a DocumentNode whenever traceBack is on. With traceBack off, nodes
            // without a row are dropped.
            while (traceBack && row == -1 && node != null) {
                node = ((DocumentNode) node).getParent();
                row = indexOf(node);
            }
            if (row != -1) {
                // Compared against the original selected node, not the ancestor, so a lead hidden
                // under a parent still marks that parent's row as lead.
                if (lead == selectedNodes[index])
                    leadingRow = row;
                Integer x = new Integer(row);
                selectedElements.add(x);
            }
        }

        int[] selectedRows = new int[selectedElements.size()];
        Iterator<Integer> iter = selectedElements.iterator();
        int ctr = 0;
        while (iter.hasNext())
            selectedRows[ctr++] = ((Integer)iter.next()).intValue();
        Arrays.sort(selectedRows);

        // Sorted so the comparison does not depend on the order in which the list reports its
        // indices.
        int[] currentlySelectedRows = getSelectedIndices();
        Arrays.sort(currentlySelectedRows);
        if (Arrays.equals(selectedRows, currentlySelectedRows))
            return;

        ListSelectionModel lsm = (ListSelectionModel) getSelectionModel();

        // The counter makes listSelectionListener ignore the events this causes. The finally block
        // restores both the counter and the adjusting flag even if setSelectedIndices throws.
        adjustingList++;
        try {
            lsm.setValueIsAdjusting(true);

            setSelectedIndices(selectedRows);
            if (leadingRow != -1)
                lsm.setLeadSelectionIndex(leadingRow);
        } finally {
            lsm.setValueIsAdjusting(false);
            adjustingList--;
        }
    }

    /**
     * When true, selection changes made while the mouse is held down are only
     * pushed to the selection model once the mouse is released, instead of on
     * every small change during a drag.
     */
    boolean suspendModelChangesUntilReleased = true;
    /**
     * Set on press and cleared on release by the internal mouse adapter; listSelectionListener
     * reads it to defer pushes during a drag.
     */
    boolean mouseIsDown = false;

    public boolean isMouseDown() {
        return mouseIsDown;
    }

    /**
     * Pushes list changes to the model, except changes made by a sync, intermediate adjusting
     * events, and changes made while the mouse is held down with deferral on. mouseReleased
     * performs the push in that case.
     */
    ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if (adjustingList > 0)
                return;
            if (e.getValueIsAdjusting())
                return;

            if (suspendModelChangesUntilReleased && mouseIsDown)
                return;

            if (isShowing()) {
                // Commits any pending inline edit against its stored row before the selection
                // moves. Because saveName runs here even when nothing is being edited,
                // releaseNameEditingLocks is called on every such change.
                saveName();
                syncModelToList();
            }
        }
    };

    /**
     * Reads the list's selected rows, casts each element to DocumentNode, and sets that array as
     * the model's selection. It then sets the lead from the list's lead index. The counter stops
     * the model's callback into syncListToModel from acting.
     */
    protected void syncModelToList() {
        ListModel model = (ListModel) getModel();
        int[] selectedIndices = getSelectedIndices();
        DocumentNode[] selectedNodes =
            new DocumentNode[selectedIndices.length];
        for (int index = 0; index < selectedNodes.length; index++) {
            selectedNodes[index] =
                (DocumentNode) model.getElementAt(selectedIndices[index]);
        }

        ListSelectionModel lsm = (ListSelectionModel) getSelectionModel();
        adjustingList++;
        try {
            selectionModel.setSelection(selectedNodes);
            if (selectedNodes.length > 0) {
                int leadIndex = lsm.getLeadSelectionIndex();
                // The lead index can be -1 or beyond the end after the list model shrinks, so it
                // is checked against the current size first.
                if (leadIndex != -1 &&
                    leadIndex < getModel().getSize())
                    selectionModel.setLeadingSelection((DocumentNode)
                                                       model.getElementAt(
                                                                          leadIndex));
            }
        } catch (RuntimeException e) {
            if (model.getSize() > 0)
                throw e;

            // with an empty model the exception is only logged, not propagated
            ErrorManager.println(e);
        } finally {
            adjustingList--;
        }
    }

    // -------------------- Inline Text Editor -------------------- //

    protected JTextField field = new LocalizedTextField();

    /**
     * Created and installed the first time addMouseListener is called.
     */
    MouseListener mouseListener;

    /**
     * Client-property key on the field that holds the row being edited; saveName reads it to know
     * which row gets the new text.
     */
    private static final String EDITING_INDEX = "EDITING_INDEX";

    /**
     * Losing focus commits the edit just as Enter does.
     */
    FocusListener fieldFocusListener =
        new FocusListener() {
            public void focusLost(FocusEvent e) {
                saveName();
            }

            public void focusGained(FocusEvent e) {
            }
        };

    KeyListener fieldKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                saveName();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                abortName();
            }
        }
    };

    /**
     * Hides the field without calling setName. A stored row stays on the field, but saveName
     * ignores it while the field is hidden.
     */
    private void abortName() {
        field.setVisible(false);
        releaseNameEditingLocks();
    }

    /**
     * Save the name that the user typed in for the text field -- usually called
     * by things like losing focus or hitting the ENTER key.
     */
    private void saveName() {
        // Returns without renaming when the field is hidden or holds no row. Every path still
        // hides the field and calls releaseNameEditingLocks, so that hook can run without a
        // matching acquire.
        try {
            if (!field.isVisible())
                return;

            if (field.getClientProperty(EDITING_INDEX) == null)
                return;
            int i = ((Integer) field.getClientProperty(EDITING_INDEX)).intValue();
            setName(field.getText(), i);
        } finally {
            field.setVisible(false);
            releaseNameEditingLocks();
        }
    }

    /**
     * Called before inline name editing starts; returning false prevents the
     * editor from being shown. The default always allows editing.
     */
    protected boolean acquireNameEditingLocks(Nameable target) {
        // Receives the node under the edited row; called only after the click test in editCellName
        // passes.
        return true;
    }

    /**
     * Called by every saveName and abortName, whether or not an edit was active.
     */
    protected void releaseNameEditingLocks() {
    }

    /**
     * Receives the typed text and the row captured when editing began; that row may no longer hold
     * the same node.
     */
    public abstract void setName(String text, int index);

    /**
     * The selection model is stored before initialization because initializeVisualList registers
     * with it and syncs from it.
     */
    public VisualList(ListModel model, SelectionModel selectionModel,
                      boolean inverted) {
        super(model, inverted);
        this.selectionModel = selectionModel;
        initializeVisualList(selectionModel);
    }

    public VisualList(ListModel model, SelectionModel selectionModel) {
        super(model);
        this.selectionModel = selectionModel;
        initializeVisualList(selectionModel);
    }

    /**
     * Makes sure the internal adapter is added once, before the first caller-supplied listener. It
     * is installed only when some code calls addMouseListener.
     */
    private boolean addedOurMouseListenerYet = false;
    public void addMouseListener(MouseListener l) {
        if (mouseListener == null) {
            mouseListener =
                    new MouseAdapter() {
                        // Set when the press showed a popup, so the click that follows neither
                        // changes selection nor starts an edit.
                        boolean showedContextualMenu = false;

                        public void mousePressed(MouseEvent e) {
                            mouseIsDown = true;
                            showedContextualMenu = false;

                            // on Mac the popup trigger is handled on press
                            if (OSTricks.usingMac &&
                                ScrollablePreview.isPopupTrigger(e)) {
                                int i = locationToIndex(e.getPoint());
                                handlePopupTrigger(e, i);
                            }
                        }

                        private void handlePopupTrigger(MouseEvent e, int i) {
                            if (showPopup(e, i)) {
                                e.consume();
                                showedContextualMenu = true;
                            }
                        }

                        // With deferral on, one push on release covers every selection change
                        // skipped during the drag.
                        public void mouseReleased(MouseEvent e) {
                            mouseIsDown = false;
                            if (suspendModelChangesUntilReleased)
                                syncModelToList();
                        }

                        // locationToIndex returns the nearest row even for points past the last
                        // cell, so the bounds test rejects clicks in empty space. A non-Mac popup
                        // trigger first moves the lead to the clicked row, a double-click edits
                        // the name, and any other click updates the lead and calls
                        // handleSingleClick.
                        public void mouseClicked(MouseEvent e) {
                            int i = locationToIndex(e.getPoint());
                            if (i == -1)
                                return;

                            // ignore clicks outside the cell itself
                            if (!getCellBounds(i, i).contains(e.getPoint()))
                                return;

                            // elsewhere the popup trigger is handled on click
                            if (!OSTricks.usingMac &&
                                ScrollablePreview.isPopupTrigger(e)) {
                                updateSelection(e, i);
                                handlePopupTrigger(e, i);
                            } else if (!showedContextualMenu &&
                                       e.getClickCount() >= 2 &&
                                       isNameEditable()) {
                                handleDoubleClick(e, i);
                            } else if (!showedContextualMenu) {
                                updateSelection(e, i);
                                handleSingleClick(e, i);
                            }
                        }

                    };
        }
        if (!addedOurMouseListenerYet) {
            addedOurMouseListenerYet = true;
            super.addMouseListener(mouseListener);
        }
        super.addMouseListener(l);
    }

    protected void handleSingleClick(MouseEvent e, int i) {
    }

    /**
     * Only moves the model's leading selection to the clicked node; the selected set itself is
     * left to the list's own handling.
     */
    protected void updateSelection(MouseEvent e, int i) {
        DocumentNode clicked = (DocumentNode) getModel().getElementAt(i);
        DocumentNode leading = selectionModel.getLeadingSelection();
        if (clicked != leading)
            selectionModel.setLeadingSelection(clicked);
    }

    /**
     * Edits the name of the indicated node.
     *
     * @return true if the inline name editor was shown, false otherwise.
     */
    public boolean editCellName(MouseEvent e, int row) {
        if (!isNameVisible())
            return false;

        Rectangle r = getNameFieldBounds(row);
        if (r != null) {
            boolean proceed;
            if (e != null)
                proceed = r.intersects(new Rectangle(e.getX() - 3,
                                                     e.getY() - 3,
                                                     6, 6));
            else
                proceed = true;

            Nameable target = (Nameable) getModel().getElementAt(row);

            if (proceed && acquireNameEditingLocks(target)) {
                field.setBounds(r);
                field.setVisible(true);
                String s = (target.getName());
                field.setText(s);
                field.setSelectionStart(0);
                field.setSelectionEnd(s.length());
                field.setFont(getNameFieldFont(row));
                field.requestFocus();
                field.grabFocus();
                field.putClientProperty(EDITING_INDEX,
                                        new Integer(row));

                if (e != null)
                    e.consume();

                return true;
            }
        }

        return false;
    }

    /**
     * Wires both sync listeners, adds the hidden field as a child, and runs a first sync so the
     * list starts out matching the model.
     */
    private void initializeVisualList(SelectionModel selectionModel) {
        addListSelectionListener(listSelectionListener);
        selectionModel.addChangeListener(changeListener);

        field.addFocusListener(fieldFocusListener);
        field.setHorizontalAlignment(JTextField.CENTER);
        field.addKeyListener(fieldKeyListener);

        add(field);
        field.setVisible(false);

        syncListToModel();
    }

    public boolean isNameEditable() {
        return editingName;
    }

    public void setNameEditable(boolean editable) {
        this.editingName = editable;
    }

    public void setTraceBackSelection(boolean traceBack) {
        this.traceBack = traceBack;
    }

    public boolean isTraceBackSelection() {
        return traceBack;
    }

    /**
     * Always 12-point plain; getNameFieldBounds uses its size to size the editing strip.
     */
    public Font getNameFieldFont(int index) {
        return new Font("Default", Font.PLAIN, 12);
    }

    public int getIndicatedPosition() {
        return indicatedPosition;
    }


    // ------------------------------------------------ //

    public abstract boolean showPopup(MouseEvent e, int index);

    public void setSuspendingModelChangesUntilMouseReleased(boolean suspend) {
        suspendModelChangesUntilReleased = suspend;
    }

    public boolean isSuspendingModelChangesUntilMouseReleased() {
        return suspendModelChangesUntilReleased;
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    public void setNameVisible(boolean visible) {
        if (nameVisible == visible)
            return;

        nameVisible = visible;
        repaint();
    }

    /**
     * Keeps the cell's x and width and sets the strip to the cell's bottom edge. For a cell at y
     * 100 with height 80 and 12-point text, y = 100+80-12-6-6 = 156 and height = 24, so the strip
     * ends at 180, the cell bottom.
     */
    public Rectangle getNameFieldBounds(int index) {
        ListUI ui = getUI();
        Rectangle r = ui.getCellBounds(this, index, index);

        final int xInset = 6;
        final int yInset = 6;
        int fontHeight = getNameFieldFont(index).getSize();
        r.y = r.y + r.height // bottom of element
              - fontHeight // subtract height of text
              - xInset // leave xInset above text
              - yInset; // subtract yInset below text
        r.height = fontHeight + xInset + yInset;

        return r;
    }

    /**
     * Default double-click behaviour starts an inline edit at the clicked point.
     */
    protected void handleDoubleClick(MouseEvent e, int i) {
        editCellName(e, i);
    }
}
