/*
 * Edits document-wide publishing settings kept on the pages group, which is the first child of the
 * document root. These settings are the title, creator, description and keywords, a table of
 * custom meta tags, hyperlink color states, linked-page publishing and HTML canvas scaling.
 * Control events go through the listeners into setValue or storeTable, which wrap each change in a
 * SetValueAction, perform it and wait for it to finish. updateComponents goes the other way and
 * copies the stored values back into the controls. The shared adjusting counter is raised whenever
 * the code itself changes controls or stores values, so listeners ignore the events those changes
 * fire.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.ProjectEditor;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetValueAction;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class WBProjectEditor extends ProjectEditor {

    /**
     * Field initializers run after super returns, so every component and listener used below
     * already exists. Listeners are attached before the closing updateLocale call.
     */
    public WBProjectEditor(WebBlenderFrame appFrame) {
        super(appFrame);

        titleField.setToolTip(new LocalizedString.Basic("WBProjectEditor.titleTip"));
        creatorField.setToolTip(new LocalizedString.Basic("WBProjectEditor.creatorTip"));
        descriptionField.setToolTip(new LocalizedString.Basic("WBProjectEditor.descriptionTip"));
        keywordsField.setToolTip(new LocalizedString.Basic("WBProjectEditor.keywordsTip"));

        // These two headers create the table's two columns; updateEditorLocale later swaps in
        // translated identifiers without dropping rows.
        tableModel.addColumn(Strings.Get("WBProjectEditor.metaTagTable.nameHeader"));
        tableModel.addColumn(Strings.Get("WBProjectEditor.metaTagTable.contentHeader"));
        metaTagTable.setGridColor(Color.darkGray);
        metaTagTable.setShowHorizontalLines(true);
        metaTagTable.setShowGrid(true);
        metaTagTable.setPreferredScrollableViewportSize(new Dimension(300, 100));
        // The name column gets a preferred width of 50 and the content column takes most of the
        // rest of the 300-pixel viewport.
        metaTagTable.getColumnModel().getColumn(0).setPreferredWidth(50);

        addTagButton.addActionListener(actionListener);
        deleteTagButton.addActionListener(actionListener);
        // Every insert or removal in these four fields fires docListener, so each keystroke is
        // stored at once.
        titleField.getDocument().addDocumentListener(docListener);
        creatorField.getDocument().addDocumentListener(docListener);
        descriptionField.getDocument().addDocumentListener(docListener);
        keywordsField.getDocument().addDocumentListener(docListener);

        // auto-store values whenever the table changes
        metaTagTable.getModel().addTableModelListener(tableModelListener);
        // Selection changes only drive the enabled state of the delete button.
        metaTagTable.getSelectionModel().addListSelectionListener(tableSelectionListener);

        installListeners(titleField, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY, Editor.ComponentListenerType.BACKGROUND_JOB));
        installListeners(creatorField, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY, Editor.ComponentListenerType.BACKGROUND_JOB));
        installListeners(descriptionField, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY, Editor.ComponentListenerType.BACKGROUND_JOB));
        installListeners(keywordsField, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY, Editor.ComponentListenerType.BACKGROUND_JOB));

        hyperlinkColorStatesCheckbox.addActionListener(actionListener);
        publishLinkedPagesButton.addActionListener(actionListener);

        // The combo holds these LocalizedString instances themselves; actionListener compares the
        // selection against them with equals and updateComponents selects them again, so the same
        // three objects must be used throughout.
        htmlScalingComboBox.addItem(scaleNoScale);
        htmlScalingComboBox.addItem(scaleToFit);
        htmlScalingComboBox.addItem(scaleToWidth);
        htmlScalingComboBox.addActionListener(actionListener);
        htmlScalingComboBox.setToolTipText(new LocalizedString.Basic("WBProjectEditor.htmlScalingTip"));

        publicOnButton.addActionListener(actionListener);
        publicOffButton.addActionListener(actionListener);
        updateLocale(null);
    }

    @Override
    protected ActionListener getThumbnailActionListener() {
        // Hides the frame's project menu whenever the thumbnail action fires.
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((WebBlenderFrame) appFrame).getProjectMenu().setVisible(false);
            }
        };
    }

    private void updateButtonState() {
        // getSelectedRow returns -1 when no row is selected, so delete is enabled only while a row
        // is selected.
        deleteTagButton.setEnabled(metaTagTable.getSelectedRow() != -1);
    }

    /**
     * Stores one key on the pages group as a single SetValueAction and blocks until the action
     * manager reports it finished, so the new value can be read back as soon as this returns. If
     * no document editor is open, docEditor is null, the call fails inside the try and the
     * exception is only printed.
     */
    protected void setValue(String key, Object value) {
        DocumentEditor docEditor = getDocumentEditor();
        // Assumes the root is a VisualCanvasGroup whose child 0 holds the pages; these lookups run
        // outside the try.
        VisualCanvasGroup vcg = docEditor == null ? null : (VisualCanvasGroup) docEditor.getDocument().getRoot();
        VisualCanvasGroup pagesGroup = vcg == null ? null : (VisualCanvasGroup) vcg.getChildAt(0);
        try {
            Action.InitiatingActionContext context = docEditor.getActionManager().newActionContext();
            com.t4l.action.Action action = new SetValueAction(context, pagesGroup, key, value, eventKey);
            // Reusing the selection from before the action means the change leaves the current
            // selection as it was.
            action.setSelectionAfterAction(action.getSelectionBeforeAction(context));
            docEditor.getActionManager().perform(action);
            docEditor.getActionManager().waitForAction(action.getActionID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateEditorLocale(Locale l) {
        super.updateEditorLocale(l);
        Vector<String> headerNames = new Vector<String>();
        headerNames.add(Strings.Get("WBProjectEditor.metaTagTable.nameHeader"));
        headerNames.add(Strings.Get("WBProjectEditor.metaTagTable.contentHeader"));

        metaTagTable.setToolTipText(Strings.Get("WBProjectEditor.metaTagTableTip"));
        tableScrollPane.setToolTipText(Strings.Get("WBProjectEditor.metaTagTableTip"));
        adjusting++;
        try {
            tableModel.setColumnIdentifiers(headerNames);
        } finally {
            adjusting--;
        }
    }

    /**
     * Writes the whole meta tag table back in one action. Each row becomes METATAG_CUSTOM_KEY +
     * "." + name, so a row (robots, noindex) is stored as METATAG_CUSTOM_KEY.robots = noindex.
     * Rows with the same name collapse to the last one, and a blank name yields a key ending in
     * the dot.
     */
    private void storeTable() {
        Map<String, Object> map = new Hashtable<String, Object>();
        for (int row = 0; row < metaTagTable.getRowCount(); row++) {
            String key = HTMLUtils.METATAG_CUSTOM_KEY + "." + (String) metaTagTable.getValueAt(row, 0);
            String value = (String) metaTagTable.getValueAt(row, 1);
            map.put(key, value);
        }
        DocumentEditor docEditor = getDocumentEditor();
        VisualCanvasGroup vcg = docEditor == null ? null : (VisualCanvasGroup) docEditor.getDocument().getRoot();
        VisualCanvasGroup pagesGroup = vcg == null ? null : (VisualCanvasGroup) vcg.getChildAt(0);
        // While adjusting is raised, updateComponents and the listeners return at once, so a
        // refresh during the action cannot rewrite the table being stored.
        adjusting++;
        try {
            // These are full prefixed keys, because updateComponents strips the prefix and dot
            // from the same keys. That lets them be compared directly with the map keys.
            Map<String, Object> oldValues = pagesGroup.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
            if (oldValues == null) {
                oldValues = new Hashtable<String, Object>();
            }
            Iterator<String> iter = oldValues.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // A key that is stored but no longer has a row is mapped to SetValueAction.NULL,
                // so deleting or renaming a row also removes the old entry.
                if (!map.containsKey(key)) {
                    map.put(key, SetValueAction.NULL);
                }
            }
            Action.InitiatingActionContext context = docEditor.getActionManager().newActionContext();
            // The map form of SetValueAction applies every key, including the NULL removals, in a
            // single action.
            com.t4l.action.Action action = new SetValueAction(context, pagesGroup, map, eventKey);
            action.setSelectionAfterAction(action.getSelectionBeforeAction(context));
            docEditor.getActionManager().perform(action);
            docEditor.getActionManager().waitForAction(action.getActionID());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            adjusting--;
        }
    }

    /**
     * Accepts any selection and any node, so this editor stays available whatever is selected.
     */
    public boolean acceptsSelection() {
        return true;
    }

    public boolean acceptsObject(DocumentNode obj) {
        return true;
    }

    /**
     * Reloads every control from the pages group. It returns at once while adjusting is raised.
     * Otherwise it raises adjusting itself, so the setText, table and setSelected calls below do
     * not fire stores back into the document.
     */
    public void updateComponents() {
        if (adjusting > 0) {
            return;
        }
        adjusting++;
        try {
            updateOverviewComponents();
            DocumentEditor docEditor = getDocumentEditor();
            VisualCanvasGroup vcg = docEditor == null ? null : (VisualCanvasGroup) docEditor.getDocument().getRoot();
            VisualCanvasGroup pagesGroup = vcg == null ? null : (VisualCanvasGroup) vcg.getChildAt(0);

            // The text fields are enabled only while a document editor exists.
            titleField.setEnabled(docEditor != null);
            creatorField.setEnabled(docEditor != null);
            descriptionField.setEnabled(docEditor != null);
            keywordsField.setEnabled(docEditor != null);

            if (pagesGroup != null) {
                titleField.setText((String) pagesGroup.getValue(HTMLUtils.METATAG_TITLE_KEY));
                creatorField.setText((String) pagesGroup.getValue(HTMLUtils.METATAG_CREATOR_KEY));
                descriptionField.setText((String) pagesGroup.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY));
                keywordsField.setText((String) pagesGroup.getValue(HTMLUtils.METATAG_KEYWORDS_KEY));

                // Existing table rows are reused by index: rows are overwritten in place, and
                // extra rows are appended when the family has more keys than the table has rows.
                // Row order follows the map's key order.
                Map<String, Object> c = pagesGroup.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
                if (c == null) {
                    c = new Hashtable<String, Object>();
                }
                Set<String> keys = c.keySet();
                String[] k = keys.toArray(new String[keys.size()]);
                for (int i = 0; i < k.length; ++i) {
                    String key = k[i];
                    String value = (String) c.get(key);
                    // Strips the prefix and its dot, turning METATAG_CUSTOM_KEY.robots back into
                    // robots, which mirrors storeTable.
                    key = key.substring(HTMLUtils.METATAG_CUSTOM_KEY.length() + 1);
                    if (i >= tableModel.getRowCount()) {
                        tableModel.addRow(new Object[]{key, value});
                    } else {
                        tableModel.setValueAt(key, i, 0);
                        tableModel.setValueAt(value, i, 1);
                    }
                }
                // Trims surplus rows from the end. For example, a 3-row table and 2 stored keys
                // overwrite rows 0 and 1, and then row 2 is removed.
                while (tableModel.getRowCount() > k.length) {
                    tableModel.removeRow(k.length);
                }

                Boolean hyperlinkState = (Boolean) pagesGroup.getValue(Links.HYPERLINK_COLOR_STATES);
                // A missing value counts as checked, and only an explicit FALSE unchecks the box,
                // which matches the default of true in the else branch.
                hyperlinkColorStatesCheckbox.setSelected(!Boolean.FALSE.equals(hyperlinkState));

                // setValue stores a Boolean here, but a String may also be present. toString lets
                // both compare with "true" ignoring case, and null leaves the box unchecked.
                Object publishLinkedPages = pagesGroup.getValue("PublishingPreference.publish");
                if (publishLinkedPages != null)
                    publishLinkedPages = publishLinkedPages.toString();
                publishLinkedPagesButton.setSelected("true".equalsIgnoreCase((String) publishLinkedPages));

                String scaleType = (String) pagesGroup.getValue("html.canvas.scale");
                // A null value or "scale.none" selects no scaling. An unrecognized string leaves
                // the combo selection as it was.
                if (scaleType == null || scaleType.equals("scale.none")) {
                    htmlScalingComboBox.setSelectedItem(scaleNoScale);
                } else if (scaleType.equals("scale.to.fit")) {
                    htmlScalingComboBox.setSelectedItem(scaleToFit);
                } else if (scaleType.equals("scale.to.width")) {
                    htmlScalingComboBox.setSelectedItem(scaleToWidth);
                }

                // the public radio buttons are kept hidden
                publicOnButton.setVisible(false);
                publicOffButton.setVisible(false);
                publicLabel.setVisible(false);
            } else {
                // Without a pages group, the fields are blanked and the toggles reset to their
                // defaults; the meta tag rows are left as they were.
                titleField.setText("");
                creatorField.setText("");
                descriptionField.setText("");
                keywordsField.setText("");
                hyperlinkColorStatesCheckbox.setSelected(true);
                publishLinkedPagesButton.setSelected(false);
                htmlScalingComboBox.setSelectedItem(scaleNoScale);
                publicOnButton.setSelected(false);
                publicOffButton.setSelected(false);
            }
            // Runs after the table rebuild, so the delete button follows whatever selection
            // survived it.
            updateButtonState();
        } finally {
            adjusting--;
        }
    }

    /**
     * Lists the same rows, in the same order, that addOptionsToInspector lays out.
     */
    @Override
    public JComponent[][] getOptionsComponents() {
        // metadata area
        return new JComponent[][]{
                {metaTagsLabel},
                {tableScrollPane},
                {tagButtonRow},
                {titleLabel, titleField},
                {creatorLabel, creatorField},
                {descriptionLabel, descriptionField},
                {keywordsLabel, keywordsField},
                {publishLinkedPagesButton},
                {htmlScalingRow},
                {hyperlinkColorStatesCheckbox},
        };
    }

    /**
     * Adds the meta tag table, its buttons, the four text fields and the three publishing toggles,
     * in the same order as getOptionsComponents.
     */
    @Override
    public void addOptionsToInspector(InspectorLayout layout) {
        // metadata area
        layout.addRow(metaTagsLabel, 2, true);
        layout.addRow(tableScrollPane, 2, true);
        layout.addRow(tagButtonRow, 0, false);
        layout.addRow(titleLabel, titleField, true);
        layout.addRow(creatorLabel, creatorField, true);
        layout.addRow(descriptionLabel, descriptionField, true);
        layout.addRow(keywordsLabel, keywordsField, true);
        layout.addRow(publishLinkedPagesButton, 2, false);
        layout.addRow(htmlScalingRow, 2, false);
        layout.addRow(hyperlinkColorStatesCheckbox, 2, false);

        layout.addGap();
    }

    /**
     * These public controls are hidden whenever a pages group exists, and clicking them only
     * toggles the two buttons.
     */
    LocalizedLabel publicLabel = new LocalizedLabel("WBProjectEditor.publicLabel");
    LocalizedRadioButton publicOnButton = new LocalizedRadioButton("WBProjectEditor.publicOn");
    LocalizedRadioButton publicOffButton = new LocalizedRadioButton("WBProjectEditor.publicOff");
    LocalizedLabel titleLabel = new LocalizedLabel("WBProjectEditor.titleLabel");
    LocalizedLabel descriptionLabel = new LocalizedLabel("WBProjectEditor.descriptionLabel");
    LocalizedLabel creatorLabel = new LocalizedLabel("WBProjectEditor.creatorLabel");
    LocalizedLabel keywordsLabel = new LocalizedLabel("WBProjectEditor.keywordsLabel");
    LocalizedLabel metaTagsLabel = new LocalizedLabel("WBProjectEditor.metaTagsLabel");
    LocalizedLabel htmlScalingLabel = new LocalizedLabel("WBProjectEditor.htmlScalingLabel");
    LocalizedTextField titleField = new LocalizedTextField();
    LocalizedTextField creatorField = new LocalizedTextField();
    LocalizedTextField descriptionField = new LocalizedTextField();
    LocalizedTextField keywordsField = new LocalizedTextField();
    LocalizedButton addTagButton = new LocalizedButton("WBProjectEditor.addTag");
    LocalizedButton deleteTagButton = new LocalizedButton("WBProjectEditor.deleteTag");
    LocalizedCheckBox publishLinkedPagesButton = new LocalizedCheckBox("WBProjectEditor.publishLinkedPages");
    LocalizedComboBox htmlScalingComboBox = new LocalizedComboBox();
    LocalizedCheckBox hyperlinkColorStatesCheckbox = new LocalizedCheckBox("WBProjectEditor.hyperlinkColorStates");
    JComponent tagButtonRow = Editor.createPanel(addTagButton, deleteTagButton);
    JComponent htmlScalingRow = Editor.createPanel(htmlScalingLabel, htmlScalingComboBox);
    JComponent publicControls = Editor.createPanel(publicOnButton, publicOffButton);
    DefaultTableModel tableModel = new DefaultTableModel();
    /**
     * Edits made through this table go straight into tableModel and so reach tableModelListener.
     */
    JTable metaTagTable = new JTable(tableModel);
    JScrollPane tableScrollPane = new JScrollPane(metaTagTable);
    LocalizedString.Basic scaleNoScale = new LocalizedString.Basic("WBProjectEditor.htmlScaling.noScale");
    LocalizedString.Basic scaleToFit = new LocalizedString.Basic("WBProjectEditor.htmlScaling.scaleToFit");
    LocalizedString.Basic scaleToWidth = new LocalizedString.Basic("WBProjectEditor.htmlScaling.scaleToWidth");
    /**
     * Counts nesting depth rather than holding a flag, so nested raises unwind correctly; every
     * increment is paired with a decrement in a finally block.
     */
    int adjusting = 0;

    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (adjusting > 0) {
                return;
            }
            Object src = e.getSource();

            // Commits any cell still being edited first, which writes it into the model and stores
            // it, so add and delete act on committed values.
            if ((src == addTagButton || src == deleteTagButton) && metaTagTable.getCellEditor() != null) {
                metaTagTable.getCellEditor().stopCellEditing();
            }
            if (src == addTagButton) {
                // Adding a blank row fires a table event, so storeTable runs at once and stores a
                // key made of the prefix and a dot with an empty value.
                tableModel.addRow(new Object[]{"", ""});
            } else if (src == deleteTagButton) {
                // Relies on the delete button being enabled only while a row is selected. The
                // removal fires storeTable, which maps the vanished key to NULL.
                tableModel.removeRow(metaTagTable.getSelectedRow());
            } else if (src == hyperlinkColorStatesCheckbox) {
                setValue(Links.HYPERLINK_COLOR_STATES, hyperlinkColorStatesCheckbox.isSelected());
            } else if (src == publishLinkedPagesButton) {
                setValue("PublishingPreference.publish", publishLinkedPagesButton.isSelected());
            } else if (src == htmlScalingComboBox) {
                // Each choice maps to the string that updateComponents reads back from
                // html.canvas.scale.
                Object s = htmlScalingComboBox.getSelectedItem();
                if (s.equals(scaleToFit)) {
                    setValue("html.canvas.scale", "scale.to.fit");
                }
                if (s.equals(scaleToWidth)) {
                    setValue("html.canvas.scale", "scale.to.width");
                }
                if (s.equals(scaleNoScale)) {
                    setValue("html.canvas.scale", "scale.none");
                }
            } else if (src == publicOnButton) {
                // The two radio buttons only exclude each other here; nothing is stored.
                publicOnButton.setSelected(true);
                publicOffButton.setSelected(false);
            } else if (src == publicOffButton) {
                publicOffButton.setSelected(true);
                publicOnButton.setSelected(false);
            }
        }
    };

    TableModelListener tableModelListener = new TableModelListener() {
        // Any model change, whether a cell edit, an added row or a removed row, stores the whole
        // table.
        public void tableChanged(TableModelEvent e) {
            if (adjusting > 0) {
                return;
            }
            storeTable();
        }
    };

    DocumentListener docListener = new DocumentListener() {
        // Raising adjusting makes any updateComponents run during the store return early.
        // Otherwise it would call setText on a document that is still notifying its listeners,
        // which Swing rejects.
        public void changedUpdate(DocumentEvent e) {
            if (adjusting > 0) {
                return;
            }
            adjusting++;
            try {
                if (e.getDocument() == titleField.getDocument()) {
                    setValue(HTMLUtils.METATAG_TITLE_KEY, titleField.getText());
                } else if (e.getDocument() == creatorField.getDocument()) {
                    setValue(HTMLUtils.METATAG_CREATOR_KEY, creatorField.getText());
                } else if (e.getDocument() == descriptionField.getDocument()) {
                    setValue(HTMLUtils.METATAG_DESCRIPTION_KEY, descriptionField.getText());
                } else if (e.getDocument() == keywordsField.getDocument()) {
                    setValue(HTMLUtils.METATAG_KEYWORDS_KEY, keywordsField.getText());
                }
            } finally {
                adjusting--;
            }
        }

        // Inserts and removals both route to changedUpdate, so every edit to a field stores its
        // full text.
        public void insertUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
        }
    };

    ListSelectionListener tableSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            updateButtonState();
        }
    };
}
