/*
 * Chooses the template the shape tool draws, and applies the outline and fill options to it.
 * Subclasses supply the snippet folder and the names of the premade snippets. The editor places
 * itself as the ShapeListener client property on the canvas panel of every open document, and
 * repeats this on each document manager change. The shape list is filled once, on the first
 * updateComponents. Every change to the list selection, a checkbox or the width slider calls
 * chooseShape, which clones the VisualShape inside the chosen item, gives it the current stroke
 * and fill, and sets it as the canvas's shape mode.
 */
package com.t4l.editor.gui;

import com.t4l.awt.CoolShapes;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.controls.ShapeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Chooses the shape the shape tool draws: the premade snippets and the other snippets of the
 * shapes folder, then the built-in outlines. New shapes get the outline width, dashes, corners and
 * fill chosen here. It is the {@link ShapeListener} of the canvas view of each document its
 * window shows.
 */
public abstract class BasicShapeCreationEditor extends Editor implements ShapeListener {
	protected final LocalizedLabel shapeLabel = new LocalizedLabel("BasicShapeCreationEditor.shapeLabel");
	protected final LocalizedLabel strokeLabel = new LocalizedLabel("BasicShapeCreationEditor.strokeLabel");
	protected final LocalizedCheckBox filledButton = new LocalizedCheckBox("BasicShapeCreationEditor.filled");
	protected final LocalizedCheckBox angledButton = new LocalizedCheckBox("BasicShapeCreationEditor.angled");
	protected final LocalizedCheckBox dashedButton = new LocalizedCheckBox("BasicShapeCreationEditor.dashed");
	/**
	 * Holds the three checkboxes. getComponents places it under the list with an empty label cell.
	 */
	protected final JPanel checkboxRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	protected final LabeledSlider strokeWidth = new LabeledSlider(1, 20, false);
	protected final JComponent strokePreview = new JComponent() {
		private static final long serialVersionUID = 1L;

		// Draws a horizontal line across the middle, 6 pixels in from each side, with the current
		// createStroke. Width, dash and join changes therefore show at once. It works on a copy of
		// the graphics, which is disposed afterwards.
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(createStroke());
			g.setColor(getForeground());
			g.drawLine(6, getHeight() / 2, getWidth() - 6, getHeight() / 2);
			g.dispose();
		}
	};
	/**
	 * Filled once by updateComponents and never cleared here.
	 */
	private final DefaultListModel<VisualMember> shapes = new DefaultListModel<VisualMember>();
	private final JList<VisualMember> shapeList = new JList<VisualMember>(shapes);
	private final JScrollPane shapeScrollPane = new JScrollPane(shapeList);
	/**
	 * Keeps loadShapes to a single run per editor.
	 */
	private boolean loaded;

	public BasicShapeCreationEditor(ApplicationFrame<?> frame, ScrollablePreview.WorkspaceMode[] modes) {
		super(frame, null, modes);
		checkboxRow.setOpaque(false);
		checkboxRow.add(filledButton);
		checkboxRow.add(angledButton);
		checkboxRow.add(dashedButton);
		// New shapes start filled, with a width of 2.
		filledButton.setSelected(true);
		strokeWidth.setValue(2);
		strokePreview.setPreferredSize(new Dimension(60, 20));
		shapeList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a visible row count of -1 lets the cells wrap to the list's width.
		shapeList.setVisibleRowCount(-1);
		shapeList.setFixedCellWidth(40);
		shapeList.setFixedCellHeight(40);
		shapeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		shapeList.setCellRenderer(new MultipanelTextBoxEditor.VisualMemberListCellRenderer() {
			private static final long serialVersionUID = 1L;

			// The list holds the members themselves, so the value is only cast.
			protected VisualMember getMember(Object listValue) {
				return (VisualMember) listValue;
			}
		});
		shapeScrollPane.setPreferredSize(new Dimension(180, 130));
		shapeList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a mouse drag are skipped, and only the final choice
				// is applied.
				if (!e.getValueIsAdjusting())
					chooseShape();
			}
		});
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The preview is repainted and the template is rebuilt, so the current shape mode
				// picks up the new options.
				strokePreview.repaint();
				chooseShape();
			}
		};
		filledButton.addActionListener(l);
		angledButton.addActionListener(l);
		dashedButton.addActionListener(l);
		strokeWidth.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				strokePreview.repaint();
				chooseShape();
			}
		});
		final DocumentManager dm = frame.getDocumentManager();
		ChangeListener register = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Visits every document each time. A panel that already has the property has it
				// replaced, and documents without a canvas panel are skipped.
				for (DocumentEditor d : dm.getDocumentEditors()) {
					if (d.getVisualCanvasPanel() != null)
						d.getVisualCanvasPanel().putClientProperty(ShapeListener.class, BasicShapeCreationEditor.this);
				}
			}
		};
		dm.addChangeListener(register);
		// Run once now, for the documents that are already open.
		register.stateChanged(null);
	}

	/** The folder holding the shape snippets. */
	protected abstract File getShapesDirectory();

	/** The names of the snippets of the shapes folder offered first, in their order. */
	protected abstract String[] getPremadeSnippets();

	public JComponent[][] getComponents() {
		return new JComponent[][] { { shapeLabel, shapeScrollPane }, { null, checkboxRow }, { strokeLabel, strokeWidth, strokePreview } };
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	public boolean acceptsObject(DocumentNode obj) {
		return true;
	}

	/** Shown in its modes whatever is selected, and with nothing selected. */
	public boolean acceptsSelection() {
		return true;
	}

	/** The shapes offered, read the first time they are needed. */
	protected List<VisualMember> loadShapes() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		File dir = getShapesDirectory();
		// Premade names come first, in their given order. They are listed whether or not they end
		// in ".snippet".
		List<String> premade = Arrays.asList(getPremadeSnippets());
		List<File> files = new ArrayList<File>();
		for (String name : premade)
			files.add(new File(dir, name));
		// With a null folder, new File(null, name) resolves a premade name as a plain path. If the
		// folder cannot be listed, only the premade files are tried.
		File[] others = dir == null ? null : dir.listFiles();
		if (others != null) {
			// Sorted by pathname, so the remaining snippets appear in a stable order.
			Arrays.sort(others);
			for (File f : others) {
				// Names that are premade are skipped here, so no snippet is listed twice.
				if (f.getName().endsWith(".snippet") && !premade.contains(f.getName()))
					files.add(f);
			}
		}
		for (File f : files) {
			// Premade names with no matching file are dropped at this point.
			if (!f.isFile())
				continue;
			try {
				VisualMember[] m = VisualMember.createVisualMember(f, null);
				// Only the first member of a snippet is kept, and only if a VisualShape appears
				// somewhere in its tree, because chooseShape needs one. A read error is logged and
				// that file is skipped.
				if (m.length > 0 && findShape(m[0]) != null)
					list.add(m[0]);
			} catch (IOException e) {
				ErrorManager.println(e);
			}
		}
		// The built-in outlines are appended after all snippets.
		CoolShapes.initialize();
		list.addAll(Arrays.asList(CoolShapes.global.getVisualShapes()));
		return list;
	}

	/**
	 * Depth-first: the node itself is checked before its children, and the first VisualShape found
	 * is returned.
	 */
	private static VisualShape findShape(DocumentNode n) {
		if (n instanceof VisualShape)
			return (VisualShape) n;
		for (DocumentNode child : n.getChildArray()) {
			VisualShape s = findShape(child);
			if (s != null)
				return s;
		}
		return null;
	}

	public void updateComponents() {
		if (!loaded) {
			loaded = true;
			for (VisualMember m : loadShapes())
				shapes.addElement(m);
		}
	}

	/** The outline new shapes get. */
	protected BasicStroke createStroke() {
		float w = strokeWidth.getValue();
		int join = angledButton.isSelected() ? BasicStroke.JOIN_MITER : BasicStroke.JOIN_ROUND;
		// The angled box gives mitred joins, otherwise joins are round. Example: width 4 with
		// dashes gives butt caps and a pattern of 12 on and 8 off. Without dashes the caps are
		// round.
		if (dashedButton.isSelected())
			return new BasicStroke(w, BasicStroke.CAP_BUTT, join, 10, new float[] { 3 * w, 2 * w }, 0);
		return new BasicStroke(w, BasicStroke.CAP_ROUND, join);
	}

	/** Hands the canvas view the chosen shape, the first one offered when none is chosen yet. */
	public void updateShapeFromEditor() {
		// Makes sure the list is loaded before choosing from it.
		updateComponents();
		if (shapeList.getSelectedIndex() < 0 && !shapes.isEmpty())
			shapeList.setSelectedIndex(0); // chosen through the list's selection listener
		else
			chooseShape();
	}

	/** Lets the shape tool draw the chosen shape, with the outline and fill chosen here. */
	protected void chooseShape() {
		VisualMember chosen = shapeList.getSelectedValue();
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// Nothing happens when no item is chosen or there is no canvas panel.
		if (chosen == null || vcp == null)
			return;
		// The clone leaves the listed item untouched, so each call hands the canvas a new
		// template.
		VisualShape template = (VisualShape) findShape(chosen).cloneNode();
		template.setStroke(createStroke());
		template.setFillActive(filledButton.isSelected());
		vcp.setShapeMode(template);
	}
}
