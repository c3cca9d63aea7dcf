/*
 * A modal dialog listing files that a document refers to but that cannot be found, letting the
 * user locate each one. While building the list, it first tries the document's own folder for a
 * file of the same name and records any match without showing a row for it. Manual and automatic
 * matches go into fixedFiles; each row removes itself once located, and the dialog presses
 * Continue by itself when fixedFiles reaches the size of missingFiles. Continue hands both maps to
 * a ReplaceLinksAction on the selected document; Cancel, or closing the dialog, leaves isCancelled
 * true.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.Sandbox;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class WBMissingFileDialog extends JDialog
{

	RoundedBorder roundedBorder;

	Color bkgnd;

	Font					font;

	JButton					cancelButton;

	JButton					continueButton;
	
	File documentFile;

	
	/**
	 * One row per unresolved file: its name on the left, taking the spare width, and a Locate
	 * button on the right.
	 */
	class FilePanel extends JPanel
	{
		JButton	locateButton	= new JButton();
		File	missingFile;
		JLabel	label			= new JLabel();

		
		
		public FilePanel(File missingFile)
		{
			super(new GridBagLayout());
			this.label.setText(missingFile.getName());
			this.missingFile = missingFile;
			locateButton.setText(Strings.Get("missingFileDialogLocate"));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(3, 3, 3, 3);
			c.anchor = GridBagConstraints.WEST;
			label.setHorizontalAlignment(SwingConstants.LEFT);
			add(label, c);
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 0;
			add(locateButton, c);
			
			if(OSTricks.usingMac)
				locateButton.setUI(new PadButtonUI());
			
			locateButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// If the chooser is cancelled, resolveFile throws UserCancelledException, so
					// the code below does not run and the row stays.
					resolveFile(missingFile);
					
					if(isResolved(missingFile))
					{
						// The parent is the list panel; it is revalidated and repainted so the
						// remaining rows close the gap.
						Container c = getParent();
						c.remove(FilePanel.this);
						c.invalidate();
						c.validate();
						c.repaint();
						
						// Once the last missing file is matched, Continue is clicked in code,
						// which assigns the links and hides the dialog.
						if(isEmpty())
							continueButton.doClick();
					}
				}
			});
		}
	}
	
	/**
	 * Replaced in the constructor by the caller's table, whose keys are the missing File objects;
	 * fixedFiles maps each missing File to the File chosen for it.
	 */
	private Hashtable	missingFiles	= new Hashtable();

	private final Hashtable fixedFiles		= new Hashtable();

	ActionListener			actionListener	= new ActionListener()
											{
												@Override
												public void actionPerformed(ActionEvent e)
												{
													Object obj = e.getSource();
													Component c = (Component) e.getSource();
	
													// Cancel only hides the dialog, leaving cancelled at
													// the true value set when it was shown.
													if (obj == cancelButton)
														WBMissingFileDialog.this.setVisible(false);
													else if (obj == continueButton)
													{
														// Cleared before hiding, so isCancelled reports
														// false once the dialog is no longer visible.
														cancelled = false;
														assignLinks();
														WBMissingFileDialog.this.setVisible(false);
													}
	
												}
											};

	private boolean			cancelled		= true;
	
	private boolean showingDialog = false;
	
	/**
	 * Pops up a file dialog to find the specified file, unless one is already showing.
	 *
	 * @param oldFile
	 */
	public void resolveFile(File oldFile)
	{
		// While a chooser is open, a second Locate click returns at once instead of opening
		// another.
		if(!showingDialog)
		{
			showingDialog=true;
			try
			{
				File newFile=MiscFileDialog.openFileDialog(null,this,null,Strings.Get("allFiles"));
				if(newFile==null)
					throw new UserCancelledException();
				setResolvedFile(oldFile,newFile);
			}
			finally
			{
				showingDialog=false;
			}
		}
	}
	
	public void setResolvedFile(File oldFile,File newFile)
	{
		fixedFiles.put(oldFile,newFile);
	}

	public boolean isResolved(File f)
	{
		if (fixedFiles.containsKey(f))
			return true;

		return false;
	}

	/**
	 * Returns without acting when nothing was matched. Otherwise it requires the dialog's owner to
	 * be a WebBlenderFrame, since the cast fails for any other host.
	 */
	protected void assignLinks()
	{
		if (fixedFiles.size() == 0)
			return;
		
		WebBlenderFrame wbf=(WebBlenderFrame)getOwner();

		DocumentEditor docEditor = wbf.getDocumentManager().getSelectedDocumentEditor();
		try
		{
			docEditor.getActionManager().perform(new ReplaceLinksAction(docEditor.getActionManager().newActionContext(), fixedFiles, missingFiles));
		}
		catch (Exception e)
		{
			// A failing action is only printed; the Continue handler still hides the dialog
			// afterward.
			e.printStackTrace();
		}

	}

	/**
	 * While visible this is always false; once hidden it is the flag reset to true on showing and
	 * cleared only by Continue.
	 */
	public boolean isCancelled() { return isVisible()==false?cancelled:false; }

	@Override
	public void show()
	{
		// always assume cancelled, and see if anything changes that
		cancelled = true;
		super.show();
	}

	/**
	 * Compares sizes only, e.g. 3 missing files with 2 matched automatically and 1 located gives 3
	 * == 3, so true.
	 */
	public boolean isEmpty()
	{
		return missingFiles.size() == fixedFiles.size();
	}

	@Override
	public void setVisible(boolean b)
	{
		if (b)
			cancelled = true;
		super.setVisible(b);
	}

	public WBMissingFileDialog(JFrame host, Hashtable h, File documentFile, boolean sandboxIssue)
	{
		super(host, Strings.Get("missingFileDialogTitle"), true);
		this.documentFile = documentFile;

		// These assignments must come before createFileList, which reads missingFiles,
		// documentFile and font.
		missingFiles = h;
		font = new Font("Dialog", Font.PLAIN, 12);

		cancelButton = new JButton(Strings.Get("missingFileDialogCancel"));
		continueButton = new JButton(Strings.Get("missingFileDialogContinue"));
		cancelButton.addActionListener(actionListener);
		continueButton.addActionListener(actionListener);

		bkgnd = MiscAWT.getDarkenedBackgroundColor();

		roundedBorder = new RoundedBorder(bkgnd);

		JPanel p = createFileList(sandboxIssue);

		MiscAWT.tintPanel(p, bkgnd);

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		p.setBorder(roundedBorder);
		getContentPane().add(p, gbc);
		gbc.gridy++;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		getContentPane().add(buttonPanel(), gbc);
		pack();
		setResizable(true);
		WindowManager.centerWindow(this);
	}

	protected JPanel buttonPanel()
	{
		JPanel p = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 0;
		gbc.weighty = 0;
		p.add(cancelButton, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		p.add(continueButton, gbc);

		return p;
	}

	protected JPanel createFileList(boolean sandboxIssue)
	{
		JPanel p = new JPanel(new GridBagLayout());

		SimpleTextBoxComponent text1 = new SimpleTextBoxComponent(Strings.Get(sandboxIssue?"missingFileDialogText3":"missingFileDialogText1"), 500F);
		text1.setFont(font);
		text1.setAlignment(0);
		SimpleTextBoxComponent text2 = new SimpleTextBoxComponent(Strings.Get("missingFileDialogText2"), 500F);
		text2.setFont(font);
		text2.setAlignment(0);
		SimpleTextBoxComponent text3 = new SimpleTextBoxComponent(Strings.Get("missingFileDialogSmallText"), 500F);
		text3.setFont(font.deriveFont(font.getSize2D()-2F));
		text3.setAlignment(0);
		
		JPanel p2 = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;

		Enumeration e = missingFiles.keys();
		
		File documentFileDir=documentFile==null?null:documentFile.getParentFile();
		// Automatic search is on by default, and also when no roaming preferences exist.
		boolean automaticSearch=PreferenceManager.roaming==null?true:PreferenceManager.roaming.getBoolean("automaticallyResolveLinks",true);

		// Iterates exactly missingFiles.size() times, taking the next key from the Enumeration
		// each time.
		for (int i = 0; i < missingFiles.size(); i++)
		{
			File missingFile=(File) e.nextElement();
			FilePanel filePanel = new FilePanel(missingFile);
			
			//see if we can hook it up securely as well
			//in which case we don't need to show it
			boolean handled=false;
			
			if(documentFileDir != null && automaticSearch)
			{
				File possibleFile=new File(documentFileDir,missingFile.getName());
				
				// A same-named file in the document's folder is accepted if it exists and, when
				// the sandbox is active, a security-scoped bookmark for its path was created.
				if(possibleFile.exists() &&
					(
						(Sandbox.isActive()&&SecurityScopedBookmark.getBookmark(possibleFile.getPath()).isCreated()) ||
						(!Sandbox.isActive())
					)
				)
				{
					System.out.println("automatically resolved \""+missingFile.getAbsolutePath()+"\" to \""+possibleFile.getAbsolutePath()+"\"");
					setResolvedFile(missingFile,possibleFile);
					handled=true;
				}
			}
			
			if(!handled)
				p2.add(filePanel, c);
			
			// Advances even for skipped files, so row indexes still follow the table's key order.
			c.gridy++;
		}
		p2.setOpaque(true);
		p2.setBackground(Color.white);
		
		// Takes all leftover vertical space below the rows, keeping them packed at the top.
		JPanel fluff = new JPanel();
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		p2.add(fluff, c);
		
		JScrollPane scrollingPane=new JScrollPane(p2);
		scrollingPane.setPreferredSize(new Dimension(350,200));
		// Rows are laid out to the pane's width, so only vertical scrolling is offered, and that
		// bar is always shown.
		scrollingPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollingPane.setBackground(SystemColor.text);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 0;
		gbc.weighty = 0;
		p.add(text1, gbc);
		gbc.gridy++;
		p.add(text2, gbc);
		gbc.gridy++;
		p.add(text3, gbc);
		gbc.weighty = 1;
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		// The scroll pane fills the remaining rows and columns and is the only child with vertical
		// weight, so it absorbs resizing.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		p.add(scrollingPane, gbc);
		return p;
	}
}
