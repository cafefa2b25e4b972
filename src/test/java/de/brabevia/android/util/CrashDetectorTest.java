/*
 * Checks the application's crash handling. An uncaught exception on a background thread is logged
 * at once by the application's handler. It is then reported as a previous crash exactly once on
 * the later starts. A clean termination leaves nothing to report.
 */
package de.brabevia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashDetectorTest {

    /**
     * Counts the exact report lines instead of checking that one exists, so a report repeated on a
     * second start would fail the test.
     */
    private static long reports() {
        return ShadowLog.getLogsForTag("CrashDetector").stream().filter(l -> l.msg
                .equals("Previous run crashed: thread worker, java.lang.RuntimeException: boom")).count();
    }

    @Test
    public void crashIsReportedOnceOnTheNextStartAndACleanShutdownIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the system's, which would end the process
        try {
            app.onCreate(); // installs the application's handler over it
            Thread worker = new Thread(() -> {
                throw new RuntimeException("boom");
            }, "worker");
            worker.start();
            worker.join();
            assertTrue(ShadowLog.getLogsForTag("BrabeviaApplication").stream().anyMatch(l -> l.msg
                    .startsWith("UNCAUGHT EXCEPTION!!! boom\njava.lang.RuntimeException: boom\n\tat ")));
            // The crash is not reported while the crashed run is still going; the report only
            // comes on a later start.
            assertEquals(0, reports());
            app.onCreate(); // next start
            // A second start must not report the same crash again, so the count stays at 1.
            app.onCreate();
            assertEquals(1, reports());

            app.onTerminate();
            // After onTerminate, the clean shutdown means no previous crash is found.
            assertEquals(false, CrashDetector.checkForPreviousCrash(app));
        } finally {
            // The default handler is JVM-wide, so it is restored even on failure; otherwise later
            // tests in the same runner would inherit the no-op handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
