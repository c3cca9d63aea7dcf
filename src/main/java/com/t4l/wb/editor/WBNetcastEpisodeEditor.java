/*
 * Inspector editor for the selected episode of a netcast channel, with a name field, a wrapped
 * description area and a delete button in one panel. `updateComponents` finds the channel from the
 * leading selection, either directly or through a netcast, and copies the selected episode's name
 * and description into the fields. Typing in either field goes through the document listener to
 * `setName` or `setDescription`. The shared `adjustingControls` counter is raised during
 * refreshes, so the text written by the refresh is not sent back as an edit.
 */
package com.t4l.wb.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.NetcastEpisodeEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.util.Strings;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class WBNetcastEpisodeEditor extends NetcastEpisodeEditor {

  /**
   * Column count for the name field. Its width in the layout comes from the horizontal fill, not
   * from this count.
   */
  protected static int MINIMUM_TEXT_FIELD_COLUMNS = 5;

  SimplePanel simplePanel;

  // prevents change events from reporting
  int adjustingControls = 0;
  
  JTextField nameBox;
  JTextArea descriptionBox;
  JButton deleteEpisode;
  JLabel nameLabel;
  JLabel descriptionLabel;

  /**
   * Updates the episode's name and description as the text fields change.
   */
  DocumentListener documentListener = new DocumentListener() {
    // Insertions and removals are both handled like a change, so every edit re-sends the whole
    // field text.
    public void insertUpdate(DocumentEvent e) {
      changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e) {
      changedUpdate(e);
    }

    public void changedUpdate(DocumentEvent e) {
      if (adjustingControls > 0) {
        return;
      }
      Object src = e.getDocument();

      // Compares documents to tell which field changed, because both fields share this listener.
      if (src == nameBox.getDocument()) {
        setName(nameBox.getText());
      } else if (src == descriptionBox.getDocument()) {
        setDescription(descriptionBox.getText());
      }
    }
  };

  class SimplePanel extends JPanel implements Localizable {
    ChangeListener changeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (adjustingControls > 0) {
          return;
        }
      }
    };

    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (adjustingControls > 0) {
          return;
        }
        // Raised while the episode is removed, so text updates that happen during removal are not
        // written back to an episode.
        adjustingControls++;
        Object src = e.getSource();
        if (src == deleteEpisode) {
          removeEpisode();
        }
        adjustingControls--;
      }
    };

    public void updateLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      nameBox.setToolTipText(Strings.Get("netcastEpisodeEditorNameTooltip"));
      descriptionBox.setToolTipText(Strings.Get("netcastEpisodeEditorDescriptionTooltip"));
      nameLabel.setText(Strings.Get("netcastEpisodeEditorName"));
      descriptionLabel.setText(Strings.Get("netcastEpisodeEditorDescription"));
      deleteEpisode.setText(Strings.Get("netcastChannelEditorDeleteEpisodeButton"));
      deleteEpisode.setToolTipText(Strings.Get("netcastChannelEditorDeleteEpisodeTooltip"));
    }

    /**
     * Updates the settings panel; currently there is nothing to refresh.
     */
    public void updatePanel() {
      adjustingControls++;

      adjustingControls--;
    }

    public SimplePanel() {
      super(new GridBagLayout());
      setOpaque(false);

      // The listener is attached before any text is set, so every later change, including
      // programmatic ones, reaches it; only the counter filters them.
      nameBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
      nameBox.setToolTipText(Strings.Get("netcastEpisodeEditorNameTooltip"));

      nameBox.getDocument().addDocumentListener(documentListener);

      nameLabel = new JLabel(Strings.Get("netcastEpisodeEditorName"));
      descriptionLabel = new JLabel(Strings.Get("netcastEpisodeEditorDescription"));
      descriptionBox = new JTextArea();
      descriptionBox.setRows(5);
      descriptionBox.setToolTipText(Strings.Get("netcastEpisodeEditorDescriptionTooltip"));
      descriptionBox.getDocument().addDocumentListener(documentListener);
      descriptionBox.setLineWrap(true);
      descriptionBox.setWrapStyleWord(true);
      // Gives the description area the same font as the name field so both look alike.
      descriptionBox.setFont(nameBox.getFont());
      JScrollPane scrollPane = new JScrollPane(descriptionBox,
          ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      // A preferred width of 5 with the normal height leaves the width to the grid fill, so long
      // descriptions do not widen the inspector.
      scrollPane.setPreferredSize(new Dimension(5, scrollPane.getPreferredSize().height));

      deleteEpisode = new JButton(Strings.Get("netcastChannelEditorDeleteEpisodeButton"));

      deleteEpisode.setToolTipText(Strings.Get("netcastChannelEditorDeleteEpisodeTooltip"));

      deleteEpisode.addActionListener(actionListener);

      // One column with rows for the name label, the name field, the description label, the scroll
      // pane and the button row. The scroll pane's vertical weight of 1.0 gives it the spare
      // height.
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = Editor.normalInsets;
      add(nameLabel, c);
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 0.0;
      c.gridy++;
      add(nameBox, c);
      c.fill = GridBagConstraints.NONE;
      c.gridy++;
      c.weightx = 1.0;
      add(descriptionLabel, c);
      c.weightx = 0.0;
      c.fill = GridBagConstraints.BOTH;
      c.gridy++;
      c.weighty = 1.0;
      add(scrollPane, c);

      // Wraps the delete button in its own panel so it stays centred at its natural size.
      JPanel weePanel = new JPanel();
      weePanel.setLayout(new BoxLayout(weePanel, BoxLayout.LINE_AXIS));
      weePanel.add(deleteEpisode);

      c.gridy++;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.NONE;
      add(weePanel, c);
    }
  }

  public WBNetcastEpisodeEditor(ApplicationFrame appFrame) {
    super(appFrame);
    simplePanel = new SimplePanel();
  }

  public JComponent[][] getComponents() {
    return new JComponent[][] { { simplePanel } };
  }

  public boolean addToInspector(InspectorLayout layout) {
    layout.addRow(simplePanel, 0, true);
    return true;
  }

  public void updateComponents() {
    super.updateComponents();
    // Raised so the `setText` calls below do not fire `setName` or `setDescription` for text that
    // came from the episode.
    adjustingControls++;
    Object obj = selectionModel.getLeadingSelection();
    VisualNetcastChannel channel = null;
    if (obj instanceof VisualNetcastChannel) {
      channel = (VisualNetcastChannel) obj;
    } else if (obj instanceof VisualNetcast) {
      channel = ((VisualNetcast) obj).getChannel();
    }
    if (channel != null) {
      VisualNetcastEpisode ep = channel.getSelectedEpisode();
      // With no selected episode, the fields keep whatever text they showed before.
      if (ep != null) {
        updateText(nameBox, ep.getName());
        updateText(descriptionBox, ep.getDescription());
      }
    }
    adjustingControls--;
  }

  /**
   * Null clears the field. Otherwise the text is replaced only when it differs, since `setText`
   * fires document events and replaces the whole content even when the text is the same.
   */
  protected void updateText(JTextComponent textComponent, String text) {
    if (text == null) {
      textComponent.setText(null);
      return;
    }
    if (!text.equals(textComponent.getText())) {
      textComponent.setText(text);
    }
  }
}
