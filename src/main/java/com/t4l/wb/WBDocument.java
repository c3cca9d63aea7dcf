/*
 * Holds a document tree whose root group contains a pages group and a master group with three
 * master canvases: background, contents and foreground. Each part is tagged with a PAGE_TYPE value
 * and found by getChild. define takes a root, wraps a flat group of pages into that layout if
 * needed, fully loads the master canvases, and caches the parts in fields. initMasterPages builds
 * a fresh set of master pages sized after the document, and updateLocale names them from localized
 * strings.
 */
package com.t4l.wb;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Locale;

public class WBDocument implements Localizable {

	public static final String MASTER_GROUP_TYPE = "masterGroup";
	
	public static final String FOREGROUND_PAGE_TYPE = "foregroundPage";

	public static final String BACKGROUND_PAGE_TYPE = "backgroundPage";

	public static final String CONTENTS_PAGE_TYPE = "contentsPage"; 

	public static final String PAGES_TYPE = "pages";
	
	/**
	 * Key under which every node stores its role; getChild compares the value stored under it.
	 */
	protected static final String PAGE_TYPE = "master.group.page.type";

	/**
	 * This and the five fields below it are set only by define and stay null until then.
	 */
	private VisualCanvasGroup root;
	
	DocumentEditor docEditor; 

	private VisualCanvasGroup pages;

	private VisualCanvasGroup masterGroup;

	private VisualCanvas backgroundMasterPage;

	private VisualCanvas foregroundMasterPage;

	private VisualCanvas contentsMasterPage;

	public WBDocument(){
		
	}
	
	public VisualCanvas getContentsPage() {
		return contentsMasterPage;
	}

	public VisualCanvas getForegroundPage() {
		return foregroundMasterPage;
	}

	public VisualCanvas getBackgroundPage() {
		return backgroundMasterPage;
	}

	public VisualCanvasGroup getGroup(){
		return pages;
	}
	
	public VisualCanvasGroup getMasterGroup() {
		
		return masterGroup;
	}

	public DocumentNode getRoot() {
		return root;
	}

	/** Wraps a flat group of pages in a new root that also holds the master pages. */
	protected static VisualCanvasGroup convertWB2Document(
			VisualCanvasGroup vcg) {
		
		// Only a group with no subgroups can be converted; the group must be the flat list of
		// pages.
		if (vcg.containsGroups()) {
			throw new IllegalArgumentException();
		}

		VisualCanvasGroup newRoot = new VisualCanvasGroup(true);

		newRoot.add(vcg);

		// Tagging the old group lets getChild later find it as the pages group.
		vcg.setValue(PAGE_TYPE, PAGES_TYPE);

		initMasterPages(newRoot);
		
		return newRoot;

	}
	
	public void define(DocumentNode newRoot, DocumentEditor docEditor) {

		// Records whether define had to create the root itself; it is stored on the root as
		// DEFAULT_EMPTY_DOC only when conversion runs.
		Boolean empty = Boolean.FALSE; 
		
		if (newRoot == null) {
			newRoot = new VisualCanvasGroup(true);
			empty = Boolean.TRUE;
		}
		
		if (!(newRoot instanceof VisualCanvasGroup)) {
			throw new IllegalArgumentException(
					"Unsupported root type ("
							+ newRoot.getClass().getName() + ")");
		}


		VisualCanvasGroup r = (VisualCanvasGroup) newRoot;
		
		// A root without subgroups, including a freshly created empty one, is treated as flat
		// pages and wrapped.
		if (!r.containsGroups()) {
			r = convertWB2Document(r);
			r.setTransientValue(ApplicationFrame.DEFAULT_EMPTY_DOC, empty);
			newRoot = r;
		}

		VisualCanvasGroup tPages = (VisualCanvasGroup) getChild(newRoot, PAGES_TYPE);
		VisualCanvasGroup tMaster = (VisualCanvasGroup) getChild(newRoot, MASTER_GROUP_TYPE);
		
		

		// Missing parts throw before any field is assigned, so a failed define leaves the previous
		// state unchanged.
		if (tPages == null) {
			throw new NullPointerException();
		}

		if (tMaster == null) {
			throw new NullPointerException();
		}
		
		// Every master canvas is loaded fully, with a null argument, before the pages are looked
		// up.
		for (int i = 0; i < tMaster.getCanvasCount(); i ++){
			
			tMaster.getCanvas(i).
			loadFully(null);
			
		}
		
		VisualCanvas tContents = (VisualCanvas) getChild(tMaster, CONTENTS_PAGE_TYPE);
		VisualCanvas tForeground = (VisualCanvas) getChild(tMaster, FOREGROUND_PAGE_TYPE);
		VisualCanvas tBackground = (VisualCanvas) getChild(tMaster, BACKGROUND_PAGE_TYPE);
		
		if (tContents == null){
			throw new NullPointerException();
		}
		
		if (tForeground == null){
			throw new NullPointerException();
		}
		
		if (tBackground == null){
			throw new NullPointerException();
		} 
		
		root = r;
		pages = tPages;
		masterGroup = tMaster;
		contentsMasterPage = tContents;
		foregroundMasterPage = tForeground;
		backgroundMasterPage = tBackground;
		this.docEditor = docEditor;
		
		// Names the master pages using the default strings' current locale.
		updateLocale(null);
		
		
	}
	
	public Dimension getSize(){
		return getSize(root);
	}
	
	/**
	 * Uses the size of the group's first canvas; with none, it falls back to the roaming
	 * preferences share.page.width and share.page.height, default 768 by 1024.
	 */
	protected static Dimension getSize(VisualCanvasGroup root){
		
		VisualCanvas canvas = null;
		if (root.getCanvasCount() != 0){
			canvas = root.getCanvas(0);
		}
		
		if (canvas == null) {
		
			int w = PreferenceManager.roaming.getInt(
					"share.page.width", 768);
			int h = PreferenceManager.roaming.getInt(
					"share.page.height",
					1024);

			return new Dimension(w, h);
			
		} else {
			
			return new Dimension(canvas.getWidth(), canvas.getHeight());
			
		}
	}

	protected static void initMasterPages(VisualCanvasGroup docRoot) {

		Dimension d = getSize(docRoot);
		
		VisualCanvasGroup masterGroup = new VisualCanvasGroup(true);

		// Only the background page is built with true as its last argument; contents and
		// foreground have both fill settings switched off below.
		VisualCanvas backgroundMasterPage = new VisualCanvas(Color.white, d.width,
				d.height, true);
		
		VisualCanvas contentsMasterPage = new VisualCanvas(Color.white, d.width,
				d.height, false);

		VisualCanvas foregroundMasterPage = new VisualCanvas(Color.white, d.width,
				d.height, false);
		
		foregroundMasterPage.setBackgroundFillActive(false);
		foregroundMasterPage.setBackgroundFillActive(false);
		contentsMasterPage.setBackgroundFillActive(false);
		
		foregroundMasterPage.setFillActive(false);
		contentsMasterPage.setFillActive(false);

		masterGroup.setValue(PAGE_TYPE, MASTER_GROUP_TYPE);
		
		foregroundMasterPage.setValue(PAGE_TYPE, FOREGROUND_PAGE_TYPE);

		backgroundMasterPage.setValue(PAGE_TYPE, BACKGROUND_PAGE_TYPE);

		contentsMasterPage.setValue(PAGE_TYPE, CONTENTS_PAGE_TYPE);
		
		// Added in the order background, contents, foreground.
		masterGroup.add(backgroundMasterPage);
		masterGroup.add(contentsMasterPage);
		masterGroup.add(foregroundMasterPage);
		
		// An existing master group is removed first, so the root never holds two and getChild,
		// which returns the first match, finds the new one.
		VisualCanvasGroup oldMasterGroup = (VisualCanvasGroup) getChild(docRoot, MASTER_GROUP_TYPE);
		
		if (oldMasterGroup != null){
			docRoot.remove(oldMasterGroup);
		}
		
		docRoot.add(masterGroup);
		
		updateLocale(null, docRoot);
	}

	
	/**
	 * Scans only the direct children and returns the first whose PAGE_TYPE value equals pageType;
	 * a null node or no match gives null.
	 */
	public static DocumentNode getChild(DocumentNode node, String pageType){
		
		for (int i = 0; node != null && i < node.getChildCount(); i ++){
			String canvasType = 
				(String) node.getChildAt(i).
					getValue(PAGE_TYPE);
			
			if (pageType.equals(canvasType)){
				return node.getChildAt(i);
			}
		}
		
		return null;		
	}

	public void updateLocale(Locale l) {

		updateLocale(l, root);
		
	}

	protected static void updateLocale(Locale l, VisualCanvasGroup docRoot) {

		Strings s = Strings.getDefaultStrings();
		
		// A null locale leaves the default strings on their current locale.
		if (l != null){
			s.setLocale(l);
		}
		
		VisualCanvasGroup masterPages = (VisualCanvasGroup) 
										getChild(docRoot, 
												MASTER_GROUP_TYPE);
		
		VisualCanvas foreground = (VisualCanvas) getChild(masterPages, FOREGROUND_PAGE_TYPE);
						
		VisualCanvas background = (VisualCanvas) getChild(masterPages, BACKGROUND_PAGE_TYPE);
						
		VisualCanvas contents = (VisualCanvas) getChild(masterPages, CONTENTS_PAGE_TYPE);
		
		// Names are set only when a foreground page is found, which skips a root that has no
		// master group.
		if (foreground != null){
			foreground.setName(s.get("foregroundMasterPageName"));
			background.setName(s.get("backgroundMasterPageName"));
			contents.setName(s.get("contentsMasterPageName"));
		}
	}
	
	
}
