package com.t4l.swing.library;

import com.t4l.io.location.Pics4LearningLocation;

/**
 * The Pics4Learning picture library: a catalogue like the media server's (see {@link MediaServer}),
 * at the address of the setting {@link Pics4LearningLocation#PICS4LEARNING_KEY}, with the same
 * status values.
 */
public class Pics4Learning
{
  /**
   * Shared with Pics4LearningLibraryObject, which builds its root address from this catalogue's
   * query base.
   */
  static final MediaServer.Catalogue catalogue = new MediaServer.Catalogue(Pics4LearningLocation.PICS4LEARNING_KEY);

  /** The status, as {@link MediaServer#getStatus()} gives it. */
  public static int getStatus()
  {
    return catalogue.status;
  }

  /** Whether the library answers, testing it first if it was not. */
  public static boolean isAvailable()
  {
    return catalogue.isAvailable();
  }

  /**
   * Whether a test has given a result: any status other than MediaServer.UNTESTED.
   */
  public static boolean isTested()
  {
    return catalogue.status != MediaServer.UNTESTED;
  }

  /** Forgets the test result and tests the library again, in the background. */
  public static void reset()
  {
    catalogue.reset();
  }
}
