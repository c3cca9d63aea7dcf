/*
 * A print dialog for frame animations that prints either the current frame on its own page or all
 * frames as storyboard tiles, and can be shown standalone or embedded in a menu. The layout
 * differs by mode: embedded mode shows a row of two format buttons over a margins/padding panel,
 * while standalone mode shows the orientation choice and a three-column control grid with a
 * preview. Choosing a format goes through setForFullPage or setForStoryboard, which set the
 * format, page index and landscape orientation. createPaintables then reads the page index: -1
 * means every frame, and any other value means that single frame.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedString;
import com.t4l.print.Print;
import com.t4l.print.PrintLayout;
import com.t4l.swing.AbstractPrintDialog;
import com.t4l.swing.DecoratedPanel;
import com.t4l.swing.PrintDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class FramesPrintDialog extends PrintDialog
{
	//
	// MEMBERS.
	//

	/** Icons for print buttons.
	 */
	private static final Icon bigFullPageIcon =
		Tech4Learning.getIcon("print/resources/dialogPrintPage1.png");
	/**
	 * Both icons are loaded once per class and shared by every dialog instance.
	 */
	private static final Icon bigStoryBoardIcon = 
		Tech4Learning.getIcon("print/resources/dialogPrintCards9.png");

	/**
	 * These two buttons are null until getButtonGrid runs, which happens only in embedded layout,
	 * so code that touches them checks for null first.
	 */
	private AbstractButton fullPagePrint;
	private AbstractButton storyboardPrint;

	private JComponent buttonGrid;
	private DecoratedPanel controls;
	
	/**
	 * Source of the frame canvases and of the current canvas used to choose pages.
	 */
	FRWindow frWindow;
	
	/**
	 * Maps a format button to its print format and then refreshes the controls; getButtonGrid
	 * attaches it to both buttons.
	 */
	ActionListener buttonListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == storyboardPrint)
				// Storyboard printing.
				setPrintFormat(Print.Format.TRADINGCARDS);
			else if (e.getSource() == fullPagePrint)
				setPrintFormat(Print.Format.NORMAL);

			updateControls();
		}
	};
	
	//
	// CONSTRUCTORS.
	//

	public FramesPrintDialog(FRWindow parent, DocumentEditor docEditor, PrintLayout printLayout)
	{
		this(parent, docEditor, printLayout, false, null);
	}
	
	/**
	 * The preview is visible only in standalone mode; embedded use hides it.
	 */
	public FramesPrintDialog(FRWindow parent, DocumentEditor docEditor, PrintLayout printLayout, boolean isStandalone, VisualCanvas[] canvasesToPreview)
	{
		super(parent, docEditor, printLayout, isStandalone);
		super.setModal(true);
		this.frWindow = parent;
		preview.setVisible(isStandalone);
		
		updateControls();
	}

	//
	// PUBLIC METHODS.
	//

	/** @inherit */
	protected LocalizedString getHeader()
		{ return new LocalizedString.Basic("FramesProjectMenu.print.header"); }

	/** @inherit */
	protected void updateControls()
	{
		// Runs the base refresh first and then clears both format buttons, so neither stays shown
		// as selected after a choice.
		super.updateControls();

		if (fullPagePrint != null)
		{
			// Clear current print output.
			fullPagePrint.setSelected(false);
			storyboardPrint.setSelected(false);
		}

		// Enable padding control.
		padding.setEnabled(true);
	}
	
	/** @inherit */
	protected void initGUI()
	{
		super.initGUI();
		
		// Runs after the base GUI is built so the format buttons, if they have been created, can
		// be given the forwarding listener.
		installListeners();
	}
	
	/** @inherit. */
	protected void installControls(InspectorGridBagLayout layout)
	{
		if (!isStandalone)
		{
			// The layout is cleared before rows are added, so calling this again does not add
			// duplicate rows.
			layout.clear();
			layout.addRow(getButtonGrid(), 0, true);
			layout.addRow(getControls(), 0, true);
		}
		else
		{
			layout.clear();
			layout.addRow(orientationLabel, new JComponent[] { landscape, portrait });
			layout.addRow(getControls(), 0, true);
		}
		
		// Both orientation controls are made non-opaque in either mode so the decorated panel's
		// background shows through.
		landscape.setOpaque(false);
		portrait.setOpaque(false);
	}

	/** Returns button grid, which is used for printing output selection. Also
	 * connects these buttons with the button listener.
	 *
	 * @return Button grid.
	 */
	private JComponent getButtonGrid()
	{
		// Lazily built, so the buttons and their listener are created and attached only once
		// however often this is called.
		if (buttonGrid == null)
		{
			// Setup print buttons.
			fullPagePrint = new ToolbarButton(bigFullPageIcon, "FramesProjectMenu.print.fullPage");
			storyboardPrint = new ToolbarButton(bigStoryBoardIcon, "FramesProjectMenu.print.storyboard");

			AbstractButton[][] buttons = new AbstractButton[][] {
				{ fullPagePrint, storyboardPrint }
			};

			buttonGrid = new JPanel(new GridBagLayout());
			buttonGrid.setOpaque(false);

			GridBagConstraints c = new GridBagConstraints();
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(2, 2, 2, 2);

			// Places each button at its array position; with one row of two buttons, full page
			// goes to (0,0) and storyboard to (1,0).
			for (int y = 0; y < buttons.length; y++)
				for (int x = 0; x < buttons[y].length; x++)
				{
					c.gridx = x;
					c.gridy = y;

					buttonGrid.add(buttons[y][x], c);
					buttons[y][x].addActionListener(buttonListener);
				}
		}

		return buttonGrid;
	}

	/** Returns print controls.
	 *
	 * @return Panel of print controls.
	 */
	private JComponent getControls()
	{
		// Lazily built once; later calls return the same panel with the layout that was chosen on
		// the first call.
		if (controls == null)
		{
			// Setup container.
			controls = new DecoratedPanel(new GridBagLayout());
			controls.setShadowAngle(1.5707964f);
			controls.setShadowMaxBlend(.08f);
			controls.setHighlightMaxBlend(.08f);
			controls.setShadowStrokeCount(2);
			controls.setHighlightStrokeCount(2);
			controls.setCornerSize(4);
			// Alpha 0x33 with hasAlpha true gives a partly transparent black border.
			controls.setBorderPaint(new Color(0x33000000, true));

			// Blend base color towards midtone (black). The intensity value here
			// defines percent of the blending.
			controls.setBackground(
				DecoratedPanel.blendColors(
					UIManager.getColor("Panel.background"), Color.black, .05f));

			// Make columns for left and right halves.
			JPanel leftColumn = new JPanel(new GridBagLayout());
			leftColumn.setOpaque(false);
			JPanel rightColumn = new JPanel(new GridBagLayout());
			rightColumn.setOpaque(false);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;

			// In standalone mode the left column takes the vertical weight and fills horizontally,
			// so it holds the whole control grid.
			if (isStandalone)
			{
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
			}

			c.anchor = GridBagConstraints.NORTH;
			controls.add(leftColumn, c);
			c.gridx += 1;
			
			if (isStandalone)
			{
				// The right column gets no vertical weight in standalone mode and stays empty
				// there.
				c.weighty = 0;
			}

			controls.add(rightColumn, c);

			// The left column becomes a three-by-three grid: orientation controls in column 0,
			// labels in column 1 and the margins and padding fields in column 2; the empty labels
			// fill row 0 of columns 1 and 2.
			if (isStandalone)
			{
				// Setup for 3 columns, 3 rows.
				JLabel fluff = new JLabel();
				fluff.setOpaque(false);
				
				JLabel fluff2 = new JLabel();
				fluff2.setOpaque(false);
				
				leftColumn.add(
					this.orientationLabel,
					new GridBagConstraints(0, 0, 1, 1, 1, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 5, 5), 0, 0));
							
				leftColumn.add(
					this.portrait,
					new GridBagConstraints(0, 1, 1, 1, 1, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 5, 5), 0, 0));
				
				leftColumn.add(
					this.landscape,
					new GridBagConstraints(0, 2, 1, 1, 1, 0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 5, 5), 0, 0));
				
				leftColumn.add(
					fluff,
					new GridBagConstraints(1, 0, 1, 1, 0, 0,
						GridBagConstraints.EAST,
						GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));
				
				leftColumn.add(
					this.marginsLabel,
					new GridBagConstraints(1, 1, 1, 1, 0, 0,
						GridBagConstraints.EAST,
						GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));
				
				leftColumn.add(
					this.paddingLabel,
					new GridBagConstraints(1, 2, 1, 1, 0, 0,
						GridBagConstraints.EAST,
						GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));
				
				leftColumn.add(
					fluff2,
					new GridBagConstraints(2, 0, 1, 1, 0, 0,
						GridBagConstraints.EAST,
						GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));
				
				leftColumn.add(
					this.margins,
					new GridBagConstraints(2, 1, 1, 1, 0, 0,
						GridBagConstraints.EAST,
						GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));
				
				leftColumn.add(
					this.padding,
					new GridBagConstraints(2, 2, 1, 1, 0, 0,
						GridBagConstraints.EAST,
						GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));
			}
			else
			{
				// Setup for horizontal layout columns.
				InspectorGridBagLayout leftLayout =
					new InspectorGridBagLayout(leftColumn);
				// In embedded mode margins go in the left column and padding in the right, each as
				// a labelled bundle.
				leftLayout.addRow(
					InspectorGridBagLayout.bundle(marginsLabel, margins), 2, false);
				InspectorGridBagLayout rightLayout =
					new InspectorGridBagLayout(rightColumn);
				rightLayout.addRow(
					InspectorGridBagLayout.bundle(paddingLabel, padding), 2, false);
			}
		}

		return controls;
	}
	
	/**
	 * Attaches a second listener to the format buttons, so a click triggers both the field
	 * listener and this one.
	 */
	private void installListeners()
	{
		// Button action listener, sets up the print format for the selected
		// button and forwards the event as if the more options button was pressed.
		ActionListener buttonListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (e.getSource() == fullPagePrint)
				{
					// Full page printing.

					// Act as if the more options button is pressed.
					setForFullPage();
					// The source is swapped to the more-options button so the base dialog's
					// handler acts as if that button was pressed; the format is set first so that
					// handler sees it.
					e.setSource(moreOptionsButton);
					actionListener.actionPerformed(e);
				}
				else if (e.getSource() == storyboardPrint)
				{
					// Storyboard printing.

					// Act as if the more options button is pressed.
					setForStoryboard();
					e.setSource(moreOptionsButton);
					actionListener.actionPerformed(e);
				}
			}
		};

		if (fullPagePrint != null)	
		{
			fullPagePrint.addActionListener(buttonListener);
			storyboardPrint.addActionListener(buttonListener);
		}
	}
	
	public void setForFullPage()
	{
		// Select the page to be printed.
		List<VisualCanvas> canvii =
			Arrays.asList(frWindow.getVisualRoot().getAllCanvases());
		// indexOf returns -1 when the current canvas is not among the root's canvases, and
		// createPaintables treats -1 as printing every frame.
		int pageIndex = canvii.indexOf(frWindow.getCanvas());
		
		setPrintFormat(Print.Format.NORMAL);
		setPrintPageIndex(pageIndex);
		printLayout.setOrientation(PageFormat.LANDSCAPE);
		updateControls();
	}

	public void setForStoryboard()
	{
		setPrintFormat(Print.Format.TRADINGCARDS);
		// A page index of -1 tells createPaintables to tile every frame.
		setPrintPageIndex(-1);
		printLayout.setOrientation(PageFormat.LANDSCAPE);
		updateControls();
	}
	
	@Override
	public JPanel getBody()
    {
		// Lays out the body once to read its grid size, then adds an invisible filler with weight
		// 1 across all columns below the last row, so the filler takes up extra space. With 3
		// columns and 4 rows it goes at row 5 and spans 3 columns.
		JPanel body = super.getBody();
		JPanel     fluff ;
		fluff = new JPanel();
		fluff.setOpaque(false);
		((GridBagLayout)body.getLayout()).layoutContainer(body);
		int[][] dim = ((GridBagLayout)body.getLayout()).getLayoutDimensions();
		body.add(
			fluff,
			new GridBagConstraints(
				0, dim[1].length + 1, dim[0].length, 1, 1, 1,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		return body;
    }
	
	/** Create the Paintable array for the given number of tiles per page.
	 *  
	 * @param tilesPerPage The tiles per page.
	 * @return The resulting Paintable array.
	 */
	protected Paintable[] createPaintables(int tilesPerPage)
	{
		Paintable[] paintables = null;
		// Storyboard case: the canvases fill the first slots and empty tiles pad the last page.
		// For 10 frames at 9 tiles, ceil(10/9)=2, plus .5 gives 2.5, which truncates to 2 pages
		// and 18 slots: 10 canvases and 8 empty tiles. With no frames the page count is 0 and the
		// array is empty.
		if (getPrintPageIndex() == -1)
		{
			VisualCanvas[] canvii = frWindow.getVisualRoot().getAllCanvases();
			int numberOfFrames = canvii.length;
	
			int pageCount =
				(int)(Math.ceil(numberOfFrames / (float)tilesPerPage) + .5);
	
			paintables = new Paintable[pageCount * tilesPerPage];
			for (int i = 0; i < numberOfFrames; i++)
				paintables[i] = canvii[i];
	
			for (int i = numberOfFrames; i < pageCount * tilesPerPage; i++)
				paintables[i] =
					new AbstractPrintDialog.EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight());
		}
		else
		{
			// Single-frame case: the selected canvas goes in slot 0 of one page.
			int pageCount = 1;
	
			paintables = new Paintable[pageCount * tilesPerPage];
			VisualCanvas canvas = frWindow.getVisualRoot().getCanvas(getPrintPageIndex());
			paintables[0] = canvas;
	
			for (int i = docEditor.getPageCount(); i < pageCount * tilesPerPage; i++)
				paintables[i] =
					new AbstractPrintDialog.EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight());
		}
		
		return paintables;
	}
}
