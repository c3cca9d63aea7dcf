/*
 * Registration for the application is built on the trial-period registrar, with one shared
 * instance. It supplies the dialog image, the application name, the major version and the
 * completion address. It overrides register so that committing an upgrade code first asks for an
 * older serial number. Only when that older code passes its check does the base class register,
 * after which the completion page may open in a browser.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * Registration for Frames
 */
public class FRRegistrar extends TrialPeriodRegistrar {

	/**
	 * Single shared registrar instance.
	 */
	public final static FRRegistrar global = new FRRegistrar();
	
	public BufferedImage getImage() {
		URL regImageURL = Tech4Learning.class.getResource("frames/resources/regdialog.png");
		return Utilities.loadImage(regImageURL); 
	}
	
	public int getApplicationVersion() {
		// Floor, plus 0.5, then a truncating cast keeps only the whole part, e.g. 3.7 becomes 3.0,
		// then 3.5, then 3.
		return (int) (Math.floor(Frames.getApplicationMajorVersion()) + 0.5);
	}
	
	public String getApplicationName() {
		return Frames.getApplicationName();
	}
	
	public String getCompletionURL() {
		return "http://register.example/frames.php?regcode=";
	}
	
	// checks whether a valid code is an upgrade code and, if so, prompts
	// for the old serial number
	
	public String register(String serialNumber, String name, boolean commit) {
		// Dry runs with commit false go straight to the base class.
		if (!commit) {
			return super.register(serialNumber, name, commit);
		}
		// A dry-run check comes first; a null result marks the code as valid.
		String r = register(serialNumber, name, false);
		boolean isValid = r == null;
		// Invalid codes are still committed through the base class, so the caller gets its error
		// text.
		if (!isValid) {
			return super.register(serialNumber, name, commit);
		}
		
		// Returned when the older code is cancelled or refused.
		String ret = "Missing or invalid code";
		
		if (Code.isUpgradeCode(serialNumber)) {
			// The registration dialog is hidden during the upgrade prompt and shown again only on
			// the error path.
			JFrame d = getDialog();
			if (d != null && d.isVisible()) {
				d.setVisible(false);
			}
			Font font = new Font("Dialog", Font.PLAIN,
				(int)(MiscAWT.getDialogFontSize() + 0.5f));		
			String msg = Strings.Get("UpgradeInstructions");
			SimpleTextBox stb = new SimpleTextBox(font, msg, Color.black, true);
			stb.setAlignment(SwingConstants.CENTER);
			SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb, 350);
			// Cancelling returns null, which is treated as a refused code.
			String ocode = JOptionPane.showInputDialog(null, stbc);
			if (ocode == null || !Code.isOldCode(ocode, 10)) {
				String err = Strings.Get("UpgradeError");
				MessageDialog.showErrorDialog((Frame) null, err);
				if (d != null) {
					d.setVisible(true);
				}
				return ret;
			}
			// Only here is an upgrade code committed, and the base result is returned.
			ret = super.register(serialNumber, name, commit);
			
			// When registerOnline allows it, the completion page opens with the serial number
			// appended.
			if (registerOnline()) {
				String url = getCompletionURL();
				OSTricks.openURL(url + serialNumber);
			}
		}
		else {
			return super.register(serialNumber, name, commit);
		}
		
		return ret;
	}
}
