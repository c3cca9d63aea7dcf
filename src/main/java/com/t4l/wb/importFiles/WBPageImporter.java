/*
 * Imports pages picked from other documents as new canvases in the frame. importPages sorts the
 * chosen pages, gathers their nodes, expands each canvas group into its canvases (taken from its
 * "pages" child when present) and wraps every other node in a new canvas through
 * createCanvasFromImport. It then adds all canvases in one call. The overridden hooks decide how
 * parsed members are cleaned and how new canvases are sized from the frame's contents master page.
 */
package com.t4l.wb.importFiles;

import com.google.common.collect.Lists;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.importFiles.DocumentPage;
import com.t4l.importFiles.ImportFilter;
import com.t4l.importFiles.PageImporter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WBDocument;
import com.t4l.wb.WebBlenderFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WBPageImporter extends PageImporter
{
		final WebBlenderFrame frame;
		
		public WBPageImporter(WebBlenderFrame frame)
		{
			super(frame);
			this.frame=frame;
			setConvertingText(false);
		}
		
		protected boolean isCanvasBackgroundFilled()
		{
			return false;	
		}
			
		protected int getCanvasFittingInset()
		{
			VisualCanvas model=frame.getContentsMasterPage();
			// Both sides must exceed 60 to get the 20 inset; for example, a 100x50 master page
			// returns 0 because its height is not above 60.
			if(model.getWidth()>60 && model.getHeight()>60){
				return 20; //leave a border on all sides when the master page is large enough
			}else{
				return 0;
			}
		}

		protected void filterParsedNode(DocumentNode n)
		{
			if(n instanceof VisualComponent){
				VisualComponent vc=(VisualComponent)n;
				// Imported members lose protection and cloning and are made scalable before the
				// base filtering runs.
				if(vc.isProtected())vc.setProtected(false);
				if(vc.isCloneable())vc.setCloneable(false);
				vc.setScalable(true);
			}
			super.filterParsedNode(n);
		}

		public void importPages(List<DocumentPage> selectedPages,TaskDescription td)
		{
			try{
				List<DocumentNode> nodes=Lists.newArrayList();;
				// The caller's list is sorted in place, so its order changes.
				Collections.sort(selectedPages);
				DocumentPage.getNodesToImport(selectedPages,nodes,td);
				List<VisualCanvas> canvasesToAdd=new ArrayList<VisualCanvas>();
				for(DocumentNode node:nodes){
					if(node instanceof VisualCanvasGroup){
						VisualCanvasGroup vcg=(VisualCanvasGroup)node;
						VisualCanvasGroup pages=(VisualCanvasGroup)WBDocument.getChild(vcg,"pages");
						// A group with no "pages" child is treated as holding its canvases
						// directly.
						if(pages==null)pages=vcg;
						for(int i=0;i<pages.getCanvasCount();i++){
							canvasesToAdd.add(pages.getCanvas(i));	
						}
					}else{
						canvasesToAdd.add(createCanvasFromImport(null,true,td,
																 node.getName(),node));
					}
				}
				// addCanvas is skipped when nothing was gathered, so an empty selection leaves the
				// frame unchanged.
				if(!canvasesToAdd.isEmpty()){
					VisualCanvas[] canvases=canvasesToAdd.toArray
						(new VisualCanvas[canvasesToAdd.size()]);
					frame.addCanvas(canvases,
								ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT,true);
				}
			}finally{
				// td.finish() runs on every exit from the try block, including when gathering or
				// adding throws.
				td.finish();	
			}
		}

		protected VisualCanvas createEmptyCanvasForMember(VisualMember m)
		{
				VisualCanvas model=frame.getContentsMasterPage();
				// The empty canvas takes the frame background colour preference and the master
				// page's width and height, and its fill is switched off.
				VisualCanvas emptyCanvas=new VisualCanvas
					(PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",
							FramePreference.BACKGROUND_COLOR_DEFAULT),
				                    model.getWidth(),model.getHeight());
				emptyCanvas.setFillActive(false);
				return emptyCanvas;
		}

		public ImportFilter getImportFilter()
		{
			return new WBImportFilter();	
		}

		public String getImportDialogTitle()
		{
			return "WebBlender.importFrames";	
		}

}
