/*
 * Builds a print dialog that shows a page preview with navigation controls next to a column of
 * layout controls ending in a large print button. The constructor configures the preview created
 * by the superclass, and initGUI adds the controls panel and the print button. getBody places that
 * panel to the left of the preview. Pressing the print button runs doPrint(false) on a new thread
 * named after the document, so the Swing event thread is not held while printing runs.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.print.PrintLayout;
import com.t4l.swing.PrintDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class WebBlenderPrintDialog extends PrintDialog 
{
    private static final long serialVersionUID = 1L;
    private JPanel controls;
    private LocalizedButton printButton;
    
    /**
     * Shorthand for a dialog that is not standalone and has no canvases to preview.
     */
    public WebBlenderPrintDialog( WebBlenderFrame parent, DocumentEditor docEditor, PrintLayout printLayout )
    {
        this( parent, docEditor, printLayout, false, null );
    }

    public WebBlenderPrintDialog( WebBlenderFrame parent, DocumentEditor docEditor, PrintLayout printLayout, boolean isStandalone, VisualCanvas[] canvasesToPreview )
    {
        super( parent, docEditor, printLayout, isStandalone );

        // Shows the page navigation bar with the preview so multi-page layouts can be paged
        // through.
        preview.setNavigationControlsVisible( true );

        // The label is computed each time it is asked for, so it follows the current page. The
        // index is zero-based, hence the +1: index 0 of 3 pages fills the localized string's two
        // slots with "1" and "3".
        preview.getNavigationPanel().setPageLabelCallable      
        (
           new Callable<String>() 
           {
              public String call() 
              {
                 return Strings.Get("PixiePrintDialog.pageLabel", 
                                    new String[]{ "" + (preview.getNavigationPanel().getPageIndex() + 1), "" + preview.getNavigationPanel().getPageCount() } );
              }
           }
        );

        preview.getNavigationPanel().getNextButton().setUI( new BevelButtonUI() );
        preview.getNavigationPanel().getPrevButton().setUI( new BevelButtonUI() );

        // doClick fires the buttons' action listeners as a real click would, so whatever responds
        // to portrait and full page runs, not just the selection change.
        preview.setVisible( true );
        portrait.doClick();
        fullPage.doClick();

        // Lets the dialog's background show behind these two buttons.
        fullPage.setOpaque( false );
        portrait.setOpaque( false );
    }


    /**
     * Extends the superclass layout with a transparent controls panel, a centered preview and a
     * 70×70 print button whose text sits under its icon.
     */
    protected void initGUI()
    {
        super.initGUI();

        controls = new JPanel( new GridBagLayout() );
        controls.setOpaque( false );

        // The helper fills the controls panel row by row, so installControls adds its rows first
        // and the two gaps and the print button added at the end become the last rows.
        InspectorGridBagLayout layout = new InspectorGridBagLayout( controls );   
        
        installControls( layout );
        
        preview.setOpaque( false );

        preview.setContentCentered( true );
    
        printButton = new LocalizedButton( new LocalizedString.Basic("PrintDialog.PrintButton"), new ImageIcon(WebBlender.class.getResource("resources/print.png")) );
        
        printButton.setHorizontalTextPosition(SwingConstants.CENTER);
        printButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        printButton.setPreferredSize( new Dimension( 70, 70 ) ); 
        
        // Only on Windows 7 or later are the button margins cleared; elsewhere the look and feel
        // keeps its default margin.
        if( OSTricks.usingWindows7OrLater )
        	printButton.setMargin( new Insets( 0,0,0,0 ) ); 
        
        printButton.addActionListener( new ActionListener() 
        { 
            public void actionPerformed( ActionEvent e )
            {
            	Thread printThread = new Thread( "print \"" + docEditor.getName() + "\"" ) 
    			{ 
    				public void run() 
    				{
    					doPrint( false );
    				}
    			};
    			
    			printThread.start();
            }
        });
        
        layout.addGap();
        layout.addGap();
        layout.addRow( printButton, 0, false );
    }
    
    
    /**
     * Reuses the superclass body if there is one and clears it first, so repeated calls don't add
     * the controls and preview twice; otherwise a new grid-bag panel is made.
     */
    public JPanel getBody()
    {
        JPanel body = super.getBody();
        
        if( body == null )
        {
            body = new JPanel( new GridBagLayout() );
        }
        else
        {
            body.removeAll();
        }
        
        // Column 0 holds the controls with zero weight, so they keep their preferred width at the
        // top left. Column 1 holds the preview with weight 1 both ways, so it takes all extra
        // space. Both use 10-pixel insets.
        body.add( controls, new GridBagConstraints( 0,0,1,1,0,0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,10,10), 0, 0 ) );
        body.add( preview, new GridBagConstraints( 1,0,1,1,1,1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10,10,10,10), 0, 0 ) );
                        
        return body;
    }


}
