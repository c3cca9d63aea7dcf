/*
 * An inspector editor that, when exactly one VisualCanvasGroup is selected, shows the group's
 * frame count and a looping thumbnail preview. A scheduled PreviewRepainter measures elapsed time
 * since updatePanel last reset startTime, wraps it by the group's duration, picks the canvas
 * playing at that moment and how far into it playback is, and repaints. paintComponent scales that
 * canvas to fit the panel inside a groove border. On its first call, updateComponents registers a
 * document listener that reruns it whenever a SetDurationAction occurs.
 */
package com.t4l.frames.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedRunnable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class FRCanvasGroupPreview extends Editor {

    FRWindow frw;
    SelectionModel sm;

    static class PreviewRepainter extends WeaklyReferencedRunnable<PreviewPanel> {
        PreviewRepainter(PreviewPanel p) {
            super(p);
        }
        protected void run(PreviewPanel p) {
            // Skips the tick while the panel is hidden, no group is loaded or the window's
            // controller is running.
            if (!p.isVisible() || p.vcg == null || p.isRunning())
                return;
            long t = System.currentTimeMillis() - p.startTime;
            // A zero duration would make the modulo below throw ArithmeticException.
            if (p.groupDuration == 0)
                return;
            // Wraps elapsed time into one loop: with a 3000 ms group, 7500 ms elapsed becomes 1500
            // ms, which is 1.5 s below.
            t %= p.groupDuration;

            VisualCanvas newVC = p.vcg.getCanvasAtTime(t / 1000.0);
            if (newVC == null) return;
            // On the first tick, before any canvas has been shown, the last canvas is used instead
            // of the one at the computed time.
            if (p.vc == null)
                newVC = p.vcg.getLastCanvas();
            try {
                double startTime = p.vcg.getStartTimeOfCanvas(newVC);
                // Fraction of the chosen canvas already played: a canvas starting at 1.0 s lasting
                // 2.0 s, at t = 1.5 s, gives 0.25.
                double newVCPercent = (t / 1000.0 - startTime) / newVC.getDuration();
                p.vc = newVC;
                p.vcPercent = (float) newVCPercent;

                p.repaint();
            } catch (RuntimeException re) {
                // Runtime exceptions from the canvas calls are logged rather than propagated out
                // of the scheduled run.
                ErrorManager.println(re);
            }
        }
    }

    class PreviewPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        long startTime;
        long groupDuration;
        VisualCanvasGroup vcg;
        VisualCanvas vc;
        /**
         * Fraction of the current canvas's duration that has elapsed; it is multiplied by 100 when
         * painting.
         */
        float vcPercent = 0f;
        Runnable repainter = new PreviewRepainter(this);

        public PreviewPanel() {
            setOpaque(false);
            // Scheduled once, at construction, through BackgroundRunnableScheduler with the
            // argument 50.
            BackgroundRunnableScheduler.scheduleTimedRunnable(repainter, 50);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(100,100);
        }

        private boolean isRunning() {
            return frw.controller.isRunning();
        }

        public void updatePanel() {
            // Restarts the loop from the first canvas whenever the editor refreshes.
            startTime = System.currentTimeMillis();

            vcg = getVisualCanvasGroup();
            if (vcg == null)
                return;
            // Seconds to whole milliseconds, truncated: 2.5 s becomes 2500.
            groupDuration = (long) (vcg.getDuration() * 1000);
        }

        @Override
        protected void paintComponent(Graphics g) {
            paintComponent(0, g);
        }

        protected void paintComponent(int time, Graphics g) {
            super.paintComponent(g);
            if (vc == null) {
                return;
            }
            Graphics2D g2 = (Graphics2D)g;
            float w = vc.getWidth();
			// Leaves a 2 px inset on each side and scales uniformly by the smaller ratio: a
			// 640x480 canvas in a 100x100 panel gives min(96/640, 96/480) = 0.15, so a 96x72
			// thumbnail inside a 100x76 groove.
			float wRatio = (getWidth()-4f) / w;
			float hRatio = (getHeight()-4f) / vc.getHeight();
			float ratio = Math.min(wRatio, hRatio);
            // Restoring the saved transform keeps the groove in unscaled panel coordinates.
            AffineTransform oldTransform = g2.getTransform();
            g2.translate(2,2);
            g2.scale(ratio, ratio);
            vc.paint(vcPercent * 100f, g, true);
            g2.setTransform(oldTransform);
			int w2 = (int) (vc.getWidth() * ratio);
			int h2 = (int) (vc.getHeight() * ratio);

            BasicGraphicsUtils.drawGroove(g, 0, 0, w2+4, h2+4, Color.gray, Color.lightGray);
        }
    }

    public VisualCanvasGroup getVisualCanvasGroup() {
        Object[] obj = sm.getSelection();
        // Returns null unless the selection is exactly one VisualCanvasGroup.
        if (obj.length != 1 || !(obj[0] instanceof VisualCanvasGroup))
            return null;
        return (VisualCanvasGroup)obj[0];
    }

    PreviewPanel preview = new PreviewPanel();
    LocalizedLabel previewLabel = new LocalizedLabel("PREVIEW_LABEL");
    LocalizedLabel frameCountLabel = new LocalizedLabel("FRAME_COUNT_LABEL");
    JLabel frameCount = new JLabel();


    public FRCanvasGroupPreview(FRWindow w) {
        super(w);
        this.frw = w;
        this.sm = w.getSelectionModel();
        preview.setToolTipText(Strings.Get("PREVIEW_TIP"));
    }

    public UpdateModel createUpdateModel() {
        return null;
    }

    public boolean acceptsObject(DocumentNode obj) {
        return obj instanceof VisualCanvasGroup;
    }

    public JComponent[][] getComponents() {
        return new JComponent[][] { { frameCountLabel, frameCount }, { previewLabel, preview } };
    }

    @Override
    public boolean acceptsSelection() {
        // Capture mode hides this editor whatever the selection is.
        if (frw.isCaptureMode())
            return false;
        Object[] obj = sm.getSelection();
        if (obj.length != 1)
            return false;
        return obj[0] instanceof VisualCanvasGroup;
    }

    boolean addedListener;

    @Override
    public void updateComponents() {
        preview.updatePanel();
        VisualCanvasGroup vcg = getVisualCanvasGroup();
        // The label text depends on the selection: the zero-count text with no group, the singular
        // text for one canvas, and otherwise the formatted text with the canvas count.
        if (vcg == null) {
            frameCount.setText(Strings.Get("FRAME_COUNT_0"));
        } else if (vcg.getCanvasCount() == 1) {
            frameCount.setText(Strings.Get("FRAME_COUNT_1"));
        } else {
            frameCount.setText(Strings.Get("FRAME_COUNT", vcg.getCanvasCount()));
        }
        // Registers the duration listener only once, on the first update, so repeated updates do
        // not stack listeners.
        if (!addedListener) {
            addedListener = true;
            frw.getDocumentManager().addActionListener(new ActionManagerListener()
            {
                public void actionPerformed(ActionManagerEvent e) {
                    if (e.getSourceAction() instanceof SetDurationAction) {
                        updateComponents();
                    }
                }
            });
        }
    }

    @Override
    public void updateEditorLocale(Locale l) {
        super.updateEditorLocale(l);
        // The null check covers a call made before this class's field initializers have run.
        if (preview != null)
            preview.setToolTipText(Strings.Get("PREVIEW_TIP"));
        updateComponents();
    }
}
