/*
 * A reduced fill editor offering one solid color well for text boxes, shapes, netcasts and netcast
 * channels. Picking a color records it in the document editor as the fill for that node's class.
 * Unless a text box is being edited, it then applies the color through the inherited setFill.
 * updateComponents pushes the current fill back into the well, and the adjustingControls counter
 * keeps that programmatic update from being treated as a user pick.
 */
package com.t4l.wb.editor;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBLimitedFillableEditor extends FillableEditor
{
	SimplePanel simplePanel;
	
	public WBLimitedFillableEditor(ApplicationFrame appFrame)
	{
		super(appFrame, false);
		simplePanel = new SimplePanel();
	}
	
	class SimplePanel extends JPanel implements Localizable
	{
		ColorWell colorWell1 = new ColorWell(Color.black);
		JLabel colorWellLabel1;
		
		ActionListener colorWellActionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Nonzero while updateComponents is setting the well, so that echo is ignored
				// instead of being written back as a new fill.
				if (adjustingControls > 0)
				{
					return;
				}

				if (e.getSource() == colorWell1)
				{
					Color newPaint = colorWell1.getColor();
					setFill(newPaint, eventKey);
				}
			}
		};
		
		public void updateLocale(Locale locale)
		{
			Strings.getDefaultStrings().setLocale(locale);

			colorWellLabel1.setText(Strings.Get("limitedFillableEditorColorLabel")); //$NON-NLS-1$
			colorWell1.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
		}

		public void updatePanel()
		{
			// The well is only updated for an active solid Color fill; a gradient or an inactive
			// fill leaves its last color showing.
			Paint paint = getPaint();
			if (isFillActive() && paint instanceof Color)
			{
				colorWell1.setColor((Color)paint);
			}
		}
		
		public SimplePanel()
		{
			super(new GridBagLayout());
			
			colorWell1.addActionListener(colorWellActionListener);
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = Editor.normalInsets;
			colorWellLabel1 = new JLabel(Strings.Get("limitedFillableEditorColorLabel")); //$NON-NLS-1$
			add(colorWellLabel1, constraints);
			constraints.gridx++;
			constraints.weightx = 1.0;
			constraints.insets = Editor.normalInsets;
			add(colorWell1, constraints);
			colorWell1.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));

			installEventKeyListeners(colorWell1);
		}
	}

	public JComponent[][] getComponents()
	{
		return new JComponent[][] { { simplePanel } };
	}
	
	/**
	 * A counter rather than a flag, so a nested refresh cannot clear the suppression while an
	 * outer one is still running.
	 */
	int adjustingControls = 0;
	public void updateComponents()
	{
		adjustingControls++;

		if (simplePanel != null)
		{
			simplePanel.updatePanel();
		}
		
		adjustingControls--;
	}
	
	public boolean shouldShow()
	{
		return acceptsAllInSelection(false);
	}
	
	public boolean acceptsObject(DocumentNode n)
	{
		// A scroll pane is judged by its first child, so a text box wrapped in one qualifies.
		if (n instanceof VisualScrollPane)
		{
			n = ((VisualScrollPane)n).getChildAt(0);
		}
		if (n instanceof VisualTextBox)
		{
			return true;
		}
		else if (n instanceof VisualShape)
		{
			return true;
		}
		else if (n instanceof VisualNetcast)
		{
			return true;
		}
		else if (n instanceof VisualNetcastChannel)
		{
			return true;
		}
		return false;
	}
	
	public SetFillAction setFill(Paint paint, Object eventKey)
	{
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
		{
			return null;
		}
		Object obj = getLeadFillable();
		if (obj == null)
		{
			return null;
		}
		else if (obj instanceof VisualScrollPane)
		{
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		// Stored per concrete class, with a scroll pane unwrapped first. For example, a text box
		// gives the key "fill.com.t4l.visual.VisualTextBox".
		docEditor.set("fill." + obj.getClass().getName(), paint);  //$NON-NLS-1$
		// While a text box is being edited, the inherited setFill is skipped and null is returned.
		// Instead, the time is recorded and stealFocusRunnable is scheduled to pull focus back to
		// the canvas.
		if (isEditingTextBox())
		{
			lastFillSet = System.currentTimeMillis();
			BackgroundRunnableScheduler.scheduleTimedRunnable(stealFocusRunnable, 50);
			return null;
		}
		return super.setFill(paint, eventKey);
	}
	
	long lastFillSet = 0;
	
	/**
	 * Each run hands focus to the canvas content panel and stops itself once more than 750 ms have
	 * passed since lastFillSet. For example, after a fill at 1000 ms, a run at 1700 keeps it going
	 * and a run at 1760 halts it; each new fill restarts that window.
	 */
	Runnable stealFocusRunnable = new Runnable()
	{
		public void run()
		{
			appFrame.getVisualCanvasPanel().getContentPanel().requestFocus();
			if (System.currentTimeMillis() - lastFillSet > 750)
			{
				BackgroundRunnableScheduler.stopRunnable(stealFocusRunnable);
			}
		}
	};
}
