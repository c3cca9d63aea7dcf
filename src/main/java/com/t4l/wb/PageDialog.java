/*
 * Shows a modal dialog with the result of a theme check. It states whether the theme is valid and
 * has six rows, one per flag, each with a checked or unchecked icon and a localized message. The
 * constructor builds everything: textPanel, pagelistPanel and buttonPanel are stacked as three
 * GridBagLayout rows, and those builders read the flags, validtheme and font, so these must be set
 * first. Cancel only hides the dialog. Continue hides it and then asks the owning frame's document
 * editor to save as a template.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

//Shows the result of the theme check before saving as a template.
class PageDialog extends JDialog {
  /**
   * Localized texts are looked up through Strings.Get each time a dialog is created.
   */
  String THEMECHECKRESULT = Strings.Get("themecheckresult");
  String THEMECHECKTEXT = Strings.Get("themechecktext");
  String THEMECHECKINFO = Strings.Get("themecheckinfo");
  String VALID_THEME = Strings.Get("validthemetext");
  String CANCEL_BUTTON = Strings.Get("themeChooserCancel");
  String CONTINUE_BUTTON = Strings.Get("Continue");

  /**
   * Message labels whose text pagelistPanel picks from the matching flag.
   */
  JLabel titleLabel = new JLabel();
  JLabel landscapeLabel = new JLabel();
  JLabel landscapeimgLabel = new JLabel();
  JLabel portraitLabel = new JLabel();
  JLabel portraitimgLabel = new JLabel();
  JLabel textLabel = new JLabel();
  JLabel themecheckresultLabel = new JLabel(THEMECHECKRESULT);
  JLabel themechecktextLabel = new JLabel(THEMECHECKTEXT);

  JButton cancelButton = new JButton(CANCEL_BUTTON);
  JButton continueButton = new JButton(CONTINUE_BUTTON);

  /**
   * Two icons shared by all rows; each row has its own checked/unchecked label pair because a
   * Swing component can belong to only one parent, and only one label of each pair is ever added.
   */
  ImageIcon checked = Tech4Learning.getIcon("wb/resources/tc_checked.png");
  ImageIcon unchecked = Tech4Learning.getIcon("wb/resources/tc_unchecked.png");

  JLabel checked_title = new JLabel(checked);
  JLabel unchecked_title = new JLabel(unchecked);

  JLabel checked_landscape = new JLabel(checked);
  JLabel unchecked_landscape = new JLabel(unchecked);

  JLabel checked_landscape_img = new JLabel(checked);
  JLabel unchecked_landscape_img = new JLabel(unchecked);

  JLabel checked_portrait = new JLabel(checked);
  JLabel unchecked_portrait = new JLabel(unchecked);

  JLabel checked_portrait_img = new JLabel(checked);
  JLabel unchecked_portrait_img = new JLabel(unchecked);

  JLabel checked_text = new JLabel(checked);
  JLabel unchecked_text = new JLabel(unchecked);

  /**
   * Replaced by the constructor's hits array. pagelistPanel reads indexes 0 to 5 (title,
   * landscape, landscape image, portrait, portrait image, text), so an array shorter than six
   * throws ArrayIndexOutOfBoundsException.
   */
  boolean[] isExistingPage = new boolean[6];
  WebBlenderFrame wb;
  boolean validtheme;
  protected Font font;

  /**
   * Modal dialog owned by the frame; wb is kept so Continue can reach its document editor.
   */
  public PageDialog(boolean[] hits, boolean isvalidtheme, WebBlenderFrame frame) {
    super(frame, true);
    isExistingPage = hits;
    validtheme = isvalidtheme;
    wb = frame;

    font = new Font("Dialog", Font.PLAIN, 10);
    // Only the point size changes, taken from MiscAWT.getDialogFontSize.
    font = font.deriveFont(MiscAWT.getDialogFontSize());
    // Pressing Enter activates Continue.
    getRootPane().setDefaultButton(continueButton);

    JPanel textPanel = textPanel();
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
    // The text panel takes all spare space; the two rows below get weighty 0 and fill NONE, so
    // they stay at their preferred size.
    gbc.weightx = 1.0d;
    gbc.weighty = 1.0d;

    getContentPane().add(textPanel, gbc);

    gbc.gridy++;
    gbc.weighty = 0.0d;
    gbc.fill = GridBagConstraints.NONE;
    getContentPane().add(pagelistPanel(), gbc);

    gbc.gridy++;
    gbc.weighty = 0.0d;
    gbc.fill = GridBagConstraints.NONE;
    // Keeps the buttons at the right edge of their row.
    gbc.anchor = GridBagConstraints.EAST;
    getContentPane().add(buttonPanel(), gbc);

    // Sized to fit its content, then fixed in size and centred.
    pack();
    setResizable(false);
    WindowManager.centerWindow(this);
  }

  /**
   * Title at 18 points on top, then the valid or failed message chosen by validtheme, then the
   * info text next to a checked icon.
   */
  public JPanel textPanel() {

    JPanel tpanel = new JPanel(new GridBagLayout());
    SimpleTextBoxComponent t1 = new SimpleTextBoxComponent(THEMECHECKRESULT, 300f);
    t1.setFont(font.deriveFont(18f));
    t1.setAlignment(JLabel.CENTER);

    SimpleTextBoxComponent t2;
    if (!validtheme) {
      t2 = new SimpleTextBoxComponent(THEMECHECKTEXT, 300f);
    } else {
      t2 = new SimpleTextBoxComponent(VALID_THEME, 300f);
    }
    t2.setFont(font);
    t2.setAlignment(JLabel.CENTER);

    SimpleTextBoxComponent t3 = new SimpleTextBoxComponent(THEMECHECKINFO);
    t3.setFont(font);
    t3.setAlignment(JLabel.CENTER);
    t3.setVerticalAlignment(0.5f);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0.0d;
    gbc.weighty = 0.0d;
    gbc.fill = GridBagConstraints.BOTH;

    tpanel.add(t1, gbc);

    gbc.gridy++;
    // Row 1 stays empty; GridBagLayout gives empty rows zero height, so no gap appears.
    gbc.gridy++;
    gbc.weightx = 1.0d;
    tpanel.add(t2, gbc);

    gbc.gridy++;
    // The last row splits into an icon column and an info column that fills the remaining width.
    gbc.gridwidth = 1;
    gbc.weightx = 0.0d;
    tpanel.add(new JLabel(checked), gbc);
    gbc.gridx++;
    gbc.weightx = 1.0d;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    tpanel.add(t3, gbc);

    return tpanel;
  }

  /**
   * Builds a light grey panel with a rounded border and six rows: an icon in column 0 and a label
   * spanning the rest of the row. The two image rows use indentInsets on the icon, which has no
   * left inset.
   */
  public JPanel pagelistPanel() {

    JPanel p = new JPanel(new GridBagLayout());
    RoundedBorder border = new RoundedBorder(new Color(243, 243, 243), (Color) null, new Color(117, 117, 117), 4);
    p.setBackground(new Color(243, 243, 243));
    p.setBorder(border);
    GridBagConstraints gbc = new GridBagConstraints();
    Insets marginInsets = new Insets(5, 5, 5, 5);
    Insets indentInsets = new Insets(5, 0, 5, 5);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = marginInsets;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0.0d;
    gbc.weighty = 0.0d;

    if (isExistingPage[0]) {
      p.add(checked_title, gbc);
      titleLabel.setText(Strings.Get("title_exists"));
    } else if (!isExistingPage[0]) {
      p.add(unchecked_title, gbc);
      titleLabel.setText(Strings.Get("title_does_not_exists"));
    }

    gbc.gridx++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    p.add(titleLabel, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;

    if (isExistingPage[1]) {
      p.add(checked_landscape, gbc);
      landscapeLabel.setText(Strings.Get("landscape_exists"));
    } else if (!isExistingPage[1]) {
      p.add(unchecked_landscape, gbc);
      landscapeLabel.setText(Strings.Get("landscape_does_not_exists"));
    }

    gbc.gridx++;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    p.add(landscapeLabel, gbc);

    gbc.gridy++;
    gbc.weightx = 0d;
    gbc.gridwidth = 1;

    // The indent applies only to the icon; marginInsets is restored before the label is added.
    gbc.insets = indentInsets;
    gbc.gridwidth = 1;
    if (isExistingPage[2]) {
      p.add(checked_landscape_img, gbc);
      landscapeimgLabel.setText(Strings.Get("landscape_img_exist"));
    } else if (!isExistingPage[2]) {
      p.add(unchecked_landscape_img, gbc);
      landscapeimgLabel.setText(Strings.Get("landscape_img_does_not_exist"));
    }
    gbc.weightx = 1d;
    gbc.insets = marginInsets;
    gbc.gridx++;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    p.add(landscapeimgLabel, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;

    if (isExistingPage[3]) {
      p.add(checked_portrait, gbc);
      portraitLabel.setText(Strings.Get("portrait_exists"));
    } else if (!isExistingPage[3]) {
      p.add(unchecked_portrait, gbc);
      portraitLabel.setText(Strings.Get("portrait_does_not_exists"));
    }

    gbc.gridx++;
    gbc.weightx = 0d;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    p.add(portraitLabel, gbc);

    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.insets = indentInsets;
    gbc.weightx = 0d;

    if (isExistingPage[4]) {
      p.add(checked_portrait_img, gbc);
      portraitimgLabel.setText(Strings.Get("portrait_img_exists"));
    } else if (!isExistingPage[4]) {
      p.add(unchecked_portrait_img, gbc);
      portraitimgLabel.setText(Strings.Get("portrait_img_does_not_exists"));
    }

    gbc.weightx = 1d;
    gbc.insets = marginInsets;
    gbc.gridx++;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.NONE;
    p.add(portraitimgLabel, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;

    if (isExistingPage[5]) {
      p.add(checked_text, gbc);
      textLabel.setText(Strings.Get("text_exists"));
    } else if (!isExistingPage[5]) {
      p.add(unchecked_text, gbc);
      textLabel.setText(Strings.Get("text_does_not_exists"));
    }

    gbc.gridx++;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    p.add(textLabel, gbc);

    return p;
  }

  /**
   * Cancel then Continue, left to right, both handled by actionListener. The listeners are
   * attached here, so each call adds another registration.
   */
  public JPanel buttonPanel() {
    JPanel bpanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0.0d;
    gbc.weighty = 0.0d;
    bpanel.add(cancelButton, gbc);
    cancelButton.addActionListener(actionListener);
    gbc.gridx++;
    bpanel.add(continueButton, gbc);
    continueButton.addActionListener(actionListener);

    return bpanel;
  }

  /**
   * Tells the buttons apart by event source.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object obj = e.getSource();

      if (obj == cancelButton) {
        // Cancel only hides; nothing is saved.
        setVisible(false);
      }

      if (obj == continueButton) {
        // The dialog is hidden before the save request starts.
        setVisible(false);

        // short pause on OS X 10.3 after hiding the dialog
        if (OSTricks.usingOSX103) {
          try {
            Thread.sleep(150);
          } catch (Exception e2) {
            e2.printStackTrace();
          }
        }
        try {
          // Any exception from the save request is printed, and the dialog stays hidden.
          wb.getDocumentEditor().requestSaveAsTemplate(false);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  };
}
