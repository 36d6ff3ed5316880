package app.storage;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RecorderInfoRepositoryTest {

    @Test
    public void aBrokenFileReadsBlankAndTheFirstSaveStays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File info = new File(app.getFilesDir(), "recorder/recorderInfo.json");
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), "{broken".getBytes());

        RecorderInfoRepository first = new RecorderInfoRepository(app);
        assertNull(first.getRecorderInfo().getBt_mac());
        first.setBtMac("AA");
        first.save();

        RecorderInfoRepository second = new RecorderInfoRepository(app);
        assertEquals("AA", second.getRecorderInfo().getBt_mac());
        second.setBtMac("BB");
        second.save();
        assertEquals("AA", new RecorderInfoRepository(app).getRecorderInfo().getBt_mac());
    }
}
