/*
 * Footer toolbar of the frames window. It holds a label with page, timeline and storyboard view
 * buttons, the storyboard and timeline views in horizontal scroll panes, and timeline zoom
 * buttons. updateControls matches the button selection and pane visibility to the window's current
 * view and enables the zoom buttons from the current zoom. It then resizes each scroll pane to fit
 * its content's height on a later event-queue pass. The timeline's UI must be an FRTimelineUI,
 * because zoom is read and written through it.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FRFooterPanel extends AbstractT4LToolbar {

    private static final long serialVersionUID = 1L;

    final FRWindow frame;
    final AbstractButton 
        pageViewButton,
        timelineViewButton,
        storyboardViewButton;

    final JScrollPane storyboardScrollPane,timelineScrollPane;


    final LocalizedLabel viewLabel = new LocalizedLabel("Frames.footerPanel.viewLabel");

    final JPanel timelineControls = new JPanel(new GridBagLayout());

    final AbstractButton 
        zoomInTimeline = new ToolbarButton(Tech4Learning.getIcon("resources/zoomIn.gif"),"ZoomIn"),
        zoomOutTimeline = new ToolbarButton(Tech4Learning.getIcon("resources/zoomOut.gif"),"ZoomOut");
    /**
     * Shared by both zoom buttons. Playback is stopped first, the zoom moves by 0.05 and is
     * clamped to 0 to 1. For example, 0.98 plus 0.05 gives 1.03, which is clamped to 1, and
     * updateControls then disables zoom in.
     */
    ActionListener addTimelineZoomActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                VisualTreeAnimationComponent timeline = frame.timeline;
                frame.stopPlayback();
                Object src = e.getSource();
                float z = ((FRTimelineUI)timeline.getUI()).getZoom();
                if(src == zoomInTimeline) {
                    z += 0.05f;
                } else if(src == zoomOutTimeline) {
                    z -= 0.05f;
                }
                
                if(z < 0) {
                    z = 0;
                }
                if(z > 1) {
                    z = 1;
                }
                
                ((FRTimelineUI)timeline.getUI()).setZoom(z);
                updateControls();
            }
        };
    /**
     * frame.storyboard, frame.timeline and frame.actions must already exist, because they are
     * wrapped or used here. installUI runs last, after every button and pane field is assigned.
     */
    public FRFooterPanel(FRWindow frame) {
        super(true);
        this.frame = frame;
        pageViewButton = 
            frame.actions.makeToolbarButton(frame.actions.pageView,false,false);
        timelineViewButton = 
            frame.actions.makeToolbarButton(frame.actions.timelineView,false,false);
        storyboardViewButton = 
            frame.actions.makeToolbarButton(frame.actions.storyboardView,false,false);


        storyboardScrollPane = new JScrollPane(frame.storyboard,JScrollPane.VERTICAL_SCROLLBAR_NEVER,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            timelineScrollPane = new JScrollPane(frame.timeline,JScrollPane.VERTICAL_SCROLLBAR_NEVER,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);        

        zoomInTimeline.addActionListener(addTimelineZoomActionListener);
        zoomOutTimeline.addActionListener(addTimelineZoomActionListener);

        pageViewButton.setUI(createToolbarButtonUI());
        storyboardViewButton.setUI(createToolbarButtonUI());
        timelineViewButton.setUI(createToolbarButtonUI());

        zoomInTimeline.setUI(createToolbarButtonUI());
        zoomOutTimeline.setUI(createToolbarButtonUI());

        installUI();
    }
    /**
     * Column 0 stacks the label and the three view buttons. Both scroll panes share the same cell
     * in column 1, with gridheight 0 (REMAINDER) and full fill, so only the one that
     * updateControls makes visible takes the space. Column 2 holds the zoom controls.
     */
    protected void installUI() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.weightx=0;
        c.weighty=0;
        c.insets = new Insets(3,3,3,3);
        add(viewLabel,c);
        c.gridy++;
        add(pageViewButton,c);
        c.gridy++;
        add(timelineViewButton,c);
        c.gridy++;
        add(storyboardViewButton,c);
        c.gridy = 0;
        c.gridx++;
        c.gridheight = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(timelineScrollPane,c);
        add(storyboardScrollPane,c);

        c.gridx++;
        c.weightx=0;
        add(timelineControls,c);


        JPanel fluffBelowZoomButtons = new JPanel();
        
        
        fluffBelowZoomButtons.setOpaque(false);
        timelineControls.setOpaque(false);
        
        c = new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.weightx=0;
        c.weighty=0;
        timelineControls.add(zoomInTimeline,c);
        c.gridy++;
        timelineControls.add(zoomOutTimeline,c);
        c.gridy++;
        // The filler takes all the extra height, which keeps the two zoom buttons at the top.
        c.weighty=1;
        timelineControls.add(fluffBelowZoomButtons,c);
        
        
        frame.storyboard.setBackground(Application.workspaceBackground);
        frame.timeline.setBackground(Application.workspaceBackground);
        
        frame.storyboard.setOpaque(true);
        frame.timeline.setOpaque(true);        
    }
    /**
     * The selected button, the visible pane and the zoom buttons all follow from the single view
     * value. Zoom out is enabled only above 0, and zoom in only below 1.
     */
    public void updateControls() {
        FRWindow.View view = frame.getView();
        pageViewButton.setSelected(FRWindow.View.PAGE.equals(view));
        storyboardViewButton.setSelected(FRWindow.View.STORYBOARD.equals(view));
        timelineViewButton.setSelected(FRWindow.View.TIMELINE.equals(view));


        timelineScrollPane.setVisible(FRWindow.View.TIMELINE.equals(view));
        storyboardScrollPane.setVisible(FRWindow.View.STORYBOARD.equals(view));
        timelineControls.setVisible(FRWindow.View.TIMELINE.equals(view));
        float zoom = ((FRTimelineUI)frame.timeline.getUI()).getZoom();
        zoomOutTimeline.setEnabled(zoom > 0);
        zoomInTimeline.setEnabled(zoom < 1);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fixScrollPane(storyboardScrollPane);
                fixScrollPane(timelineScrollPane);            
            } 
        });
    }
    /**
     * Height is the view's minimum height plus the horizontal scroll bar's height plus 4. For
     * example, 80 + 15 + 4 gives 99. The width is fixed at 100, and the parent's fill stretches
     * it.
     */
    private void fixScrollPane(JScrollPane scrollPane) {
        // Calculate the new correct size for the scroll pane
        JComponent jc = ((JComponent)scrollPane.getViewport().getComponent(0));
        int scrollBarHeight = scrollPane.getHorizontalScrollBar().getHeight();
        Dimension d = new Dimension(100,jc.getMinimumSize().height + scrollBarHeight + 4);
        // Sizes are set and the parent revalidated only when a value changes. This way repeated
        // updateControls calls don't trigger needless layout passes.
        if(!d.equals(scrollPane.getMinimumSize()) || !d.equals(scrollPane.getPreferredSize())) {
            scrollPane.setMinimumSize(d);
            scrollPane.setPreferredSize(d);
            scrollPane.invalidate();
            if(scrollPane.getParent() instanceof JComponent) {
                ((JComponent)scrollPane.getParent()).revalidate();
            }
        }
    }
}
