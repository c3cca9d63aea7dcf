/*
 * Edits the size and orientation of a master-page canvas from inspector controls. updateComponents
 * reads the canvas size, converts preset sizes to the canvas's units at a fixed 72 dpi, and fills
 * the units box, the page-size box and the two spinners. While it does this, the adjusting counter
 * is raised so the listeners ignore those programmatic changes. Toggle-button and combo-box events
 * go through actionListener, which swaps width and height or applies a preset through
 * setDimensions. Spinner edits go through changeListener, which queues the size and lets a Swing
 * timer apply it once input has settled. Presets come from roaming preferences, optionally
 * followed by built-in sizes, and are all stored in pixels.
 */
package com.t4l.wb.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBCanvasDimensionEditor extends CanvasDimensionsEditor {
    /**
     * Both icons are created once, when the class loads, from images found relative to the
     * WebBlender class.
     */
    protected static final Icon portraitIcon = new ImageIcon(ImageUtilities.createBufferedImage(WebBlender.class
            .getResource("resources/orientationPortrait.png")));
    protected static final Icon landscapeIcon = new ImageIcon(ImageUtilities.createBufferedImage(WebBlender.class
            .getResource("resources/orientationLandscape.png")));

    /**
     * When true, the spinner row and the units controls are shown only while the last entry of the
     * dimensions box is selected; the preference defaults to true.
     */
    protected boolean hidePageDimensions = PreferenceManager.roaming.getBoolean("hidePageDimensions", true);
    LocalizedLabel dimensionLabel = new LocalizedLabel("canvas.editor.dimensions");
    LocalizedLabel orientationLabel = new LocalizedLabel("canvas.editor.orientation");
    LocalizedComboBox unitsComboBox = new LocalizedComboBox();
    LocalizedLabel unitsLabel = new LocalizedLabel("canvas.editor.units");
    LocalizedComboBox dimensionsComboBox = new LocalizedComboBox();
    /**
     * updateComponents replaces these 0 to 1000 models with models bounded by getMinSize and
     * getMaxSize converted to the canvas units.
     */
    LocalizedSpinner width = new LocalizedSpinner(new SpinnerNumberModel(0, 0, 1000, 1), "canvas.editor.widthTip");
    LocalizedSpinner height = new LocalizedSpinner(new SpinnerNumberModel(0, 0, 1000, 1), "canvas.editor.heightTip");

    LocalizedToggleButton landscape = new LocalizedToggleButton(
            new LocalizedString.Basic("canvas.editor.landscape"), landscapeIcon);
    LocalizedToggleButton portrait = new LocalizedToggleButton(new LocalizedString.Basic("canvas.editor.portrait"),
            portraitIcon);
    JToolBar orientationToolbar = new JToolBar();
    /** Greater than zero while the components are being updated programmatically. */
    private int adjusting = 0;
    /**
     * Holds the width and height spinners side by side; updateComponents copies its visibility to
     * unitsLabel and unitsComboBox.
     */
    private final JPanel row = new JPanel(new GridBagLayout());
    /**
     * Passed to every setDimensions call in this class and not reassigned here.
     */
    ResizeCanvasAction.Type resizeType = ResizeCanvasAction.Type.MOVE;

    public WBCanvasDimensionEditor(ApplicationFrame appFrame) {
        super(appFrame);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        row.add(width, constraints);
        // The same constraints are reused with gridx advanced, so height sits right of width and
        // both stretch horizontally.
        constraints.gridx++;
        row.add(height, constraints);

        dimensionsComboBox.setToolTipText(new LocalizedString.Basic("canvas.editor.dimensionsTip"));
        unitsComboBox.setToolTipText(new LocalizedString.Basic("canvas.editor.unitsTip"));

        orientationToolbar.setFloatable(false);
        orientationToolbar.add(landscape);
        orientationToolbar.add(portrait);
        // Each listener checks the adjusting counter, so registering them before any update is
        // harmless.
        landscape.addActionListener(actionListener);
        portrait.addActionListener(actionListener);

        dimensionsComboBox.addActionListener(actionListener);
        unitsComboBox.addActionListener(actionListener);
        width.addChangeListener(changeListener);
        height.addChangeListener(changeListener);
        installEventKeyListeners(width);
        installEventKeyListeners(height);
    }

    @Override
    public boolean acceptsObject(DocumentNode obj) {
        // The cast requires the frame to be a WebBlenderFrame. The object is accepted only if it
        // is one of the three master pages by identity, and then only if the superclass also
        // accepts it.
        WebBlenderFrame wbf = (WebBlenderFrame) appFrame;
        if (wbf.getBackgroundMasterPage() != obj && wbf.getForegroundMasterPage() != obj
                && wbf.getContentsMasterPage() != obj) {
            return false;
        }
        return super.acceptsObject(obj);
    }

    /**
     * Resource key for the resize dialog title.
     */
    protected String getDialogTitleKey() {
        return "WebBlender.resize.dialog.title";
    }


    /**
     * Resource key for the resize-only option text.
     */
    protected String getResizeOnlyKey() {
        return "WebBlender.resize.resizeOnly";
    }





    /**
     * Every branch runs with adjusting raised, and the finally block lowers it again. Without the
     * finally, an exception would leave the guard stuck and silence both listeners.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            if (adjusting > 0) {
                return;
            }
            adjusting++;
            try {
                MeasuredDimension2D size = getDimensions();
                // Landscape pressed on a taller-than-wide canvas swaps the sides, so 612 x 792
                // becomes 792 x 612.
                if (event.getSource() == landscape && size.getHeight() > size.getWidth()) {
                    double oldWidth = size.getWidth();
                    double oldHeight = size.getHeight();
                    size.setWidth(oldHeight);
                    size.setHeight(oldWidth);
                    setDimensions(size, resizeType, 4, dpi, null);
                } else if (event.getSource() == portrait && size.getHeight() < size.getWidth()) {
                    double oldWidth = size.getWidth();
                    double oldHeight = size.getHeight();
                    size.setWidth(oldHeight);
                    size.setHeight(oldWidth);
                    setDimensions(size, resizeType, 4, dpi, null);
                } else if (event.getSource() == portrait || event.getSource() == landscape) {
                    updateOrientationComponents();
                } else if (event.getSource() == dimensionsComboBox) {
                    int index = dimensionsComboBox.getSelectedIndex();
                    // Index pageSizes.length is the entry updateComponents appends after the
                    // presets, the custom entry. Choosing it only reveals the manual controls and
                    // does not resize anything.
                    if (index == pageSizes.length) {
                        row.setVisible(true);
                        unitsLabel.setVisible(true);
                        unitsComboBox.setVisible(true);
                    } else if (index != -1) {
                        // The preset is cloned before setUnits and the setters change it, because
                        // pageSizes is reused to build the box labels.
                        MeasuredDimension2D newSize = (MeasuredDimension2D) pageSizes[index].size.clone();
                        // we want the page size to match whatever units the
                        // canvas is already using.
                        newSize.setUnits(size.getUnits(), dpi);

                        // keep the canvas's current orientation.
                        double oldWidth = size.getWidth();
                        double oldHeight = size.getHeight();
                        // Square counts as portrait here. For example, a 768 x 1024 canvas given
                        // US Letter (792 x 612 px) gets max 792 and min 612, so the result is 612
                        // wide and 792 high.
                        boolean isLandscape = (oldWidth > oldHeight);
                        double max = Math.max(newSize.getWidth(), newSize.getHeight());
                        double min = Math.min(newSize.getWidth(), newSize.getHeight());
                        if (isLandscape) {
                            newSize.setWidth(max);
                            newSize.setHeight(min);
                        } else {
                            newSize.setHeight(max);
                            newSize.setWidth(min);
                        }
                        setDimensions(newSize, resizeType, 4, dpi, null);
                    }
                } else if (event.getSource() == unitsComboBox) {
                    int index = unitsComboBox.getSelectedIndex();
                    if (index != -1) {
                        // Switches the canvas to the chosen unit and keeps the manual controls
                        // visible so editing can continue.
                        setUnits(units[index], dpi, true, true);
                        row.setVisible(true);
                        unitsLabel.setVisible(true);
                        unitsComboBox.setVisible(true);
                    }
                }
            } finally {
                adjusting--;
            }
        }
    };
    /**
     * Debounces spinner edits: each change replaces pendingSize and refreshes pendingSizeStamp, so
     * a burst of changes applies only the last size.
     */
    ChangeListener changeListener = new ChangeListener() {
        MeasuredDimension2D pendingSize = null;
        long pendingSizeStamp = -1;

        // The timer's initial delay stays 100 ms. On each tick it applies the pending size only
        // once more than 250 ms have passed since the last change, then stops. When not editing,
        // ticks at 100 and 200 ms do nothing and the tick near 300 ms applies the size.
        Timer delayedTrigger = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                long now = System.currentTimeMillis();
                if ((now - pendingSizeStamp) > 250) {
                    if (pendingSize != null) {
                        setDimensions(pendingSize, resizeType, 4, dpi, null);
                        pendingSize = null;
                    }
                    delayedTrigger.stop();
                }
            }
        });

        private void setPendingSize(MeasuredDimension2D size) {
            pendingSize = size;
            pendingSizeStamp = System.currentTimeMillis();
            // The casts rely on the spinners using NumberEditor, which updateComponents installs.
            JTextField widthField = ((JSpinner.NumberEditor) width.getEditor()).getTextField();
            JTextField heightField = ((JSpinner.NumberEditor) height.getEditor()).getTextField();
            boolean editing = widthField.hasFocus() || heightField.hasFocus();
            // While a spinner's text field has focus, later ticks are spaced 1500 ms apart, so the
            // size is not applied in the middle of typing.
            delayedTrigger.setDelay(editing ? 1500 : 100);
            // If the timer is already running, start leaves it running, and the refreshed stamp
            // postpones the apply.
            delayedTrigger.start();
        }

        public void stateChanged(ChangeEvent event) {
            if (adjusting > 0) {
                return;
            }
            adjusting++;
            try {
                // Builds the size in the units picked in the units box. With no selection the
                // index is -1 and the canvas's own units are used instead.
                int unitsIndex = unitsComboBox.getSelectedIndex();
                UnitConversion.Unit sizeUnits = unitsIndex != -1 ? units[unitsIndex] : getVisualCanvas().getUnits();
                // Values are read through Number because the model can hold Integer values (the
                // initial models) or Double values (the models updateComponents installs).
                MeasuredDimension2D size = new MeasuredDimension2D(((Number) width.getValue()).doubleValue(),
                        ((Number) height.getValue()).doubleValue(), sizeUnits);
                setPendingSize(size);
            } finally {
                adjusting--;
            }
        }
    };

    /**
     * The rows and their order are the same as in addToInspector, and null marks an empty cell.
     */
    public JComponent[][] getComponents() {
        return new JComponent[][] { { orientationLabel, orientationToolbar }, { dimensionLabel, dimensionsComboBox },
                { null, row }, { unitsLabel, unitsComboBox, null } };
    }

    @Override
    public boolean addToInspector(InspectorLayout layout) {
        layout.addRow(orientationLabel, orientationToolbar, false);
        layout.addRow(dimensionLabel, dimensionsComboBox, true);
        layout.addRow(null, row, false);
        layout.addRow(unitsLabel, unitsComboBox, false);
        // Adds the same four rows as getComponents, orientation first, and reports that it added
        // them.
        return true;
    }


    /**
     * Used for every unit conversion in this class and never changed here.
     */
    int dpi = 72;

    /**
     * Presets are loaded once per editor, during field initialization, so later preference changes
     * are not picked up.
     */
    PageSize[] pageSizes = loadPageSizes();

    /**
     * Reads customPageSize0, customPageSize1 and so on, and stops at the first missing name. With
     * entries 0, 1 and 3, only 0 and 1 are read. An entry with a missing or non-positive width or
     * height (default -1) is reported and skipped, but the counter still advances.
     */
    protected PageSize[] loadPageSizes() {
        Vector sizes = new Vector();
        int ctr = 0;
        String name;
        while ((name = PreferenceManager.roaming.getString("customPageSize" + ctr + ".name", null)) != null) {
            double width = PreferenceManager.roaming.getDouble("customPageSize" + ctr + ".width", -1);
            double height = PreferenceManager.roaming.getDouble("customPageSize" + ctr + ".height", -1);
            if (width > 0 && height > 0) {
                sizes.add(new PageSize(width, height, name));
            } else {
                System.err.println("ignore page size \""
                        + name
                        + "\" because the width and height were not correctly defined.  (width=\""
                        + PreferenceManager.roaming.getString(
                                "customPageSize" + ctr + ".width", null)
                        + "\" height=\""
                        + PreferenceManager.roaming.getString(
                                "customPageSize" + ctr + ".height", null)
                        + "\")");
            }
            ctr++;
        }

        // Built-in sizes follow the custom ones and are in pixels at 72 dpi, so US Letter's 792 x
        // 612 is 11 x 8.5 inches.
        if (PreferenceManager.roaming.getBoolean("includeDefaultPageSizes", true)) {
            // generic display size
            sizes.add(new PageSize(1024, 768, "canvas.editor.format.standard"));
            // wide screen
            sizes.add(new PageSize(1280, 800, "canvas.editor.format.widescreen"));
            // netbook and subnotebook
            sizes.add(new PageSize(1024, 600, "canvas.editor.format.netbook"));
            //close to iphone resolution
            sizes.add(new PageSize(480, 320, "canvas.editor.format.mobile"));
            // US Letter
            sizes.add(new PageSize(792, 612, "canvas.editor.format.usletter"));
            // a4
            sizes.add(new PageSize(841.68, 595.4399999999999, "canvas.editor.format.a4"));
        }
        // The raw Vector is copied into a typed array, whose indices line up with the dimensions
        // box entries.
        return (PageSize[]) (PageSize[]) sizes.toArray(new PageSize[0]);
    }

    /**
     * A preset whose size is stored in pixels and whose name is a localization key, resolved each
     * time the labels are built.
     */
    static class PageSize {
        MeasuredDimension2D size;
        LocalizedString.Basic name;

        public PageSize(double width, double height, String keyName) {
            size = new MeasuredDimension2D(width, height, UnitConversion.Unit.PIXELS);
            name = new LocalizedString.Basic(keyName);
        }
    }

    /**
     * Label for the entry that shows or selects a size not matching any preset.
     */
    LocalizedString.Basic customKey = new LocalizedString.Basic("canvas.editor.format.custom");



    /**
     * Order matches the items added to unitsComboBox, so a box index maps straight to this array
     * in both listeners.
     */
    private final UnitConversion.Unit units[] = { UnitConversion.Unit.INCHES, UnitConversion.Unit.CENTIMETERS,
            UnitConversion.Unit.PIXELS };


    /**
     * Rounds to one decimal and drops a trailing zero, so 8.5 prints as "8.5" and 11.0 as "11".
     */
    private static DecimalFormat labelFormat = new DecimalFormat("######.#");

    /**
     * Rebuilds all controls from the canvas and does nothing when no canvas is present.
     */
    public void updateComponents() {
        VisualCanvas canvas = getVisualCanvas();
        if (canvas == null) {
            return;
        }
        adjusting++;
        try {
            MeasuredDimension2D canvasSize = canvas.getDimension2D();
            // Expresses the size in the canvas's own units so the spinners and labels match it.
            canvasSize.setUnits(canvas.getUnits(), dpi);

            boolean isLandscape = canvasSize.getWidth() > canvasSize.getHeight();

            unitsComboBox.removeAllItems();
            boolean found = false;
            int i;
            for (i = 0; i < units.length; i++) {
                unitsComboBox.addItem(UnitConversion.global.getAbbreviatedUnitsName(units[i]));
                if (units[i] == canvasSize.getUnits()) {
                    unitsComboBox.setSelectedIndex(i);
                    found = true;
                }
            }
            // An unlisted unit leaves the units box unselected. Percentage canvases are then
            // switched to pixels, although this pass still shows the percentage values.
            if (!found) {
                unitsComboBox.setSelectedIndex(-1);

                if (canvasSize.getUnits() == UnitConversion.Unit.PERCENTAGE) {
                    VisualCanvas[] canvases = getVisualCanvases();
                    for (i = 0; i < canvases.length; i++) {
                        if (canvases[i].getUnits() == UnitConversion.Unit.PERCENTAGE) {
                            canvases[i].setUnits(UnitConversion.Unit.PIXELS);
                        }
                    }
                }
            }

            found = false;
            dimensionsComboBox.removeAllItems();
            // Matching compares the shorter and longer sides, so a preset matches in either
            // orientation. For example, a 612 x 792 px canvas matches US Letter, and the .0001
            // tolerance absorbs conversion rounding.
            double myMin = Math.min(canvasSize.getWidth(), canvasSize.getHeight());
            double myMax = Math.max(canvasSize.getWidth(), canvasSize.getHeight());

            for (i = 0; i < pageSizes.length; i++) {
                MeasuredDimension2D newCopy = (MeasuredDimension2D) pageSizes[i].size.clone();

                // canvas units would be a better match for finding an existing
                // size if possible.
                newCopy.setUnits(canvasSize.getUnits(), dpi);
                double optionMin = Math.min(newCopy.getWidth(), newCopy.getHeight());
                double optionMax = Math.max(newCopy.getWidth(), newCopy.getHeight());
                String size;
                // Each label lists the preset's sides in the canvas's current orientation.
                if (isLandscape) {
                    size = labelFormat.format(optionMax) + " x " + labelFormat.format(optionMin);
                } else {
                    size = labelFormat.format(optionMin) + " x " + labelFormat.format(optionMax);
                }

                String text = pageSizes[i].name.getLocalizedText() + " " + '(' + size + ')';
                dimensionsComboBox.addItem(text);
                if (Math.abs(optionMax - myMax) < .0001 && Math.abs(optionMin - myMin) < .0001) {
                    dimensionsComboBox.setSelectedIndex(i);
                    found = true;
                }

            }
            // With no match, the canvas's own size is appended and selected at index
            // pageSizes.length, which actionListener treats as custom. With a match and hidden
            // dimensions, a bare custom entry is added so the manual controls can still be
            // reached. With a match and shown dimensions, no custom entry is added.
            if (!found) {
                String size = labelFormat.format(canvasSize.getWidth()) + " x "
                        + labelFormat.format(canvasSize.getHeight());
                String text = customKey.getLocalizedText() + " " + '(' + size + ')';
                dimensionsComboBox.addItem(text);
                dimensionsComboBox.setSelectedIndex(dimensionsComboBox.getItemCount() - 1);
            } else if (hidePageDimensions) {
                dimensionsComboBox.addItem(customKey.getLocalizedText());
            }
            Dimension preferred = dimensionsComboBox.getPreferredSize();
            // A preferred width of 10 stops long preset labels from setting the inspector's width.
            preferred.width = 10;
            dimensionsComboBox.setPreferredSize(preferred);
            if (hidePageDimensions) {
                // Shows the manual controls only while the last entry, the custom one, is
                // selected.
                row.setVisible(dimensionsComboBox.getSelectedIndex() == dimensionsComboBox.getItemCount() - 1);
            } else {
                row.setVisible(true);
            }
            unitsLabel.setVisible(row.isVisible());
            unitsComboBox.setVisible(row.isVisible());


            // Limits come from the superclass in pixels. The current size is clamped because
            // SpinnerNumberModel throws IllegalArgumentException when its value lies outside its
            // bounds.
            double min = UnitConversion.convert(getMinSize(), UnitConversion.Unit.PIXELS, canvasSize.getUnits(), dpi);
            double max = UnitConversion.convert(getMaxSize(), UnitConversion.Unit.PIXELS, canvasSize.getUnits(), dpi);

            //make sure the current size is within the spinner bounds
            double widthValue = Math.min(Math.max(canvasSize.getWidth(), min), max);
            double heightValue = Math.min(Math.max(canvasSize.getHeight(), min), max);

            width.setModel(new SpinnerNumberModel(widthValue, min, max, 1));
            height.setModel(new SpinnerNumberModel(heightValue, min, max, 1));
            // setModel replaced the editors, so number editors with up to two decimals are
            // installed again.
            width.setEditor(new JSpinner.NumberEditor(width, "######.##"));
            height.setEditor(new JSpinner.NumberEditor(height, "######.##"));
            updateOrientationComponents();
        } finally {
            adjusting--;
        }
    }

    /**
     * Selects each toggle from the canvas's actual shape. A square canvas selects neither.
     */
    private void updateOrientationComponents() {
        VisualCanvas canvas = getVisualCanvas();
        if (canvas == null) {
            return;
        }
        adjusting++;
        try {
            MeasuredDimension2D canvasSize = canvas.getDimension2D();
            canvasSize.setUnits(canvas.getUnits(), dpi);

            boolean isLandscape = canvasSize.getWidth() > canvasSize.getHeight();
            boolean isPortrait = canvasSize.getWidth() < canvasSize.getHeight();
            landscape.setSelected(isLandscape);
            portrait.setSelected(isPortrait);
        } finally {
            adjusting--;
        }
    }


    public void updateEditorLocale(Locale locale) {
        super.updateEditorLocale(locale);

        // regenerate the global units now that we are in a new locale.
        UnitConversion.global = new UnitConversion(locale);
        updateComponents();

    }

    public boolean isPreservingSelection() {
        return true;
    }



}
