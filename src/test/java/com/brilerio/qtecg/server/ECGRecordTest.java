/*
 * Checks ECGRecord.getTime: a file name set to "123_AnnLee_0930.json" yields "0930". With only a
 * timestamp, getTime(false) equals the first 19 characters of getTime(true).
 */
package com.brilerio.qtecg.server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ECGRecordTest {

    @Test
    public void timeComesFromTheFileNameOrTheTimestamp() {
        ECGRecord named = new ECGRecord();
        named.setFilename("123_AnnLee_0930.json");
        assertEquals("0930", named.getTime());

        ECGRecord stamped = new ECGRecord();
        stamped.setRecorded_at_timestamp(1500);
        assertEquals(stamped.getTime(true).substring(0, 19), stamped.getTime(false));
    }
}
