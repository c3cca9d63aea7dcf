package com.t4l.plaf;

import java.awt.GraphicsEnvironment;

/**
 * Loads the system's fonts in the background, so the first font list shown doesn't wait for them.
 */
public class FontInitialization
{
    private static Thread thread;

    /** Starts loading the fonts, once; later calls do nothing. */
    public static synchronized void start()
    {
        if(thread != null)
        {
            return;
        }
        thread = new Thread("FontInitialization")
        {
            @Override
            public void run()
            {
                // The result is discarded; the call only makes the system load its font list.
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            }
        };
        // A daemon thread, so an unfinished load never keeps the application from exiting.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
