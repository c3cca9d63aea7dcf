/*
 * Shows a modal dialog listing warning messages, with an OK footer and a session-log submit
 * control that appears only when submission is possible. The static helpers also work on their
 * own. getWarningSummaries turns warnings into distinct localized lines, optionally merging
 * warnings that share collective text, and createWarningContent joins those lines into a content
 * panel. The constructor uses both, then installUI places the content above the footer before the
 * dialog is packed and centered on its parent.
 */
package com.t4l.swing.warning;

import com.t4l.io.SessionManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class WarningDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns false when session log upload is not allowed, whatever the warnings. Otherwise it
	 * returns true as soon as one warning can submit, so an empty array gives false.
	 */
	public static boolean canSubmit(Warning[] warnings) 
	{
		if (!SessionManager.canUploadSessionLog()) return false;
		
		for (Warning w : warnings)
		{
			if (w.canSubmit()) return true;
		}
		
		return false;
	}
	
	public static String[] getWarningSummaries(Warning[] warnings, boolean collapseSimilarWarnings)
	{
		List<String> returnValue = new Vector<String>();
		
		// Without collapsing, each warning contributes its explicit text once, in first-seen
		// order.
		if (!collapseSimilarWarnings)
		{
			for (Warning w : warnings)
			{
				String explicitText = w.getText().getLocalizedText();
				if (!returnValue.contains(explicitText)) returnValue.add(explicitText);
			}
		}
		else
		{
			// The first pass counts how many warnings share each collective text. The second pass
			// emits the collective text once for shared keys and the explicit text for unique
			// ones. Example: warnings A and B with collective X, and C with collective Y, yield
			// [X, C's explicit text].
			Map<String,Integer> collections = new Hashtable<String,Integer>();
			for (Warning w : warnings)
			{
				String key = w.getCollectiveText().getLocalizedText();
				Integer lastValue = collections.get(key);
				if (lastValue == null) lastValue = 0;
				
				collections.put(key, lastValue + 1);
			}

			for (Warning w : warnings)
			{
				String collectiveText = w.getCollectiveText().getLocalizedText();
				Integer occurrences = collections.get(collectiveText);
				if (occurrences > 1)
				{
					if (!returnValue.contains(collectiveText)) returnValue.add(collectiveText);
				}
				else
				{
					String explicitText = w.getText().getLocalizedText();
					if (!returnValue.contains(explicitText)) returnValue.add(explicitText);
				}
			}	
		}
		
		return returnValue.toArray(new String[returnValue.size()]);		
	}
	
	public static JComponent createWarningContent(String boldPrompt, String warningHeader, Warning[] warnings, boolean collapseSimilarWarnings)
	{
		String[] warningMessages = getWarningSummaries(warnings,collapseSimilarWarnings);
		StringBuffer warningBuffer = new StringBuffer();
		for (String s : warningMessages)
		{
			// A summary that already occurs anywhere in the buffer, even inside a longer one, is
			// skipped.
			if (warningBuffer.indexOf(s) == -1)
			{
				warningBuffer.append(s + "\n\n");
			}
		}
		
		if (warningHeader == null)
		{
			return QDialog.createContentPanel(boldPrompt,"\n" + warningBuffer.toString().trim(),null,true);
		}
		else
		{
			return QDialog.createContentPanel(boldPrompt,"\n" + warningHeader + "\n\n" + warningBuffer.toString().trim(),null,true);
		}
	}
	
	
	/**
	 * Built during field initialization, before the constructor body runs, so the constructor can
	 * hide this component and relabel the OK button.
	 */
	protected SubmitSessionLogComponent submit = new SubmitSessionLogComponent("Warning Dialog","Warning Dialog",true,null);
	protected DialogFooter footer = DialogFooter.createDialogFooter(new JComponent[] {submit},DialogFooter.OK_OPTION,DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT);
	
	protected JComponent content;
	
	public WarningDialog(Frame parent, String warningPrompt, Warning[] warnings, boolean collapseSimilarWarnings)
	{
		super(parent,true);
		setTitle(Strings.Get("WarningDialog.title"));
		
		submit.setVisible(canSubmit(warnings));
		
		content = createWarningContent(warningPrompt,null,warnings,collapseSimilarWarnings);
		
		footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("OK"));
		
		// Must follow the assignment of content, since installUI adds it; pack then sizes the
		// dialog before it is centered.
		installUI();
		
		pack();
		setLocationRelativeTo(parent);
	}	
	
	protected void installUI()
	{
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// Both rows reuse the same constraints and so share the 15-pixel insets; only the content
		// row takes extra vertical space.
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1; c.weighty = 1;
		c.insets = new Insets(15,15,15,15);
		add(content,c);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		c.weighty = 0;
		add(footer,c);
	}
	
	

}
