/*
 * Provides the image-filter editor for selected images and clip-art groups. It offers a summary
 * row with an edit button, an object-menu item, and a DetailedPanel of chroma-key, opacity and
 * tone controls. The panel reads the leading selection's default-look filter into a MultiFilter.
 * Edits are made on cloned filters and applied to the whole selection through
 * SetImageFilterAction, SetTransparencyAction and SetFilterActiveAction. The inline panel is live
 * and applies each change at once; the dialog panel is not, and applies everything in save. After
 * any of those three actions, the inline panel reloads, and a counter in the panel keeps those
 * programmatic slider writes from creating new actions.
 */
package com.t4l.frames.editor;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.plaf.SquareButtonUI;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookImageFilter;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetTransparencyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRMultiFilterEditor extends Editor {

	/**
	 * Sentinel paint pushed into the shared PaintObservable when the eyedropper is armed or the
	 * panel loads, so the observer can tell a real pick from the reset. It is compared with
	 * equals, so a picked color with the same components and alpha is ignored as well.
	 */
	static final Color RESET_COLOR = new Color(3, 2, 1, 0);
	/**
	 * The live panel shown inline by the edit button; updateComponents reloads only this one,
	 * never the dialog panel.
	 */
	DetailedPanel detailedPanel;

	public FRMultiFilterEditor(FRWindow frame) {
		super(frame);

		// Reload after any action that changes transparency, filter activity or the image filter,
		// so the inline sliders show the state those actions left.
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				Object src = e.getSourceAction();
				if (
				(src instanceof SetTransparencyAction) || (src instanceof SetFilterActiveAction) || (src instanceof SetImageFilterAction)) {
					updateComponents();
				}
			}
		});

		detailedPanel = new DetailedPanel(true);

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				Object src = e.getSource();

				// Load before showing so the subpanel starts from the current selection's values
				// rather than whatever it last displayed.
				if (src == editButton) {
					detailedPanel.load();
					showSubpanel(detailedPanel, "FILTER_DISPLAY_NAME");
				}
			}
		};

		editButton.setToolTipText(Strings.DEFAULT, "FILTER_EDIT_BUTTON_TIP");
		editButton.addActionListener(actionListener);

		installEventKeyListeners(editButton);
	}

	LocalizedLabel filterLabel = new LocalizedLabel("FILTER_DISPLAY_NAME");
	LocalizedButton editButton = new LocalizedButton("FILTER_EDIT_BUTTON");
	/**
	 * Created on the first updateObjectMenu call and reused afterwards, so each menu rebuild adds
	 * the same item and listener.
	 */
	JMenuItem menuItem;

	@Override
	public void updateComponents() {
		if (!shouldShow())
			return;
		detailedPanel.load();
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow())
			return;
		// The separator is added only when other items already exist, so the menu never starts
		// with one.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		if (menuItem == null) {
			menuItem = new JMenuItem(Strings.Get("FILTER_MENU_ITEM"));
			menuItem.addActionListener(new ActionListener() {
				// The dialog panel is built on the first click and reused for later clicks; it is
				// non-live, so its values take effect only through save.
				DetailedPanel panel;

				public void actionPerformed(ActionEvent e) {
					if (panel == null) {
						panel = new DetailedPanel(false);
					}
					panel.load();
					panel.showDialog(appFrame, Strings.Get("FILTER_DIALOG_NAME"));
				}
			});
		}
		objectMenu.add(menuItem);
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsAllInSelection(false);
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { { filterLabel, null, editButton }, };
	}

	/**
	 * Prefers the leading selection; otherwise it returns the first VisualMember in selection
	 * order, and null when the selection holds none.
	 */
	public VisualMember getMember() {
		Object obj = (Object) selectionModel.getLeadingSelection();
		if (obj instanceof VisualMember)
			return (VisualMember) obj;
		Object[] selection = selectionModel.getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember)
				return (VisualMember) selection[i];
		}
		return null;
	}

	/**
	 * With no member selected it reports true, so save treats the filter as already active.
	 */
	public boolean isFilterActive() {
		// assumes the first selected member's state applies to all selected
		VisualMember m = getMember();
		if (m == null) {
			return true;
		}
		return m.isFilterActive();
	}

	/**
	 * Failures are printed and swallowed, so save goes on to perform its filter and transparency
	 * actions.
	 */
	public void setFilterActive(boolean active, Object eventKey) {
		try {
			SetFilterActiveAction action = new SetFilterActiveAction(appFrame.getDocumentEditor().getActionManager()
					.newActionContext(), active, eventKey);
			appFrame.getDocumentEditor().getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Editor.UpdateModel createUpdateModel() {
		// Lists the same three action classes the constructor's listener reacts to.
		return new Editor.DefaultUpdateModel(this, new Class[] { SetImageFilterAction.class, SetTransparencyAction.class,
				SetFilterActiveAction.class });
	}

	class DetailedPanel extends SaveablePanel {
		/**
		 * Depth of programmatic control updates; both listeners return at once while it is above
		 * zero. Load and reset raise it around their slider writes.
		 */
		int adjustingControls = 0;
		/**
		 * True for the inline panel, where each change becomes an action immediately; false for
		 * the dialog, where changes wait for save.
		 */
		boolean liveUpdate;

		LocalizedFloatSlider chromaAmountSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_CHROMA_TOLERANCE_TIP");
		/**
		 * Holds the member's alpha from 0 to 1; reset puts it back to 1.
		 */
		LocalizedFloatSlider opacitySlider = new LocalizedFloatSlider(0f, 1f, "OpacityEditor.SliderTooltip");
		LocalizedFloatSlider lightnessSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_LIGHTNESS_TIP");
		LocalizedFloatSlider brightnessSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_BRIGHTNESS_TIP");
		LocalizedFloatSlider contrastSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_CONTRAST_TIP");
		LocalizedFloatSlider saturateSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_SATURATE_TIP");
		LocalizedFloatSlider hueSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_HUE_TIP");
		LocalizedFloatSlider sharpenSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_SHARPEN_TIP");
		LocalizedButton resetButton = new LocalizedButton("FILTER_RESET_LABEL");

		ToolbarButton eyedropperButton = new ToolbarButton(Tech4Learning.getIcon("resources/eyedropper.gif"),
				null);
		LocalizedCheckBox chromaCheckBox = new LocalizedCheckBox("FILTER_CHROMA_LABEL");

		LocalizedLabel chromaColorLabel = new LocalizedLabel("FILTER_CHROMA_COLOR_LABEL");
		LocalizedLabel chromaAmontLabel = new LocalizedLabel("FILTER_CHROMA_TOLERANCE_LABEL");

		LocalizedLabel opacityLabel = new LocalizedLabel("TRANSPARENCY_LABEL");
		LocalizedLabel lightnessLabel = new LocalizedLabel("FILTER_LIGHTNESS_LABEL");
		LocalizedLabel brightnessLabel = new LocalizedLabel("FILTER_BRIGHTNESS_LABEL");
		LocalizedLabel contrastLabel = new LocalizedLabel("FILTER_CONTRAST_LABEL");
		LocalizedLabel saturateLabel = new LocalizedLabel("FILTER_SATURATE_LABEL");
		LocalizedLabel hueLabel = new LocalizedLabel("FILTER_HUE_LABEL");
		LocalizedLabel sharpenLabel = new LocalizedLabel("FILTER_SHARPEN_LABEL");

		JSeparator chromaSep = getJSeparator(0);

		/**
		 * Runs on every paint change while registered, but acts only while the canvas is in
		 * eyedropper mode.
		 */
		Observer colorWellObserver = new Observer() {
			public void update(Observable observable, Object arg) {
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				ScrollablePreview.WorkspaceMode mode = vcp.getMode();

				if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {

					Paint paint = PaintObservable.get(appFrame).getPaint();

					// Only a solid Color can serve as the key color; any other Paint is rejected
					// by an exception.
					if (paint instanceof Color == false) {
						throw new IllegalArgumentException("Cannot set the Chroma Key color to a Paint.");
					}

					// ignore the placeholder color set when the eyedropper is armed
					if (RESET_COLOR.equals(paint))
						return;

					MultiFilter f = getFilter();
					// After a pick it leaves eyedropper mode and unregisters itself before
					// applying, so one click sets one key color. With no filter, the mode and the
					// registration both stay in place.
					if (f != null) {
						f = (MultiFilter) f.clone();
						f.setChromaKeying(true);
						f.setChromaKeyColor((Color) paint);
						vcp.setMode(ScrollablePreview.DEFAULT_MODE, false);
						PaintObservable.get(appFrame).deleteObserver(colorWellObserver);
						// Not marked transparent, so the pick becomes its own undo step.
						updateFilter(f, false);
					}
				}
			}
		};

		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Ignore events caused by load or reset writing values into the controls.
				if (adjustingControls > 0) {
					return;
				}

				// In dialog mode nothing is applied here; the only job is to keep the tolerance
				// slider enabled exactly when chroma keying is checked.
				if (!liveUpdate) {
					chromaAmountSlider.setEnabled(chromaCheckBox.isSelected());
					return;
				}

				// Opacity is applied as a separate transparency action and is never part of the
				// filter.
				if (e.getSource() == opacitySlider) {
					setTransparency(opacitySlider.getFloatValue(), false);
					return;
				}

				try {
					MultiFilter f = getFilter();

					if (f == null)
						return;

					// Edits go on a clone, and the edited clone is what the action receives.
					f = (MultiFilter) f.clone();

					// Every field is compared exactly against its control, so one event applies
					// all differing values at once. An event that leaves all values unchanged
					// creates no action.
					boolean changed = false;

					if (f.isChromaKeying() != chromaCheckBox.isSelected()) {
						f.setChromaKeying(chromaCheckBox.isSelected());
						changed = true;
					}

					if (f.getChromaRange() != chromaAmountSlider.getFloatValue()) {
						f.setChromaRange(chromaAmountSlider.getFloatValue());
						changed = true;
					}

					if (f.getLightness() != lightnessSlider.getFloatValue()) {
						f.setLightness(lightnessSlider.getFloatValue());
						changed = true;
					}

					if (f.getBrightness() != brightnessSlider.getFloatValue()) {
						f.setBrightness(brightnessSlider.getFloatValue());
						changed = true;
					}

					if (f.getContrast() != contrastSlider.getFloatValue()) {
						f.setContrast(contrastSlider.getFloatValue());
						changed = true;
					}

					if (f.getSaturate() != saturateSlider.getFloatValue()) {
						f.setSaturate(saturateSlider.getFloatValue());
						changed = true;
					}

					if (f.getHue() != hueSlider.getFloatValue()) {
						f.setHue(hueSlider.getFloatValue());
						changed = true;
					}

					if (f.getSharpen() != sharpenSlider.getFloatValue()) {
						f.setSharpen(sharpenSlider.getFloatValue());
						changed = true;
					}

					if (changed)
						updateFilter(f, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0) {
					return;
				}

				Object src = e.getSource();

				// The button toggles the mode, but both branches reset the paint to the sentinel
				// and register the observer. After toggling off, the observer stays registered and
				// ignores changes until eyedropper mode returns.
				if (src == eyedropperButton) {
					VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
					ScrollablePreview.WorkspaceMode mode = vcp.getMode();
					if (mode != VisualCanvasPanel.EYEDROPPER_MODE) {
						vcp.setMode(VisualCanvasPanel.EYEDROPPER_MODE, false);
					} else {
						vcp.setMode(ScrollablePreview.DEFAULT_MODE, false);
					}

					PaintObservable.get(appFrame).setPaint(RESET_COLOR);
					PaintObservable.get(appFrame).addObserver(colorWellObserver);

				} else if (src == resetButton) {
					try {
						// With no member selected, getFilter returns null and the clone throws
						// before the counter is raised; the exception is swallowed and nothing
						// changes.
						MultiFilter f = (MultiFilter) getFilter().clone();
						f.setLightness(0);
						f.setBrightness(0);
						f.setContrast(0);
						f.setSaturate(0);
						f.setHue(0);
						f.setSharpen(0);

						// The counter is raised while the sliders move so their change events are
						// not applied one by one; the whole reset is applied afterwards as two
						// actions, the filter first and then the transparency action marked
						// transparent, so both undo as one step.
						++adjustingControls;

						opacitySlider.setFloatValue(1);
						lightnessSlider.setFloatValue(f.getLightness());
						brightnessSlider.setFloatValue(f.getBrightness());
						contrastSlider.setFloatValue(f.getContrast());
						saturateSlider.setFloatValue(f.getSaturate());
						hueSlider.setFloatValue(f.getHue());
						sharpenSlider.setFloatValue(f.getSharpen());

						// In the dialog, reset moves only the controls; save applies them later.
						if (liveUpdate) {
							updateFilter(f, false);
							setTransparency(1f, true);
						}

						--adjustingControls;
					} catch (Exception ex) {
					}
				}
			}
		};

		/**
		 * Alpha of the leading selection, or 1 when nothing is selected.
		 */
		protected float getTransparency() {
			VisualMember m = (VisualMember) selectionModel.getLeadingSelection();
			if (m == null)
				return 1;

			return m.getAlpha();
		}

		/**
		 * Builds a MultiFilter from the member's default mouse-state look. Returns null when the
		 * leading selection is missing or is not a VisualMember.
		 */
		public MultiFilter getFilter() {
			DocumentNode node = (DocumentNode) selectionModel.getLeadingSelection();

			if (node == null || node instanceof VisualMember == false) {
				return null;
			}

			VisualMember m = (VisualMember) node;
			Look look = m.getLook(VisualMember.MouseState.DEFAULT);
			LookImageFilter lif = look.getImageFilter();
			MultiFilter filter = lif.createMultiFilter();

			// When the filter is flagged as using chroma defaults, its chroma fields are filled
			// from the member's root image filters.
			if (filter.isChromaDefaults()) {
				Chromakey.replaceChromaValues(m.getRootImageFilter(), new ImageFilter[] { filter });
			}

			return filter;
		}

		public void updateFilter(MultiFilter filter, boolean makeActionTransparent) {

			VisualMember m = (VisualMember) selectionModel.getLeadingSelection();
			// The flag starts false and becomes true only if some root filter, either a Chromakey
			// or a MultiFilter, has equal chroma settings. The first match ends the search. A
			// filter flagged this way is refilled from the root by getFilter the next time it is
			// read.
			filter.setChromaDefaults(false);

			ImageFilter[] rf = m.getRootImageFilter();

			if (rf != null) {
				for (int i = 0; i < rf.length; i++) {

					if (rf[i] instanceof Chromakey) {
						Chromakey c = (Chromakey) rf[i];
						if (c.chromaEquals(filter)) {
							filter.setChromaDefaults(true);
							break;
						}
					} else if (rf[i] instanceof MultiFilter) {
						MultiFilter c = (MultiFilter) rf[i];
						if (c.chromaEquals(filter)) {
							filter.setChromaDefaults(true);
							break;
						}
					}
				}
			}

			m.getLook(VisualMember.MouseState.DEFAULT).getImageFilter().createMultiFilter();

			DocumentEditor docEditor = getDocumentEditor();
			try {
				// The action covers the whole selection with the leading member's filter, so every
				// selected member receives the same settings.
				SetImageFilterAction action = new SetImageFilterAction(docEditor.getActionManager().newActionContext(),
						selectionModel.getSelection(), filter, eventKey, true);

				// Save passes true when a filter-active action was performed first, so the filter
				// change is grouped with it.
				if (makeActionTransparent) {
					action.setTransparent(true);
				}
				docEditor.getActionManager().perform(action);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public DetailedPanel(boolean liveUpdate) {
			this.liveUpdate = liveUpdate;

			// The inspector listener is registered later through MiscAWT.invokeLater. After that,
			// any inspector change ends eyedropper mode.
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					Inspector inspector = appFrame.getInspector();
					inspector.addChangeListener(new ChangeListener() {
						public void stateChanged(ChangeEvent event) {
							VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
							if (vcp.getMode() == VisualCanvasPanel.EYEDROPPER_MODE) {
								vcp.setMode(ScrollablePreview.DEFAULT_MODE, true);
							}
						}
					});
				}
			});

			// The chroma checkbox sits in a borderless, non-floating toolbar; the eyedropper joins
			// it only in live mode, so the dialog has no way to pick a key color.
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));

			weeToolbar.add(chromaCheckBox);
			if (liveUpdate) {
				weeToolbar.add(eyedropperButton);
			}

			chromaCheckBox.setOpaque(false);
			weeToolbar.setOpaque(false);
			weeToolbar.putClientProperty("standardize", Boolean.FALSE);
			eyedropperButton.setUI(new SquareButtonUI());
			eyedropperButton.setContentAreaFilled(false);
			eyedropperButton.setOpaque(false);

			// Column 0 holds labels and column 1 holds sliders. Row 0 is the toolbar spanning both
			// columns, row 1 the tolerance, row 2 the separator, and rows 3 to 8 are opacity,
			// lightness, contrast, saturation, hue and sharpen.
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			c.weightx = 0.0;
			c.weighty = 1.0f;

			c.insets = new Insets(1, 3, 1, 3);
			c.anchor = GridBagConstraints.WEST;

			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.NONE;
			add(weeToolbar, c);

			c.gridy++;
			c.gridwidth = 1;
			add(chromaAmontLabel, c);

			// / sep.
			c.gridy++;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 3, 5, 3);
			add(chromaSep, c);
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.insets = new Insets(1, 3, 1, 3);
			
			c.gridy++;

			add(opacityLabel, c);
			c.gridy++;
			add(lightnessLabel, c);
			c.gridy++;
			add(contrastLabel, c);
			c.gridy++;
			add(saturateLabel, c);
			c.gridy++;
			add(hueLabel, c);
			c.gridy++;
			add(sharpenLabel, c);

			c.gridx++;
			c.weightx = 1;

			c.gridy = 0;

			// Every slider gets the lightness slider's preferred height with a width of 100, so
			// all rows size alike.
			Dimension d = lightnessSlider.getPreferredSize();
			d.width = 100;
			c.weightx = 1.0;

			opacitySlider.setPreferredSize(d);
			chromaAmountSlider.setPreferredSize(d);
			lightnessSlider.setPreferredSize(d);
			brightnessSlider.setPreferredSize(d);
			contrastSlider.setPreferredSize(d);
			saturateSlider.setPreferredSize(d);
			hueSlider.setPreferredSize(d);
			sharpenSlider.setPreferredSize(d);

			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(chromaAmountSlider, c);
			// Skips row 2, the separator row, so the opacity slider lands on row 3 beside its
			// label.
			c.gridy++;

			c.gridy++;
			add(opacitySlider, c);
			c.gridy++;
			add(lightnessSlider, c);
			c.gridy++;
			add(contrastSlider, c);
			c.gridy++;
			add(saturateSlider, c);
			c.gridy++;
			add(hueSlider, c);
			c.gridy++;
			add(sharpenSlider, c);

			c.gridy++;
			c.gridx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridwidth = 2;

			// Every control gets the same three sets of editor listeners, in addition to this
			// panel's own listeners.
			installEventKeyListeners(opacitySlider);
			installEventKeyListeners(lightnessSlider);
			installEventKeyListeners(brightnessSlider);
			installEventKeyListeners(contrastSlider);
			installEventKeyListeners(saturateSlider);
			installEventKeyListeners(hueSlider);
			installEventKeyListeners(sharpenSlider);
			installEventKeyListeners(resetButton);
			installEventKeyListeners(chromaCheckBox);
			installEventKeyListeners(chromaAmountSlider);
			installEventKeyListeners(eyedropperButton);

			installActionBufferingListeners(opacitySlider);
			installActionBufferingListeners(lightnessSlider);
			installActionBufferingListeners(brightnessSlider);
			installActionBufferingListeners(contrastSlider);
			installActionBufferingListeners(saturateSlider);
			installActionBufferingListeners(hueSlider);
			installActionBufferingListeners(sharpenSlider);
			installActionBufferingListeners(resetButton);
			installActionBufferingListeners(chromaCheckBox);
			installActionBufferingListeners(chromaAmountSlider);
			installActionBufferingListeners(eyedropperButton);

			// One change listener serves every slider and the checkbox; the reset and eyedropper
			// buttons go through the action listener instead.
			opacitySlider.addChangeListener(changeListener);
			lightnessSlider.addChangeListener(changeListener);
			brightnessSlider.addChangeListener(changeListener);
			contrastSlider.addChangeListener(changeListener);
			saturateSlider.addChangeListener(changeListener);
			hueSlider.addChangeListener(changeListener);
			sharpenSlider.addChangeListener(changeListener);
			resetButton.addActionListener(actionListener);
			chromaCheckBox.addChangeListener(changeListener);
			chromaAmountSlider.addChangeListener(changeListener);
			eyedropperButton.addActionListener(actionListener);

			installBackgroundJobSuppresionListeners(opacitySlider);
			installBackgroundJobSuppresionListeners(lightnessSlider);
			installBackgroundJobSuppresionListeners(brightnessSlider);
			installBackgroundJobSuppresionListeners(contrastSlider);
			installBackgroundJobSuppresionListeners(saturateSlider);
			installBackgroundJobSuppresionListeners(hueSlider);
			installBackgroundJobSuppresionListeners(sharpenSlider);
			installBackgroundJobSuppresionListeners(resetButton);
			installBackgroundJobSuppresionListeners(chromaCheckBox);
			installBackgroundJobSuppresionListeners(chromaAmountSlider);
			installBackgroundJobSuppresionListeners(eyedropperButton);

			chromaCheckBox.setToolTipText("FILTER_CHROMA_LABEL_TIP");
			eyedropperButton.setToolTipText("FILTER_CHROMA_COLOR_TIP");
			resetButton.setToolTipText("FILTER_RESET_BUTTON_TIP");

			setOpaque(false);
			
		}

		@Override
		public void load() {
			// Raised so writing the controls below fires no actions.
			++adjustingControls;

			// Loading re-arms the sentinel and the observer, so a pick after reopening still
			// reaches this panel.
			PaintObservable.get(appFrame).setPaint(RESET_COLOR);
			PaintObservable.get(appFrame).addObserver(colorWellObserver);

			opacitySlider.setFloatValue(getTransparency());

			MultiFilter f = getFilter();

			// With no member selected, every control is zeroed and the tolerance slider is
			// disabled.
			if (f == null) {
				chromaCheckBox.setSelected(false);
				chromaAmountSlider.setFloatValue(0);
				chromaAmountSlider.setEnabled(false);
				lightnessSlider.setFloatValue(0);
				brightnessSlider.setFloatValue(0);
				contrastSlider.setFloatValue(0);
				saturateSlider.setFloatValue(0);
				hueSlider.setFloatValue(0);
				sharpenSlider.setFloatValue(0);
			} else {
				chromaCheckBox.setSelected(f.isChromaKeying());
				chromaAmountSlider.setFloatValue(f.getChromaRange());
				chromaAmountSlider.setEnabled(f.isChromaKeying());
				lightnessSlider.setFloatValue(f.getLightness());
				brightnessSlider.setFloatValue(f.getBrightness());
				contrastSlider.setFloatValue(f.getContrast());
				saturateSlider.setFloatValue(f.getSaturate());
				hueSlider.setFloatValue(f.getHue());
				sharpenSlider.setFloatValue(f.getSharpen());
			}
			--adjustingControls;
		}

		public boolean save() {
			// In live mode every change was already applied as it happened, so there is nothing
			// left to do.
			if (liveUpdate)
				return true;

			// / if not live update, perform actions here
			try {
				// Every filter field is taken from the controls, whether or not it changed.
				MultiFilter f = (MultiFilter) getFilter().clone();
				f.setChromaKeying(chromaCheckBox.isSelected());
				chromaAmountSlider.setEnabled(f.isChromaKeying());
				f.setChromaRange(chromaAmountSlider.getFloatValue());
				f.setLightness(lightnessSlider.getFloatValue());
				f.setBrightness(brightnessSlider.getFloatValue());
				f.setContrast(contrastSlider.getFloatValue());
				f.setSaturate(saturateSlider.getFloatValue());
				f.setHue(hueSlider.getFloatValue());
				f.setSharpen(sharpenSlider.getFloatValue());

				boolean madeOneActionAlready = false;

				// The filter-active state is changed first when it differs from the edited
				// filter's isUsed. The later filter and transparency actions are marked
				// transparent so they join that first action. The transparency action is always
				// marked transparent.
				if (isFilterActive() != f.isUsed()) {
					setFilterActive(f.isUsed(), eventKey);
					madeOneActionAlready = true;
				}

				updateFilter(f, madeOneActionAlready);
				setTransparency(opacitySlider.getFloatValue(), true);
			} catch (Exception e) {
				// Any failure, including having no member to clone a filter from, reports false.
				return false;
			}
			return true;
		}

		/**
		 * Always reports clean.
		 */
		public boolean isDirty() {
			return false;
		}
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		// Images are always accepted; groups only when they are clip art and not a text bubble;
		// everything else is rejected.
		if (obj instanceof VisualImage) {
			return true;
		}

		if (obj instanceof VisualGroup) {
			if (!VisualMemberUtils.isTextBubble(obj) && ((VisualGroup) obj).isClipArt()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Applies to the whole selection with the editor's event key. Failures go to ErrorManager
	 * instead of propagating.
	 */
	private void setTransparency(float newValue, boolean transparent) {
		try {
			SetTransparencyAction action = new SetTransparencyAction(appFrame.getDocumentEditor().getActionManager()
					.newActionContext(), selectionModel.getSelection(), newValue, eventKey);
			if (transparent) {
				action.setTransparent(true);
			}
			appFrame.getActionManager().perform(action);
		} catch (Exception ex) {
			ErrorManager.println(ex);
		}
	}

}
