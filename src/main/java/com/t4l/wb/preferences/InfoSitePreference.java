/*
 * A preference page for site metadata. It has five text fields (title, location, creator,
 * description, keywords) and an editable two-column table of custom meta tags with add and delete
 * buttons. load copies values from the canvas group of the frame's current canvas panel into the
 * widgets, and save writes them back; both skip the document when no canvas panel is open. Each
 * custom tag is stored under its own key, made of METATAG_CUSTOM_KEY, a dot and the tag name, and
 * the tags are read back as the family under that key. isDirty always returns true.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class InfoSitePreference extends Preference
{

		// ----------- Fields --------------------------------------------
		
		ApplicationFrame frame;
		
		static Strings strings=Strings.getDefaultStrings();
	
		JPanel panel;
		
		JLabel
			titleLabel=new JLabel(Strings.Get("sitePrefSiteTitle")),
			creatorLabel=new JLabel(Strings.Get("sitePrefSiteCreator")),
			locationLabel=new JLabel(Strings.Get("sitePrefSiteLocation")),
			keywordsLabel=new JLabel(Strings.Get("sitePrefSiteKeywords")),
			descriptionLabel=new JLabel(Strings.Get("sitePrefSiteDescription"));
	
		JLabel metaTagLabel=new JLabel(Strings.Get("sitePrefSiteMetaTag"));
		/**
		 * Rows hold a name in column 0 and content in column 1; the columns are added in the
		 * constructor.
		 */
		DefaultTableModel tableModel=new DefaultTableModel();
		JTable metaTagTable;
	
		JTextField
			titleField=new LocalizedTextField(),
			locationField=new LocalizedTextField(),
			creatorField=new LocalizedTextField(),
			keywordsField=new LocalizedTextField(),
			descriptionField=new LocalizedTextField();
		
		JButton 
			addButton=new JButton(Strings.Get("sitePrefSiteMetaTagAdd")),
			deleteButton=new JButton(Strings.Get("sitePrefSiteMetaTagDelete"));

		// ----------- Constructor ----------------------------------------

		public InfoSitePreference(ApplicationFrame frame)
		{
			super(strings.get("sitePrefSiteInfo"),
					new PreferenceGroup(strings,"sitePrefSiteInfo"));
			this.frame=frame;
			
			// The columns must exist before getColumn(0) below, which would fail on an empty
			// column model.
			metaTagTable=new JTable(tableModel);
			tableModel.addColumn(strings.get("sitePrefSiteMetaTagName"));
			tableModel.addColumn(strings.get("sitePrefSiteMetaTagContent"));
			metaTagTable.setGridColor(Color.darkGray);
			metaTagTable.setShowHorizontalLines(true);
			metaTagTable.setShowGrid(true);
			metaTagTable.setPreferredScrollableViewportSize(new Dimension(300,100));
			metaTagTable.getColumnModel().getColumn(0).setPreferredWidth(50);
			// actionListener is set by a field initializer, so it is already non-null when the
			// constructor body runs, though it is declared further down.
			addButton.addActionListener(actionListener);
			deleteButton.addActionListener(actionListener);
			panel=new JPanel(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints(); 
			c.anchor=GridBagConstraints.WEST;
			c.insets=new Insets(3,3,3,3);
			c.gridx=c.gridy=0;
			c.weightx=c.weighty=0.0;
			c.fill=GridBagConstraints.NONE;
			
			// Each of the five rows puts a right-aligned label in column 0 and a left-aligned,
			// horizontally filled field in column 1.
			c.anchor=GridBagConstraints.EAST;
			
			c.weightx=0.0;
			panel.add(titleLabel,c);
			c.gridx++;
			c.fill=GridBagConstraints.HORIZONTAL;
			
			c.anchor=GridBagConstraints.WEST;
			
			panel.add(titleField,c);
			
			c.gridx=0;
			c.gridy++;
			c.fill=GridBagConstraints.NONE;
			
			c.anchor=GridBagConstraints.EAST;
			
			c.weightx=0.0;
			panel.add(locationLabel,c);
			c.gridx++;
			c.fill=GridBagConstraints.HORIZONTAL;
			
			c.anchor=GridBagConstraints.WEST;
			
			panel.add(locationField,c);
			
			c.gridx=0;
			c.gridy++;
			c.fill=GridBagConstraints.NONE;
			
			c.anchor=GridBagConstraints.EAST;
			
			c.weightx=0.0;
			panel.add(creatorLabel,c);
			c.gridx++;
			c.fill=GridBagConstraints.HORIZONTAL;
			
			c.anchor=GridBagConstraints.WEST;
			
			panel.add(creatorField,c);
			
			c.gridx=0;
			c.gridy++;
			c.fill=GridBagConstraints.NONE;
			
			c.anchor=GridBagConstraints.EAST;
			
			c.weightx=0.0;
			panel.add(descriptionLabel,c);
			c.gridx++;
			c.fill=GridBagConstraints.HORIZONTAL;
			
			c.anchor=GridBagConstraints.WEST;
			
			panel.add(descriptionField,c);
			
			c.gridx=0;
			c.gridy++;
			c.fill=GridBagConstraints.NONE;
			
			c.anchor=GridBagConstraints.EAST;
			
			c.weightx=0.0;
			panel.add(keywordsLabel,c);
			c.gridx++;
			c.fill=GridBagConstraints.HORIZONTAL;
			
			c.anchor=GridBagConstraints.WEST;
			
			panel.add(keywordsField,c);
			
			c.gridx=0;
			c.gridy++;
			c.fill=GridBagConstraints.NONE;
			
			c.anchor=GridBagConstraints.WEST;
			
			c.weightx=0.0;
			// The meta-tag label sits on its own row; the scroll pane below spans both columns and
			// takes all spare space through its weights of 1.0.
			panel.add(metaTagLabel,c);
			c.gridy++;
			c.weightx=1.0;
			c.weighty=1.0;
			c.fill=GridBagConstraints.BOTH;
			c.gridwidth=2;
			panel.add(new JScrollPane(metaTagTable),c);
			JPanel weePanel=new JPanel();
			weePanel.add(addButton);
			weePanel.add(deleteButton);
			// gridwidth is still 2 here, so the button row is centred across both columns.
			c.gridx=0;
			c.gridy++;
			c.weightx=0.0;
			c.weighty=0.0;
			c.fill=GridBagConstraints.NONE;
			c.anchor=GridBagConstraints.CENTER;
			panel.add(weePanel,c);
		}
		
		// ----------- Actions --------------------------------------------
		
		ActionListener actionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// A pending cell edit is committed first, so its typed value reaches the model
				// before any row is added or removed.
				if (metaTagTable.getCellEditor() != null)
					metaTagTable.getCellEditor().stopCellEditing();
				if (src == addButton) {
					tableModel.addRow(new Object[] {"", ""});
				} else if (src == deleteButton && metaTagTable.getSelectedRow() >= 0) {
					tableModel.removeRow(metaTagTable.getSelectedRow());
				}
			}
		};


		// ----------- Supported Methods ----------------------------------
		
		public JPanel getPanel()
		{
			return panel;
		}

		/**
		 * load the info properties from the VisualCanvas file attributes to the
		 * InfoSitePreference window
		 **/
		public void load() throws Exception
		{
			// An active editor is stopped before the rows are cleared, so it is not left editing a
			// row that no longer exists.
			if (metaTagTable.getCellEditor() != null)
				metaTagTable.getCellEditor().stopCellEditing();
			int rows = tableModel.getRowCount();
			if (rows > 0) {
				// Rows are removed from last to first, so the indexes still to be removed do not
				// shift.
				for (int i = rows-1; i >= 0; i--)
					tableModel.removeRow(i);
			}
			VisualCanvasPanel vcp=frame.getVisualCanvasPanel();
			if(vcp!=null){
				VisualCanvasGroup vcg=vcp.getCanvas().getCanvasGroup();
				// A missing key gives null, and setText(null) empties the field, so values from a
				// previous load do not linger.
				titleField.setText((String) vcg.getValue(HTMLUtils.METATAG_TITLE_KEY));
				locationField.setText((String) vcg.getValue(HTMLUtils.METATAG_LOCATION_KEY));
				creatorField.setText((String) vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY));
				descriptionField.setText((String) vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY));
				keywordsField.setText((String) vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY));
				Map<String,Object> c = vcg.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
				if (c != null) {
					Set<String> keys = c.keySet();
					String[] k = keys.toArray( new String[keys.size()]);
					for (int i = k.length-1; i >= 0; i--) {
						String key = k[i];
						String value = (String) c.get(key);
						// The prefix and its dot are stripped; a stored key of METATAG_CUSTOM_KEY
						// + ".author" shows as the row name "author".
						key = key.substring(HTMLUtils.METATAG_CUSTOM_KEY.length()+1);
						tableModel.addRow(new Object[] {key, value});
					}
				}
			}
		}

		public boolean isDirty()
		{
			return true;
		}
		
		/**
		 * this method saves the properties from this panel to the document
		 **/
		public boolean save() throws Exception
		{
			VisualCanvasPanel vcp=frame.getVisualCanvasPanel();
			if(vcp!=null){
				VisualCanvasGroup vcg=vcp.getCanvas().getCanvasGroup();

				// An empty field stores null rather than an empty string, the same rule used for
				// all five fields.
				if(titleField.getText().length()>0){
					vcg.setValue(HTMLUtils.METATAG_TITLE_KEY,titleField.getText());
				}else{
					vcg.setValue(HTMLUtils.METATAG_TITLE_KEY,null);
				}
				
				if(locationField.getText().length()>0){
					vcg.setValue(HTMLUtils.METATAG_LOCATION_KEY,locationField.getText());
				}else{
					vcg.setValue(HTMLUtils.METATAG_LOCATION_KEY,null);
				}
			    
				if(creatorField.getText().length()>0){
					vcg.setValue(HTMLUtils.METATAG_CREATOR_KEY,creatorField.getText());
				}else{
					vcg.setValue(HTMLUtils.METATAG_CREATOR_KEY,null);
				}
			
				if(descriptionField.getText().length()>0){
					vcg.setValue(HTMLUtils.METATAG_DESCRIPTION_KEY,descriptionField.getText());
				}else{
					vcg.setValue(HTMLUtils.METATAG_DESCRIPTION_KEY,null);
				}
			
				if(keywordsField.getText().length()>0){
					vcg.setValue(HTMLUtils.METATAG_KEYWORDS_KEY,keywordsField.getText());
				}else{
					vcg.setValue(HTMLUtils.METATAG_KEYWORDS_KEY,null);
				}
			
				// All existing custom keys are cleared first, so tags deleted from the table also
				// disappear from the document when the rows are written back.
				Map<String,Object> c=vcg.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
				if(c!=null){
					for(String key: c.keySet()){
						vcg.setValue(key,null);
					}
				}
				
				// The edit is committed before reading, so the last value typed into a cell is
				// saved.
				if (metaTagTable.getCellEditor() != null)
					metaTagTable.getCellEditor().stopCellEditing();
				int rows = tableModel.getRowCount();
				
				for(int r = 0; r < rows; r++){
					String name = (String) tableModel.getValueAt(r,0);
					String content = (String) tableModel.getValueAt(r,1);
					// Rows where both cells are empty are skipped. A row with content but no name
					// is stored under METATAG_CUSTOM_KEY followed by just the dot.
					if(name.length() > 0 || content.length() > 0){
						vcg.setValue(HTMLUtils.METATAG_CUSTOM_KEY + "." + name,content);
					}
				}

			}
			// save returns false whether or not anything was written.
			return false;
		}

		public void updatePreferenceLocale(Locale l)
		{
			Strings.getDefaultStrings().setLocale(l);
			name=Strings.Get("sitePrefSiteInfo");
			group.updateLocale(l);
			titleLabel.setText(Strings.Get("sitePrefSiteTitle"));
			locationLabel.setText(Strings.Get("sitePrefSiteLocation"));
			creatorLabel.setText(Strings.Get("sitePrefSiteCreator"));
			keywordsLabel.setText(Strings.Get("sitePrefSiteKeywords"));
			descriptionLabel.setText(Strings.Get("sitePrefSiteDescription"));
			metaTagLabel.setText(Strings.Get("sitePrefSiteMetaTag"));
			addButton.setText(Strings.Get("sitePrefSiteMetaTagAdd"));
			deleteButton.setText(Strings.Get("sitePrefSiteMetaTagDelete"));
			// Only the header names change; existing rows keep their two cells.
			tableModel.setColumnIdentifiers(  new Object[] {
				strings.get("sitePrefSiteMetaTagName"),
				strings.get("sitePrefSiteMetaTagContent")});
		 
		}
		
}
