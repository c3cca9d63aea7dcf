/*
 * Offers a row of preset-size buttons plus an optional custom-size form, and reports the chosen
 * size in pixels to registered action listeners. Each preset button carries fixed pixel dimensions
 * that it copies into documentWidth and documentHeight on click. The custom form converts the
 * spinner values from the selected unit back to pixels at 72 before storing them. The stored pixel
 * size is the one source the display is built from: updateControls rewrites the spinners from it,
 * and the adjustingControls flag keeps those programmatic writes from feeding back into the
 * spinner listener. Subclasses supply the default sizes, the button text keys, whether the custom
 * form shows, and an optional component placed on a second row.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.geom.RectangularTransform;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.location.FileLocation;
import com.t4l.math.MathG;
import com.t4l.math.UnitConversion;
import com.t4l.math.UnitConversion.Unit;
import com.t4l.plaf.windows.RoundedXPButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class NewDocumentSubpanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Field initializers run before any subclass constructor, so getDefaultDocumentWidth,
	 * getDefaultDocumentHeight and the key getters are called before subclass state exists and
	 * must return values that need none.
	 */
	protected int documentWidth = getDefaultDocumentWidth();
	protected int documentHeight = getDefaultDocumentHeight();
	/**
	 * Landscape uses the defaults as given; the portrait button below passes them swapped, so a
	 * subclass with a wide default also gets a tall variant.
	 */
	protected AbstractButton landscapeButton = createButton(getLandscapeButtonKey(),
			getDefaultDocumentWidth(),
			getDefaultDocumentHeight(),
			getUseFrameBorder(),
			1,
			1);
	protected AbstractButton portraitButton = createButton(
			getPortraitButtonKey(),
			getDefaultDocumentHeight(),
			getDefaultDocumentWidth(),
			getUseFrameBorder(),
			1,
			1);
	/**
	 * These presets use fixed pixel sizes, the widescreen pair being 1280 by 720 and its swapped
	 * form; a click stores exactly these numbers and bypasses the unit spinners.
	 */
	protected AbstractButton
			widescreenButton = createButton(getWidescreenButtonKey(),
			1280,
			720,
			getUseFrameBorder(),
			1,
			1);
	protected AbstractButton widescreenPortraitButton = createButton(
			getWidescreenPortraitButtonKey(),
			720,
			1280,
			getUseFrameBorder(),
			1,
			1);
	protected AbstractButton letterButton = createButton("ProjectMenu.newDocument.createLetter", 612, 792, getUseFrameBorder(), 1, 1);
	protected AbstractButton a4Button = createButton("ProjectMenu.newDocument.createA4", 595, 841, getUseFrameBorder(), 1, 1);
	protected AbstractButton createCustomButton = new LocalizedButton("ProjectMenu.newDocument.createButton");
	/**
	 * Spinner bounds start in pixels from CanvasDimensionsEditor and are rebuilt in the chosen
	 * unit whenever the units combo box changes.
	 */
	protected LocalizedSpinner widthSpinner = new LocalizedSpinner(new SpinnerNumberModel(getDefaultDocumentWidth(), CanvasDimensionsEditor.getMinSize(), CanvasDimensionsEditor.getMaxSize(), 1.0), "ProjectMenu.newDocument.widthSpinnerTip");
	protected LocalizedSpinner heightSpinner = new LocalizedSpinner(new SpinnerNumberModel(getDefaultDocumentHeight(), CanvasDimensionsEditor.getMinSize(), CanvasDimensionsEditor.getMaxSize(), 1.0), "ProjectMenu.newDocument.heightSpinnerTip");
	protected LocalizedComboBox unitsComboBox = new LocalizedComboBox("ProjectMenu.newDocument.unitComboBoxTip");
	protected JPanel customPanel = new JPanel(new GridBagLayout());
	/**
	 * True only while updateControls is writing spinner values, so the spinner listener can skip
	 * those echoes.
	 */
	protected boolean adjustingControls = false;
	private ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();
	
	/**
	 * Order matters: listeners and combo items must exist before layout, and updateControls runs
	 * last so the spinners show the default size in the selected unit.
	 */
	protected NewDocumentSubpanel() {
		super(new GridBagLayout());
		setOpaque(false);
		initializeComponents();
		layoutGUI();
		updateControls();
	}
	
	protected void initializeComponents() {
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls)
					return;
				// Both spinners are read in the displayed unit and converted to pixels, but only
				// the side whose spinner fired is stored; the cast truncates, so 99.9 pixels
				// stores 99.
				MeasuredDimension2D d = new MeasuredDimension2D(((Number) widthSpinner.getValue()).doubleValue(), ((Number) heightSpinner.getValue()).doubleValue(), getUnit());
				d.setUnits(Unit.PIXELS, 72);
				if (e.getSource() == widthSpinner) {
					documentWidth = (int) d.getWidth();
				} else if (e.getSource() == heightSpinner) {
					documentHeight = (int) d.getHeight();
				}
				// Re-deriving the spinners from the stored integers snaps the display to whole
				// pixels, and the adjustingControls flag stops this from recursing.
				updateControls();
			}
		};
		widthSpinner.addChangeListener(changeListener);
		heightSpinner.addChangeListener(changeListener);
		unitsComboBox.addActionListener(new ActionListener() {
			// Remembers the unit the spinners were showing before this selection, because getUnit
			// already returns the new one when the event arrives.
			Unit lastUnit = Unit.PIXELS;
			public void actionPerformed(ActionEvent e) {
				MeasuredDimension2D d = new MeasuredDimension2D(((Number) widthSpinner.getValue()).doubleValue(), ((Number) heightSpinner.getValue()).doubleValue(), lastUnit);
				Unit newUnits = getUnit();
				d.setUnits(newUnits, 72);
				lastUnit = newUnits;
				// Limits are kept in pixels and converted to the new unit, so the allowed range
				// covers the same pixel span after each switch.
				double min = UnitConversion.convert(CanvasDimensionsEditor.getMinSize(), Unit.PIXELS, d.getUnits(), 72.0);
				double max = UnitConversion.convert(CanvasDimensionsEditor.getMaxSize(), Unit.PIXELS, d.getUnits(), 72.0);
				// Fresh models are built with the converted values because the old models' bounds
				// were in the previous unit.
				widthSpinner.setModel(new SpinnerNumberModel(d.getWidth(), min, max, 1));
				heightSpinner.setModel(new SpinnerNumberModel(d.getHeight(), min, max, 1));
			}
		});
		createCustomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MeasuredDimension2D d = new MeasuredDimension2D(((Number) widthSpinner.getValue()).doubleValue(), ((Number) heightSpinner.getValue()).doubleValue(), getUnit());
				d.setUnits(Unit.PIXELS, 72);
				// Values below 1 pixel are raised to 1, then adding 0.5 before the cast rounds to
				// nearest: 0.4 becomes 1 and 612.6 becomes 613.
				documentWidth = (int) (Math.max(1.0, d.getWidth()) + 0.5);
				documentHeight = (int) (Math.max(1.0, d.getHeight()) + 0.5);
				fireActionListeners();
			}
		});
		
		customPanel.setOpaque(false);
		
		// The insertion order fixes the indices that getUnit maps: 0 for pixels, 1 for inches, 2
		// for centimeters.
		unitsComboBox.addItem("pixelsAbbreviated");
		unitsComboBox.addItem("inchesAbbreviated");
		unitsComboBox.addItem("centimetersAbbreviated");		
	}
	
	/**
	 * Subclasses can override this to change which presets appear and in what order; layoutGUI
	 * places them left to right.
	 */
	protected JComponent[]
			getPageButtons() {
		return new JComponent[] {landscapeButton,
				portraitButton,
				widescreenButton,
				widescreenPortraitButton,
				letterButton,
				a4Button};
	}
	
	protected void layoutGUI() {
		setLayout(new GridBagLayout());
		JComponent[] buttons = getPageButtons();
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 0;
        gbc.weighty = 1;
		gbc.insets = new Insets(3, 0, 3, 0);
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Buttons fill row 0 left to right, and the custom panel, when shown, takes the next
		// column.
		for (int i = 0; i < buttons.length; i++) {
			add(buttons[i], gbc);
			gbc.gridx++;
		}
		if (getShowCustomSize()) {
			add(customPanel, gbc);
			gbc.gridx++;
		}
		// A transparent filler with weightx 1 and REMAINDER width soaks up spare horizontal space,
		// so the buttons stay packed at the left.
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		add(fluff, gbc);
		
		// This component goes on row 1 from column 0; gridwidth is still REMAINDER, so it spans
		// the full row, and weighty stays 1.
		JComponent pagesPanel = getPagesComponent();
		if (pagesPanel != null) {
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(pagesPanel, gbc);
		}
		
		if (getShowCustomSize()) {
			// A fresh constraints object lays out the custom panel: a title row on top, labels
			// right-aligned in column 0 of rows 1 to 3, the create button spanning row 4, then the
			// inputs in column 1 beside their labels.
			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(0, 0, 5, 0);
			customPanel.add(new LocalizedLabel("ProjectMenu.newDocument.customLabel"), gbc);
			
			gbc.gridy++;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(2, 2, 2, 2);
			customPanel.add(new LocalizedLabel("ProjectMenu.newDocument.widthLabel"), gbc);

			gbc.gridy++;
			customPanel.add(new LocalizedLabel("ProjectMenu.newDocument.heightLabel"), gbc);
			
			gbc.gridy++;
			customPanel.add(new LocalizedLabel("ProjectMenu.newDocument.unitsLabel"), gbc);
			
			gbc.gridy++;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.CENTER;
			customPanel.add(createCustomButton, gbc);
			
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.WEST;
			customPanel.add(widthSpinner, gbc);
			
			gbc.gridy++;
			customPanel.add(heightSpinner, gbc);
			
			gbc.gridy++;
			customPanel.add(unitsComboBox, gbc);
		}
	}
	
	/**
	 * Null and an already registered listener are ignored, so registering the same listener twice
	 * still yields one call per event.
	 */
	public void addActionListener(ActionListener l) {
		if (l != null && !actionListeners.contains(l)) {
			actionListeners.add(l);
		}
	}
	
	/**
	 * Every listener receives the same event, whose source is this panel and whose command is
	 * empty; listeners run in registration order on the calling thread.
	 */
	private void fireActionListeners() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_FIRST, "");
		for (ActionListener l : actionListeners) {
			l.actionPerformed(e);
		}
	}
	
	/**
	 * Converts the stored pixel size to the selected unit at 72 and writes it to the spinners. The
	 * finally block clears the flag even if setValue throws; otherwise the spinner listener would
	 * ignore all later edits.
	 */
	public void updateControls() {
		adjustingControls = true;
		try {
			MeasuredDimension2D d = new MeasuredDimension2D(documentWidth, documentHeight, Unit.PIXELS);
			d.setUnits(getUnit(), 72);
			widthSpinner.setValue(d.getWidth());
			heightSpinner.setValue(d.getHeight());
		} finally {
			adjustingControls = false;
		}
	}
	
	/**
	 * Index 1 maps to inches and 2 to centimeters; any other index, including -1 when nothing is
	 * selected, falls back to pixels.
	 */
	public Unit getUnit() {
		Unit u = Unit.PIXELS;
		if (unitsComboBox.getSelectedIndex() == 1) {
			u = Unit.INCHES;
		} else if (unitsComboBox.getSelectedIndex() == 2) {
			u = Unit.CENTIMETERS;
		}		
		return u;
	}
	
	/**
	 * The default chooses the border decoration for button icons; a subclass that returns true
	 * gets the frame decoration instead.
	 */
	protected boolean getUseFrameBorder() {
		return false;
	}
	
	protected abstract int getDefaultDocumentWidth();
	protected abstract int getDefaultDocumentHeight();
	
	public int getDocumentWidth() {
		return documentWidth;
	}
	
	public int getDocumentHeight() {
		return documentHeight;
	}
	
	/**
	 * Builds a preview icon of the page and returns a borderless button whose click stores
	 * docWidth and docHeight and notifies listeners; columns and rows split the preview into a
	 * grid of repeated pages.
	 */
	protected AbstractButton createButton(String buttonNameKey, final int docWidth, final int docHeight, boolean frame, int columns, int rows) {
		//create an icon that resembles the resulting document
		int combinedWidth = docWidth * columns;
		int combinedHeight = docHeight * rows;
		// The combined size is scaled proportionally to fit 90 by 90, and t maps document
		// coordinates onto that preview.
		Dimension rectSize = Scaling.scaleDimensionsProportionally(new Dimension(combinedWidth, combinedHeight), new Dimension(90, 90));
		AffineTransform t = RectangularTransform.create(new Rectangle(0, 0, combinedWidth, combinedHeight), new Rectangle(0, 0, rectSize.width, rectSize.height));
		BufferedImage blankImage = new BufferedImage(rectSize.width, rectSize.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = blankImage.createGraphics();
		g.setColor(new Color(0xCCCCCC));
		g.fillRect(0, 0, blankImage.getWidth(), blankImage.getHeight());
		g.setColor(Color.WHITE);
		// Only the first page cell is painted white on the light gray background; with one column
		// and one row it fills the whole preview.
		g.fill(t.createTransformedShape(new Rectangle(0, 0, docWidth, docHeight)).getBounds());
		g.setColor(new Color(0x949AC3));
		// One line is drawn at each page's left edge. With 2 columns, docWidth 100 and scale 0.45,
		// the lines fall at x 0 and 45; with a single column only the x 0 line is drawn.
		for (int column = 0; column < columns; column++) {
			int x = docWidth * column;
			x = MathG.roundInt(t.getScaleX() * x);
			g.drawLine(x, 0, x, rectSize.height);
		}
		for (int row = 0; row < rows; row++) {
			int y = docHeight * row;
			y = MathG.roundInt(t.getScaleY() * y);
			g.drawLine(0, y, rectSize.width, y);
		}
		g.dispose();
		
		Icon icon = null;
		if (frame)
			icon = new ImageIcon(FileLocation.Frame.create(blankImage, null));
		else
			icon = new ImageIcon(FileLocation.Border.create(blankImage, null));
		
		//ensure that the icon is not smaller than 100x100
		int paddedWidth = Math.max(100, icon.getIconWidth());
		int paddedHeight = Math.max(100, icon.getIconHeight());
		// PaddedIcon receives a box at least 100 by 100, so a decorated image 92 pixels wide is
		// given a 100-wide box.
		icon = new PaddedIcon(icon, new Rectangle(0, 0, paddedWidth, paddedHeight));
		
		LocalizedButton b = new LocalizedButton(buttonNameKey) {
			private static final long serialVersionUID = 1L;

			@Override
			public Insets getInsets() {
				Insets insets = super.getInsets();
				// On Mac the left and right insets are forced to 8; other platforms keep the
				// inherited insets.
				if (OSTricks.usingMac) {
					insets.left = 8;
					insets.right = 8;
				}
				return insets;
			}
		};
		// Border painting and content fill are turned off and RoundedXPButtonUI is installed, with
		// the label placed under the icon.
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
        b.setVerticalTextPosition(AbstractButton.BOTTOM);
        b.setHorizontalTextPosition(AbstractButton.CENTER);
		b.setIcon(icon);
		b.setUI(new RoundedXPButtonUI());
		
		// docWidth and docHeight are final so this listener can capture them; the spinners are not
		// updated by this click.
		b.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				documentWidth = docWidth;
				documentHeight = docHeight;
				fireActionListeners();
			}
		});
		return b;
	}
	
	protected abstract String getLandscapeButtonKey();
	protected abstract String getPortraitButtonKey();
	protected abstract String getWidescreenButtonKey();
	protected abstract String getWidescreenPortraitButtonKey();
	protected abstract boolean getShowCustomSize();
	protected abstract JComponent getPagesComponent();
	
	/**
	 * Base for listeners that react to a subpanel's selection by receiving its current size as a
	 * pixel MeasuredDimension2D.
	 */
	public static abstract class BlankDocActionListener implements ActionListener {
		protected NewDocumentSubpanel s;
		public BlankDocActionListener(NewDocumentSubpanel s) {
			this.s = s;
		}
		
		public void actionPerformed(ActionEvent e) {
			// The stored size is in pixels, whichever unit the spinners show.
			MeasuredDimension2D d = new MeasuredDimension2D(s.getDocumentWidth(), s.getDocumentHeight(), Unit.PIXELS);
			d.setUnits(Unit.PIXELS, 72);
			// doStuff runs on each event with the size as it stood when the event fired.
			doStuff(d);
		}
		
		protected abstract void doStuff(MeasuredDimension2D dimensions);
	}
}
