/*
 * Runs timed playback of the document's animation on a background "Controller" thread. start sets
 * the playback state and builds a linear map from wall-clock milliseconds to timeline seconds,
 * then launches playingRunnable. That thread moves the timeline's selected time forward while
 * holding the document lock, and it waits for the preview to repaint between steps. It ends when
 * the state stops being running or the time reaches the duration. stop resets the state, snaps the
 * timeline to the start of the current canvas on the event thread, notifies playback listeners and
 * stops every audio track. The playback thread and the callers share playbackState and function,
 * and goToTime changes function so that a running loop continues from a new time.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.math.LinearFunction;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;
import java.util.concurrent.locks.Lock;

public class FRController {
    /**
     * NORMAL plays audio and puts the preview into playback mode. RECORDING moves the timeline
     * just the same, but playAudio starts no tracks and the preview mode is left unchanged.
     */
    enum PlaybackState {
        NOT_RUNNING,NORMAL,RECORDING;
        public boolean isRunning() {
            return this != NOT_RUNNING;
        }
    }
    PlaybackState playbackState = PlaybackState.NOT_RUNNING;
    public boolean isPlaying() {
        return playbackState == PlaybackState.NORMAL;
    }
    public boolean isRunning() {
        return playbackState.isRunning();
    }
    /**
     * The early return makes repeated calls do nothing after the first. The playback loop calls
     * stop at the end, and its finally block calls stop again. Setting the state before the
     * event-thread work is what makes the loop's running condition false.
     */
    public void stop() {
        if(playbackState == PlaybackState.NOT_RUNNING) {
            return;
        }
        final PlaybackState oldState = playbackState;
        playbackState=PlaybackState.NOT_RUNNING;
        MiscAWT.runInEventDispatchThread(true,new Runnable() { public void run() {
            // The time is snapped back to the start of the canvas shown at that time. For example,
            // if a canvas spans 3.0 to 5.0 and playback stopped at 4.2, the timeline goes to 3.0.
            double time = window.timeline.getSelectedTime();
            VisualTreeAnimation anim = window.getDocumentNodeRoot();
            VisualCanvas canvas = anim == null ? null : anim.getVisualCanvasGroup().getCanvasAtTime(time);
            if(canvas != null) {
                time = window.getDocumentNodeRoot().getVisualCanvasGroup().getStartTimeOfCanvas(canvas);
                window.timeline.setSelectedTime(time);
            }
            window.syncSelectionToTime(time);

            VisualCanvasPanel vcp = window.getVisualCanvasPanel();
            // oldState is captured before the reset so that only NORMAL playback, the one state
            // that switched the preview into playback mode, restores its default mode.
            if(oldState == PlaybackState.NORMAL && vcp != null) {
                vcp.setMode(ScrollablePreview.DEFAULT_MODE);
            }
            firePlaybackActionListeners(new ActionEvent(FRController.this,0,"stop"));
        }});
        stopAudio();
        MiscAWT.invokeLater(updateControlsRunnable);
    }
    Runnable updateControlsRunnable = new Runnable() {
        public void run() {
            window.updateControls();
        }
    };
    FRWindow window;
    /**
     * If the sleep is interrupted, the thread yields instead. A null animation skips the loop, so
     * with no document no track is touched.
     */
    public void stopAudio() {
        try {
            Thread.sleep(2);
        } catch(Exception e) { Thread.yield();}
        VisualTreeAnimation anim = window.getDocumentNodeRoot();
        for(int trackIndex = 0;anim != null && trackIndex < anim.getAudioTrackCount();trackIndex++) {
            AudioTrack t = window.getDocumentNodeRoot().getAudioTrack(trackIndex);
            t.stop();
        }
    }
    
    public void playAudio(long systemTime,double time) {
        ResourceLabel.stopAllPlayback();
        VCGList.AudioButton.stopAllPlayback();
        // Only NORMAL starts tracks. The shifted value is the wall-clock moment of timeline zero:
        // at systemTime 10,000 ms and time 2.5 s, every track is told to play from 7,500.
        if(playbackState == PlaybackState.NORMAL) {            
            // shift the start back so the tracks line up with the current playback time
            systemTime = (long)(systemTime - 1000*time);
            for(int trackIndex = 0;trackIndex < window.getDocumentNodeRoot().getAudioTrackCount();trackIndex++) {
                AudioTrack t = window.getDocumentNodeRoot().getAudioTrack(trackIndex);
                t.play(systemTime);
            }
        }

    }
    /**
     * Raised only around the playback thread's own setSelectedTime calls. This lets those
     * programmatic changes be told apart from changes made by the user.
     */
    int adjustingTimeline = 0;
    
    /**
     * Runs on the Controller thread started by start. Audio begins first, then the timeline thumb
     * painting is turned off. The document lock is held for the whole loop and released in
     * finally, which also turns thumb painting back on and re-sets the preview's current canvas.
     */
    Runnable playingRunnable = new Runnable() {
        public void run() {
            long systemTime = System.currentTimeMillis();
            playAudio(systemTime, function.evaluate(systemTime));
            
            ((FRTimelineUI)window.timeline.getUI()).setPaintingThumbTime(false);
            double duration = window.timeline.getDuration();
            FRPreview vcp = (FRPreview)window.getVisualCanvasPanel();
            vcp.repaint();
            int idleCtr = 0;
            DocumentNode node = window.getDocumentNodeRoot();
            Lock documentLock = node.getDocument().getDocumentLock();
            documentLock.lock();
            try {
                // A null function also ends the loop, as does any state change made by stop.
                while(FRController.this.playbackState.isRunning() && function != null) {
                    long startTime = System.currentTimeMillis();
                    systemTime = startTime;
                    double time = function.evaluate(systemTime);
                    if(time < 0) {
                        time = 0;
                    }
                    // At or past the end, the time is pinned to the duration and playback stops.
                    // The continue then re-checks the loop condition, which is now false, so the
                    // loop exits.
                    if(time >= duration) {
                        adjustingTimeline++;
                        window.timeline.setSelectedTime(duration);
                        adjustingTimeline--;
                        stop();
                        continue;
                    }
                    adjustingTimeline++;
                    window.timeline.setSelectedTime(time);
                    adjustingTimeline--;
                    if(OSTricks.usingLinux) {
                        try {
                            Thread.sleep(20);
                        } catch(Exception e) { Thread.yield(); }
                    }
                    idleCtr = 0;
                    // Waits up to 30 × 10 ms, about 300 ms, for the preview to report a repaint
                    // newer than this step's start. This stops the timeline from running ahead of
                    // what has been drawn.
                    while(vcp.lastRepaint < systemTime && idleCtr < 30) {
                        try {
                            Thread.sleep(10);
                        } catch(Exception e) {
                            Thread.yield();
                        }
                        idleCtr++;
                    }
                    Thread.yield();

                }
            } finally {
                documentLock.unlock();
                stop();
                ((FRTimelineUI)window.timeline.getUI()).setPaintingThumbTime(true);
                vcp.setCanvas(vcp.getCanvas());
            }
        }
    };

    /**
     * Listeners are kept in the order they were added, and adding the same listener twice has no
     * effect. fire calls each listener by index on the calling thread.
     */
    Vector<ActionListener> playbackActionListeners = new Vector<ActionListener>();
    public void addPlaybackActionListener(ActionListener actionListener) {
        if(!playbackActionListeners.contains(actionListener)) {
            playbackActionListeners.add(actionListener);
        }
    }
    private void firePlaybackActionListeners(ActionEvent e) {
        for(int x=0;x<playbackActionListeners.size();x++) {
            playbackActionListeners.get(x).actionPerformed(e);
        }
    }
    public void start() {
        start(PlaybackState.NORMAL);
    }
    public void startSoundRecordingPreview() {
        start(PlaybackState.RECORDING);
    }
    /**
     * The state is set before the thread starts because the loop reads it on its first check. The
     * "play" event fires before the timeline time is adjusted.
     */
    private void start(PlaybackState playbackState) {
        this.playbackState = playbackState;
        if(playbackState == PlaybackState.NORMAL) {
            window.getVisualCanvasPanel().setMode(VisualCanvasPanel.PLAYBACK_MODE);
        }
        firePlaybackActionListeners(new ActionEvent(this,0,"play"));
        long st = System.currentTimeMillis();
        double time = window.timeline.getSelectedTime();
        // if time is at the end, playing would appear to the user as a no-op
        // so start again from the beginning
        if(Math.abs(time - window.timeline.getDuration()) < .01) {
            time = 0;
        }
        window.syncPlaybackToTime(time);
        // The line through (st, time) and (st+1000, time+1) maps one wall-clock second to one
        // timeline second. With st 50,000 and time 2.0, evaluating at 51,500 gives 3.5.
        function = new LinearFunction( 
        
            /* start time */     st,   /* playing time */ time, 
            /* end time */   st + 1000, /* playing time */ time + 1);

        Thread play = new Thread(playingRunnable,"Controller");
        play.start();
        MiscAWT.invokeLater(updateControlsRunnable);
    }

    public FRController(FRWindow frWindow) {
        this.window=frWindow;
        // Any preview property change while running stops playback, unless the new value is
        // playback mode or the property is "zoom".
        window.addVCPPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if(FRController.this.isRunning() && evt.getNewValue() != VisualCanvasPanel.PLAYBACK_MODE &&
                        !evt.getPropertyName().equals("zoom")) {
                    stop();
                }
            }
        });
        
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                stop();
            }
        });
    }

    public void goToEnd() {
        double time = window.timeline.getDuration();
        goToTime(time);
    }
    /**
     * While running, audio is restarted and the map is re-anchored, so the loop continues from the
     * new time. When not running and the time is 0, the first child is selected and the first
     * canvas is shown, which expects the visual root to have at least one.
     */
    public void goToTime(double time) {
        if(playbackState.isRunning()) {
            stopAudio();
            long st = System.currentTimeMillis();
            function = new LinearFunction( 
                    
                    /* start time */     st,   /* playing time */ time, 
                    /* end time */   st + 1000, /* playing time */ time + 1);
            playAudio(st, time);
        } else if(time == 0) {
            FRPreview vcp = (FRPreview)window.getVisualCanvasPanel();
            VisualCanvasGroup visualRoot = window.getVisualRoot();
            window.getSelectionModel().setSelection(new DocumentNode[] {visualRoot.getChildAt(0)});
            vcp.setCanvas(visualRoot.getCanvas(0));
        }
        window.timeline.setSelectedTime(time);
        MiscAWT.invokeLater(updateControlsRunnable);
    }
    public void goToStart() {
        goToTime(0);
    }
    LinearFunction function;
}
