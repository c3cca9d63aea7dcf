/*
 * Checks that JobManager.background keeps jobs waiting while disabled and, once enabled, runs them
 * in the order added, with a job that throws not stopping the rest.
 */
package com.t4l.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class JobManagerTest {

    @Test
    public void jobsWaitWhileDisabledThenRunInOrder() throws Exception {
        // A Vector, because the jobs add to it from another thread while this thread reads it.
        final List<Integer> ran = new Vector<Integer>();
        // Counts two, not three, because job 1 throws before it counts down.
        final CountDownLatch done = new CountDownLatch(2);
        JobManager.background.setEnabled(false);
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            JobManager.background.addJob(new Runnable() {
                public void run() {
                    if (n == 1)
                        throw new IllegalStateException("a failing job does not stop the others");
                    ran.add(n);
                    done.countDown();
                }
            });
        }
        // Waits 200 ms so any job run while disabled would have had time to record itself.
        Thread.sleep(200);
        assertTrue(ran.isEmpty());
        JobManager.background.setEnabled(true);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(2, 3), ran);
    }
}
