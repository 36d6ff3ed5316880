/*
 * Stores ECG samples unfiltered in two alternating 10,000-slot banks and hands them back in
 * 250-sample chunks. The read position follows the write position across bank switches. With no
 * filtering or heart rate, a chunk is ready as soon as 250 stored samples lie ahead of the reader.
 */
package app.ecg;

import com.brilerio.qtecg.file.ECGData;

public class RawEcgBuffer implements EcgBuffer {
    private int count = 0;
    private boolean useBankOne = true;

    private ECGData[] chunk = new ECGData[250];
    private ECGData[] bankOne = new ECGData[10000];
    private ECGData[] bankTwo = new ECGData[10000];

    private int readPos = 0;
    private boolean readBankOne = true;

    /**
     * Always -1; no rate is computed from raw data.
     */
    @Override
    public int getHeartRate() {
        return -1;
    }

    @Override
    public ECGData[] getChunk() {
        if (hasChunk()) {
            // Reaching 10000 moves the reader to the start of the other bank; the returned array
            // is the shared chunk field, overwritten by the next call.
            if (this.readPos >= 10000) {
                this.readPos = 0;
                this.readBankOne = !this.readBankOne;
            }

            if (this.readBankOne) {
                System.arraycopy(this.bankOne, this.readPos, this.chunk, 0, 250);
            } else {
                System.arraycopy(this.bankTwo, this.readPos, this.chunk, 0, 250);
            }
            this.readPos += 250;
            return this.chunk;
        } else {
            return null;
        }
    }

    /**
     * count restarts at each bank switch, so this is false again for the first 84 samples of each
     * bank.
     */
    @Override
    public boolean isReady() {
        return this.count > 83;
    }

    @Override
    public void clear() {
        this.count = 0;
        this.readPos = 0;
        this.chunk = new ECGData[250];
        this.bankOne = new ECGData[10000];
        this.bankTwo = new ECGData[10000];
        this.useBankOne = true;
        this.readBankOne = true;
    }

    @Override
    public boolean addSample(ECGData sample) {
        if (this.count >= 10000) {
            this.count = 0;
            this.useBankOne = !this.useBankOne;
        }

        if (this.useBankOne) {
            // On the first pass the caller's object is stored; later passes copy new values into
            // it.
            if (this.bankOne[this.count] == null) {
                this.bankOne[this.count] = sample;
            } else {
                this.bankOne[this.count].copyObject(sample);
            }
        } else if (this.bankTwo[this.count] == null) {
            this.bankTwo[this.count] = sample;
        } else {
            this.bankTwo[this.count].copyObject(sample);
        }

        this.count += 1;
        // Always false, since storing never completes a processed block here.
        return false;
    }

    /**
     * When write and read are in different banks, the reader's bank adds 10000: count 100 with
     * readPos 9850 gives 10100 − 9850 = 250, so one chunk is ready.
     */
    @Override
    public boolean hasChunk() {
        if (this.useBankOne != this.readBankOne) {
            return (this.count + 10000) - this.readPos >= 250;
        } else {
            return (this.count - this.readPos) >= 250;
        }
    }
}
