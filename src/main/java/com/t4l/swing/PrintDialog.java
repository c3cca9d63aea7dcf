/*
 * Builds a print-setup dialog whose controls edit a shared print layout and print settings, with a
 * live preview of the result. Clicks and spinner changes go through two listeners that write the
 * new setting, then call updateControls when the setting call asks for it. updateControls reads
 * the state back into every control and redraws the preview. The adjustingControls counter makes
 * the listeners ignore the events that this read-back fires. Printing runs on a new thread after
 * the dialog hides. The body panel can sit in its own window or be embedded elsewhere with a
 * header in place of the footer buttons.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.math.Length;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.plaf.ButtonCluster;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.print.Print.Format;
import com.t4l.print.PrintLayout;
import com.t4l.print.swing.PrintLayoutPreviewPanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.print.PageFormat;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PrintDialog extends AbstractPrintDialog {

  private static final long serialVersionUID = 1L;
  protected PrintLayoutPreviewPanel preview;

  /**
   * Entry in the page chooser: value 0 stands for all pages and value n for document page n-1, and
   * name is the text shown in the list.
   */
  static class PageIndex {

    final int value;
    final String name;

    public PageIndex(int value, String name) {
      this.value = value;
      this.name = name;
    }

    @Override
    public int hashCode() {
      return value;
    }

    @Override
    public boolean equals(Object obj) {
      // Two entries are equal only when both value and name match, which keeps this consistent
      // with hashCode returning value.
      if (!(obj instanceof PageIndex)) {
        return false;
      }
      PageIndex i = (PageIndex) obj;
      return (i.value == value && i.name.equals(name));
    }

    @Override
    public String toString() {
      return name;
    }
  }

  static class PagesComboBox extends JComboBox<PageIndex> implements Localizable {

    private static final long serialVersionUID = 1L;

    public PagesComboBox() {
      updateLocale(null);
    }

    /**
     * The locale argument is ignored; the tooltip is simply looked up again from the current
     * strings.
     */
    public void updateLocale(Locale l) {
      setToolTipText(Strings.Get("PrintDialog.pagesComboBox"));
    }
  }

  protected JPanel controls = new JPanel(new GridBagLayout());
  LocalizedButton cancelButton = new LocalizedButton("PrintDialog.CancelButton");
  protected LocalizedButton printButton = new LocalizedButton(
          "PrintDialog.PrintButton");
  protected LocalizedButton moreOptionsButton = new LocalizedButton(
          "PrintDialog.MoreOptionsButton");
  // Manage layout of the page.
  protected static final Icon fullPageIcon = new ImageIcon(
          Tech4Learning.class.getResource("print/resources/small/dialogPrintPage1.png"));
  protected static final Icon comicBookIcon = new ImageIcon(
          Tech4Learning.class.getResource("print/resources/small/dialogPrintComic6.png"));
  protected static final Icon tentIcon = new ImageIcon(
          Tech4Learning.class.getResource("print/resources/small/dialogPrintTent2.png"));
  protected static final Icon bookletIcon = new ImageIcon(
          Tech4Learning.class.getResource("print/resources/small/dialogPrintCard2.png"));
  protected static final Icon postcardIcon = new ImageIcon(
          Tech4Learning.class.getResource("print/resources/small/dialogPrintComic4.png"));
  protected static final Icon tradingCardIcon = new ImageIcon(Tech4Learning.class.getResource(
          "print/resources/small/dialogPrintCards9.png"));
  protected LocalizedToggleButton fullPage = new LocalizedToggleButton(fullPageIcon);
  protected LocalizedToggleButton comic = new LocalizedToggleButton(comicBookIcon);
  protected LocalizedToggleButton tent = new LocalizedToggleButton(tentIcon);
  protected LocalizedToggleButton booklet = new LocalizedToggleButton(
          bookletIcon);
  protected LocalizedToggleButton postcard = new LocalizedToggleButton(postcardIcon);
  protected LocalizedToggleButton tradingCard = new LocalizedToggleButton(
          tradingCardIcon);
  protected DialogFooter footer = null;
  protected LocalizedLabel orientationLabel = new LocalizedLabel(
          "PrintDialog.OrientationLabel");
  protected LocalizedLabel layoutLabel = new LocalizedLabel(
          "PrintDialog.LayoutLabel");
  protected LocalizedLabel marginsLabel = new LocalizedLabel(
          "PrintDialog.MarginsLabel");
  protected LocalizedLabel paddingLabel = new LocalizedLabel(
          "PrintDialog.PaddingLabel");
  protected LocalizedLabel copiesLabel = new LocalizedLabel(
          "PrintDialog.copiesLabel");
  protected LocalizedCheckBox pageNumberCheckBox = new LocalizedCheckBox(
          "PrintDialog.pageNumbers");
  protected LocalizedCheckBox cardFlippedCheckBox = new LocalizedCheckBox(
          "PrintDialog.cardFlipped");
  protected LocalizedCheckBox repeatCheckBox = new LocalizedCheckBox(
          "PrintDialog.printOptionsRepeat");
  protected LocalizedCheckBox borderCheckBox = new LocalizedCheckBox(
          "PrintDialog.printOptionsBorder");
  protected LocalizedCheckBox hideNamesCheckBox = new LocalizedCheckBox(
          "ExportSubpanel.hideNameCheckBox");
  protected LocalizedRadioButton landscape = new LocalizedRadioButton(
          "PrintDialog.LandscapeButton");
  protected LocalizedRadioButton portrait = new LocalizedRadioButton(
          "PrintDialog.PortraitButton");
  /**
   * Both spinners start at 0.5 inch and range from 0 to 2 inches or 0 to 5 centimetres, stepping
   * 0.25 inch or 0.5 cm, with no preference key.
   */
  protected LengthSpinner margins = createLengthSpinner(0.5, 2.0, 5.0, Length.INCH, null);
  protected LengthSpinner padding = createLengthSpinner(0.5, 2.0, 5.0, Length.INCH, null);
  protected JSpinner copies = new JSpinner(new SpinnerNumberModel());
  protected JToolBar layoutToolbar = new JToolBar();
  protected LocalizedLabel pagesLabel = new LocalizedLabel("PrintDialog.PagesLabel");
  protected JComboBox<PageIndex> pagesComboBox = new PagesComboBox();
  protected LocalizedLabel headerLabel;
  protected JSeparator headerLabelSeparator;
  protected LocalizedLabel layoutOptionsLabel = new LocalizedLabel("PrintDialog.layoutOptions");
  protected PrintDialogMoreLayoutsComboBox layoutOptionsCombo = new PrintDialogMoreLayoutsComboBox();
  private JPanel body;
  /**
   * Counter, not a boolean, so nested updates stay guarded until the outermost one finishes; while
   * it is above zero both listeners return at once.
   */
  private int adjustingControls = 0;
  /**
   * True puts the footer buttons in this dialog's own window; false shows the header instead, for
   * use inside another container.
   */
  protected boolean isStandalone = true;

  private static LengthSpinner createLengthSpinner(double value,
          double inchMax,
          double cmMax,
          Length.Unit defaultUnit,
          String preferenceKey) {
    // Builds per-unit lookup tables so the spinner applies the right minimum, maximum and step for
    // whichever unit it is showing.
    Hashtable<Length.Unit, Length> minTable = new Hashtable<Length.Unit, Length>();
    minTable.put(Length.INCH, new Length(0, Length.INCH));
    minTable.put(Length.CENTIMETER, new Length(0, Length.CENTIMETER));
    Hashtable<Length.Unit, Length> maxTable = new Hashtable<Length.Unit, Length>();
    maxTable.put(Length.INCH, new Length(inchMax, Length.INCH));
    maxTable.put(Length.CENTIMETER, new Length(cmMax, Length.CENTIMETER));
    Hashtable<Length.Unit, Length> stepTable = new Hashtable<Length.Unit, Length>();
    stepTable.put(Length.INCH, new Length(0.25, Length.INCH));
    stepTable.put(Length.CENTIMETER, new Length(0.5, Length.CENTIMETER));
    return new LengthSpinner(value, minTable, maxTable, stepTable,
            defaultUnit, null, preferenceKey);
  }

  protected Paintable[] previewPaintables = null;
  /**
   * Each control is matched by identity against the event source. Each branch yields a flag
   * telling whether the controls must be re-read from the layout.
   */
  protected ActionListener actionListener = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (adjustingControls > 0) {
        return;
      }
      boolean updateControls;

      if (e.getSource() == printButton) {
        // The dialog hides before printing starts, and the print runs on a named thread so the
        // event thread returns at once; the flag is false because nothing on screen needs
        // refreshing.
        setVisible(false);
        Thread printThread = new Thread("print \"" + docEditor.getName() + "\"") {
          @Override
          public void run() {
            doPrint(false);
          }
        };
        printThread.start();
        updateControls = false;
      } else if (e.getSource() == moreOptionsButton) {
        setVisible(false);
        Thread printThread = new Thread("print \"" + docEditor.getName() + "\"") {
          @Override
          public void run() {
            // Same path as the print button, but passes true to doPrint.
            doPrint(true);
          }
        };
        printThread.start();
        updateControls = false;
      } else if (e.getSource() == portrait) {
        updateControls = printLayout.setOrientation(PageFormat.PORTRAIT);
      } else if (e.getSource() == landscape) {
        updateControls = printLayout.setOrientation(PageFormat.LANDSCAPE);
      } else if (e.getSource() == pagesComboBox) {
        // Item 0 is the all-pages entry and maps to -1; item i maps to page i-1, so item 3 selects
        // page 2.
        int i = pagesComboBox.getSelectedIndex();
        if (i == 0) {
          updateControls = setPrintPageIndex(-1);
        } else {
          updateControls = setPrintPageIndex(i - 1);
        }
      } else if (e.getSource() == comic) {
        updateControls = setPrintFormat(Format.COMICBOOK6);
      } else if (e.getSource() == tent) {
        updateControls = setPrintFormat(Format.TABLETENT);
      } else if (e.getSource() == postcard) {
        // The postcard button selects the four-panel comic format, matching its icon.
        updateControls = setPrintFormat(Format.COMICBOOK4);
      } else if (e.getSource() == tradingCard) {
        updateControls = setPrintFormat(Format.TRADINGCARDS);
      } else if (e.getSource() == booklet) {
        updateControls = setPrintFormat(Format.BOOKLET);
      } else if (e.getSource() == fullPage) {
        updateControls = setPrintFormat(Format.NORMAL);
      } else if (e.getSource() == layoutOptionsCombo) {
        updateControls = setPrintFormat((Format) layoutOptionsCombo.getSelectedItem());
      } else if (e.getSource() == pageNumberCheckBox) {
        updateControls = setPrintPageNumbers(pageNumberCheckBox.isSelected());
      } else if (e.getSource() == cardFlippedCheckBox) {
        // The flipped-card choice is kept as a named property on the layout rather than through a
        // setter here.
        updateControls = printLayout.setProperty("t4l.printFlippedCard", cardFlippedCheckBox.isSelected());
      } else if (e.getSource() == hideNamesCheckBox) {
        updateControls = setHidingStudentName(hideNamesCheckBox.isSelected());
      } else if (e.getSource() == borderCheckBox) {
        updateControls = setPrintBorder(borderCheckBox.isSelected());
      } else if (e.getSource() == repeatCheckBox) {
        updateControls = setRepeating(repeatCheckBox.isSelected());
      } else {
        updateControls = false;
      }
      if (updateControls) {
        updateControls();
      }
    }
  };

  ChangeListener changeListener = new ChangeListener() {

    // This method is called when the state of the spinner changes.
    public void stateChanged(ChangeEvent e) {
      // Spinner values set by updateControls also fire here, so the guard stops them from being
      // written back.
      if (adjustingControls > 0) {
        return;
      }
      if (e.getSource() == margins) {
        Length length = (Length) margins.getValue();
        // Converts to printer points at 72 per inch, rounded to nearest: 0.5 inch gives 36.5,
        // truncated to 36; 1.27 cm is also 0.5 inch and gives 36.
        int insetValue = (int) ((length.getValue(Length.INCH) * 72.0) + 0.5);
        // One margin value is applied to all four sides.
        Insets marginInsets = new Insets(insetValue, insetValue, insetValue,
                insetValue);
        printLayout.setInsets(marginInsets);
      } else if (e.getSource() == padding) {
        Length length = (Length) padding.getValue();
        int insetValue = (int) ((length.getValue(Length.INCH) * 72.0) + 0.5);
        printLayout.setInnerPadding(insetValue);
      } else if (e.getSource() == copies) {
        Integer numCopies = (Integer) copies.getValue();
        setNumberOfCopies(numCopies);
      }
      // Runs after any spinner change, even from an unmatched source, so the preview and the other
      // controls follow.
      updateControls();
    }
  };

  public PrintDialog(ApplicationFrame<?> parent,
          DocumentEditor docEditor,
          PrintLayout printLayout) {
    // Convenience form that builds a standalone dialog.
    this(parent, docEditor, printLayout, true);
  }

  public PrintDialog(ApplicationFrame<?> parent,
          DocumentEditor docEditor,
          PrintLayout printLayout,
          boolean isStandalone) {
    super(parent, docEditor, printLayout);
    this.isStandalone = isStandalone;
    // The more-options button goes in one group and print and cancel in the other; printButton is
    // also passed on its own.
    footer = new DialogFooter(new JComponent[]{moreOptionsButton}, new JComponent[]{printButton, cancelButton},
            isStandalone, printButton);
    // initGUI must run before the clicks below, because they rely on the listeners it registers.
    initGUI();
    if (isStandalone) {
      getContentPane().add(getBody());
      // These clicks fire real action events, so the listener sets portrait orientation and the
      // full-page format on the layout as the starting state.
      portrait.doClick();
      fullPage.doClick();
    }
    pack();
    // A null parent component centres the window on the screen.
    setLocationRelativeTo(null);
    footer.setOpaque(false);
    preview.setOpaque(false);
  }

  public void addPrintButtonListener(ActionListener listener) {
    // The added listener runs beside the dialog's own handler, which already hides the dialog and
    // starts printing.
    printButton.addActionListener(listener);
  }

  /**
   * Any preference value other than "cm", including a missing one, falls back to inches. The unit
   * is kept as a client property on both spinners, and updateControls reads it back from margins.
   */
  protected void refreshUnit() {
    Length.Unit unit = Length.INCH;
    String prefUnits = PreferenceManager.roaming.getString("prefPrintUnit", "inch");
    if (prefUnits.equals("cm")) {
      unit = Length.CENTIMETER;
    }
    margins.putClientProperty("unit", unit);
    padding.putClientProperty("unit", unit);
  }

  protected void initGUI() {
    // Keeps the spinners' unit in step when the roaming preference changes while the dialog
    // exists.
    PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if ("prefPrintUnit".equals(evt.getPropertyName())) {
          refreshUnit();
        }
      }
    });
    // Must run before updateControls, which expects the unit client property to be set.
    refreshUnit();
    margins.setColumns(margins.getColumns() + 1);
    padding.setColumns(padding.getColumns() + 1);

    SpinnerNumberModel copiesSpinnerModel = (SpinnerNumberModel) copies.getModel();
    // Copies count from 1 in steps of 1 with no upper bound.
    copiesSpinnerModel.setStepSize(1);
    copiesSpinnerModel.setMinimum(1);
    copiesSpinnerModel.setValue(1);
    ((JSpinner.NumberEditor) copies.getEditor()).getTextField().setColumns(4);

    // The preview is built on the same layout object the controls edit, so layout changes show up
    // in it.
    preview = new PrintLayoutPreviewPanel(printLayout);

    controls.setOpaque(false);
    headerLabel = new LocalizedLabel(getHeader());
    headerLabelSeparator = new JSeparator();
    headerLabelSeparator.setOpaque(false);

    // installControls is overridable, so subclasses can choose which rows appear.
    InspectorGridBagLayout layout = new InspectorGridBagLayout(controls);
    installControls(layout);

    layoutToolbar.add(fullPage);
    layoutToolbar.add(tent);
    layoutToolbar.add(booklet);
    layoutToolbar.add(postcard);
    layoutToolbar.add(comic);
    layoutToolbar.add(tradingCard);
    layoutToolbar.setOpaque(false);
    fullPage.setToolTipText(new LocalizedString.Basic("PrintDialog.fullPageTip"));
    comic.setToolTipText(new LocalizedString.Basic("PrintDialog.comicTip"));
    tent.setToolTipText(new LocalizedString.Basic("PrintDialog.tentTip"));
    postcard.setToolTipText(new LocalizedString.Basic("PrintDialog.postcardTip"));
    tradingCard.setToolTipText(new LocalizedString.Basic("PrintDialog.tradingCardTip"));
    booklet.setToolTipText(new LocalizedString.Basic("PrintDialog.bookletTip"));

    // Make the layout options toolbar fancy and install action listeners.
    ButtonCluster.install(layoutToolbar, new BevelButtonUI(), true);
    // Grouping makes the six layout buttons, and the two orientation buttons, mutually exclusive.
    ButtonGroup group1 = new ButtonGroup();
    group1.add(fullPage);
    group1.add(comic);
    group1.add(tent);
    group1.add(postcard);
    group1.add(tradingCard);
    group1.add(booklet);

    ButtonGroup group2 = new ButtonGroup();
    group2.add(portrait);
    group2.add(landscape);

    portrait.setOpaque(false);
    landscape.setOpaque(false);

    pageNumberCheckBox.setOpaque(false);

    portrait.addActionListener(actionListener);
    landscape.addActionListener(actionListener);
    fullPage.addActionListener(actionListener);
    comic.addActionListener(actionListener);
    tent.addActionListener(actionListener);
    postcard.addActionListener(actionListener);
    tradingCard.addActionListener(actionListener);
    booklet.addActionListener(actionListener);
    padding.addChangeListener(changeListener);
    margins.addChangeListener(changeListener);
    copies.addChangeListener(changeListener);

    printButton.addActionListener(actionListener);
    moreOptionsButton.addActionListener(actionListener);
    pagesComboBox.addActionListener(actionListener);
    pageNumberCheckBox.addActionListener(actionListener);
    cardFlippedCheckBox.addActionListener(actionListener);
    layoutOptionsCombo.addActionListener(actionListener);
    repeatCheckBox.addActionListener(actionListener);
    borderCheckBox.addActionListener(actionListener);
    hideNamesCheckBox.addActionListener(actionListener);


    layoutToolbar.setFloatable(false);

    // Entry 0 is the all-pages item; entries for document pages follow with values starting at 1,
    // which matches the index arithmetic in the action listener.
    pagesComboBox.addItem(new PageIndex(0, Strings.Get("PrintDialog.allPagesItem")));
    if (docEditor != null) {
      for (int page = 0; page < docEditor.getPageCount(); ++page) {
        pagesComboBox.addItem(new PageIndex(page + 1, docEditor.getPageName(page)));
      }
    }

    // Fills the extra layout combo from an overridable list.
    Format[] layoutOptions = getLayoutOptions();
    for (Format f : layoutOptions) {
      layoutOptionsCombo.addItem(f);
    }

    margins.setToolTipText(Strings.getDefaultStrings().get("PrintDialog.marginsTip"));
    padding.setToolTipText(Strings.getDefaultStrings().get("PrintDialog.paddingTip"));
    copies.setToolTipText(Strings.getDefaultStrings().get("PrintDialog.copiesTip"));
    preview.setNavigationControlsVisible(false);
  }

  /**
   * Returns sixteen formats, the seven label formats included; subclasses may override to offer a
   * different set.
   */
  protected Format[] getLayoutOptions() {
    Format[] items = {
      Format.NORMAL,
      Format.TABLETENT,
      Format.GREETINGCARD,
      Format.BOOKLET,
      Format.COMICBOOK4,
      Format.COMICBOOK6,
      Format.THUMBNAILS,
      Format.TRADINGCARDS,
      Format.PROGRAM,
      Format.AVERY74553,
      Format.AVERY74552,
      Format.AVERY74549,
      Format.AVERY5315,
      Format.AVERY5871,
      Format.AVERY4780,
      Format.AVERY8386
    };
    return items;
  }

  /**
   * Rebuilds the page list for the new document. The guard keeps the selection events from
   * removeAllItems and addItem away from the listener, so they don't reset the print page. It then
   * refreshes the preview.
   */
  @Override
  public void setDocumentEditor(DocumentEditor docEditor) {
    super.setDocumentEditor(docEditor);
    ++adjustingControls;
    pagesComboBox.removeAllItems();
    pagesComboBox.addItem(new PageIndex(0, Strings.Get("PrintDialog.allPagesItem")));

    if (docEditor != null) {
      for (int page = 0; page < docEditor.getPageCount(); ++page) {
        pagesComboBox.addItem(new PageIndex(page + 1, docEditor.getPageName(page)));
      }
    }
    updatePreview();
    --adjustingControls;
  }

  /**
   * The panel is built once and reused. Visibility is re-applied on every call: the header and
   * separator show only when embedded, the footer only when standalone.
   */
  public JPanel getBody() {
    if (body == null) {
      body = new JPanel(new GridBagLayout());
      body.setOpaque(false);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.fill = GridBagConstraints.BOTH;
      c.gridwidth = GridBagConstraints.REMAINDER;
      // The header gets 10-pixel padding, the separator none, and the preview and controls 8
      // pixels. The footer keeps those 8 pixels but fills only horizontally.
      c.insets = new Insets(10, 10, 10, 10);
      body.add(headerLabel, c);
      c.gridy++;
      c.insets = new Insets(0, 0, 0, 0);
      body.add(headerLabelSeparator, c);
      c.gridy++;
      c.insets = new Insets(8, 8, 8, 8);
      body.add(preview, c);
      c.gridy++;
      body.add(controls, c);
      c.gridy++;
      c.gridx = 0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      body.add(footer, c);
    }
    headerLabel.setVisible(!isStandalone);
    headerLabelSeparator.setVisible(!isStandalone);
    footer.setVisible(isStandalone);
    return body;
  }

  /**
   * Needs getBody to have run first, since body is created there. The button shows only while the
   * body panel is on screen.
   */
  public JComponent getMoreOptionsControl() {
    body.addHierarchyListener(new HierarchyListener() {

      public void hierarchyChanged(HierarchyEvent e) {
        moreOptionsButton.setVisible(body.isShowing());
      }
    });
    return moreOptionsButton;
  }

  /**
   * Empty by default; subclasses supply the header text shown when the body is embedded.
   */
  protected LocalizedString getHeader() {
    return new LocalizedString.Basic("");
  }

  protected void installControls(InspectorGridBagLayout layout) {
    layout.clear();
    // Orientation puts two radio buttons in one row. The check-box rows span two columns.
    layout.addRow(orientationLabel, new JComponent[]{landscape, portrait});
    layout.addRow(pagesLabel, pagesComboBox, false);
    layout.addRow(layoutLabel, layoutToolbar, false);
    layout.addRow(marginsLabel, margins, false);
    layout.addRow(paddingLabel, padding, false);
    layout.addRow(copiesLabel, copies, false);
    layout.addRow(pageNumberCheckBox, 2, false);
    layout.addRow(cardFlippedCheckBox, 2, false);
  }

  /**
   * Pushes the layout's state into every control. The guard stops setSelectedIndex and setValue
   * from re-entering the listeners, and the finally block makes sure it is released even on an
   * exception.
   */
  protected void updateControls() {
    ++adjustingControls;
    try {
      portrait.setSelected(printLayout.getOrientation() == PageFormat.PORTRAIT);
      landscape.setSelected(printLayout.getOrientation() == PageFormat.LANDSCAPE);

      if (getPrintPageIndex() == -1) {
        pagesComboBox.setSelectedIndex(0);
      } else {
        pagesComboBox.setSelectedIndex(getPrintPageIndex() + 1);
      }

      // Only the 5315 label format in landscape shows the flipped-card option, and in that case
      // the page-number box is hidden.
      boolean showingFlippableCardFormat = (getPrintFormat() == Print.Format.AVERY5315
              && printLayout.getOrientation() == PageFormat.LANDSCAPE);
      pageNumberCheckBox.setVisible(!showingFlippableCardFormat);
      cardFlippedCheckBox.setVisible(showingFlippableCardFormat);

      comic.setSelected(getPrintFormat().equals(Print.Format.COMICBOOK6));
      tent.setSelected(getPrintFormat().equals(Print.Format.TABLETENT));
      postcard.setSelected(getPrintFormat().equals(Print.Format.COMICBOOK4));
      tradingCard.setSelected(getPrintFormat().equals(Print.Format.TRADINGCARDS));
      booklet.setSelected(getPrintFormat().equals(Print.Format.BOOKLET));
      fullPage.setSelected(getPrintFormat().equals(Print.Format.NORMAL));
      layoutOptionsCombo.setSelectedItem(getPrintFormat());
      // Padding only matters with more than one tile per page and a non-label format: a 2 by 3
      // layout gives 6 and enables it, while 1 by 1 disables it.
      padding.setEnabled(printLayout.getColumns() * printLayout.getRows() > 1 && getPrintFormatSupportsMarginsAndPadding(getPrintFormat()));
      margins.setEnabled(getPrintFormatSupportsMarginsAndPadding(getPrintFormat()));
      borderCheckBox.setSelected(isPrintBorder());
      hideNamesCheckBox.setSelected(isHidingStudentName());
      pageNumberCheckBox.setSelected(isPrintPageNumbers());
      updatePreview();

      Length.Unit unit = (Length.Unit) margins.getClientProperty("unit");

      // Converts layout points back to spinner units: 36 points is 0.5 inch, or 36 / 28.34, about
      // 1.27 cm.
      double divisor = 72.0; // inch
      if (unit.equals(Length.CENTIMETER)) {
        divisor = 28.34; // centimeter
      }

      // Transform the insets using that unit of measurement, and set the
      // spinners value.
      Insets insets = printLayout.getInsets();
      Length oldMargins = (Length) margins.getValue();
      Length newMargins = new Length(insets.top / divisor, unit);
      // The spinner keeps whatever unit it was already showing.
      newMargins.setUnit(oldMargins.getUnit());
      margins.setValue(newMargins);

      int innerPadding = printLayout.getInnerPadding();
      Length oldPadding = (Length) padding.getValue();
      Length newPadding = new Length(innerPadding / divisor, unit);
      newPadding.setUnit(oldPadding.getUnit());
      padding.setValue(newPadding);

    } finally {
      --adjustingControls;
    }
  }

  private boolean getPrintFormatSupportsMarginsAndPadding(Format format) {
    // Returns false for the seven fixed label formats and true for any other, null included.
    return (format != Print.Format.AVERY5315
            && format != Print.Format.AVERY5871
            && format != Print.Format.AVERY74549
            && format != Print.Format.AVERY74552
            && format != Print.Format.AVERY74553
            && format != Print.Format.AVERY4780
            && format != Print.Format.AVERY8386);
  }

  protected void updatePreview() {
    // When no project tiles are produced, demo tiles fill the preview instead, one per grid cell,
    // so a 2 by 3 layout shows 6.
    Paintable[] allPaintables = createPaintables(getProjectTilesPerPage(), preview);
    if (allPaintables == null) {
      allPaintables = createDemoTiles(printLayout.getColumns() * printLayout.getRows());
    }
    preview.setPaintables(allPaintables);
    preview.getNavigationPanel().updatePageLabelText();
    preview.getNavigationPanel().getNextButton().setToolTipText(Strings.Get("PixiePrintDialog.nextPageButtonTip"));
    preview.getNavigationPanel().getPrevButton().setToolTipText(Strings.Get("PixiePrintDialog.prevPageButtonTip"));
    // The last argument is true whenever the portrait button is not on screen, as in embedded use
    // before it is shown.
    updateLayout(printLayout, getPrintFormat(), docEditor, !portrait.isShowing());
  }
}
