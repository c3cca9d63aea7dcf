/*
 * Modal dialog that asks for a table's column and row counts, each from 1 to 10. The caller
 * constructs and shows it, then reads getRowCount and getColumnCount. OK copies the spinner values
 * into those fields and into the static defaults, so the next dialog opens with the last confirmed
 * size.
 */
package com.t4l.wb;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.swing.DialogFooter;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class WBTableDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Read when the spinner models are built, so values set by commitSpinners apply only to
	 * dialogs created afterwards.
	 */
	static int COLUMNS_DEFAULT = 2;
	static int ROWS_DEFAULT = 2;

	JPanel content = new JPanel(new GridBagLayout());
	LocalizedLabel rowLabel = new LocalizedLabel(
			"WebBlender.tableDialog.rowLabel");
	LocalizedLabel columnLabel = new LocalizedLabel(
			"WebBlender.tableDialog.columnLabel");

	LocalizedSpinner rowSpinner = new LocalizedSpinner(new SpinnerNumberModel(
			ROWS_DEFAULT, 1, 10, 1), "WebBlender.tableDialog.rowTip");
	LocalizedSpinner columnSpinner = new LocalizedSpinner(
			new SpinnerNumberModel(COLUMNS_DEFAULT, 1, 10, 1),
			"WebBlender.tableDialog.columnTip");

	DialogFooter footer = DialogFooter.createDialogFooter(
			new JComponent[] {}, DialogFooter.OK_CANCEL_OPTION,	DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);

	/**
	 * These stay -1 unless OK is pressed, which lets the caller tell a cancelled dialog from a
	 * confirmed one.
	 */
	int rows = -1;
	int columns = -1;

	public WBTableDialog(WebBlenderFrame frame) {
		super(frame);
		setModal(true);
		setTitle(Strings.Get("WebBlender.tableDialog.title"));

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// Labels sit right-aligned in column 0 and spinners left-aligned in column 1, with columns
		// on the first row and rows on the second.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(3, 3, 3, 3);
		content.add(columnLabel, c);

		c.gridy++;
		content.add(rowLabel, c);

		c.gridy = 0;
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		content.add(columnSpinner, c);

		c.gridy++;
		content.add(rowSpinner, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 10, 10);
		getContentPane().add(content, c);

		c.gridy++;
		c.weighty = 0;
		getContentPane().add(footer, c);
		footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("OK"));
		footer.getButton(DialogFooter.CANCEL_OPTION).setText(
				Strings.Get("Cancel"));

		footer.getButton(DialogFooter.OK_OPTION).addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						commitSpinners();
					}
				});

		setResizable(false);

		content.setOpaque(false);
		pack();
	}

	/**
	 * The values are read as Number because the spinner model's current value is returned as an
	 * Object.
	 */
	private void commitSpinners() {
		rows = ((Number)rowSpinner.getValue()).intValue();
		columns = ((Number)columnSpinner.getValue()).intValue();

		ROWS_DEFAULT = rows;
		COLUMNS_DEFAULT = columns;
	}

	public int getRowCount() {
		return rows;
	}

	public int getColumnCount() {
		return columns;
	}
}
