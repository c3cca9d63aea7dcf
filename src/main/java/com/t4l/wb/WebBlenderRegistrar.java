/*
 * Supplies the application-specific details for a trial-period registration scheme: an icon and
 * dialog image loaded from class resources, an application name and version, and the URL used to
 * finish registration online. register adds an upgrade path in which a valid upgrade serial is
 * committed only after the user enters an older code that passes the old-code check. A private
 * helper reads a registration code from an ini file at a fixed path per platform, falling back to
 * a search by file name.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.math.MathG;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WebBlenderRegistrar extends TrialPeriodRegistrar 
{
	/**
	 * Shared instance, created when the class loads.
	 */
	public static final WebBlenderRegistrar global = new WebBlenderRegistrar();

	public Image getIcon()
	{
        // The relative path is resolved against the package of the class that getResource is
        // called on, not against this class.
        URL regImageURL = Tech4Learning.class.getResource( "wb/resources/wb_frame.png" );        
        return Utilities.loadImage( regImageURL );
	}

    public BufferedImage getImage()
    {
        URL regImageURL = Tech4Learning.class.getResource( "wb/resources/regdialog.png" );        
        return Utilities.loadImage( regImageURL );
    }
    
	public int getApplicationVersion() 
	{
		return MathG.floorInt( 4.5 );
	}

	public String getApplicationName()
	{
		return "Share";
	}

	public String getCompletionURL()
	{
		return "http://register.example/share.php?regcode=";
	}
	
	/**
	 * With commit false this only checks the code through the superclass, and a null result means
	 * it is valid. With commit true it first runs that check by calling itself with commit false.
	 * Invalid codes are passed to the superclass commit unchanged, as are valid codes that are not
	 * upgrade codes.
	 */
	public String register( String serialNumber, String name, boolean commit )
    {        
		if( commit == false )
			return super.register( serialNumber, name, commit );
		
		String r = register( serialNumber, name, false );
		
		boolean isValid = r == null;
		if( isValid == false )
		{
			return super.register( serialNumber, name, commit );
		}
		
		// Returned when the upgrade prompt is cancelled or the older code fails the check.
		String ret = "Missing or invalid code";
		
		if( Code.isUpgradeCode( serialNumber ) )
		{
			// The registration window is hidden while the upgrade prompt is up and is shown again
			// only if the old code is rejected.
			JFrame d = getDialog();
			
			if( d != null && d.isVisible() )
				d.setVisible( false );
			
			Font font = new Font( "Dialog", Font.PLAIN, 12 );
            font = font.deriveFont( MiscAWT.getDialogFontSize() );
                       
            String msg = Strings.Get("regUpgradeMessage");
            SimpleTextBox stb = new SimpleTextBox( font, msg, Color.black, true );
            stb.setAlignment( 0 );
            // Wraps the localized upgrade message to a width of 350 so it shows as a text block
            // inside the input prompt.
            SimpleTextBoxComponent stbc = new SimpleTextBoxComponent( stb, 350f );
            
            String ocode = JOptionPane.showInputDialog( null, stbc );
            // A cancelled prompt gives null. Otherwise the entered code must pass Code.isOldCode
            // with the argument 10 before the new serial is committed.
            if( ocode == null || Code.isOldCode( ocode, 10 ) == false )
            {
                String err = Strings.Get("regUpgradeError");
                MessageDialog.showErrorDialog( (Frame)null, err );
                
                if( d != null )
                    d.setVisible( true );
                
                return ret; 
            }
            
			// Only after the old code is accepted is the upgrade serial committed. If online
			// registration is on, the completion URL is then opened with the serial appended as
			// the regcode value.
			ret = super.register( serialNumber, name, commit );
			
            if( registerOnline() )
            {
                String url = getCompletionURL();    	
                OSTricks.openURL( url + serialNumber );
            }
			
            return ret;
		}
		return super.register( serialNumber, name, commit );
    }
	
	/**
	 * Looks for the ini file first at a fixed install path for Mac or for other systems, then by
	 * name through MiscFile.findFile, and returns null if neither finds it.
	 */
	private String digupOldRegCode() 
	{
		String path = null;
		
		if( OSTricks.usingMac )
		{
			path = "/Applications/ImageBlender/imageblender.ini";
		}
		else
		{
			path = "C:\\Program Files\\Tech4Learning\\ImageBlender\\imageblender.ini";
		}
		
		File f = new File( path );
		if( f.exists() == false )
		{
			f = MiscFile.findFile( "imageblender.ini", null );
			if( f == null || f.exists() == false )
				return null;
		}

		String str, objectData = null;
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(f));
			// Keeps only the last line that starts with "Registration Code", so a later entry wins
			// over an earlier one. Read errors are swallowed, and any line found before the error
			// is still used.
			while( (str = in.readLine()) != null )
			{
				if( str.startsWith("Registration Code") )
				{
					objectData = str;
				}
			}
			
			in.close();
		}
		catch( IOException e )
		{
		}
		
		String code = null; 
		// A line of one character or less is ignored. Otherwise the line is parsed by
		// MiscIO.readTable and the value under "Registration Code" is returned, or null if that
		// key is absent.
		if( objectData != null && objectData.length() > 1 )
		{
		    Hashtable hash = MiscIO.readTable(objectData);            
			code = (String)hash.get("Registration Code");
		}
		return code;
	}

}
