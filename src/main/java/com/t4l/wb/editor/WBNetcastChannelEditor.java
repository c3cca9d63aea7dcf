/*
 * Edits the metadata of the selected netcast channel through two Swing panels. One is a compact
 * panel that sits in an inspector, and the other is a detailed panel reached through its "details"
 * button. The text fields of both panels share one DocumentListener that forwards user edits to
 * the editor's setters. updateComponents runs the other way, copying the selected channel's values
 * into every field and radio button. The shared adjustingControls counter is raised while
 * updateComponents runs, so its changes are not written back to the channel. Each panel rebuilds
 * its layout when the K12Share preference has changed since its last build. Episodes can be added
 * from a file dialog or from a recording, which is resampled and, by default, converted from wave
 * to mov.
 */
package com.t4l.wb.editor;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleJavaAudioCaptureDialog;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.NetcastChannelEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.qt.AudioMovWriter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Each panel constructor assigns the outer fields below, so all controls live on the editor object
 * and either panel's code can reach the other panel's controls.
 */
@SuppressWarnings("serial")
public class WBNetcastChannelEditor extends NetcastChannelEditor
{
	/**
	 * Used as the starting column count of every LocalizedTextField built here; the field is
	 * static and not final, so a new value affects only panels built after the change.
	 */
	protected static int MINIMUM_TEXT_FIELD_COLUMNS = 5;
	/**
	 * Loaded once for the class; each panel wraps this same icon in its own JLabel.
	 */
	protected static final ImageIcon k12ShareIcon = ImageUtilities.getIcon(Application.class.getResource("io/location/cloud/resources/iconK12Share16.png"));
		
	SimplePanel simplePanel;
	DetailedPanel detailedPanel;

	/**
	 * Kept above zero while code changes controls, and the listeners ignore events while it is
	 * above zero; a counter rather than a boolean lets nested sections nest, e.g. updateComponents
	 * raises it to 1, simplePanel.updatePanel raises it to 2 and back to 1, and only the final
	 * decrement returns it to 0.
	 */
	int adjustingControls = 0;
	
	JButton details;
	JButton addEpisode;
	JButton recordEpisode;
		
	JTextField simpleNameBox;
	JTextField detailedNameBox;
	JTextField authorBox;
	JTextField copyrightBox;
	JTextArea descriptionBox;
	
	JRadioButton simplePublishToK12ShareOption;
	JRadioButton simplePublishToWebOption;
	JTextField simpleLinkBox;
	JRadioButton detailedPublishToK12ShareOption;
	JRadioButton detailedPublishToWebOption;
	JTextField detailedLinkBox;

	JTextField emailBox;
	JTextField pubDateBox;
	
	JLabel simpleLinkAlert;
	JLabel detailedLinkAlert;	
	ImageIcon alertIcon = Tech4Learning.getIcon("wb/resources/iconWarning.png");
	
	/**
	 * One listener serves every text field; it works out which field changed by comparing the
	 * event's document with each field's document, so fields from both panels must exist before
	 * the first edit arrives.
	 */
	DocumentListener documentListener = new DocumentListener()
	{
		public void insertUpdate(DocumentEvent e)
		{
			// Inserts and removals are forwarded to changedUpdate so every kind of edit is handled
			// in one place.
			changedUpdate(e);
		}
		
		public void removeUpdate(DocumentEvent e)
	    {
			changedUpdate(e);
	    }
		
		public void changedUpdate(DocumentEvent e)
		{
			// Without this check, updateText calls made by updateComponents would write the
			// channel's own values straight back through the setters.
			if (adjustingControls > 0) return;
			
			Object src = e.getDocument();
			if (src == simpleNameBox.getDocument())
				setName(simpleNameBox.getText());
			else if (src == detailedNameBox.getDocument())
				setName(detailedNameBox.getText());
			else if (src == authorBox.getDocument())
				setAuthor(authorBox.getText());
			else if (src == copyrightBox.getDocument())
				setCopyright(copyrightBox.getText());
			else if (src == descriptionBox.getDocument())
				setDescription(descriptionBox.getText());
			else if (src == simpleLinkBox.getDocument())
			{
				// Typing a link switches publishing to the web
				if (simplePublishToK12ShareOption.isSelected()) setPublishType("WEB");
					// The link is stored on every edit, whether or not the publish type was
					// switched just before.
					setNetcastLink(simpleLinkBox.getText());
			}
			else if (src == detailedLinkBox.getDocument())
			{
				if (simplePublishToK12ShareOption.isSelected()) setPublishType("WEB");
					setNetcastLink(detailedLinkBox.getText());
			}
			else if (src == emailBox.getDocument())
				setEmail(emailBox.getText());
			else if (src == pubDateBox.getDocument())
				setPubdate(pubDateBox.getText());
		}
	};

	/**
	 * Compact panel shown in the inspector: channel name, publish-to choice, link field, a details
	 * button and buttons to add or record an episode.
	 */
	class SimplePanel extends JPanel implements Localizable
	{
		JLabel nameLabel;	
	
		LocalizedLabel publishToLabel;
		JLabel simplePublishToK12ShareLabel = new JLabel(k12ShareIcon);
				
		/**
		 * Handles the details, record and add buttons and both simple publish radio buttons; at
		 * most one branch runs per event.
		 */
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (adjustingControls > 0) return;
	
				// Every branch returns from inside the try, and the finally block still lowers the
				// counter on each of those returns.
				adjustingControls++;
				
				try
				{					
					Object src = e.getSource();
					if (src == details)
					{
						// Fields are refreshed from the current selection before the detailed
						// panel is shown, so it opens with the channel's latest values.
						updateComponents();
						updatePanel();
						showSubpanel(detailedPanel, "netcastChannelEditor");
						return;
					}
					
					if (src == recordEpisode)
					{
						try {
							SimpleJavaAudioCaptureDialog cap = new SimpleJavaAudioCaptureDialog(appFrame);
							cap.setVisible(true);
							// The file is read as soon as setVisible returns; a null file means
							// nothing was recorded, and no episode is added.
							File recordedFile = cap.getFile();
							
							if (recordedFile != null) {
								// Quality comes from the roaming preference "sound.recording",
								// falling back to SoundRecordingOption.DEFAULT_QUALITY when it is
								// unset.
								String quality = PreferenceManager.roaming.getString("sound.recording", SoundRecordingOption.DEFAULT_QUALITY);
								AudioEntry audioEntry = new AudioEntry(recordedFile);
								AudioUtilities.resampleAudioEntry(audioEntry, quality);
								String suffix = MiscIO.getSuffix(audioEntry.getFile().getName(), true);
			
								// The preference defaults to true, so unless it is turned off a
								// wav or wave recording is rewritten as a mov temp file.
								if (PreferenceManager.roaming.getBoolean("convertRecordedPodcastToMovies", true)) {
									if (suffix.equals("wav") || suffix.equals("wave")) {
										String name = MiscIO.getFileNameWithoutSuffix(audioEntry.getFile());
										try {
											File movFile = FileManager.createTempFile(-1L, null, name, "mov", false);
											AudioMovWriter.convertWave(audioEntry.getFile(), movFile);
											audioEntry.setFile(movFile);
										} catch (IOException e2) {
											e2.printStackTrace();
										}
									}
								}
								// The entry's file may have been replaced by resampling or
								// conversion, so the episode uses whatever file the entry holds
								// now.
								recordedFile = audioEntry.getFile();
								addEpisode(recordedFile, true);
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}

						return;
					}
					
					if (src == addEpisode)
					{
						File f = MiscFileDialog.openFileDialog(null, SimplePanel.this, null, Strings.Get("netcastChannelEditorFileDialogTitle"), Strings.Get("netcastChannelEditorSupportedFiles"));
						// A cancelled dialog yields null, which addEpisode ignores.
						addEpisode(f, false);
					
						return;
					}
					
					if (src == simplePublishToK12ShareOption || src == simplePublishToWebOption)
					{
						// The two radio buttons map onto the publish type strings "K12_SHARE" and
						// "WEB".
						setPublishType(simplePublishToK12ShareOption.isSelected() ? "K12_SHARE" : "WEB");
						return;
					}
				}
				finally
				{
					adjustingControls--;
				}
			}
		};
		
		/* (non-Javadoc)
		 * @see com.t4l.i18n.Localizable#updateLocale(java.util.Locale)
		 */
		@Override
		public void updateLocale(Locale l)
		{
			// The shared default strings are switched first so that the Strings.Get calls below
			// return the new language; the Localized components are given the locale directly
			// instead.
			Strings.getDefaultStrings().setLocale(l);
			
			simpleNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
			nameLabel.setText(Strings.Get("netcastChannelEditorName"));
			
			publishToLabel.setLocale(l);

			simplePublishToK12ShareOption.setLocale(l);
			simplePublishToWebOption.setLocale(l);
			
			simpleLinkBox.setToolTipText(Strings.Get("netcastChannelEditorLinkTooltip"));
			details.setText(Strings.Get("netcastChannelEditorDetails"));
			details.setToolTipText(Strings.Get("netcastChannelEditorDetailsTooltip"));
			addEpisode.setText(Strings.Get("netcastChannelEditorAddEpisodeButton"));
			addEpisode.setToolTipText(Strings.Get("netcastChannelEditorAddEpisodeTooltip"));
			recordEpisode.setText(Strings.Get("netcastChannelEditorRecordEpisodeButton"));
			recordEpisode.setToolTipText(Strings.Get("netcastChannelEditorRecordEpisodeTooltip"));
			
			simpleLinkAlert.setToolTipText(Strings.Get("netcastChannelEditorMissingLinkTooltip"));
		}
		
		/**
		 * Starts null, so the first updatePanel call always builds the layout, because
		 * equals(null) is false.
		 */
		private Boolean prevK12ShareState = null;
		
		/**
		 * Chooses the label text on every call but rebuilds the layout only when the preference
		 * differs from the last build. With the preference on, the first call builds and stores
		 * true, a second call skips the rebuild, and turning the preference off triggers another
		 * rebuild.
		 */
		public void updatePanel()
		{
			adjustingControls++;
			// Boxed so it can be compared by equals with the stored state, which may be null.
			Boolean k12ShareState = new Boolean(K12SharePreference.isEnabled());
			if (k12ShareState)
				publishToLabel.setText(new LocalizedString.Basic("netcastChannelEditorPublishTo"));
			else
				publishToLabel.setText(new LocalizedString.Basic("netcastChannelEditorLink"));
			if (!k12ShareState.equals(prevK12ShareState))
			{
				installUI();			
				prevK12ShareState = k12ShareState;
			}
			
			adjustingControls--;
		}

		/**
		 * Creates and wires the components without laying them out; installUI first runs from
		 * updatePanel.
		 */
		public SimplePanel()
		{
			super(new GridBagLayout());
			setOpaque(false);

			simpleNameBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
			simpleNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
            // The listener is registered on the document rather than on the field, which is why
            // the dispatch above compares documents.
            simpleNameBox.getDocument().addDocumentListener(documentListener);
			
            nameLabel = new LocalizedLabel("netcastChannelEditorName");
                                
			publishToLabel = new LocalizedLabel();
			
			simpleLinkBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            simpleLinkBox.setToolTipText(Strings.Get("netcastChannelEditorLinkTooltip"));
            simpleLinkBox.getDocument().addDocumentListener(documentListener);
            
            simplePublishToK12ShareOption = new LocalizedRadioButton("netcastChannelEditorK12Share");
            simplePublishToK12ShareOption.setToolTipText("netcastChannelEditorK12ShareTooltip");
            simplePublishToK12ShareOption.addActionListener(actionListener);
            simplePublishToK12ShareLabel.setToolTipText(Strings.Get("netcastChannelEditorK12ShareTooltip"));
            // Clicking the icon calls doClick, which selects the radio button and fires its action
            // listener just as a direct click would.
            simplePublishToK12ShareLabel.addMouseListener(new MouseAdapter(){
            	@Override
            	public void mouseClicked(MouseEvent e)
                {
            		simplePublishToK12ShareOption.doClick();
                }
            });
            
            simpleLinkAlert = new JLabel(alertIcon);
            simpleLinkAlert.setToolTipText(Strings.Get("netcastChannelEditorMissingLinkTooltip"));
            
            simplePublishToWebOption = new LocalizedRadioButton("netcastChannelEditorWeb", false);
            simplePublishToWebOption.setToolTipText("netcastChannelEditorWebTooltip");
            simplePublishToWebOption.addActionListener(actionListener);
            
            // The group keeps at most one of the two publish options selected.
            ButtonGroup publishToGroup = new ButtonGroup();
            publishToGroup.add(simplePublishToK12ShareOption);
            publishToGroup.add(simplePublishToWebOption);
            
            details = new JButton(Strings.Get("netcastChannelEditorDetails"));
            details.setToolTipText(Strings.Get("netcastChannelEditorDetailsTooltip"));
			installEventKeyListeners(details);
			details.addActionListener(actionListener);
			
			addEpisode = new JButton(Strings.Get("netcastChannelEditorAddEpisodeButton"));
			addEpisode.setToolTipText(Strings.Get("netcastChannelEditorAddEpisodeTooltip"));
			addEpisode.addActionListener(actionListener);
			
			recordEpisode = new JButton(Strings.Get("netcastChannelEditorRecordEpisodeButton"));
			recordEpisode.setToolTipText(Strings.Get("netcastChannelEditorRecordEpisodeTooltip"));
			recordEpisode.addActionListener(actionListener);

			recordEpisode = new JButton(Strings.Get("netcastChannelEditorRecordEpisodeButton"));
			recordEpisode.setToolTipText(Strings.Get("netcastChannelEditorRecordEpisodeTooltip"));
			recordEpisode.addActionListener(actionListener);
		}

		/**
		 * Rebuilds the panel from scratch: name rows first, then either the publish-to label, the
		 * details button and two option rows, or the alert icon beside the link label; the link
		 * box and the episode buttons follow in both cases. The details button is placed only when
		 * the preference is on.
		 */
		protected void installUI()
		{
			removeAll();
			
			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
			layout.setRowGap(0);
			
			layout.addRow(nameLabel, 2, false);
			layout.addRow(simpleNameBox, 2, true);
		
			if (K12SharePreference.isEnabled())
			{
				layout.addRow(publishToLabel, null, false, details);
				layout.addRow(makeWeePanel(simplePublishToK12ShareOption, simplePublishToK12ShareLabel), 2, false);
				layout.addRow(makeWeePanel(simplePublishToWebOption, simpleLinkAlert), 2, false);
			}
			else
			{
				layout.addRow(makeWeePanel(simpleLinkAlert, publishToLabel), 2, false);
			}
			layout.addRow(simpleLinkBox, 2, true);
						
			// The add and record buttons share one row, side by side.
			JPanel weePanel = makeWeePanel(addEpisode, recordEpisode);
			layout.addRow(weePanel, 0, false);						
		}
	}
	
	class DetailedPanel extends SaveablePanel implements Localizable
	{
		JLabel nameLabel;
		JLabel authorLabel;
		JLabel copyrightLabel;
		JLabel descriptionLabel;
		
		LocalizedLabel publishToLabel;
		JLabel detailedPublishToK12ShareIcon = new JLabel(k12ShareIcon);
		
		JLabel emailLabel;
		JLabel pubDateLabel;
		
        JScrollPane scrollPane;
        
        /**
         * Unlike the simple panel's listener it does not check adjustingControls; the setSelected
         * calls in updateComponents do not fire action events, so only user clicks reach it.
         */
        private ActionListener publishToActionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
        		setPublishType(detailedPublishToK12ShareOption.isSelected() ? "K12_SHARE" : "WEB");
            }
        };

        /**
         * Null until the first load, so the first load always builds the layout.
         */
        private Boolean prevK12ShareState;
           
        /* (non-Javadoc)
         * @see com.t4l.i18n.Localizable#updateLocale(java.util.Locale)
         */
        @Override
        public void updateLocale(Locale l)
        {
        	Strings.getDefaultStrings().setLocale(l);
        	
        	// The simple panel's name tooltip is refreshed here as well as the detailed one.
        	simpleNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
            detailedNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
            authorBox.setToolTipText(Strings.Get("netcastChannelEditorAuthorTooltip"));
            copyrightBox.setToolTipText(Strings.Get("netcastChannelEditorCopyrightTooltip"));
            descriptionBox.setToolTipText(Strings.Get("netcastChannelEditorDescriptionTooltip"));
            detailedLinkBox.setToolTipText(Strings.Get("netcastChannelEditorLinkTooltip"));
            emailBox.setToolTipText(Strings.Get("netcastChannelEditorEmailTooltip"));
            pubDateBox.setToolTipText(Strings.Get("netcastChannelEditorPubDateTooltip"));
                        
            nameLabel.setText(Strings.Get("netcastChannelEditorName"));
            authorLabel.setText(Strings.Get("netcastChannelEditorAuthor"));
            copyrightLabel.setText(Strings.Get("netcastChannelEditorCopyright"));
            descriptionLabel.setText(Strings.Get("netcastChannelEditorDescription"));
            publishToLabel.setLocale(l);
            detailedPublishToK12ShareOption.setLocale(l);
            detailedPublishToWebOption.setLocale(l);
            emailLabel.setText(Strings.Get("netcastChannelEditorEmail"));
            pubDateLabel.setText(Strings.Get("netcastChannelEditorPubDate"));
            
            detailedLinkAlert.setToolTipText(Strings.Get("netcastChannelEditorMissingLinkTooltip"));
        }
        
		/**
		 * Builds and wires the components; the layout is first installed by load.
		 */
		public DetailedPanel()
		{
			setOpaque(false);
			setLayout(new GridBagLayout());
			setBorder(new EmptyBorder(5, 5, 5, 5));
			
			nameLabel = new JLabel(Strings.Get("netcastChannelEditorName"));
			authorLabel = new JLabel(Strings.Get("netcastChannelEditorAuthor"));
			copyrightLabel = new JLabel(Strings.Get("netcastChannelEditorCopyright"));
			descriptionLabel = new JLabel(Strings.Get("netcastChannelEditorDescription"));
			publishToLabel = new LocalizedLabel();
			emailLabel = new JLabel(Strings.Get("netcastChannelEditorEmail"));
			pubDateLabel = new JLabel(Strings.Get("netcastChannelEditorPubDate"));

			detailedNameBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);

			detailedNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
  			detailedNameBox.getDocument().addDocumentListener(documentListener);
   
            authorBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            authorBox.setToolTipText(Strings.Get("netcastChannelEditorAuthorTooltip"));
            
            authorBox.getDocument().addDocumentListener(documentListener);

            copyrightBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            copyrightBox.setToolTipText(Strings.Get("netcastChannelEditorCopyrightTooltip"));
            copyrightBox.getDocument().addDocumentListener(documentListener);

            // Five rows with word wrapping, and the font is copied from the name box so that the
            // description matches the other fields.
            descriptionBox = new JTextArea();
			descriptionBox.setRows(5);
			descriptionBox.setToolTipText(Strings.Get("netcastChannelEditorDescriptionTooltip"));
	        descriptionBox.getDocument().addDocumentListener(documentListener);
	        descriptionBox.setLineWrap(true);
	        descriptionBox.setWrapStyleWord(true);
			descriptionBox.setFont(detailedNameBox.getFont());
			
			// No horizontal scrollbar is needed because the text wraps at word boundaries.
			scrollPane = new JScrollPane(descriptionBox,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// A preferred width of 5 keeps the scroll pane from asking for the text area's full
			// width, so the layout sets the width while the natural height is kept.
			scrollPane.setPreferredSize(new Dimension(5,
					scrollPane.getPreferredSize().height));

			detailedLinkBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
			detailedLinkBox.setToolTipText(Strings.Get("netcastChannelEditorLinkTooltip"));
            detailedLinkBox.getDocument().addDocumentListener(documentListener);

            detailedPublishToK12ShareOption = new LocalizedRadioButton("netcastChannelEditorK12Share");
            detailedPublishToK12ShareOption.setToolTipText("netcastChannelEditorK12ShareTooltip");
            detailedPublishToK12ShareOption.addActionListener(publishToActionListener);
            detailedPublishToK12ShareIcon.setToolTipText(Strings.Get("netcastChannelEditorK12ShareTooltip"));
            detailedPublishToK12ShareIcon.addMouseListener(new MouseAdapter(){
            	@Override
            	public void mouseClicked(MouseEvent e)
                {
            		detailedPublishToK12ShareOption.doClick();
                }
            });
            
            detailedPublishToWebOption = new LocalizedRadioButton("netcastChannelEditorWeb", false);
            detailedPublishToWebOption.setToolTipText("netcastChannelEditorWebTooltip");
            detailedPublishToWebOption.addActionListener(publishToActionListener);
            
            ButtonGroup publishToGroup = new ButtonGroup();
            publishToGroup.add(detailedPublishToK12ShareOption);
            publishToGroup.add(detailedPublishToWebOption);
            
			detailedLinkAlert = new JLabel(alertIcon);
            detailedLinkAlert.setToolTipText(Strings.Get("netcastChannelEditorMissingLinkTooltip"));

			emailBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
			emailBox.setToolTipText(Strings.Get("netcastChannelEditorEmailTooltip"));            
            emailBox.getDocument().addDocumentListener(documentListener);
	       
            pubDateBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            pubDateBox.setToolTipText(Strings.Get("netcastChannelEditorPubDateTooltip"));
            pubDateBox.getDocument().addDocumentListener(documentListener);
		}

		protected void installUI()
		{
			removeAll();
			
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
			layout.setRowGap(0);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			
			layout.addRow(nameLabel, 2, false);
			layout.addRow(detailedNameBox, 2, true);
			
			if (K12SharePreference.isEnabled())
			{
				layout.addGap();
				layout.addRow(publishToLabel, 2, false);
				layout.addRow(makeWeePanel(detailedPublishToK12ShareOption, detailedPublishToK12ShareIcon), 2, false);
				layout.addRow(makeWeePanel(detailedPublishToWebOption, detailedLinkAlert), 2, false);
				layout.addRow(detailedLinkBox, 2, true);
				layout.addGap();
			}
			else
			{
				layout.addRow(makeWeePanel(detailedLinkAlert, publishToLabel), 2, false);
				layout.addRow(detailedLinkBox, 2, true);				
			}
			layout.addRow(authorLabel, 2, false);
			layout.addRow(authorBox, 2, true);
			layout.addRow(emailLabel, 2, false);
			layout.addRow(emailBox, 2, true);
			layout.addRow(copyrightLabel, 2, false);
			layout.addRow(copyrightBox, 2, true);
			layout.addRow(descriptionLabel, 2, false);
			layout.addRow(scrollPane, 2, true);
		}

	    /* (non-Javadoc)
		 * @see com.t4l.swing.SaveablePanel#load()
		 */
		@Override
		public void load() throws Exception
		{
			// Same check as SimplePanel.updatePanel: the label text is set on every call, and the
			// layout is rebuilt only when the preference has changed.
			Boolean k12ShareState = new Boolean(K12SharePreference.isEnabled());
			if (k12ShareState)
				publishToLabel.setText(new LocalizedString.Basic("netcastChannelEditorPublishTo"));
			else
				publishToLabel.setText(new LocalizedString.Basic("netcastChannelEditorLink"));

			if (!k12ShareState.equals(prevK12ShareState))
			{
				installUI();			
				prevK12ShareState = k12ShareState;
			}

		}

		/* (non-Javadoc)
		 * @see com.t4l.swing.SaveablePanel#isDirty()
		 */
		public boolean isDirty()
		{
			return false;
		}

		/* (non-Javadoc)
		 * @see com.t4l.swing.SaveablePanel#save()
		 */
		public boolean save() throws Exception
		{
			// Reloads the fields from the selected channel rather than writing them out; edits
			// have already reached the channel through the document listener as they were typed.
			updateComponents();
			
			return false;
		}

	}

    public WBNetcastChannelEditor(ApplicationFrame frame)
    {
        // Both panels are built after the superclass constructor, and their constructors fill the
        // shared control fields.
        super(frame);        
        simplePanel = new SimplePanel();
        detailedPanel = new DetailedPanel();
    }

    /**
     * Does nothing without a channel or a file. Otherwise it may warn about the file, wraps the
     * file in an episode and adds that episode to the channel; recordings get a generic name and
     * description, and failures are printed.
     */
    public void addEpisode(File file, boolean useGenericName)
    {
		VisualNetcastChannel channel = getChannel();
		if (channel == null) return;
		
		if (file != null)
		{
			// The warning appears when the file is rejected by the podcast file filter, unless the
			// class-wide flag is set; the dialog still returns here, and the episode is added
			// anyway.
			if (!showediTunesWarning && !Tech4Learning.getPodcastFileFilter().accept(file))
			{
				MessageDialog.showWarningDialog(appFrame,
						Strings.Get("netcastChannelEditorITunesUnavailable", file.getName()),
						"iTunes.podast.warning");
			}

			try
			{
				VisualNetcastEpisode ep = new VisualNetcastEpisode(file);
				if (useGenericName) {
					ep.setName(Strings.Get("netcastChannelEditorRecordedEpisodeName"));
					ep.setDescription(Strings.Get("netcastChannelEditorRecordedEpisodeDescription"));
				}
				// The two-argument overload adds the episode to the channel.
				addEpisode(channel, ep);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
   }

    @Override
    public JComponent[][] getComponents()
    {
        // Only the simple panel is listed; the detailed panel is reached through its details
        // button.
        return new JComponent[][] {{simplePanel}};
    }

    @Override
    public boolean addToInspector(InspectorLayout layout)
    {
        // The inspector receives the simple panel as a single row.
        layout.addRow(simplePanel, 2, true);
        return true;
    }
    
    /**
     * Calls the superclass first, then raises the counter while it copies the leading selection
     * into the controls. The selection may be a channel itself or a netcast whose channel is used.
     * Afterwards both panels are reloaded, so a changed preference takes effect at the next
     * update.
     */
    @Override
    public void updateComponents()
    { 
    	super.updateComponents();
    	
		adjustingControls++;

		try
		{
			Object obj = selectionModel.getLeadingSelection();
			VisualNetcastChannel channel = null;
			if (obj instanceof VisualNetcastChannel) {
				channel = (VisualNetcastChannel) obj;
		    } else if (obj instanceof VisualNetcast) {
		    	channel = ((VisualNetcast) obj).getChannel();
		    }
			if (channel != null)
			{
				updateText(simpleNameBox, channel.getName());
				updateText(detailedNameBox, channel.getName());
				updateText(copyrightBox, channel.getCopyright());
				updateText(descriptionBox, channel.getDescription());
				updateText(simpleLinkBox, channel.getNetcastLink());
				updateText(detailedLinkBox, channel.getNetcastLink());
				updateText(emailBox, channel.getEmail());
				updateText(pubDateBox, channel.getPubDate());
				updateText(authorBox, channel.getAuthor());
				
				// Both pairs of radio buttons are set from the same value, so the simple and
				// detailed panels always show the same publish type.
				boolean isK12Share = channel.getPublishType().equals("K12_SHARE");				
				simplePublishToK12ShareOption.setSelected(isK12Share);
				detailedPublishToK12ShareOption.setSelected(isK12Share);
				simplePublishToWebOption.setSelected(!isK12Share);
				detailedPublishToWebOption.setSelected(!isK12Share);
				
				String l = channel.getNetcastLink();
				// The alert shows only for web publishing with no link, e.g. type "WEB" with link
				// "" shows it, while "K12_SHARE" with the same empty link hides it.
				boolean test = !isK12Share && (l == null || l.length() == 0);
				simpleLinkAlert.setVisible(test);
				detailedLinkAlert.setVisible(test);
		    } else {
		    	// With no channel selected the alerts are hidden, and the text fields keep
		    	// whatever they last showed.
		    	simpleLinkAlert.setVisible(false);
				detailedLinkAlert.setVisible(false);
		    }
			detailedPanel.load();
			simplePanel.updatePanel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Exceptions are printed and the method returns; the finally block still lowers the
			// counter.
			return;
		}
		finally
		{
			adjustingControls--;
		}
    }
    
    /**
     * A null text clears the field. Text equal to what the field already shows is skipped, e.g.
     * "Show" over "Show", so that setText does not run and the document receives no edit.
     */
    protected void updateText(JTextComponent textComponent, String text)
    {
		if (text == null)
		{
			textComponent.setText(null);
			return;
		}
    	
    	if (text.equals(textComponent.getText())) return; 
    	
    	textComponent.setText(text);
    }
    
    /**
     * Lays the two components out left to right in a new panel. Adding a Swing component to a new
     * container takes it out of its old one, so each layout rebuild moves the reused controls into
     * fresh panels.
     */
    private JPanel makeWeePanel(JComponent left, JComponent right)
    {
		JPanel weePanel = new JPanel();
		weePanel.setLayout(new BoxLayout(weePanel, BoxLayout.LINE_AXIS));
		weePanel.add(left);
		weePanel.add(right);
		Inspector.standardize(weePanel);
		
		return weePanel;
    }
    
    /**
     * Static, so its value is shared by every editor instance.
     */
    private static boolean showediTunesWarning = false;
}
