/*
 * Lets the user choose episodes of netcast members on the canvas and add files to a netcast by
 * drag and drop. getNetcastAt finds the netcast under a canvas point. mousePressed uses it to set
 * the channel's selected episode, and paint outlines that episode for each selected netcast or
 * selected node inside one. drop turns each dropped local file into an episode, appended to the
 * channel as an undoable add.
 */
package com.t4l.visual.controls;

import com.t4l.action.AddAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;

/**
 * Netcasts on the canvas: a click on an episode chooses it for the episode editor (outlined in
 * each selected netcast), and files dropped on a netcast become its episodes.
 */
public class VisualNetcastControls extends VisualComponentControls {
	private final VisualCanvasPanel panel;

	public VisualNetcastControls(VisualCanvasPanel panel, DocumentEditor editor) {
		super(editor);
		this.panel = panel;
	}

	private VisualNetcast getNetcastAt(Point2D p) {
		VisualCanvas canvas = panel.getCanvas();
		if (canvas == null)
			return null;
		VisualMember[] members = canvas.getMembers();
		// Members are searched from last to first, so where netcasts overlap, the last one in the
		// member array wins.
		for (int a = members.length - 1; a >= 0; a--) {
			if (members[a] instanceof VisualNetcast && members[a].isVisible() && members[a].getBounds().contains(p))
				return (VisualNetcast) members[a];
		}
		return null;
	}

	public void paint(Graphics2D g, double scale) {
		for (DocumentNode n : editor.getSelectionModel().getSelection()) {
			// A selected node inside a netcast also counts, so the outline stays while one of its
			// parts is selected.
			VisualNetcast netcast = n instanceof VisualNetcast ? (VisualNetcast) n : n.getAncestor(VisualNetcast.class);
			VisualNetcastEpisode e = netcast == null ? null : netcast.getChannel().getSelectedEpisode();
			if (e != null) {
				Graphics2D g2 = (Graphics2D) g.create();
				// The outline is drawn only within the netcast's scroll area.
				g2.clip(netcast.getScroll().getBounds());
				g2.setColor(HANDLE_COLOR);
				// 2 / scale keeps the outline two pixels wide at any zoom.
				g2.setStroke(new BasicStroke((float) (2 / scale)));
				g2.draw(e.getBounds());
				g2.dispose();
			}
		}
	}

	/** Chooses the episode clicked; the press goes on to select the netcast. */
	public boolean mousePressed(Point2D p, double scale, int modifiers) {
		VisualNetcast netcast = getNetcastAt(p);
		// Only presses inside the scroll area choose an episode; a press elsewhere on the netcast
		// leaves the choice as it is.
		if (netcast != null && netcast.getScroll().getBounds().contains(p)) {
			VisualNetcastChannel channel = netcast.getChannel();
			// The loop does not stop at a hit, so if episodes overlap, the last one holding the
			// point becomes selected.
			for (DocumentNode n : channel.getChildArray()) {
				if (n instanceof VisualNetcastEpisode && ((VisualNetcastEpisode) n).getBounds().contains(p))
					channel.setSelectedEpisode((VisualNetcastEpisode) n);
			}
		}
		// Always false, so the view still handles the press and selects the netcast.
		return false;
	}

	public boolean drop(Object[] dropped, VisualMember[] members, Point p, int dropAction) {
		// p is in view pixels, so it is turned into canvas coordinates before the hit test; a null
		// point adds nothing.
		VisualNetcast netcast = p == null ? null : getNetcastAt(panel.transformToAbstract(p));
		if (netcast == null || netcast.isLocked())
			return false;
		boolean added = false;
		for (Object o : dropped) {
			try {
				// ExtendedURL and URL are unwrapped, only file URLs become files, and a File is
				// taken as it is; anything else, or a path that is not a regular file such as a
				// folder, is skipped.
				URL url = o instanceof ExtendedURL ? ((ExtendedURL) o).getURL() : o instanceof URL ? (URL) o : null;
				File file = url != null && "file".equals(url.getProtocol()) ? new File(url.toURI()) : o instanceof File ? (File) o : null;
				if (file == null || !file.isFile())
					continue;
				VisualNetcastChannel channel = netcast.getChannel();
				// Each file is its own undoable add at the end of the channel, so the episodes
				// keep the drop order.
				perform(new AddAction(editor.getActionManager().newActionContext(), channel, new VisualNetcastEpisode(file), channel.getChildCount(),
						false, AddAction.AddType.NORMAL));
				added = true;
			} catch (Exception e) {
				// A failing item, such as a malformed file URL, is reported and the remaining
				// items are still tried.
				ErrorManager.println(e);
			}
		}
		return added;
	}
}
