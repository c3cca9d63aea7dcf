/*
 * Imports chosen document pages into an FRWindow. Pages are sorted and expanded into document
 * nodes; each node is either added to the window as an animation or turned into a canvas, and the
 * canvases are then added together in one call. Both canvas factory overrides pass the new canvas
 * to the window's resizeCanvas, and the task description is finished whatever happens.
 */
package com.t4l.frames.importFiles;

import com.google.common.collect.Lists;
import com.t4l.action.AddAction;
import com.t4l.frames.FRWindow;
import com.t4l.importFiles.DocumentPage;
import com.t4l.importFiles.ImportFilter;
import com.t4l.importFiles.PageImporter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FramesPageImporter extends PageImporter
{
	final FRWindow frame;
	
	public FramesPageImporter(FRWindow frame)
	{
		super(frame);
		this.frame = frame;
	}

	@Override
	protected boolean isCanvasConvertedToSticker() { return true; }

	@Override
	public void importPages(List<DocumentPage> selectedPages, TaskDescription td)
	{
		try
		{
			List<DocumentNode> nodes = Lists.newArrayList();
			// Sorts the caller's list in place, so pages are expanded in their natural order.
			Collections.sort(selectedPages);
			DocumentPage.getNodesToImport(selectedPages, nodes, td);
				
			List<VisualCanvas> canvasesToAdd = new ArrayList<VisualCanvas>();
					
			for (DocumentNode node : nodes)
			{
				if (node instanceof VisualTreeAnimation)
				{
					frame.addFRFile((VisualTreeAnimation)node);
				}
				else
				{
					// No file is passed; the canvas is built from the node itself with caching on
					// and is named after the node.
					canvasesToAdd.add(createCanvasFromImport(null, true, td, node.getName(), node));
				}
			}
			
			// Skipped when every node was an animation, so no empty add is issued.
			if (!canvasesToAdd.isEmpty())
			{		
				VisualCanvas[] canvases = canvasesToAdd.toArray(new VisualCanvas[canvasesToAdd.size()]);	
				frame.addFramesOrGroups(canvases, AddAction.AddType.NORMAL, false);
			}
		}
		finally
		{
			// Runs even if expansion or adding throws, so the task is always closed.
			td.finish();
		}
	}
	
	@Override
	public ImportFilter getImportFilter()
	{
		return new FramesImportFilter();
	}
	
	@Override
	public String getImportDialogTitle()
	{
		return "Frames.importFrames";
	}
	
	@Override
	public VisualCanvas createCanvasFromImport(File file, boolean cache, TaskDescription taskDescription, String name, DocumentNode v)
	{
		VisualCanvas returnValue = super.createCanvasFromImport(file, cache, taskDescription, name, v);
		frame.resizeCanvas(returnValue);
		return returnValue;
	}

	@Override
	public VisualCanvas getNewCanvasForMember(VisualMember m, String name, boolean cache)
	{
		VisualCanvas returnValue = super.getNewCanvasForMember(m, name, cache);
		frame.resizeCanvas(returnValue);
		return returnValue;
	}
}
