/*
 * A modal dialog that flattens the selected canvas members into one image, lets the user pick PNG
 * or JPEG (with a background color and quality for JPEG), and shows a live preview with the
 * resulting file size. setMembers checks and orders the selection and picks a default format.
 * writeImage then renders it, and the radio buttons, quality slider and color well call writeImage
 * again on each change. writeImage keeps the render in bi and, for JPEG, the encoded bytes in
 * data, and saveChanges writes these to a temp file. OK replaces the members with that single
 * image through one combined action; Cancel only hides the dialog.
 */
package com.t4l.wb.editor;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.encoder.jpg.JPGEncoder;
import com.sun.jimi.core.options.JPGOptions;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OptimizeDialog extends JDialog
{
    JTextPane text = new JTextPane();
    JLabel label1 = new JLabel( "Image Format:" );
    JPanel formatRow = new JPanel( new GridBagLayout() );
    JPanel row1 = new JPanel( new GridBagLayout() );
    JPanel row2 = new JPanel( new GridBagLayout() );
    
    JPanel options = new JPanel( new GridBagLayout() );
    JRadioButton jpegButton = new JRadioButton( "JPEG" );
    JLabel sizeLabel = new JLabel( "File Size: ??? K" );
    JRadioButton pngButton = new JRadioButton( "PNG" );
    JButton okButton = new JButton( "OK" );
    JButton cancelButton = new JButton( "Cancel" );
    
    
    
    ColorWell well = new ColorWell( Color.gray );
    JLabel wellLabel = new JLabel( "Background Color:" );
    
    FloatSlider quality = new FloatSlider( 0f, 100f );
    JLabel qualityLabel = new JLabel( "Image Quality:" );
    JLabel qualityText = new JLabel( "(" + quality.getValue() + ")" );
        /**
         * Non-zero while setMembers copies the canvas color into the well, so any action the well
         * fires during that copy is ignored; setMembers renders once itself at the end.
         */
        int adjustingColor;
        
    ActionListener actionListener = new ActionListener() 
    {
        public void actionPerformed( ActionEvent e ) 
        {
            if( adjustingColor > 0 )
                return;
            
            writeImage();
        }
    };
    
    ChangeListener changeListener = new ChangeListener()
    {
        // Fires for both radio buttons and the slider. Selecting PNG disables the color and
        // quality controls, since writeImage paints PNG with no background and uses no quality for
        // it. A slider change leaves the enabled states alone. Every call refreshes the quality
        // label and renders again.
        public void stateChanged( ChangeEvent e )
        {
            Object src = e.getSource(); 
            
            if( src == pngButton )
            {
                well.setEnabled( false );
                wellLabel.setEnabled( false );
                quality.setEnabled( false );
                qualityLabel.setEnabled( false );
            }
            else if( src == jpegButton )
            {
                well.setEnabled( true );
                wellLabel.setEnabled( true );
                quality.setEnabled( true );
                qualityLabel.setEnabled( true );
            }
            
            qualityText.setText( "(" + quality.getValue() + ")" );
            writeImage();
        }
    };

    ApplicationFrame frame;
    
    /**
     * changeListener is attached before setMembers runs, so when setMembers selects a format the
     * listener renders too. this.m is assigned before that selection, so the render always has
     * members to paint.
     */
    public OptimizeDialog( JFrame frame, VisualMember[] m, ApplicationFrame applicationFrame )
    {
        super( frame, "Optimize For Web", true );
        
        this.frame = applicationFrame;
        
        getContentPane().setLayout( new GridBagLayout() );
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 8, 8, 3, 8 );
        getContentPane().add( text, c );

        Insets leftInsets = new Insets( 3, 8, 3, 3 );
        
        c.gridy++;
        c.insets = leftInsets;
        getContentPane().add( formatRow, c );
        
        c.gridy++;
        getContentPane().add( sizeLabel, c );
        
        c.gridy++;
        getContentPane().add( row1, c );
        
        c.gridy++;
        getContentPane().add( row2, c );
        
        c.gridy++;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets( 10, 10, 10, 10 );
        // imagePanel is declared further down, but all field initializers run before the
        // constructor body, so it already exists here. It is the only row that grows vertically.
        getContentPane().add( imagePanel, c );
        
        c.gridy++;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 0.0;
        getContentPane().add( options, c );
        
        // The same constraints object is reused for the sub-rows, so position, weight, anchor and
        // insets are reset here. fill stays BOTH from above.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        c.weighty = 1.0;
        c.insets  = new Insets( 0, 0, 0, 6 );
        formatRow.add( label1, c );
        
        c.gridx++;
        formatRow.add( jpegButton, c );
        
        c.gridx++;
        formatRow.add( pngButton, c );
        
        c.gridx++;
        c.weightx = 1.0;
        
        // An empty panel with weight 1 takes up the spare width, so the real controls stay packed
        // at the left. The same trick at the options row pushes the buttons to the right.
        JPanel fluff = new JPanel();
        formatRow.add( fluff, c );
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        row1.add( wellLabel, c );
        
        c.gridx++;
        row1.add( well, c );
        
        fluff = new JPanel();
        c.weightx = 1.0;
        row1.add( fluff, c );
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        row2.add( qualityLabel, c );
        
        c.gridx++;
        row2.add( quality, c );
        
        c.gridx++;
        row2.add( qualityText, c );
        
        fluff = new JPanel();
        c.weightx = 1.0;
        row2.add( fluff, c );
        
        
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        fluff = new JPanel();
        options.add( fluff, c );
        
        c.gridx++;
        c.weightx = 0.0;
        options.add( cancelButton, c );
        
        c.gridx++;
        options.add( okButton, c );
        
        ButtonGroup group = new ButtonGroup();
        group.add( pngButton );
        group.add( jpegButton );
        
        pngButton.addChangeListener( changeListener );
        jpegButton.addChangeListener( changeListener );
        quality.addChangeListener( changeListener );
        
        setMembers( m );
        
        // Enter presses OK.
        getRootPane().setDefaultButton( okButton );        
        
        well.addActionListener( actionListener );
        
        okButton.addActionListener( buttonListener );
        cancelButton.addActionListener( buttonListener );
        
        text.setEditable( false );
        text.setOpaque( false );
     
        
        addWindowListener( windowListener );
        
        imagePanel.setMode( ScrollablePreview.MOVE_MODE );
    }
    
    
    /**
     * Called on Cancel and when the window is closed; it is empty in this class.
     */
    protected void cleanUp()
    {
    }

    WindowListener windowListener = new WindowAdapter()
    {
         public void windowClosing( WindowEvent e )
         {
              cleanUp();
         }   
    };
    
    ActionListener buttonListener = new ActionListener() 
    {
        // Only the two buttons use this listener. Cancel runs cleanUp and hides the dialog; OK
        // saves the flattened image and then hides it.
        public void actionPerformed( ActionEvent e ) 
        {
            Object src = e.getSource();
            
            if( src == cancelButton )
            {
                cleanUp();
                setVisible( false );
                return;
            }
            
            saveChanges();
            setVisible( false );
        }
    };

    VisualMember[] m;
    BufferedImage bi;
    
    /**
     * Writes the last result to a temp file. PNG is encoded again from bi with the same options
     * the size estimate used, while JPEG reuses the bytes writeImage produced, so the saved file
     * has the previewed quality. The new image takes the bounding box of all members and the
     * position of m[0], the first member in the order sortChildren returned. The remove and the
     * add run as one action. Any exception is only printed.
     */
    public void saveChanges()
    {
        try
        {
            File file;
            byte[] b;
            
            if( pngButton.isSelected() )
            {
                file = FileManager.createTempFile( -1L, null, "image", "png", true );
                
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                PngImageToolkit.exportPNG( bi, out, true );
                b = out.toByteArray();
            }
            else
            {
                file = FileManager.createTempFile( -1L, null, "image", "jpg", true );
                
                b = data;
            }
            
               FileOutputStream out = new FileOutputStream( file );
               out.write( b );
               out.close();
               
               VisualImage vi = new VisualImage( file, null );
               vi.setBounds( MiscAWT.getBounds( m ) );

                VisualCanvas parent = m[0].getCanvas();
                int index = parent.getIndex( m[0] );

                DocumentEditor docEditor = frame.getDocumentEditor();
                RemoveAction removeAction = new RemoveAction( docEditor.getActionManager().newActionContext(), m );
                AddAction addAction = new AddAction( docEditor.getActionManager().newActionContext(), parent, vi, index, false, AddAction.AddType.NORMAL );
                CombinedAction action = new CombinedAction( docEditor.getActionManager().newActionContext(), removeAction, addAction ); 
                frame.getActionManager().perform( action );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    BufferedImagePanel imagePanel = new BufferedImagePanel();
    
    byte[] data;
    
    /**
     * Throws a RuntimeException for any animation or locked member before anything changes. The
     * array must be non-empty, since m[0] is read unconditionally. The canvas fill is copied into
     * the well only when it is a plain Color; other paints leave the well as it was.
     */
    public void setMembers( VisualMember[] m )
    {
        for( int i=0; i < m.length; i++ )
        {
            if( m[i] instanceof VisualAnimationMember )
            {
                throw new RuntimeException( "You cannot flatten an animation.  JPEGs and PNGs cannot be used to encode an animation." );
            }
            
            if( m[i].isLocked() )
            {
                throw new RuntimeException( "At least one of these objects is locked, you cannot optimize locked objects." );
            }
        }
        
        VisualCanvas vc = m[0].getCanvas();
        Paint p = vc.getFill();
        
        if( p instanceof Color )
        {
            adjustingColor++;
            well.setColor( (Color)p );
            adjustingColor--;
        }
        
        // Members are stored in the order sortChildren returns, and both rendering and saveChanges
        // use that order.
        DocumentNode[] tn = vc.sortChildren( m );
        this.m = new VisualMember[ tn.length ];
        for( int i=0; i < tn.length; i++ )
        {
            this.m[ i ] = (VisualMember)tn[ i ];
        }
        
        // Picks the default format. A single image keeps JPEG when its original file type,
        // lowercased, is "jpeg" or "jpg", so "JPG" also selects JPEG. Every other case starts as
        // PNG.
        if( m.length == 1 && m[ 0 ] instanceof VisualImage )
        {
               VisualImage vi = (VisualImage)m[ 0 ];
               
               text.setText( "You have an image selected." );
               
               String ext = MiscIO.getFileType( vi.getOriginalFile(), false );
                ext = ext.toLowerCase();

                if( ext.equals( "jpeg" ) || ext.equals("jpg" ) )
                {
                    jpegButton.setSelected( true );
                }
                else
                    pngButton.setSelected( true );
               }
               else if( m.length == 1 )
               {
                text.setText( "You have an object selected.  By default it will be exported as a PNG." );
                pngButton.setSelected( true );
               }
               else
               {
                text.setText( "You have " + m.length + " objects selected.  " + 
                                "They would not normally be exported as 1 image, but here you can flatten them together as 1 image if you like." );
                pngButton.setSelected( true );
               }
               
               lastSetMembers = System.currentTimeMillis();
               writeImage();
    }
    
    long lastSetMembers = 0L;
    
    JPGEncoder jpgEncoder = new JPGEncoder();
    
    /**
     * Renders the members, sizes the preview, and encodes in the chosen format to report the file
     * size. PNG is painted with a null background and measured by encoding into a
     * FakeOutputStream, and data is cleared because saveChanges encodes PNG itself. JPEG is
     * painted over the well color and encoded at the slider quality through a Jimi writer. Its
     * bytes are kept in data for saveChanges and decoded back for the preview, so compression
     * artifacts show.
     */
    protected void writeImage()
    {
        if( bi == null )
            ImageUtilities.checkinImage( bi );
        
        Color background = well.getColor();
        if( pngButton.isSelected() )
            background = null;
        
        bi = MiscAWT.paint( m, background, false, false, true );
        
        Dimension d = new Dimension( bi.getWidth(), bi.getHeight() );
        
        boolean fit = false;
        
        // The preview box is capped at 500 pixels per side, then padded by 30. For example, a
        // 1200×300 render asks for 530×330.
        if( d.width > 500 )
        {
            fit = true;
            d.width = 500;
        }
        
        if( d.height > 500 )
        {
            fit = true;
            d.height = 500;
        }
        
        d.width += 30;
        d.height += 30;
        
        imagePanel.setPreferredSize( d );
        imagePanel.setZoom( "ZOOM TO 100" );
        
        try
        {
            if( pngButton.isSelected() )
            {
                imagePanel.setImage( bi );
                
                FakeOutputStream out = new FakeOutputStream();
                PngImageToolkit.exportPNG( bi, out, true );
                out.close();
                
                data = null;
                
                long length = out.getLength();
                sizeLabel.setText( "File Size: " + describeSize( length ) );
            }
            else
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                
                int qualityInt = quality.getValue();
                
                JimiWriter writer = Jimi.createJimiWriter( "image/jpeg", out );
                JPGOptions options = new JPGOptions();
                options.setQuality( qualityInt );
                writer.setOptions( options );
                writer.setSource( bi );
                writer.putImage( out );
                
                out.close();
                
                data = out.toByteArray();
                
                imagePanel.setImage( ImageUtilities.createBufferedImage( data, "jpeg" ) );
                
                long length = data.length;
                sizeLabel.setText( "File Size: " + describeSize( length ) );
            }
        }
        catch( Exception e )
        {
            // On failure the label reports an error and the preview shows the unencoded render
            // instead.
            e.printStackTrace();
            sizeLabel.setText( "Unknown File Size: Error Occurred" );
            imagePanel.setImage( bi );
        }
    }
    
    /**
     * Sizes up to 1024 KB are shown in KB and larger ones in MB, each to one decimal. For example,
     * 1,536,000 bytes is 1500 KB, which is above 1024, so it becomes 1.4648 MB and is shown as
     * "1.5 MB".
     */
    protected String describeSize( long size )
    {
        float k = size/1024f;        
        if( k > 1024 )
        {
            float m = (size/1024f)/1024f;
            return describeSize( m ) + " MB";
        }
        return describeSize( k ) + " KB";
    }
    
    /**
     * Rounds to one decimal by scaling by 10, adding 0.5 and truncating: 2.46 gives 24.6 + 0.5 =
     * 25.1, which truncates to 25 and becomes 2.5. Float.toString always shows a decimal, so 3
     * prints as "3.0".
     */
    protected String describeSize( float f )
    {
        int i = (int)( f * 10f + 0.5f );
        f = i;
        f = f/10f;
        return Float.toString( f );
    }

    
}
