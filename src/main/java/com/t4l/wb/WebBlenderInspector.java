/*
 * Inspector panel for the application frame that switches between two modes: DEFAULT shows the
 * editor sheet with its controls, and LIBRARY shows a sheet holding the library panel. setMode
 * records the mode, starts or stops the library's camera preview, stores the mode as a client
 * property and refreshes the sheet and controls. The constructor adds the collaboration lock sheet
 * and the library sheet, then sets the editor sheet's toolbar header, background and header text.
 * createEditors builds the ordered list of editors, bundling some into compound editors so each
 * bundle is one entry.
 */
package com.t4l.wb;

import com.t4l.awt.FontList;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.doc.swing.MemberCollaborationLockSheet;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.ConvertToGroupEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.GroupingEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.gui.BasicCellBackgroundEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.VerticalGradientPanelUI;
import com.t4l.swing.FontComboBox;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.wb.editor.WBAltTagEditor;
import com.t4l.wb.editor.WBAnimationMemberEditor;
import com.t4l.wb.editor.WBBasicStrokeEditor;
import com.t4l.wb.editor.WBBorderEditor;
import com.t4l.wb.editor.WBButtonCreateEditor;
import com.t4l.wb.editor.WBButtonFillableEditor;
import com.t4l.wb.editor.WBButtonFontEditor;
import com.t4l.wb.editor.WBCanvasDimensionEditor;
import com.t4l.wb.editor.WBCanvasFillableEditor;
import com.t4l.wb.editor.WBCanvasNameEditor;
import com.t4l.wb.editor.WBCanvasViewEditor;
import com.t4l.wb.editor.WBColorFilterEditor;
import com.t4l.wb.editor.WBCropImageEditor;
import com.t4l.wb.editor.WBDirectionEditor;
import com.t4l.wb.editor.WBEditMenuEditor;
import com.t4l.wb.editor.WBExportVisualMemberEditor;
import com.t4l.wb.editor.WBFlattenEditor;
import com.t4l.wb.editor.WBExternalWebContentEditor;
import com.t4l.wb.editor.WBGradientFillableEditor;
import com.t4l.wb.editor.WBHandleEditor;
import com.t4l.wb.editor.WBLinkEditor;
import com.t4l.wb.editor.WBLockEditor;
import com.t4l.wb.editor.WBLookEditor;
import com.t4l.wb.editor.WBMasterPageEditor;
import com.t4l.wb.editor.WBNetcastChannelEditor;
import com.t4l.wb.editor.WBNetcastEditor;
import com.t4l.wb.editor.WBNetcastEpisodeEditor;
import com.t4l.wb.editor.WBObjAnimationEditor;
import com.t4l.wb.editor.WBPageTransitionEditor;
import com.t4l.wb.editor.WBSWFEditor;
import com.t4l.wb.editor.WBShadowEditor;
import com.t4l.wb.editor.WBShapeCreationEditor;
import com.t4l.wb.editor.WBSoundEditor;
import com.t4l.wb.editor.WBTableBorderColorEditor;
import com.t4l.wb.editor.WBTableCellEditor;
import com.t4l.wb.editor.WBTableCellFillableEditor;
import com.t4l.wb.editor.WBTableMergeEditor;
import com.t4l.wb.editor.WBTableRowColumnEditor;
import com.t4l.wb.editor.WBTableScrollPaneEditor;
import com.t4l.wb.editor.WBTextCellVerticalAlignmentEditor;
import com.t4l.wb.editor.WBTextColorEditor;
import com.t4l.wb.editor.WBTextListEditor;
import com.t4l.wb.editor.WBTextStyleEditor;
import com.t4l.wb.editor.WBUngroupEditor;

import java.awt.Color;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPanel;

/*
 * WebBlenderInspector
 * 
 * Holds the "modeProperty" client property. This property decides whether the library sheet or the editors
 * and their controls are shown in the object inspector.
 * 
 */
public class WebBlenderInspector extends Inspector
{
	private static final long serialVersionUID = 1L;

	/**
	 * setMode stores the current Mode under this client property key each time the mode actually
	 * changes.
	 */
	public static final String PROPERTY_KEY_MODE = "modeProperty";

	public static enum Mode
	{
		/** Default mode. */
		DEFAULT,
		/** Displays the library panel. */
		LIBRARY
	}

	/**
	 * Header text for the editor sheet. When the page count equals the selection length, the page
	 * options key is used; otherwise the inherited choice applies. Example: 3 selected nodes, all
	 * 3 pages, gives the page header; 3 selected with 2 pages falls through to super. An empty
	 * selection has 0 of 0 pages and also gets the page header.
	 */
	class WBHeaderText extends EditorInspectorSheet.HeaderText
	{
		@Override
		protected LocalizedString get(Inspector inspector, DocumentNode[] selection, int nPages, int nClipArt, int nButtons, int nTextBoxes, int nAudio, int nShapes, int nTransitions, int nImages)
		{
			if( nPages == selection.length )
				return new LocalizedString.Basic("WebBlenderInspector.pageOptionsHeader");
			return super.get(inspector, selection, nPages, nClipArt, nButtons, nTextBoxes, nAudio, nShapes, nTransitions, nImages);
		}
	}

	/**
	 * Null only until the constructor's first setMode call; setMode rejects null, so it stays
	 * non-null after that.
	 */
	Mode mode;
	WebBlenderLibraryPanel library;
	WebBlenderFrame frame;
	WBInspectorToolbar inspectorToolbar;
	/**
	 * Assigned in createEditors, so it is null until that method has run.
	 */
	CompoundObjectEditor textBoxEditor;
	InspectorSheet libraryInspectorSheet;

	public WebBlenderInspector(WebBlenderFrame appFrame)
	{
		super(appFrame);
		frame = appFrame;

		// Runs before library is created, so setMode's null checks on library skip the camera
		// preview calls on this first call.
		setMode(Mode.DEFAULT);
		library = new WebBlenderLibraryPanel(appFrame);

		MemberCollaborationLockSheet sheet = new MemberCollaborationLockSheet(frame);
		addSheet(sheet);
		lockedSelectionSheet.setTextKey("lockEditorSomeLockedMessage");
		lockedSelectionSheet.setButtonKey("lockEditorUnlockLabel");
		lockedSelectionSheet.setButtonToolTipKey("lockEditorUnlockLabelTooltip");

		// Library sheet, shown only while the mode is LIBRARY. Its menu is filled by the editor
		// sheet, so the menu content does not depend on the mode, and locale changes are forwarded
		// to the library panel.
		libraryInspectorSheet = new InspectorSheet()
		{
			public JPanel getContents()
			{
				return library;
			}

			public String getName()
			{
				return "library";
			}

			public void populateMenu(JMenu menu)
			{
				getEditorInspectorSheet().populateMenu(menu);
			}

			public boolean shouldShow()
			{
				return Mode.LIBRARY.equals(getMode());
			}

			public void updateLocale(Locale l)
			{
				library.updateLocale(l);
			}
		};
		addSheet(libraryInspectorSheet);

		inspectorToolbar = new WBInspectorToolbar(appFrame);
		// The toolbar becomes the editor sheet's header, drawn above the editor controls.
		editorSheet.setHeader(inspectorToolbar);
		editorSheet.setUsingSeparators(false);

		// Paints the inspector with a vertical gradient between the two given colors.
		setUI(new VerticalGradientPanelUI(new Color(0xcaddee), new Color(0x9db9e1)));

		getEditorInspectorSheet().setHeaderText(new WBHeaderText());
	}

	/**
	 * For menus the inherited answer is returned unchanged. For any other display type, locked
	 * controls also require DEFAULT mode, so they are hidden while the library sheet is up even if
	 * super would show them.
	 */
	@Override
	protected boolean shouldDisplayLockedControls(boolean includeCloneable, DisplayType displayType)
	{
		boolean displayLocked = super.shouldDisplayLockedControls(includeCloneable, displayType);
		if(DisplayType.MENU.equals(displayType))
			return displayLocked;

		return displayLocked && Mode.DEFAULT.equals(getMode());
	}

	/**
	 * Throws NullPointerException on null and does nothing if the mode is unchanged, so repeated
	 * calls trigger no refresh. Switching to DEFAULT stops the camera preview; switching to
	 * LIBRARY starts it only when the library is in camera mode.
	 */
	public void setMode(Mode mode)
	{
		if (mode == null)
			throw new NullPointerException();
		if (mode.equals(this.mode))
			return;
		this.mode = mode;

		if (mode == Mode.DEFAULT)
		{
			if(library != null)
				library.getCameraLibraryObject().stopPreviewing();
		}
		else
		{
			if(library != null && library.isCameraMode())
				library.getCameraLibraryObject().startPreviewing();
		}

		// this.mode is already updated here, so the library sheet's shouldShow sees the new mode
		// during updateSheet.
		putClientProperty(PROPERTY_KEY_MODE, mode);
		updateSheet();
		updateControls();
	}

	public Mode getMode()
	{
		return mode;
	}

	public WebBlenderLibraryPanel getLibrary()
	{
		return library;
	}

	/**
	 * Returns true when there is no frame, no document editor, or the document has no root. It
	 * reads the inherited appFrame, not the frame field.
	 */
	public boolean areNoDocuments()
	{
		WebBlenderFrame frame = (WebBlenderFrame) appFrame;
		DocumentEditor editor = frame == null ? null : frame.getDocumentEditor();
		DocumentNode root = editor == null ? null : editor.getDocument().getRoot();
		return root == null;
	}

	/**
	 * Builds a fresh set of editor instances on each call and returns them in the order they are
	 * added to the vector. Editors built early, such as the fill and canvas editors, take their
	 * place from where they are added, not where they are created. Calling this also replaces
	 * textBoxEditor.
	 */
	public Editor[] createEditors()
	{
		WebBlenderFrame frame = (WebBlenderFrame) appFrame;

		Editor lock = new WBLockEditor(frame);
		Vector<Editor> editors = new Vector<Editor>();

		// Lock editor should be at top
		editors.add(lock);

		editors.add(new WBCanvasViewEditor(frame));
		editors.add(new WBEditMenuEditor(frame));
		editors.add(new WBShapeCreationEditor(frame));

		// These five act as one compound entry, added after the text box editor rather than here.
		Editor[] fillEditors = { new WBTableCellFillableEditor(frame), new WBGradientFillableEditor(frame), new WBBasicStrokeEditor(frame), new WBLookEditor(frame), new WBColorFilterEditor(frame) };
		CompoundObjectEditor fillShapeEditor = new CompoundObjectEditor(fillEditors);

		editors.add(new WBAnimationMemberEditor(frame));
		editors.add(new WBSWFEditor(frame));
		editors.add(new WBExternalWebContentEditor(frame));

		Editor[] buttonAppearanceEditors = { new WBButtonFontEditor(frame), new WBButtonFillableEditor(frame) };
		CompoundObjectEditor buttonAppearanceEditor = new CompoundObjectEditor(buttonAppearanceEditors);

		// Text box bundle: a font editor plus style, list, vertical alignment and color editors,
		// kept in a field for later access.
		textBoxEditor = new CompoundObjectEditor( new BasicFontEditor(frame, true, true)
			{
				@Override
				protected FontComboBox createFontComboBox()
				{
					// The font combo box offers the recent, web-safe and non-web-safe font lists,
					// in that order.
					return new FontComboBox("fontEditor.SelectFontTip", new FontList[] {FontList.recentFontList, FontList.websafeFontList, FontList.nonWebsafeFontList});
				}
				public HasText[] getHasTexts()
				{
					// Reads the current selection on each call and collects its text boxes, so the
					// result follows selection changes.
					DocumentNode[] sel = getSelectionModel().getSelection();
					Vector<HasText> texts = new Vector<HasText>();

					VisualMemberUtils.getTextBoxes(sel, texts);
					return (HasText[]) texts.toArray(new HasText[texts.size()]);
				}
			},
			new WBTextStyleEditor(frame),
			new WBTextListEditor(frame),
			new WBTextCellVerticalAlignmentEditor(frame),
			new WBTextColorEditor(frame)
		);

		// Created here but added near the end of the list, just before the canvas dimension
		// editor.
		Editor canvasEditor = new WBCanvasFillableEditor(frame);

		editors.add(new WBLinkEditor(frame));
		editors.add(buttonAppearanceEditor);
		editors.add(textBoxEditor);
		editors.add(fillShapeEditor);
		editors.add(new WBBorderEditor(frame));
		editors.add(new WBTableBorderColorEditor(frame));

		editors.add(new ConvertToGroupEditor(frame));
		editors.add(new WBShadowEditor(frame));
		editors.add(new SpellCheckEditor(frame, false, true));
		editors.add(new OrderEditor(frame));
		editors.add(new WBDirectionEditor(frame));
		editors.add(new WBCropImageEditor(frame));
		editors.add(new GroupingEditor(frame, false));

		// The netcast and channel editors share one compound entry; the episode editor is a
		// separate entry after it.
		Editor[] netcastEditors = { new WBNetcastEditor(frame), new WBNetcastChannelEditor(frame) };
		CompoundObjectEditor netcastEditor = new CompoundObjectEditor(netcastEditors);
		editors.add(netcastEditor);
		editors.add(new WBNetcastEpisodeEditor(frame));

		editors.add(new WBTableCellEditor(frame));
		editors.add(new WBTableRowColumnEditor(frame));
		editors.add(new WBTableMergeEditor(frame));

		// Table scroll pane settings and cell background are bundled into one entry.
		Editor[] scrollPaneEditors = { new WBTableScrollPaneEditor(frame), new BasicCellBackgroundEditor(frame) };
		CompoundObjectEditor scrollPaneEditor = new CompoundObjectEditor(scrollPaneEditors);
		editors.add(scrollPaneEditor);

		editors.add(new WBCanvasNameEditor(frame));

		editors.add(new WBAltTagEditor(frame));

		editors.add(new AlignmentEditor(frame));

		editors.add(new WBButtonCreateEditor(frame, false));

		editors.add(new WBExportVisualMemberEditor(frame, "menuExportMemberSnippet"));
		editors.add(new WBFlattenEditor(frame));

		editors.add(canvasEditor);
		editors.add(new WBCanvasDimensionEditor(frame));
		editors.add(new WBPageTransitionEditor(frame));
		// Kept in a local so its instructional text entry can be added later, after the object
		// animation editor and its text.
		WBMasterPageEditor masterEditor = new WBMasterPageEditor(frame);
		editors.add(masterEditor);
		editors.add(new WBSoundEditor(frame));

		// Its instructional text entry is added right after it, ahead of the master page editor's
		// text.
		WBObjAnimationEditor objAnimEditor = new WBObjAnimationEditor(frame);
		editors.add(objAnimEditor);
		editors.add(objAnimEditor.createInstructionalText());
		editors.add(masterEditor.createInstructionalText());

		editors.add(new WBUngroupEditor(frame));

		// The handle editor stays at the end.
		editors.add(new WBHandleEditor(frame, false));

		// Copies the vector into an array sized to the number of editors added.
		return (Editor[])editors.toArray(new Editor[editors.size()]);
	}

	public void updateControls()
	{
		if (frame == null)
			return;
	}

	public WBInspectorToolbar getInspectorToolbar()
	{
		return inspectorToolbar;
	}
}
