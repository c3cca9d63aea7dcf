/*
 * Lets the user view and change the hyperlink of the selected visual components from an inspector:
 * a compact row of combo box, current-link label and edit button, plus a DetailedPanel of radio
 * buttons, page list, trigger and window options. User choices go through the combo box listener
 * or the DetailedPanel listener into setLink, setLinkDelay, setLinkTarget or the chooseX dialog
 * methods. Afterwards updateComponents reads the links back and resyncs the controls. A shared
 * adjustingControls counter is raised while controls are filled from code, and the listeners
 * ignore events while it is above zero. Per-component transient caches are filled by a
 * document-manager listener after each SetLinkAction, so reselecting a link kind can restore the
 * last link of that kind without a dialog.
 */
package com.t4l.wb.editor;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.editor.LinkEditor;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedColorWell;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.swing.SimpleK12ShareLocationPane;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.reflect.Reflection;
import com.t4l.swing.CustomInputDialog;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.transition.PageTransitionConstants;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetLinkAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The webBlender implementation of the link editor.
 */
public class WBLinkEditor extends LinkEditor {

	/*
	 * Transient-value keys used to cache the last link of each kind on a
	 * visual component, so that switching back to that kind of link
	 * re-populates it and saves the user the typing.
	 * 
	 * K12Share links have their own cache so they don't take the place of
	 * regular (non-K12Share) URL links.
	 */
	String URLCACHE = "cache_url_key";
	String MAILTOCACHE = "cache_maito_key";
	String PAGENAVIGATIONCACHE = "cache_page_key";
	String FILECACHE = "cache_file_key";
    /**
     * These are instance fields, so every editor uses the same key strings. The values stored
     * under them are Hyperlink objects, written by the SetLinkAction listener in the constructor
     * and read by the chooseX methods and the page button handler.
     */
    String K12SHARECACHE = "cache_k12share_key";
	
	/** Global unique ID for K12Share. */
	public static final int TYPE_K12SHARE = Reflection.getUniqueInt(Hyperlink.class);

	/**
	 * Null until the constructor assigns it, which is why updateComponents checks it before use.
	 */
	DetailedPanel detailedPanel;
	/**
	 * Assigned by the DetailedPanel constructor rather than here, so it exists once detailedPanel
	 * does.
	 */
	LinkStylePanel linkStylePanel;
	/**
	 * Shows the readable name of the current link, or a bracketed placeholder for missing or
	 * multiple links. The constructor pins its preferred width to 5 whatever the text.
	 */
	LocalizedLabel linkLabel = new LocalizedLabel("textLinkEditorNoneLabel");
	LocalizedLabel label = new LocalizedLabel("textLinkEditorHyperLinkLabel");
	LocalizedButton edit = new LocalizedButton("textLinkEditorEditButtonLabel");
	/**
	 * Its item order is set by updatePageList, and the same index numbers 0 to 8 are read by
	 * actionListener and updateComponents, so all three must change together.
	 */
	LocalizedComboBox comboBox = new LocalizedComboBox();

	/**
	 * Maps an Integer link type (or TYPE_K12SHARE) to the last String or File entered in that
	 * kind's dialog. It seeds the next dialog of that kind, and DetailedPanel.updatePanel clears
	 * it on every refresh.
	 */
	Hashtable defaultValues = new Hashtable();

	// *****************************************************************************
	// K12Share file dialog.
	// *****************************************************************************
	private void chooseK12Share(VisualComponent comp, Hyperlink hyperlink, boolean forceDialog) {
		
		// Follows the same pattern as chooseURL, but the user picks a location in
		// SimpleK12ShareLocationPane instead of typing. Cancelling resyncs the controls and throws
		// UserCancelledException, which the method does not declare, so it is unchecked.
		try {
			// first try to use the default url
			String defaultLink = (String) defaultValues.get(new Integer(TYPE_K12SHARE));
			// if the linked object is the same as the visual component
			// then populate the text field with the same link
			if (comp != null) {
				// if an old link is defined
				Hyperlink lastURLLink = (Hyperlink) comp.getTransientValue(K12SHARECACHE);
				// With forceDialog false (the radio button path), a cached link is reapplied and
				// no dialog opens. With it true (edit button, combo box), the cache only supplies
				// a starting value.
				if (lastURLLink != null && !forceDialog) {
					// and the dialog isn't forced,
					// then re-add the old cached value and return
					setLink(lastURLLink);
					return;
				} else if (lastURLLink != null) {
					defaultLink = lastURLLink.getObject().toString();
				}
			}
			if (hyperlink != null
					&& hyperlink.getType() == 11) {
				defaultLink = hyperlink.getObject().toString();
			}
			
			if (defaultLink == null) {
				defaultLink = "";
			}
			
			// let the user pick a K12Share location
			Frame frame = getDocumentEditor().getRootFrame();
			// A null result from the pane is treated as the user cancelling.
			IOLocation loc = SimpleK12ShareLocationPane.showDialog(frame, null);
			
			// if user cancelled the dialog
			if (loc == null) {
				// Controls are resynced before throwing, so the combo box and buttons fall back to
				// the link the component still has.
				updateComponents();
				throw new UserCancelledException();
			}
	
			// The string form of the chosen location's URL becomes the link.
			String newUrl = loc.getURL().toString();
	
			setLink(newUrl);
			
			// Stored under TYPE_K12SHARE, a key separate from the one chooseURL uses.
			defaultValues.put(new Integer(TYPE_K12SHARE), newUrl);

			// Updates the radio buttons right away from a one-element array holding the new link,
			// without waiting for a full refresh.
			detailedPanel.updateLinkButtons(new Hyperlink[] {
					new Hyperlink(newUrl)
			});	
		} catch (HeadlessException e) {
			// A HeadlessException only prints a stack trace and leaves the link as it was.
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a web address in a text dialog and sets it as the link. The cached link can skip
	 * the dialog when forceDialog is false.
	 */
	private void chooseURL(VisualComponent comp, Hyperlink hyperlink, boolean forceDialog) {
		
		String msg = Strings.Get("linkEditorWWWDialogMessage");
		String title = Strings.Get("linkEditorWWWDialogTitle");
		
		try {
			// first try to use the default url
			String defaultLink = (String) defaultValues.get(new Integer(11));

			// if the linked object is the same as the visual component
			// then populate the text field with the same link
			if (comp != null) {
				// if an old link is defined
				Hyperlink lastURLLink = (Hyperlink) comp.getTransientValue(URLCACHE);
				
				// K12Share links don't count as regular URL links
				if (lastURLLink != null
						&& lastURLLink.isK12ShareURL()) {
					// A cached K12Share link is dropped here, so it neither skips the dialog nor
					// seeds the URL field.
					lastURLLink = null;
				}
				
				if (lastURLLink != null && !forceDialog) {
					// and the dialog isn't forced,
					// then re-add the old cached value and return
					setLink(lastURLLink);
					return;
				} else if (lastURLLink != null) {
					defaultLink = lastURLLink.getObject().toString();
				}
			}
			// Precedence for the dialog's initial text is: current type-11 link, then cached link
			// (forced case), then the stored default, then empty. For example, with a cache
			// holding A and a current link B, the dialog shows B.
			if (hyperlink != null && hyperlink.getType() == 11) {
				defaultLink = hyperlink.getObject().toString();
			}
			if (defaultLink == null) {
				defaultLink = "";
			}
			// The dialog's text and return value are read immediately after it is constructed.
			CustomInputDialog urlDialog = new CustomInputDialog(getDocumentEditor().getRootFrame(), title, msg,
					defaultLink);

			String newUrl = urlDialog.getText();

			// Return values -1 and 0 both count as cancel. The link is left untouched, the
			// controls are resynced and UserCancelledException is thrown.
			if (urlDialog.getReturnVal() == -1
					|| urlDialog.getReturnVal() == 0) {
				updateComponents();
				throw new UserCancelledException();
			}

			// Confirming with empty text clears the link instead of setting an empty URL. For
			// example, deleting the old address and pressing OK leaves the component with no link.
			if (newUrl == null || newUrl.length() <= 0) {
				setLink(null);
				updateComponents();
				return;
			}
			// set and update
			setLink(newUrl);
			// update the default value
			defaultValues.put(new Integer(11), newUrl);
			// Resyncs the radio buttons and edit buttons to the new URL link straight away.
			detailedPanel.updateLinkButtons(new Hyperlink[] {
				new Hyperlink(newUrl)
			});
		} catch (java.awt.HeadlessException e) {
			// Printed and otherwise ignored, leaving the link unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Works like chooseURL but for e-mail addresses, with defaults under key 9 and the MAILTOCACHE
	 * cache. Cached links are not filtered for K12Share here.
	 */
	private void chooseMAILTO(VisualComponent comp, Hyperlink hyperlink, boolean forceDialog) {
		
		String msg = Strings.Get("linkEditorEmailDialogLabel");
		String title = Strings.Get("linkEditorEmailDialogTitle");
		
		try {
			// first try to use the default address
			String defaultLink = (String) defaultValues.get(new Integer(9));

			// if the linked object is the same as the visual component
			// then populate the text field with the same link
			if (comp != null) {
				// if an old link is defined
				Hyperlink lastMailLink = (Hyperlink) comp.getTransientValue(MAILTOCACHE);
				// With forceDialog false, the cached address is reapplied without opening a
				// dialog.
				if (lastMailLink != null && !forceDialog) {
					// and the dialog isn't forced,
					// then re-add the old cached value and return
					setLink(lastMailLink);
					return;
				} else if (lastMailLink != null) {
					defaultLink = lastMailLink.getObject().toString();
				}
			}
			// A current type-9 link wins over the cache and the stored default as the initial
			// text.
			if (hyperlink != null && hyperlink.getType() == 9) {
				defaultLink = hyperlink.getObject().toString();
			}
			if (defaultLink == null) {
				defaultLink = "";
			}
			CustomInputDialog mailtoDialog = new CustomInputDialog(getDocumentEditor().getRootFrame(), title, msg,
					defaultLink);

			String mailAddress = mailtoDialog.getText();

			if (mailtoDialog.getReturnVal() == -1
					|| mailtoDialog.getReturnVal() == 0) {
				updateComponents();
				throw new UserCancelledException();
			}

			// Confirming with empty text clears the link, as in chooseURL.
			if (mailAddress == null || mailAddress.length() <= 0) {
				setLink(null);
				updateComponents();
				return;
			}
			// simple @ check
			if (mailAddress.indexOf('@') == -1) {
				MessageDialog.showErrorDialog(getDocumentEditor().getRootFrame(), Strings.Get("linkEditorEmailInvalidError"));
			}

			// set and update
			if (mailAddress.length() > 0) {
				// The entered address string goes to setLink and is also remembered as the type-9
				// default for the next dialog.
				setLink(mailAddress);
				// update the default value
				defaultValues.put(new Integer(9), mailAddress);
				detailedPanel.updateLinkButtons(new Hyperlink[] {new Hyperlink(mailAddress)});
			} else {
				updateComponents();
			}
		} catch (HeadlessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks a file through MiscFileDialog and links to it. The stored default, cache and
	 * current-link values are File objects here, not strings.
	 */
	private void chooseFILE(VisualComponent comp, Hyperlink hyperlink, boolean forceDialog) {
		
		String title = Strings.Get("linkEditorFileDialogTitle");
		
		try {
			// first try to use the default file
			File defaultValue = (File) defaultValues.get(new Integer(7));
			// if the linked object is the same as the visual component
			// then populate the text field with the same link
			if (comp != null) {
				// if an old link is defined
				Hyperlink lastFileLink = (Hyperlink) comp.getTransientValue(FILECACHE);
				// A cached file link is reapplied without a dialog unless forceDialog is true.
				if (lastFileLink != null && !forceDialog) {
					// and the dialog isn't forced,
					// then re-add the old cached value and return
					setLink(lastFileLink);
					return;
				} else if (lastFileLink != null) {
					// Type-7 link objects are cast straight to File, so a type-7 link holding
					// anything else would throw ClassCastException here.
					defaultValue = (File) lastFileLink.getObject();
				}
			}
			if (hyperlink != null && hyperlink.getType() == 7) {
				defaultValue = (File) hyperlink.getObject();
			}
			// The dialog is anchored to comboBox and starts at defaultValue, which is null when
			// nothing has been stored or cached.
			File file = MiscFileDialog.openFileDialog(defaultValue, comboBox, null,
			title);

			// A null file means cancel. Unlike the text dialogs, this method has no path that
			// clears the link.
			if (file == null) {
				updateComponents();
				throw new UserCancelledException();
			}
			setLink(file);
			// update the default value
			defaultValues.put(new Integer(7), file);
			detailedPanel.updateLinkButtons(new Hyperlink[] {
				new Hyperlink(file)
			});
		} catch (HeadlessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a counter rather than a boolean because the guarded sections nest. For example,
	 * updateComponents raises it to 1, DetailedPanel.updatePanel to 2 and back to 1, and
	 * updatePageList to 2 and back to 1, before it returns to 0. A boolean would be cleared by the
	 * inner finally blocks too early.
	 */
	private int adjustingControls = 0;
	String setting = "";
	int mode;
	Object newLink;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			
			// prevent recursive events
			if (adjustingControls > 0) {
				// Drops the events fired by removeAllItems, addItem and setSelectedIndex while
				// updatePageList or updateComponents fill the box.
				return;
			}
			
			// The work runs later on the event queue rather than inside the combo box event, and
			// it reads the selected index at that later time.
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					int i = comboBox.getSelectedIndex();
					// When the leading selection is not a VisualComponent, c and link stay null,
					// and the chooseX methods then skip the per-component cache.
					Object obj = getSelectionModel().getLeadingSelection();
					VisualComponent c = null;
					Hyperlink link = null;
					if (obj instanceof VisualComponent) {
						c = (VisualComponent) obj;
						link = c.getLink();
					}
					// Index map: 0 to 3 are next, previous, first and last page; 4 is none; 5 URL;
					// 6 file; 7 e-mail; 8 K12Share, which exists only when the preference is
					// enabled. Every dialog call passes forceDialog true, so the combo box always
					// opens a dialog.
					if (i == 0) {
						setLink(Hyperlink.LINK_NEXT);
					} else if (i == 1) {
						setLink(Hyperlink.LINK_PREVIOUS);
					} else if (i == 2) {
						setLink(Hyperlink.LINK_FIRST);
					} else if (i == 3) {
						setLink(Hyperlink.LINK_LAST);
					} else if (i == 4) {
						setLink(null);
					} else if (i == 5) {
						chooseURL(c, link, true);
					} else if (i == 6) {
						chooseFILE(c, link, true);
					} else if (i == 7) {
						chooseMAILTO(c, link, true);
					} else if (i == 8) {
						chooseK12Share(c, link, true);
					}
				}
			});
		}
	};

	public WBLinkEditor(WebBlenderFrame frame) {
		super(frame);

		// open the detailed panel
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Refreshes the controls first so the subpanel opens showing the current
				// selection's link.
				updateComponents();
				showSubpanel(detailedPanel, "textLinkEditorHyperLinkPanelLabel");
			}
		});
		edit.setToolTipText(new LocalizedString.Basic("textLinkEditorEditButtonTooltip"));

		// Created after the edit listener. Its constructor also creates linkStylePanel.
		detailedPanel = new DetailedPanel(false);

		comboBox.addActionListener(actionListener);
		// The listener is already attached, but updatePageList raises adjustingControls, so
		// filling the box triggers no link change.
		updatePageList();
	
		// when the document manager is modified,
		// update the cache with link entries from the actions
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				Action action = e.getSourceAction();
				if (action instanceof SetLinkAction) {
					// Each changed node that is a VisualComponent has its new link filed under the
					// cache for its kind. A node with no link, or an unlisted type, leaves all
					// caches as they were, so clearing a link keeps the earlier cached ones.
					DocumentNode[] nodes = ((SetLinkAction) action).getChangedObjects(e.getContext());
					for (int i = 0; i < nodes.length; i++) { 
						if (nodes[i] instanceof VisualComponent) {
							Hyperlink link = ((VisualComponent) nodes[i]).getLink();

							// Navigation types and type 8 share the page cache. Type 11 is split
							// by isK12ShareURL so the two URL kinds keep separate caches.
							if (link != null
									&& (link.isNavigationLinkType() || link.getType() == 8)) {
								nodes[i].setTransientValue(PAGENAVIGATIONCACHE, link);
							} else if (link != null
									&& link.getType() == 9) {
								nodes[i].setTransientValue(MAILTOCACHE, link);
							} else if (link != null
									&& link.getType() == 7) {
								nodes[i].setTransientValue(FILECACHE, link);
							} else if (link != null
									&& (link.getType() == 11)) {
								if (link.isK12ShareURL()) {
									nodes[i].setTransientValue(K12SHARECACHE, link);
								} else {
									nodes[i].setTransientValue(URLCACHE, link);
								}
							}
						}
					}
				}
			}
		});

		// The label's height is taken from sample text at the default font size, while its
		// preferred width is forced to 5.
		Font newFont = new Font("Default", Font.PLAIN, Editor.defaultFont.getSize());
		linkLabel.setFont(newFont);
		linkLabel.setText("ABC");
		Dimension d = linkLabel.getPreferredSize();
		d.width = 5;
		linkLabel.setPreferredSize(d);

		// listen for preference updates since we know if K12 Sharing is enabled
		frame.addPropertyChangeListener(
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					// When the K12Share entry (index 8) is selected, the link is cleared before
					// updateComponents rebuilds the list, because the rebuild drops index 8 when
					// the preference is off.
					if (e.getPropertyName().equals(ApplicationFrame.PREFERENCE_UPDATE_PROPERTY)) {
				        int selectedIndex = comboBox.getSelectedIndex();
			            if (selectedIndex == 8) { // k12Share option
			                setLink(null);
			            }
						updateComponents();
					}
				}
			}
		);

	}

	/**
	 * Rebuilds the compact combo box from localized strings and restores the previous index if it
	 * still exists.
	 */
	private void updatePageList() {
		adjustingControls++;
		try {
			// Stays -1 for an empty box, and -1 is always less than the new item count, so "no
			// selection" is restored.
			int selectedIndex = -1;
			if (comboBox.getItemCount() > 0) {
				selectedIndex = comboBox.getSelectedIndex();
			}
			comboBox.removeAllItems();
			comboBox.addItem(Strings.Get("linkEditorLinkNext"));
			comboBox.addItem(Strings.Get("linkEditorLinkPrev"));
			comboBox.addItem(Strings.Get("linkEditorLinkFirst"));
			comboBox.addItem(Strings.Get("linkEditorLinkLast"));
			comboBox.addItem(Strings.Get("linkEditorLinkNone"));
			comboBox.addItem(Strings.Get("linkEditorLinkWWW"));
			comboBox.addItem(Strings.Get("linkEditorLinkFile"));
			comboBox.addItem(Strings.Get("linkEditorLinkEmail"));
			
            // K12Share - only added if enabled in the preferences
			if (K12SharePreference.isEnabled()) {
				comboBox.addItem(Strings.Get("linkEditorLinkK12Share"));
			}
			
			// For example, if index 8 was selected and K12Share is now disabled, 8 is not below
			// the count of 8, so the selection stays as the rebuilt list left it.
			if (selectedIndex < comboBox.getItemCount()) {
				comboBox.setSelectedIndex(selectedIndex);
			}
		} finally {
			adjustingControls--;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	class LinkStylePanel extends JPanel implements Localizable {
		/**
		 * Starts blue, the same fallback updatePanel uses when the links report no color.
		 */
		LocalizedColorWell colorWell = new LocalizedColorWell(Color.BLUE);
		JLabel label = new JLabel();

		/**
		 * Lays out a label, the color well and a filler panel that takes the extra width, keeping
		 * the first two at the left.
		 */
		public LinkStylePanel() {
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = Editor.normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			add(label, c);
			c.gridx++;

			add(colorWell, c);
			c.gridx++;
			c.weightx = 1;
			c.fill = GridBagConstraints.BOTH;
			add(new JPanel(), c);
			installEventKeyListeners(colorWell);
			colorWell.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// prevent recursive events
					if (adjustingControls > 0) {
						return;
					}
					// Raising the counter makes the other listeners ignore events fired while the
					// color is applied.
					adjustingControls++;
					try {
						setLinkColor(colorWell.getColor(), eventKey);
					} finally {
						adjustingControls--;
					}
				}
			});
			updateLocale(Locale.getDefault());
		}
		
		/**
		 * Counts links whose type is not 0. For example, [type 0, type 11] gives 1.
		 */
		private int countActiveLinks(Hyperlink[] links) {
			int ctr = 0;
			for (int i = 0; i < links.length; i++) {
				if (links[i].getType() != 0) {
					ctr++;
				}
			}
			return ctr;
		}

		/**
		 * Finds the object the style applies to: a member inside a button group resolves to the
		 * group, and a scroll pane resolves to its first child. The panel is shown only for text
		 * boxes, and the well is enabled only when at least one link has a type other than 0.
		 */
		public void updatePanel(Hyperlink[] links) {
			Object c = getSelectionModel().getLeadingSelection();
			if (c instanceof VisualMember) {
				VisualGroup g = ((VisualMember)c).getParentGroup((VisualMember)c); 
				if (g != null && g.isButton()) {
					c = g;
				}
			}
			if (c instanceof VisualScrollPane) {
				c = ((VisualScrollPane) c).getChildAt(0);
			}

			if (c instanceof VisualTextBox) {
				linkStylePanel.setVisible(true);
				// Uses the first reported color, so with several differing links the well shows
				// only the first.
				Color[] colors = getLinkColors(links);
				if (colors.length > 0) {
					colorWell.setColor(colors[0]);
				} else {
					colorWell.setColor(Color.blue);
				}
				colorWell.setEnabled(countActiveLinks(links) > 0);
			} else {
				linkStylePanel.setVisible(false);
			}
		}

		/**
		 * Changes the locale of the shared default strings, not only this panel's texts.
		 */
		public void updateLocale(Locale l) {
			Strings.getDefaultStrings().setLocale(l);
			colorWell.setToolTipText(Strings.Get("linkTextColorTip"));
			label.setText(Strings.Get("linkTextColorLabel"));
		}
	}

	@Override
	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		// Rebuilds the displayed link text and relocalizes the detailed panel in addition to the
		// base-class update.
		linkLabel.setToolTipText(new LocalizedString.Basic("textLinkEditorCurrentLinkTooltip"));
		updateComponents();
		Localization.update(detailedPanel, l);
	}

	// //////////////////////////////////////////////////////////////////////////
	class DetailedPanel extends SaveablePanel implements Localizable, PageTransitionConstants {
		// navigation options
		LocalizedRadioButton noneButton;
		LocalizedRadioButton pageButton;
		LocalizedRadioButton urlButton;
		LocalizedRadioButton fileButton;
		LocalizedRadioButton mailtoButton;
		LocalizedRadioButton k12ShareButton;
		LocalizedComboBox pageList;
		LocalizedButton editUrl;
		LocalizedButton editMailto;
		LocalizedButton editFile;
		LocalizedButton editK12Share;

		// link trigger options
		LocalizedLabel triggerLabel = new LocalizedLabel("LinkEditor.triggerLabel");
		LocalizedComboBox triggerComboBox = new LocalizedComboBox();
		/**
		 * The delay spinner ranges from 0 to 600 in steps of 1 and starts at 0.
		 */
		LocalizedSpinner triggerDuration = new LocalizedSpinner(new SpinnerNumberModel(0.0, 0.0, 600.0, 1.0),
				"LinkEditor.durationTip");

		// window options
		LocalizedLabel windowLabel = new LocalizedLabel("LinkEditor.windowLabel");
		LocalizedRadioButton sameButton = new LocalizedRadioButton("LinkEditor.openSameWindowButton");
		LocalizedRadioButton newButton = new LocalizedRadioButton("LinkEditor.openNewWindowButton");

		// heading
		LocalizedLabel titleLabel = new LocalizedLabel("linkEditorLinkToTitle");

		// color label
		LocalizedLabel colorLabel = new LocalizedLabel("linkEditorColorLabel");

		boolean liveInteraction;
		InspectorLayout layout;

		/**
		 * Reacts only to the duration spinner, passing its value as a float together with the
		 * current eventKey.
		 */
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// prevent recursive events
				if (adjustingControls > 0) {
					return;
				}
				if (e.getSource() == triggerDuration) {
					setLinkDelay(((Number) triggerDuration.getValue()).floatValue(), eventKey);
				}
			};
		};

		// monitor the actions on the detailed panel components
		ActionListener actionListener = new ActionListener() {
			// Dispatches every detailed-panel control to the matching link change. Edit buttons
			// force a dialog, while radio buttons allow a cached link to be reused.
			public void actionPerformed(ActionEvent e) {
				// prevent recursive events
				if (adjustingControls > 0) {
					return;
				}

				// Each user action gets a fresh eventKey from the event timestamp, which the later
				// setLinkDelay and setLinkColor calls pass along.
				eventKey = new Long(e.getWhen());

				Object obj = getSelectionModel().getLeadingSelection();
				if (obj instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) obj;
					// A scroll pane is replaced by its first child so the link dialogs read the
					// inner component's link.
					if (c instanceof VisualScrollPane) {
						c = (VisualComponent) ((VisualScrollPane) c).getChildAt(0);
					}
					// The link-kind radio buttons share no ButtonGroup (only the window buttons
					// do), so selecting one clears the others by hand here.
					if (e.getSource() instanceof JRadioButton && ((JRadioButton) e.getSource()).isSelected()) {
						noneButton.setSelected(noneButton == e.getSource());
						pageButton.setSelected(pageButton == e.getSource());
						mailtoButton.setSelected(mailtoButton == e.getSource());
						urlButton.setSelected(urlButton == e.getSource());
						fileButton.setSelected(fileButton == e.getSource());
                        k12ShareButton.setSelected(k12ShareButton == e.getSource());
					}

					if (e.getSource() == triggerComboBox) {
						// Index 1 turns the delay on and index 0 turns it off. -1, the blank
						// "mixed" state set by updatePanel, is ignored.
						if (triggerComboBox.getSelectedIndex() != -1) {
							setLinkDelayActive(triggerComboBox.getSelectedIndex() == 1);
						}
					} else if (e.getSource() == noneButton) {
						setLink(null);
					} else if (e.getSource() == pageList) {
						// The counter is raised while the page button is selected, so that
						// selection change does not re-enter this listener.
						adjustingControls++;
						try {
							pageButton.setSelected(true);
							VisualCanvasGroup group = ((WebBlenderFrame) appFrame).getGroup();
							int selected = pageList.getSelectedIndex();
							if (selected == 0) {
								setLink(Hyperlink.LINK_NEXT);
							} else if (selected == 1) {
								setLink(Hyperlink.LINK_PREVIOUS);
							} else if (selected == 2) {
								setLink(Hyperlink.LINK_FIRST);
							} else if (selected == 3) {
								setLink(Hyperlink.LINK_LAST);
							} else if (selected == 4) {
								// the separator was picked: restore the controls later
								MiscAWT.invokeLater(new Runnable() {
									public void run() {
										updateComponents();
									}
								});
							} else {
								// Canvases start after the four navigation entries and the
								// separator. For example, item 7 is canvas 2.
								Object canvas = group.getCanvas(pageList.getSelectedIndex() - 5);
								
								setLink(canvas);
							}
						} finally {
							adjustingControls--;
						}
					} else if (e.getSource() == pageButton) {
						// get last page link on transient cache if it exists
						DocumentNode node = getLeadingSelection();
						// Restores the last page link cached for this node, or falls back to the
						// next-page link.
						Hyperlink lastNavigationLink = (Hyperlink) node.getTransientValue(PAGENAVIGATIONCACHE);
						if (lastNavigationLink != null) {
							// set the last page link
							setLink(lastNavigationLink);
						} else {
							setLink(Hyperlink.LINK_NEXT);
						}
					} else if (e.getSource() == editUrl) {
						chooseURL(c, c.getLink(), true);
					} else if (e.getSource() == editFile) {
						chooseFILE(c, c.getLink(), true);
					} else if (e.getSource() == editMailto) {
						chooseMAILTO(c, c.getLink(), true);
					} else if (e.getSource() == editK12Share) {
                        chooseK12Share(c, c.getLink(), true);
					} else if (e.getSource() == urlButton) {
						chooseURL(c, c.getLink(), false);
					} else if (e.getSource() == fileButton) {
						chooseFILE(c, c.getLink(), false);
					} else if (e.getSource() == mailtoButton) {
						chooseMAILTO(c, c.getLink(), false);
					} else if (e.getSource() == k12ShareButton) {
						chooseK12Share(c, c.getLink(), false);
					} else if (e.getSource() == sameButton) {
						// The window buttons set the link target to "_self" or "_blank".
						setLinkTarget("_self");
					} else if (e.getSource() == newButton) {
						setLinkTarget("_blank");
					}
				}
			}
		};

		/**
		 * Builds the controls, wires them to the shared listeners and adds the rows in display
		 * order. Then it fixes fonts, borders, opacity and the spinner width.
		 */
		public DetailedPanel(boolean liveInteraction) {
			this.liveInteraction = liveInteraction;

			linkStylePanel = new LinkStylePanel();

			layout = new InspectorGridBagLayout(this);

			noneButton = new LocalizedRadioButton("linkEditorLinkNone");
			pageButton = new LocalizedRadioButton("linkEditorLinkPage");
			urlButton = new LocalizedRadioButton("linkEditorLinkWWW");
			fileButton = new LocalizedRadioButton("linkEditorLinkFile");
			mailtoButton = new LocalizedRadioButton("linkEditorLinkEmail");
			k12ShareButton = new LocalizedRadioButton("linkEditorLinkK12Share");
			editUrl = new LocalizedButton("linkEditorURLEdit");
			editMailto = new LocalizedButton("linkEditorMailEdit");
			editFile = new LocalizedButton("linkEditorLinkBrowse");
			editK12Share = new LocalizedButton("linkEditorLinkK12ShareEdit");

			pageList = new LocalizedComboBox();
			pageList.setToolTipText(new LocalizedString.Basic("linkEditorPageComboBoxTip"));
			pageList.addActionListener(actionListener);

			// Only the two window buttons are grouped, and "new window" starts selected.
			ButtonGroup targetWindowBtnGroup = new ButtonGroup();
			targetWindowBtnGroup.add(sameButton);
			targetWindowBtnGroup.add(newButton);
			targetWindowBtnGroup.setSelected(newButton.getModel(), true);

			// All link-kind radio buttons and edit buttons share one listener, which tells them
			// apart by event source.
			noneButton.addActionListener(actionListener);
			pageButton.addActionListener(actionListener);
			urlButton.addActionListener(actionListener);
			fileButton.addActionListener(actionListener);
			mailtoButton.addActionListener(actionListener);

			editUrl.addActionListener(actionListener);
			editMailto.addActionListener(actionListener);
			editK12Share.addActionListener(actionListener);
			
			k12ShareButton.addActionListener(actionListener);

			editFile.addActionListener(actionListener);

			triggerComboBox.addActionListener(actionListener);
			triggerDuration.addChangeListener(changeListener);

			sameButton.addActionListener(actionListener);
			newButton.addActionListener(actionListener);
			
			layout.addRow(titleLabel, 2, true);

			layout.addRow(noneButton, 2, false);
			
			layout.addRow(Editor.createAlignedPanel(pageButton, pageList), 2, true);
			layout.addRow(Editor.createAlignedPanel(urlButton, editUrl), 2, true);
			layout.addRow(Editor.createAlignedPanel(fileButton, editFile), 2, true);
			layout.addRow(Editor.createAlignedPanel(mailtoButton, editMailto), 2, true);
			layout.addRow(Editor.createAlignedPanel(k12ShareButton, editK12Share), 2, true);
			layout.addRow(linkStylePanel, 2, true);

			layout.addRow(new JSeparator(), 2, true);
			// The trigger row pairs the trigger combo box with the duration spinner, which
			// updatePanel shows only for timed links.
			layout.addRow(triggerLabel, Editor.createAlignedPanel(triggerComboBox, triggerDuration), true);
			layout.addRow(windowLabel, Editor.createPanel(sameButton, newButton), false);
			
			setBorder(new EmptyBorder(0, 10, 0, 10));
			noneButton.setBorder(new EmptyBorder(0, 10, 0, 0));
			pageButton.setBorder(new EmptyBorder(0, 10, 0, 0));
			urlButton.setBorder(new EmptyBorder(0, 10, 0, 0));
			fileButton.setBorder(new EmptyBorder(0, 10, 0, 0));
			mailtoButton.setBorder(new EmptyBorder(0, 10, 0, 0));
			k12ShareButton.setBorder(new EmptyBorder(0, 10, 0, 0));

			mailtoButton.setOpaque(false);
			pageButton.setOpaque(false);
			urlButton.setOpaque(false);
			fileButton.setOpaque(false);
			k12ShareButton.setOpaque(false);

			// Index 0 is click and index 1 is time, matching the index-1 checks in the listener
			// and in updatePanel.
			triggerComboBox.addItem(new com.t4l.i18n.LocalizedString.Basic("linkEditor.triggerClick"));
			triggerComboBox.addItem(new com.t4l.i18n.LocalizedString.Basic("linkEditor.triggerTime"));

			// Components in the list, such as the separator, are drawn as they are. Canvases are
			// drawn by name, truncated past 15 characters. For example, a 20-character name shows
			// its first 12 characters plus "...", 15 in all.
			pageList.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					if (value instanceof java.awt.Component) {
						return (Component) value;
					}

					if (value instanceof VisualCanvas) {
						VisualCanvas vc = (VisualCanvas) value;
						String name = vc.getName();
						if (name.length() > 15) {
							name = name.substring(0, 12) + "...";
						}
						
						value = name; 
					}
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// Unselected cells get an opaque white background.
					if (c instanceof JComponent) {
						((JComponent) c).setOpaque(true);

						if (!isSelected) {
							((JComponent) c).setBackground(Color.white);
						}
					}
					return c;
				}
			});

			updateLocale(Locale.getDefault());
			installEventKeyListeners(triggerDuration);

			Inspector.standardize(this);
			// The spinner is widened by 15 pixels after Inspector.standardize has run.
			Dimension d = triggerDuration.getPreferredSize();
			d.width += 15;
			triggerDuration.setPreferredSize(d);

			linkStylePanel.setOpaque(false);
			setOpaque(false);
		}

		/**
		 * Clears all link-kind buttons and edit buttons, then selects the button matching each
		 * link type and enables its edit control. An empty array selects only "none". If more than
		 * one button ends up selected, as with [type 7, type 9] selecting both file and e-mail,
		 * all are cleared to show a mixed selection.
		 */
		private void updateLinkButtons(Hyperlink[] links) {
			int[] linkTypes = getLinkTypes(links);
			noneButton.setSelected(linkTypes.length == 0);
			pageButton.setSelected(false);
			fileButton.setSelected(false);
			urlButton.setSelected(false);
			mailtoButton.setSelected(false);
			k12ShareButton.setSelected(false);

			editFile.setEnabled(false);
			editMailto.setEnabled(false);
			editUrl.setEnabled(false);
			pageList.setEnabled(false);
			editK12Share.setEnabled(false);
			for (int i = 0; i < linkTypes.length; i++) {
				if (linkTypes[i] == 0) {
					noneButton.setSelected(true);
				} else if (linkTypes[i] == 1 || linkTypes[i] == 2
						|| linkTypes[i] == 3 || linkTypes[i] == 4
						|| linkTypes[i] == 8) {
					pageButton.setSelected(true);
					// May throw MissingCanvasException for a page link whose canvas is gone;
					// DetailedPanel.updatePanel catches it.
					updatePageList(links);
					pageList.setEnabled(true);
				} else if (linkTypes[i] == 11) {
                    // Type 11 is split between the K12Share and URL buttons by isK12ShareURL, the
                    // same split used by the caches and the combo index.
                    if (links[i].isK12ShareURL()) {
                        k12ShareButton.setSelected(true);
                        editK12Share.setEnabled(true);
                    } else {
                        urlButton.setSelected(true);
                        editUrl.setEnabled(true);
                    }
				} else if (linkTypes[i] == 7) {
					fileButton.setSelected(true);
					editFile.setEnabled(true);
				} else if (linkTypes[i] == 9) {
					mailtoButton.setSelected(true);
					editMailto.setEnabled(true);
				}
			}
			
            int sum = 0; 
            
			if (pageButton.isSelected()) {
				sum++; 
			}
			if (noneButton.isSelected()) {
				sum++; 
			}
			if (urlButton.isSelected()) {
				sum++;
			}
			if (fileButton.isSelected()) {
				sum++; 
			}
			if (mailtoButton.isSelected()) {
				sum++; 
			}
			if (k12ShareButton.isSelected()) {
				sum++;
			}

			if (sum > 1) {
				// reset. 
				noneButton.setSelected(false);
				fileButton.setSelected(false);
				mailtoButton.setSelected(false); 
				urlButton.setSelected(false);
				pageButton.setSelected(false);
				k12ShareButton.setSelected(false);
			}
		}

		@Override
		public void load() throws Exception {
			// A fresh eventKey is set before refreshing, so changes made after loading are keyed
			// separately.
			eventKey = new Long(System.currentTimeMillis());
			updateComponents();
		}

		/**
		 * Fills the page list with four navigation entries, a separator at index 4, and every
		 * canvas from index 5 on. The previous index is restored if it is still in range. With no
		 * canvas group, only the first five items are added.
		 */
		private void populatePageList() {
			int selectedIndex = -1;
			if (pageList.getItemCount() > 0) {
				selectedIndex = pageList.getSelectedIndex();
			}
			pageList.removeAllItems();
			pageList.addItem(Strings.Get("linkEditorLinkNext"));
			pageList.addItem(Strings.Get("linkEditorLinkPrev"));
			pageList.addItem(Strings.Get("linkEditorLinkFirst"));
			pageList.addItem(Strings.Get("linkEditorLinkLast"));

			// line divider
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.lightGray);
			pageList.addItem(separator);

			VisualCanvasGroup group = ((WebBlenderFrame) appFrame).getGroup();

			for (int i = 0; group != null && i < group.getCanvasCount(); i++) {
				VisualCanvas canvas = group.getCanvas(i);

				pageList.addItem(canvas);
			}
			if (selectedIndex < pageList.getItemCount()) {
				pageList.setSelectedIndex(selectedIndex);
			}
		}

		/**
		 * Selects the page-list entry for a single page link: types 1 to 4 map to items 0 to 3,
		 * and type 8 maps to its canvas's position plus 5. Any other case disables the list and
		 * selects item 0.
		 */
		private void updatePageList(Hyperlink[] links) {
			int[] linkTypes = getLinkTypes(links);

			if (linkTypes.length == 1) {
				if (linkTypes[0] == 1) {
					pageList.setEnabled(true);
					pageList.setSelectedIndex(0);
					return;
				} else if (linkTypes[0] == 2) {
					pageList.setEnabled(true);
					pageList.setSelectedIndex(1);
					return;
				} else if (linkTypes[0] == 3) {
					pageList.setEnabled(true);
					pageList.setSelectedIndex(2);
					return;
				} else if (linkTypes[0] == 4) {
					pageList.setEnabled(true);
					pageList.setSelectedIndex(3);
					return;
				} else if (linkTypes[0] == 8) {
					pageList.setEnabled(true);

					VisualCanvasGroup group = ((WebBlenderFrame) appFrame).getGroup();

					Object obj = links[0].getObject();
					if (obj instanceof Number) { 
						// A numeric link object is treated as a document object ID and resolved
						// through the group's document.
						obj = group.getDocument().getObjectByID(((Number)obj).longValue());
					}
					VisualCanvas canvas = (VisualCanvas)obj;
					
					if (canvas == null) {
						// throw a missing canvas exception because canvas cannot be found. 
						throw new VisualCanvasGroup.MissingCanvasException("This link's target canvas is no longer accessible.");					
					}

					int index = group.getIndexOfCanvas(canvas);
					// For example, the third canvas (group index 2) selects item 7.
					pageList.setSelectedIndex(index+5);
					return;
				}
			}
			pageList.setEnabled(false);
			pageList.setSelectedIndex(0);
		}

		/**
		 * Reports dirty every time, and save does nothing but succeed, because the listeners apply
		 * each change as soon as it is made.
		 */
		public boolean isDirty() {
			return true;
		}

		public boolean save() throws Exception {
			return true;
		}

		public void updatePanel(Hyperlink[] links) {
			// clear the default values when panel selection changes
			defaultValues.clear();
			WBLinkEditor.this.adjustingControls++;
			try {
				populatePageList();
				
				// A page link to a canvas that can no longer be found is shown as no link. Its
				// cached page link is removed so the page button will not restore it.
				try { 
					updateLinkButtons(links);
				} catch (VisualCanvasGroup.MissingCanvasException mce) {
					// if the group doesn't have the same canvas as the one in the link...
					// then pretend no link exists...
					links = new Hyperlink[] {};
					
					// delete the cache...
			        DocumentNode node = getLeadingSelection();
			        node.setTransientValue(PAGENAVIGATIONCACHE,null);
			        
					updateLinkButtons(links);
				}
				
				// Computed from links after the catch block, so a missing-canvas link counts as
				// empty here too.
				int[] linkTypes = getLinkTypes(links);
				
				linkStylePanel.updatePanel(links);
				float[] delays = getLinkDelays(links, true);
				// Trigger controls: no link disables them; no delays shows "click"; a mix of
				// delayed and undelayed links leaves the box blank at -1; all delayed shows "time"
				// and the first delay. For example, two links with only one delayed give -1.
				if (linkTypes.length == 0 || (linkTypes.length == 1 && linkTypes[0] == 0)) {
					triggerComboBox.setEnabled(false);
					triggerDuration.setVisible(false);
				} else {
					if (delays.length == 0) {
						triggerComboBox.setEnabled(true);
						triggerComboBox.setSelectedIndex(0);
						triggerDuration.setVisible(false);
					} else {
						boolean allDelays = true;
						for (int i = 0; i < links.length; i++) {
							if (!links[i].isDelayActive()) {
								allDelays = false;
							}
						}

						if (allDelays == false) {
							triggerComboBox.setEnabled(true);
							triggerComboBox.setSelectedIndex(-1);
							triggerDuration.setVisible(false);
						} else {
							triggerComboBox.setEnabled(true);
							triggerComboBox.setSelectedIndex(1);
							triggerDuration.setVisible(true);
							triggerDuration.setValue(new Double(delays[0]));
						}
					}
				}

				// Window options apply only to a single type-11 link. With no stored target, "new
				// window" is shown.
				if (linkTypes.length == 1 && linkTypes[0] == 11) {
					String[] targets = getLinkTargets();
					if (targets.length == 0) {
						sameButton.setSelected(false);
						newButton.setSelected(true);
					} else {
						sameButton.setSelected(targets.length == 1 && "_self".equals(targets[0]));
						newButton.setSelected(targets.length == 1 && "_blank".equals(targets[0]));
					}
					sameButton.setEnabled(true);
					newButton.setEnabled(true);
				} else {
					sameButton.setSelected(false);
					newButton.setSelected(false);
					sameButton.setEnabled(false);
					newButton.setEnabled(false);
				}
				
				// Toggle this on and off based on whether it's enabled in prefs. 
				k12ShareButton.setVisible(K12SharePreference.isEnabled());
				editK12Share.setVisible(K12SharePreference.isEnabled());
				
			} finally {
				WBLinkEditor.this.adjustingControls--;
			}
		}
	}

	@Override
	public boolean acceptsSelection() {
		// Passes false to acceptsLeafNodesInSelection, whose effect is defined in the base class.
		return acceptsLeafNodesInSelection(false);
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		// Tables are rejected before a scroll pane is unwrapped, and the later checks apply to the
		// scroll pane's first child.
		if (obj instanceof VisualTable) {
			return false;
		}
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		if (obj instanceof VisualCanvas) {
			return false;
		}
		if (obj instanceof VisualBox) {
			return false;
		}
		// Checked before VisualAnimationMember, so an object matching both is accepted.
		if (obj instanceof VisualGIFAnimationMember) {
			return true;
		}
		if (obj instanceof VisualAnimationMember) {
			return false;
		}
		if (obj instanceof HeavyweightVisualMember) {
			return false;
		}
		if (obj instanceof VisualNetcast) {
			return false;
		}
		if (obj instanceof VisualNetcastChannel) {
			return false;
		}

		if (obj instanceof VisualNetcastEpisode) {
			return false;
		}

		// Reached only after the excluded kinds above, so a VisualComponent not matching any of
		// them is accepted.
		if (obj instanceof VisualComponent) {
			return true;
		}

		if (obj instanceof VisualShape) {
			return true;
		}

		return false;
	}

	@Override
	public JComponent[][] getComponents() {
		// Two rows: the label, combo box and edit button, then the current-link label under an
		// empty first cell.
		return new JComponent[][] {
				new JComponent[] {
						label, comboBox, edit
				},
				new JComponent[] {
						null, linkLabel
				},
		};
	}

	@Override
	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(label, comboBox, true, edit);
		layout.addRow(null, linkLabel, true);
		return true;
	}

	/**
	 * Walks from m up through VisualComponent parents and returns true as soon as one of them,
	 * including m itself, is a VisualGroup flagged as a button.
	 */
	private boolean isInsideButton(VisualMember m) {
		VisualComponent vc = m;
		while (vc != null) { 
			if (vc instanceof VisualGroup) {
				VisualGroup g = (VisualGroup)vc; 
				if (g.isButton()) {
					return true;
				}
			}
			if (vc.getParent() instanceof VisualComponent) {
				vc = (VisualComponent)vc.getParent();
			} else {
				vc = null;
			}
		}
		return false;
	}

	/**
	 * Updates the link combo system combo box.
	 */
	@Override
	public void updateComponents() {
		adjustingControls++;
		try {
			// A text box being edited outside a button contributes its own link, with an empty
			// Hyperlink standing in for none. Otherwise the links of the whole selection are used.
			VisualTextBox editingTextBox = appFrame.getTextBoxInEditingMode();
			Hyperlink[] links;
			if (editingTextBox != null && !isInsideButton(editingTextBox)) { 
				links = new Hyperlink[] {editingTextBox.getLink()};
				if (links[0] == null) { links[0] = new Hyperlink(); }
			} else {
				links = getLinks();
			}
			// detailedPanel is null until the constructor assigns it.
			if (detailedPanel != null) {
				detailedPanel.updatePanel(links);
			}
			Hyperlink link = links.length == 0 ? null : links[0];

			String linkText = "";
			boolean italicize = false;
			// A numeric link object is an ID. If it resolves to nothing in the document, the label
			// shows an italic missing-link marker and the combo box is left with no selection.
			if (link != null && link.getObject() instanceof Number) {
				Number id = (Number)link.getObject(); 
				DocumentNode leadingSelection = getSelectionModel().getLeadingSelection();
				// Throws when a link refers by ID but there is no leading selection to find the
				// document through.
				if (leadingSelection == null) {
					throw new RuntimeException(Strings.Get("textLinkEditorLinkError1")+link+
							Strings.Get("textLinkEditorLinkError2"));
				}
				DocumentNode linkTarget = leadingSelection.getDocument().getObjectByID(id.longValue());
				if (linkTarget == null) {
					linkText = "<"+Strings.Get("textLinkEditorMissingLink")+">";
					italicize = true;
					comboBox.setSelectedIndex(-1);
				}
			}
			// Several links show an italic "multiple" marker instead of one link name.
			if (links.length > 1) {
				linkText = "<"+Strings.Get("textLinkEditorMultipleLinks")+">";
				comboBox.setSelectedIndex(-1);
				italicize = true;
			} else {
				if (link != null && linkText.isEmpty()) {
					linkText = link.getUserReadableName();
				}

				// Maps link type to combo index, mirroring the order in updatePageList. For
				// example, a K12Share URL gives 8 and a type-8 page link gives -1, since the
				// compact box has no entry for a specific page.
				int index = -1;

				if (link == null || link.getType() == 0) {
					index = 4;
				} else if (link.getType() == 1) {
					index = 0;
				} else if (link.getType() == 2) {
					index = 1;
				} else if (link.getType() == 3) {
					index = 2;
				} else if (link.getType() == 4) {
					index = 3;
				} else if (link.getType() == 11) {
					// k12Share processing.	
					if (link.isK12ShareURL()) {
						index = 8;
					} else {
						index = 5;
					}
				} else if (link.getType() == 7) {
					index = 6;
				} else if (link.getType() == 9) {
					index = 7;
				} else if (link.getType() == 8) {
					index = -1;
				}

				comboBox.setSelectedIndex(index);
			}

			linkLabel.setText(linkText);
			int i = comboBox.getSelectedIndex();
			// The label is hidden for indices 0 to 4 (navigation and none) and shown for the
			// others, including -1.
			linkLabel.setVisible(!(i == 0 || i == 1 || i == 2 || i == 3 || i == 4));

			if (italicize) {
				Font newFont = new Font("Default", Font.ITALIC, Editor.defaultFont.getSize());
				linkLabel.setFont(newFont);
			} else {
				Font newFont = new Font("Default", Font.PLAIN, Editor.defaultFont.getSize());
				linkLabel.setFont(newFont);
			}

			DocumentEditor e = getDocumentEditor();
			// Returning here still runs the finally block, so the counter is restored.
			if (e == null) {
				return;
			}
			// Publishes the first link, or null, to the document editor under
			// "currentText.hyperlink".
			e.set("currentText.hyperlink", link);

			boolean enable = true;
			Object s = getLeadingSelection();
			if (s instanceof VisualScrollPane) {
				s = ((VisualScrollPane) s).getChildAt(0);
			}
			if (s instanceof VisualTextBox) {
				String t = ((VisualTextBox) s).getText();
				boolean deb = ((VisualTextBox) s).isDeleteTextWhenEditingBegins();
				// A text box enables the edit button only if it has text or is set to delete its
				// text when editing begins. For example, an empty box without that flag disables
				// it.
				enable = deb || (t != null && t.length() > 0);

				if (((VisualTextBox) s).isEditing()) {
					enable = true;
				
					VisualTextBox c = (VisualTextBox) s;
					
					// unless it's inside a button, a caret without a selection disables editing
					VisualGroup g = c.getParentGroup(c);
					if (g == null || !g.isButton()) {
						int[] sel = ((VisualTextBox) s).getSelection();
						if (sel[0] != -1 && sel[1] == -1) {
							(WBLinkEditor.this.edit).setEnabled(false);
							// This early return also skips updatePageList.
							return;
						}
					}
				}
			}
			// Rebuilds the combo box last, keeping the index chosen above if it still exists.
			updatePageList();
			edit.setEnabled(enable);
		} finally {
			adjustingControls--;
		}
	}
}
