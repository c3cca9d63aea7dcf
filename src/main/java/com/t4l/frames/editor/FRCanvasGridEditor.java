/*
 * A Swing inspector editor for a canvas grid: a compact row holds a grid checkbox and an Edit
 * button, and the button opens a lazily built detail panel with on/off, color, spacing, units and
 * snap controls. User edits call the inherited grid setters and copy the visibility into the
 * window's showGrid action under FAKE_SELECTED_KEY. A property listener on that action carries
 * changes back to the grid, the menu item and these widgets. The shared adjustingControls flag is
 * raised while updateComponents pushes model state into the widgets, so every listener ignores the
 * events those programmatic updates fire.
 */
package com.t4l.frames.editor;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasGridEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedColorWell;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.UnitConversion;
import com.t4l.swing.LocalizedFloatPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FRCanvasGridEditor extends CanvasGridEditor {
    /**
     * Property name on the showGrid action that carries the grid's selected state; both the
     * writers and the property listener below match on this exact key.
     */
    public static String FAKE_SELECTED_KEY = "upgradeourjavareqs";

    LocalizedCheckBox gridCheckBox = new LocalizedCheckBox("CanvasGridEditor.GridLabel");
    LocalizedButton editButton = new LocalizedButton("CanvasGridEditor.Edit");

    /**
     * True only while widgets are being set from the model; each listener returns early while it
     * is set, so syncing a widget never writes back to the grid.
     */
    boolean adjustingControls = false;

    /**
     * Field initializers run in textual order, so gridCheckBox and editButton must stay declared
     * above this line or they would be null here.
     */
    JComponent row = createAlignedPanel(gridCheckBox, editButton);
    private DetailedPanel detailedPanel;

    public FRCanvasGridEditor(ApplicationFrame appFrame) {
        super(appFrame);
        installListeners();
    }

    private void installListeners() {
        gridCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                if (adjustingControls)
                    return;
                setGridVisible(gridCheckBox.isSelected());
                ((FRWindow)appFrame).actions.showGrid.putValue(FAKE_SELECTED_KEY, gridCheckBox.isSelected());
                getVisualCanvasPanel().repaint();
            }
       });
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (adjustingControls)
                    return;
                showDetailedPanel();
            }
        });
        ((FRWindow)appFrame).actions.showGrid.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Reacts to the grid key by applying the value to the grid, the menu item and the
                // action, then re-syncing widgets; updateComponents raises adjustingControls, so
                // the checkbox update it makes does not fire this chain again.
                if (evt.getPropertyName().equals(FAKE_SELECTED_KEY)) {
                    if (adjustingControls)
                        return;
                    // Expects a Boolean value; any other type throws ClassCastException, and null
                    // throws NullPointerException.
                    boolean newValue = ((Boolean)evt.getNewValue()).booleanValue();
                    setGridVisible(newValue);
                    ((FRWindow)appFrame).showGridItem.setSelected(newValue);
                    ((FRWindow)appFrame).actions.showGrid.putValue(FAKE_SELECTED_KEY, newValue);
                    getVisualCanvasPanel().repaint();
                    updateComponents();
                } else if (evt.getPropertyName().equals("enabled")) {
                    // Only the checkbox follows the action's enabled state; the Edit button stays
                    // enabled.
                    gridCheckBox.setEnabled(((Boolean)evt.getNewValue()).booleanValue());
                }
            }});
    }

    private void showDetailedPanel() {
        DetailedPanel panel = getDetailedPanel();
        // Syncs the panel's widgets before it is shown, so a panel built earlier never displays
        // stale grid settings.
        updateComponents();
        showSubpanel(panel, "CanvasGridEditor.GridOptionsLabel");
    }

    DetailedPanel getDetailedPanel() {
        // Created on first use; until then detailedPanel is null and updateComponents skips it.
        if (detailedPanel == null)
            detailedPanel = new DetailedPanel();
        return detailedPanel;
    }

    public int getEditingPanelAlignment() {
        return 3;
    }

    public void updateComponents() {
        // The flag is cleared unconditionally at the end, unlike the detail panel's version, which
        // restores the previous value.
        adjustingControls = true;
        gridCheckBox.setSelected(isGridVisible());
        if (detailedPanel != null)
            detailedPanel.updateComponents();
        adjustingControls = false;
    }

    public boolean addToInspector(InspectorLayout layout) {
        layout.addRow(row, 0, true);
        return true;
    }

    public JComponent[][] getComponents() {
        return new JComponent[][] { { row } };
    }

    @Override
    public boolean acceptsObject(DocumentNode obj) {
        // Transition canvases are rejected before the inherited check gets a say.
        if (obj instanceof TransitionCanvas)
            return false;
        return super.acceptsObject(obj);
    }

    /**
     * Inner class, so it shares the outer editor's adjustingControls flag and calls its grid
     * getters and setters directly.
     */
    class DetailedPanel extends JPanel {
        LocalizedLabel toggleLabel = new LocalizedLabel("CanvasGridEditor.GridToggleLabel");
        LocalizedRadioButton onRB = new LocalizedRadioButton("CanvasGridEditor.On");
        LocalizedRadioButton offRB = new LocalizedRadioButton("CanvasGridEditor.Off");
        LocalizedLabel colorLabel = new LocalizedLabel("CanvasGridEditor.ColorLabel");
        LocalizedColorWell colorWell = new LocalizedColorWell(Color.LIGHT_GRAY);

        LocalizedLabel spacingLabel = new LocalizedLabel("CanvasGridEditor.SpacingLabel");
        LocalizedFloatPanel spacingField = new LocalizedFloatPanel("CanvasGridEditor.SpacingToolTip",
                                                                    5, 0, 1000, false);
        LocalizedComboBox unitsCombo = new LocalizedComboBox();
        /**
         * The combo holds these display strings, and both the units listener and updateComponents
         * map strings to units by equality, so the four must stay distinct.
         */
        String percentOption = UnitConversion.english.getUnitsName(UnitConversion.Unit.PERCENTAGE, false);
        String pixelOption = UnitConversion.english.getUnitsName(UnitConversion.Unit.PIXELS, true);
        String inchOption = UnitConversion.english.getUnitsName(UnitConversion.Unit.INCHES, true);
        String centimeterOption = UnitConversion.english.getUnitsName(UnitConversion.Unit.CENTIMETERS, true);
        LocalizedCheckBox snapCheckBox = new LocalizedCheckBox("CanvasGridEditor.SnapLabel");

        DetailedPanel() {
            unitsCombo.addItem(percentOption);
            unitsCombo.addItem(pixelOption);
            unitsCombo.addItem(inchOption);
            unitsCombo.addItem(centimeterOption);

            // Grouping makes on and off mutually exclusive, so exactly one is selected after
            // updateComponents.
            ButtonGroup onOffGroup = new ButtonGroup();
            onOffGroup.add(onRB);
            onOffGroup.add(offRB);

            Set<ComponentListenerType> keyListenerTypes = new HashSet<ComponentListenerType>();
            keyListenerTypes.add(ComponentListenerType.EVENT_KEY);

            // Hands each value control to the outer editor's listener-installation overload with
            // only EVENT_KEY in the type set.
            FRCanvasGridEditor.this.installListeners(colorWell, keyListenerTypes);
            FRCanvasGridEditor.this.installListeners(spacingField, keyListenerTypes);
            FRCanvasGridEditor.this.installListeners(unitsCombo, keyListenerTypes);

            // Resolves to DetailedPanel's own no-arg method, which hides the outer one, so the
            // outer checkbox listeners are not added twice.
            installListeners();

            setOpaque(false);
            spacingField.setOpaque(false);

            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);

            layout.addRow(toggleLabel, InspectorGridBagLayout.bundle(onRB, offRB), false);
            layout.addRow(colorLabel, colorWell, false);
            layout.addRow(spacingLabel, InspectorGridBagLayout.bundle(spacingField, unitsCombo), false);
            layout.addRow(null, snapCheckBox, true);

            colorWell.setToolTipKey("CanvasGridEditor.ColorWellTip");
            unitsCombo.setToolTipText(new LocalizedString.Basic("CanvasGridEditor.SpacingUnitsToolTip"));
            // At most two decimals with '.' as separator regardless of the user's locale; 2.5
            // displays as "2.5" and 10.0 as "10".
            spacingField.setNumberFormat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)));
        }

        private void installListeners() {
            ActionListener onOffListener = new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    if (adjustingControls)
                        return;
                    // Both radio buttons share this listener; visibility is read from onRB, so
                    // selecting off yields false.
                    setGridVisible(onRB.isSelected());
                    ((FRWindow)appFrame).actions.showGrid.putValue(FAKE_SELECTED_KEY, onRB.isSelected());
                    getVisualCanvasPanel().repaint();
                }
            };
            onRB.addActionListener(onOffListener);
            offRB.addActionListener(onOffListener);
            colorWell.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (adjustingControls)
                        return;
                    setGridColor(colorWell.getColor(), eventKey);
                }
            });
            ActionListener spacingListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (adjustingControls)
                        return;
                    // Starts from the current size so its units are kept, then writes the typed
                    // spacing to both axes; typing 12 gives a 12 by 12 grid in whatever units are
                    // selected.
                    MeasuredDimension2D dimension = getGridSize();
                    if (e.getSource() == spacingField) {
                        float spacing = spacingField.getFloat();
                        dimension.height = spacing;
                        dimension.width = spacing;
                    }
                    setGridSize(dimension, eventKey);
                }
            };
            spacingField.addActionListener(spacingListener);

            unitsCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    if (adjustingControls)
                        return;
                    // Maps the selected display string back to a unit; anything that matches none
                    // of the other three options falls back to pixels.
                    UnitConversion.Unit unit = UnitConversion.Unit.PIXELS;
                    if (unitsCombo.getSelectedItem().equals(percentOption))
                        unit = UnitConversion.Unit.PERCENTAGE;
                    else if (unitsCombo.getSelectedItem().equals(inchOption))
                        unit = UnitConversion.Unit.INCHES;
                    else if (unitsCombo.getSelectedItem().equals(centimeterOption))
                        unit = UnitConversion.Unit.CENTIMETERS;
                    setGridUnits(unit);
                }
            });

            snapCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (adjustingControls)
                        return;
                    setAutoAlign(snapCheckBox.isSelected());
                }
            });

        }

        void updateComponents() {
            // Saving the previous value means that, when the outer updateComponents calls this
            // with the flag already set, the flag stays raised until the outer method clears it.
            boolean prevAdjust = adjustingControls;

            adjustingControls = true;
            onRB.setSelected(isGridVisible());
            offRB.setSelected(!isGridVisible());
            colorWell.setColor(getGridColor());
            // Only the width is shown, since the spacing listener always writes the same value to
            // width and height.
            spacingField.setFloat((float)getGridSize().width);
            MeasuredDimension2D gridDim = getGridSize();
            switch (gridDim.getUnits()) {
                case PERCENTAGE:
                    unitsCombo.setSelectedItem(percentOption);
                    break;
                case PIXELS:
                    unitsCombo.setSelectedItem(pixelOption);
                    break;
                case INCHES:
                    unitsCombo.setSelectedItem(inchOption);
                    break;
                // Covers CENTIMETERS and any unit not listed above.
                default:
                    unitsCombo.setSelectedItem(centimeterOption);
            }
            snapCheckBox.setSelected(isAutoalignOn());

            // Reads onRB right after setting it, so the color, spacing, units and snap controls
            // and their labels are enabled only while the grid is visible.
            boolean enabled = onRB.isSelected();
            colorWell.setEnabled(enabled);
            spacingField.setEnabled(enabled);
            unitsCombo.setEnabled(enabled);
            snapCheckBox.setEnabled(enabled);
            colorLabel.setEnabled(enabled);
            spacingLabel.setEnabled(enabled);
            adjustingControls = prevAdjust;
        }
    }
}
