/*
 * Polls a condition for up to 40 s, running the main looper's due work before each check and
 * sleeping 50 ms between checks. A condition that throws ends the wait at once with an
 * AssertionError named by what.
 */
package com.gallevan.testutil;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a condition holds: background work answers on the main looper. */
public final class Wait {

    private Wait() {
    }

    public static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 40000;
        try {
            while (System.currentTimeMillis() < end) {
                // idle() runs only the work that is due now, so answers from other threads are
                // given 50 ms to be posted before the next try.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }
}
