/*
 * Checks that BackgroundTask skips a task cancelled before it starts, and that it reports an
 * exception thrown in doInBackground.
 */
package app.util;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    /**
     * Marks that the body ran and then always throws, so a test can see whether the body started
     * and what error was reported.
     */
    private static class Task extends BackgroundTask<Void, Void, String> {
        boolean ran;

        @Override
        protected String doInBackground(Void param) {
            ran = true;
            throw new IllegalStateException("disk gone");
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    @Test
    public void aTaskCancelledBeforeItStartsNeverRuns() {
        Task task = new Task();
        task.execute();
        // Cancelling right after execute, before the main looper is idled, keeps the body from
        // running at all.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(task.ran);
    }

    @Test
    public void aFailureInTheBackgroundIsReported() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is swapped for a buffer so the test can read what the task printed; the
        // finally block restores it.
        System.setErr(new PrintStream(printed, true));
        try {
            new Task().executeOn(executor);
            shadowOf(Looper.getMainLooper()).idle();
            // Shutting down and awaiting the executor lets the background body finish before the
            // output is checked.
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } finally {
            System.setErr(err);
        }
        // The printed text must name both the exception type and its message.
        assertTrue(printed.toString(), printed.toString().contains("IllegalStateException: disk gone"));
    }
}
