/*
 * Checks how RecorderInfoRepository handles recorder/recorderInfo.json in the app files directory:
 * reading a corrupt file, which save is kept, and whether reading leaves the file open.
 */
package app.storage;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RecorderInfoRepositoryTest {

    @Test
    public void aBrokenFileReadsBlankAndTheFirstSaveStays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File info = new File(app.getFilesDir(), "recorder/recorderInfo.json");
        info.getParentFile().mkdirs();
        // Unparseable JSON does not throw; the repository starts with blank info whose MAC is
        // null.
        Files.write(info.toPath(), "{broken".getBytes());

        RecorderInfoRepository first = new RecorderInfoRepository(app);
        assertNull(first.getRecorderInfo().getBt_mac());
        first.setBtMac("AA");
        // This first save replaces the broken file, and a new instance reads AA back.
        first.save();

        RecorderInfoRepository second = new RecorderInfoRepository(app);
        assertEquals("AA", second.getRecorderInfo().getBt_mac());
        second.setBtMac("BB");
        // After the second save the file still holds AA, so the first saved value stays.
        second.save();
        assertEquals("AA", new RecorderInfoRepository(app).getRecorderInfo().getBt_mac());
    }

    @Test
    public void readingTheInfoLeavesTheFileClosed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        RecorderInfoRepository repository = new RecorderInfoRepository(app);
        repository.setBtMac("AA");
        repository.save();
        assertEquals("AA", repository.getRecorderInfo().getBt_mac());

        Path info = new File(app.getFilesDir(), "recorder/recorderInfo.json").toPath().toRealPath();
        // /proc/self/fd lists this process's open descriptors, and none of them may resolve to the
        // info file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals(info, fd.toPath().toRealPath());
            } catch (NoSuchFileException closedMeanwhile) {
            }
        }
    }
}
