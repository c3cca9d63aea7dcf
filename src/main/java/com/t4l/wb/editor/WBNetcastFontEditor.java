/*
 * Edits the font of netcast objects by resolving any selected netcast, channel or episode to its
 * channel. The font is read from the leading selection's channel, or else from the first node that
 * has text. Edits go to the distinct channels of the selection.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Font;

/**
 * Edits the text fonts of netcast objects.
 */
@Deprecated
public class WBNetcastFontEditor extends BasicFontEditor {
    public WBNetcastFontEditor(ApplicationFrame frame) {
        super(frame, true, true);
    }


    //////////////////////
    // Overridden methods
    //////////////////////


    /**
     * Return the font of the leading selected object.
     */
    public Font getSelectedFont() {
        Object obj = getSelectionModel().getLeadingSelection();

        // Episodes and netcasts map to their channel first, so a selected episode reports its
        // channel's font.
        VisualNetcastChannel chan = findChannel(obj);

        if (chan != null) {
            return chan.getFont();
        }

        // Fallback when the leading item is not a netcast type: the first selected node with text
        // wins. An empty selection, or one without text, yields null.
        Object nodes[] = getSelectionModel().getSelection();

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof HasText) {
                return ((HasText) nodes[i]).getFont();
            }
        }

        return null;
    }


    /**
     * Returns null for anything outside the three netcast types. A netcast resolves through its
     * first scroll pane child, taking that pane's first child.
     */
    private VisualNetcastChannel findChannel(Object obj) {
        // Resolve a netcast, channel or episode to its channel.

        if (obj instanceof VisualNetcastChannel) {
            return (VisualNetcastChannel) obj;
        } else if (obj instanceof VisualNetcast) {
            VisualNetcast netcast = (VisualNetcast) obj;

            for (int i = 0; i < netcast.getChildCount(); i++) {
                if (netcast.getChildAt(i) instanceof VisualScrollPane) {
                    return findChannel(((VisualScrollPane) netcast.getChildAt(i)).getChildAt(0));
                }
            }

            // A netcast without a scroll pane child fails with an unchecked exception.
            throw new RuntimeException();
        } else if (obj instanceof VisualNetcastEpisode) {
            return findChannel(((VisualNetcastEpisode) obj).getParent());
        }

        return null;
    }


    /**
     * Return the distinct channels of the selected objects.
     */
    public HasText[] getHasTexts() {
        Object nodes[] = getSelectionModel().getSelection();

        int ctr = 0;

        for (int i = 0; i < nodes.length; i++) {
            // Each slot is replaced in place by its channel, and an earlier slot holding the same
            // channel is cleared. For example, [episode1, episode2, channel] of one channel ends
            // as [null, null, channel].
            nodes[i] = findChannel(nodes[i]);
            for (int j = 0; j < i; j++) {
                if (nodes[i] == nodes[j]) {
                    nodes[j] = null;
                }
            }

        }

        // Counting first sizes the array exactly; nodes that resolved to no channel are dropped
        // too.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                ctr++;
            }
        }

        HasText t[] = new HasText[ctr];

        ctr = 0;

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null) {
                t[ctr++] = (HasText) nodes[i];
            }
        }

        return t;
    }


    /**
     * Return true if this inspector accepts obj
     */
    public boolean acceptsObject(DocumentNode obj) {
        // Walks up through the parents, so any descendant of a netcast type is accepted; null
        // gives false.
        while (obj != null) {
            if (obj instanceof VisualNetcast ||
                    obj instanceof VisualNetcastChannel ||
                    obj instanceof VisualNetcastEpisode) {
                return true;
            }

            obj = obj.getParent();
        }

        return false;
    }


    /**
     * Return true if this method accepts the selection. The default is true if
     * all selected objects are accepted by this inspector.
     */
    public boolean acceptsSelection() {
        return acceptsAllInSelection(true);
    }


    protected boolean postEvent(HasText nodes[]) {
        return true;
    }
}
