/*
 * Collects 12-lead ECG samples into two alternating 10,000-slot raw banks, filters them 250 at a
 * time, and serves the results as 250-sample chunks from two matching filtered banks. Each
 * addSample stores one sample. When 250 new ones are present, filterBlock puts that block and the
 * two samples before it in a window, passes every lead through SignalFilter with state carried
 * from the previous block, and writes the output at the same offset in the filtered bank. Filtered
 * raw lead II also fills a 5000-value history from which HeartRateCalc estimates the rate.
 * getChunk reads behind the filter at its own position.
 */
package app.ecg;

import com.brilerio.qtecg.file.ECGData;

import app.signal.HeartRateCalc;
import app.signal.SignalFilter;
import app.signal.SignalStats;
import app.util.Log2;

public class FilteredEcgBuffer implements EcgBuffer {
    private static final String TAG = "f";

    /**
     * Write position in the raw bank selected by useBankOne; it restarts at 0 on each bank switch,
     * so it never exceeds 10000.
     */
    private int count = 0;
    /**
     * Counts samples dropped after construction or clear; the first 11 are discarded before any is
     * stored.
     */
    private int warmupCount = 0;
    private boolean useBankOne = true;

    /**
     * Reused for every getChunk result, so a returned array is overwritten by the next call.
     */
    private ECGData[] chunk = new ECGData[250];
    /**
     * The raw banks alternate: bank one fills slots 0 to 9999, then bank two, then bank one again.
     */
    private ECGData[] rawBankOne = new ECGData[10000];
    private ECGData[] rawBankTwo = new ECGData[10000];
    /**
     * Slots 0 and 1 hold the two samples preceding the current block, slots 2 to 251 the block
     * itself.
     */
    private ECGData[] filterWindow = new ECGData[252];
    /**
     * Filtered raw lead II values for heart-rate estimation; new values enter at 4000 to 4999 and
     * are shifted down 1000 after each estimate.
     */
    private double[] signalHistory = new double[5000];
    /**
     * Filtered banks mirror the raw banks slot for slot; each slot's ECGData is created once and
     * then reused.
     */
    private ECGData[] filteredBankOne = new ECGData[10000];
    private ECGData[] filteredBankTwo = new ECGData[10000];

    /**
     * Which bank blockIndex refers to; it flips after 40 blocks (40 × 250 = 10000), keeping in
     * step with useBankOne.
     */
    private boolean filterBankOne = true;
    /**
     * The count value at which the next block is complete: 250, 500, up to 10000, then back to
     * 250.
     */
    private int readLimit = 250;
    private int blockIndex = 0;

    /**
     * Per-lead input, 252 values: two carried-over samples plus 250 new ones.
     */
    private double[] lead1 = new double[252];
    private double[] lead2 = new double[252];
    private double[] lead3 = new double[252];
    private double[] leadAVL = new double[252];
    private double[] leadAVR = new double[252];
    private double[] leadAVF = new double[252];
    private double[] leadV1 = new double[252];
    private double[] leadV2 = new double[252];
    private double[] leadV3 = new double[252];
    private double[] leadV4 = new double[252];
    private double[] leadV5 = new double[252];
    private double[] leadV6 = new double[252];
    private double[] rawLead2 = new double[252];

    /**
     * Per-lead filter output. Slots 250 to 253 of the previous result are fed back into the next
     * SignalFilter call, so each result must keep at least 254 slots.
     */
    private double[] filteredLead1 = new double[254];
    private double[] filteredLead2 = new double[254];
    private double[] filteredLead3 = new double[254];
    private double[] filteredLeadAVL = new double[254];
    private double[] filteredLeadAVR = new double[254];
    private double[] filteredLeadAVF = new double[254];
    private double[] filteredLeadV1 = new double[254];
    private double[] filteredLeadV2 = new double[254];
    private double[] filteredLeadV3 = new double[254];
    private double[] filteredLeadV4 = new double[254];
    private double[] filteredLeadV5 = new double[254];
    private double[] filteredLeadV6 = new double[254];
    private double[] filteredRawLead2 = new double[254];

    /**
     * Read position in the filtered bank chosen by outBankOne, advancing by 250 per chunk.
     */
    private int readIndex = 0;
    private boolean outBankOne = true;
    /**
     * Stays -1 until the first estimate is made.
     */
    private int heartRate = -1;

    /**
     * Lead means, set from the first window after construction or clear and then reused for every
     * later block.
     */
    private double meanLead1 = 0.0D;
    private double meanLead2 = 0.0D;
    private double meanLead3 = 0.0D;
    private double meanLeadAVF = 0.0D;
    private double meanLeadAVR = 0.0D;
    private double meanLeadAVL = 0.0D;
    private double meanLeadV1 = 0.0D;
    private double meanLeadV2 = 0.0D;
    private double meanLeadV3 = 0.0D;
    private double meanLeadV4 = 0.0D;
    private double meanLeadV5 = 0.0D;
    private double meanLeadV6 = 0.0D;
    private double meanRawLead2 = 0.0D;
    private boolean meansReady = false;

    /**
     * Processes one 250-sample block and returns true when count has reached readLimit; otherwise
     * it returns false and changes nothing. blockIndex, the bank flag and readLimit advance only
     * at the very end, so an exception partway leaves the same block to be retried on the next
     * call.
     */
    private boolean filterBlock() {
        if (this.count < this.readLimit) {
            return false;
        }

        if (this.filterBankOne) {
            // Copies references, not samples: window slots 2 to 251 point at the raw bank's
            // ECGData objects.
            System.arraycopy(this.rawBankOne, this.blockIndex * 250, this.filterWindow, 2, 250);
        } else {
            System.arraycopy(this.rawBankTwo, this.blockIndex * 250, this.filterWindow, 2, 250);
        }

        // Slots 0 and 1 get their own objects and take values by copyObject, so filling them never
        // changes a raw bank entry.
        if (this.filterWindow[0] == null) {
            Log2.verbose(TAG, "null mQueueForFilter[0]");
            this.filterWindow[0] = new ECGData();
        }

        if (this.filterWindow[1] == null) {
            Log2.verbose(TAG, "null mQueueForFilter[1]");
            this.filterWindow[1] = new ECGData();
        }

        // For a block inside a bank, the preceding two samples are the slots just before it in the
        // same bank.
        if (this.filterBankOne) {
            if (this.blockIndex != 0) {
                if (this.rawBankOne[this.blockIndex * 250 - 2] != null) {
                    this.filterWindow[0].copyObject(this.rawBankOne[this.blockIndex * 250 - 2]);
                }
                if (this.rawBankOne[this.blockIndex * 250 - 1] != null) {
                    this.filterWindow[1].copyObject(this.rawBankOne[this.blockIndex * 250 - 1]);
                }
            } else {
                // For block 0 they are the last two slots of the other bank; on the first pass
                // those are still null, and the block's first sample stands in.
                if (this.rawBankTwo[9998] == null) {
                    this.filterWindow[0].copyObject(this.rawBankOne[0]);
                } else {
                    this.filterWindow[0].copyObject(this.rawBankTwo[9998]);
                }
                if (this.rawBankTwo[9999] != null) {
                    this.filterWindow[1].copyObject(this.rawBankTwo[9999]);
                } else {
                    this.filterWindow[1].copyObject(this.rawBankOne[0]);
                }
            }

        } else {
            if (this.blockIndex != 0) {
                if (this.rawBankTwo[this.blockIndex * 250 - 2] != null) {
                    this.filterWindow[0].copyObject(this.rawBankTwo[this.blockIndex * 250 - 2]);
                }
                if (this.rawBankTwo[this.blockIndex * 250 - 1] != null) {
                    this.filterWindow[1].copyObject(this.rawBankTwo[this.blockIndex * 250 - 1]);
                }
            } else {
                if (this.rawBankOne[9998] == null) {
                    this.filterWindow[0].copyObject(this.rawBankTwo[0]);
                } else {
                    this.filterWindow[0].copyObject(this.rawBankOne[9998]);
                }
                if (this.rawBankOne[9999] != null) {
                    this.filterWindow[1].copyObject(this.rawBankOne[9999]);
                } else {
                    this.filterWindow[1].copyObject(this.rawBankTwo[0]);
                }
            }
        }

        // 频率滤波器
        int filterLeadLen = 0;
        // filtered raw lead II fills the last 1000 slots of the heart-rate history
        int histIndex = (250 * this.blockIndex) % 1000 + 4000;
        // Output position matches the raw block's position, so block 3 writes filtered slots 750
        // to 999.
        int filteredIndex = 250 * blockIndex;

        // A null window entry keeps the previous block's value at that position, because the index
        // still advances.
        for (ECGData sample : this.filterWindow) {
            if (sample != null) {
                this.leadV1[filterLeadLen] = sample.getV1();
                this.leadV2[filterLeadLen] = sample.getV2();
                this.leadV3[filterLeadLen] = sample.getV3();
                this.leadV4[filterLeadLen] = sample.getV4();
                this.leadV5[filterLeadLen] = sample.getV5();
                this.leadV6[filterLeadLen] = sample.getV6();
                this.leadAVF[filterLeadLen] = sample.getaVF();
                this.leadAVL[filterLeadLen] = sample.getaVL();
                this.leadAVR[filterLeadLen] = sample.getaVR();
                this.lead1[filterLeadLen] = sample.getL1();
                this.lead2[filterLeadLen] = sample.getL2();
                this.lead3[filterLeadLen] = sample.getL3();
                this.rawLead2[filterLeadLen] = sample.getRawL2();
            }
            filterLeadLen++;
        }

        // Computed only once, so later blocks use values taken from the first window.
        if (!this.meansReady) {
            this.meanLead1 = SignalStats.mean(this.lead1);
            this.meanLead2 = SignalStats.mean(this.lead2);
            this.meanLead3 = SignalStats.mean(this.lead3);
            this.meanLeadAVF = SignalStats.mean(this.leadAVF);
            this.meanLeadAVR = SignalStats.mean(this.leadAVR);
            this.meanLeadAVL = SignalStats.mean(this.leadAVL);
            this.meanLeadV1 = SignalStats.mean(this.leadV1);
            this.meanLeadV2 = SignalStats.mean(this.leadV2);
            this.meanLeadV3 = SignalStats.mean(this.leadV3);
            this.meanLeadV4 = SignalStats.mean(this.leadV4);
            this.meanLeadV5 = SignalStats.mean(this.leadV5);
            this.meanLeadV6 = SignalStats.mean(this.leadV6);
            this.meanRawLead2 = SignalStats.mean(this.rawLead2);
            this.meansReady = true;
        }

        // Each call receives the lead's new window, its mean, and the previous output's slots 252,
        // 253, 250 and 251 as filter state; on the first block after clear these are all 0.
        this.filteredLeadV1 = SignalFilter.apply(this.leadV1, this.meanLeadV1, this.filteredLeadV1[252], this.filteredLeadV1[253], this.filteredLeadV1[250], this.filteredLeadV1[251]);
        this.filteredLeadV2 = SignalFilter.apply(this.leadV2, this.meanLeadV2, this.filteredLeadV2[252], this.filteredLeadV2[253], this.filteredLeadV2[250], this.filteredLeadV2[251]);
        this.filteredLeadV3 = SignalFilter.apply(this.leadV3, this.meanLeadV3, this.filteredLeadV3[252], this.filteredLeadV3[253], this.filteredLeadV3[250], this.filteredLeadV3[251]);
        this.filteredLeadV4 = SignalFilter.apply(this.leadV4, this.meanLeadV4, this.filteredLeadV4[252], this.filteredLeadV4[253], this.filteredLeadV4[250], this.filteredLeadV4[251]);
        this.filteredLeadV5 = SignalFilter.apply(this.leadV5, this.meanLeadV5, this.filteredLeadV5[252], this.filteredLeadV5[253], this.filteredLeadV5[250], this.filteredLeadV5[251]);
        this.filteredLeadV6 = SignalFilter.apply(this.leadV6, this.meanLeadV6, this.filteredLeadV6[252], this.filteredLeadV6[253], this.filteredLeadV6[250], this.filteredLeadV6[251]);
        this.filteredLeadAVF = SignalFilter.apply(this.leadAVF, this.meanLeadAVF, this.filteredLeadAVF[252], this.filteredLeadAVF[253], this.filteredLeadAVF[250], this.filteredLeadAVF[251]);
        this.filteredLeadAVL = SignalFilter.apply(this.leadAVL, this.meanLeadAVL, this.filteredLeadAVL[252], this.filteredLeadAVL[253], this.filteredLeadAVL[250], this.filteredLeadAVL[251]);
        this.filteredLeadAVR = SignalFilter.apply(this.leadAVR, this.meanLeadAVR, this.filteredLeadAVR[252], this.filteredLeadAVR[253], this.filteredLeadAVR[250], this.filteredLeadAVR[251]);
        this.filteredLead1 = SignalFilter.apply(this.lead1, this.meanLead1, this.filteredLead1[252], this.filteredLead1[253], this.filteredLead1[250], this.filteredLead1[251]);
        this.filteredLead2 = SignalFilter.apply(this.lead2, this.meanLead2, this.filteredLead2[252], this.filteredLead2[253], this.filteredLead2[250], this.filteredLead2[251]);
        this.filteredLead3 = SignalFilter.apply(this.lead3, this.meanLead3, this.filteredLead3[252], this.filteredLead3[253], this.filteredLead3[250], this.filteredLead3[251]);
        this.filteredRawLead2 = SignalFilter.apply(this.rawLead2, this.meanRawLead2, this.filteredRawLead2[252], this.filteredRawLead2[253], this.filteredRawLead2[250], this.filteredRawLead2[251]);

        // Skips window slots 0 and 1, which only seed the filter, so exactly 250 samples are
        // written.
        for (int sampleIndex = 2; sampleIndex < 252; sampleIndex++) {

            if (this.filterBankOne) {
                // Each slot first copies the other fields of the raw sample, then takes the
                // filtered lead values.
                if (this.filteredBankOne[filteredIndex] == null) {
                    this.filteredBankOne[filteredIndex] = new ECGData();
                }
                this.filteredBankOne[filteredIndex].copyObject(this.filterWindow[sampleIndex]);

                this.filteredBankOne[filteredIndex].setV1(this.filteredLeadV1[sampleIndex]);
                this.filteredBankOne[filteredIndex].setV2(this.filteredLeadV2[sampleIndex]);
                this.filteredBankOne[filteredIndex].setV3(this.filteredLeadV3[sampleIndex]);
                this.filteredBankOne[filteredIndex].setV4(this.filteredLeadV4[sampleIndex]);
                this.filteredBankOne[filteredIndex].setV5(this.filteredLeadV5[sampleIndex]);
                this.filteredBankOne[filteredIndex].setV6(this.filteredLeadV6[sampleIndex]);
                this.filteredBankOne[filteredIndex].setaVF(this.filteredLeadAVF[sampleIndex]);
                this.filteredBankOne[filteredIndex].setaVL(this.filteredLeadAVL[sampleIndex]);
                this.filteredBankOne[filteredIndex].setaVR(this.filteredLeadAVR[sampleIndex]);
                this.filteredBankOne[filteredIndex].setL1(this.filteredLead1[sampleIndex]);
                this.filteredBankOne[filteredIndex].setL2(this.filteredLead2[sampleIndex]);
                this.filteredBankOne[filteredIndex].setL3(this.filteredLead3[sampleIndex]);
            } else {
                if (this.filteredBankTwo[filteredIndex] == null) {
                    this.filteredBankTwo[filteredIndex] = new ECGData();
                }
                this.filteredBankTwo[filteredIndex].copyObject(this.filterWindow[sampleIndex]);

                this.filteredBankTwo[filteredIndex].setV1(this.filteredLeadV1[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setV2(this.filteredLeadV2[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setV3(this.filteredLeadV3[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setV4(this.filteredLeadV4[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setV5(this.filteredLeadV5[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setV6(this.filteredLeadV6[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setaVF(this.filteredLeadAVF[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setaVL(this.filteredLeadAVL[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setaVR(this.filteredLeadAVR[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setL1(this.filteredLead1[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setL2(this.filteredLead2[sampleIndex]);
                this.filteredBankTwo[filteredIndex].setL3(this.filteredLead3[sampleIndex]);
            }

            // The stored sample's raw lead II field stays as copied; its filtered value goes only
            // into the history. Block 0 writes history slots 4000 to 4249, and block 3 writes
            // slots 4750 to 4999.
            this.signalHistory[histIndex] = this.filteredRawLead2[sampleIndex];
            filteredIndex += 1;
            histIndex += 1;
        }

        // histIndex reaches 5000 after every fourth block, that is every 1000 samples; 40 blocks
        // per bank divide evenly, so the cycle holds across bank switches.
        if (histIndex >= 5000) {
            // Slots 0 and 1 keep their initial zeros until four shifts have moved data down to
            // them, so no estimate is made before the 20th block (5000 samples). Until then, and
            // whenever those slots are exactly 0, heartRate keeps its previous value.
            if (!this.isFlatline()) {
                this.heartRate = HeartRateCalc.estimateHeartRate(this.signalHistory);
            }
            // Drops the oldest 1000 values; slots 4000 to 4999 are overwritten by the next four
            // blocks.
            System.arraycopy(this.signalHistory, 1000, this.signalHistory, 0, 4000);
            Log2.verbose(TAG, "bpm:" + this.heartRate);
        }

        this.blockIndex += 1;
        // After block 39 the filter moves to the start of the other bank.
        if (this.blockIndex >= 40) {
            this.blockIndex = 0;
            this.filterBankOne = !this.filterBankOne;
        }

        // Wrap example: after the block at 10000, readLimit becomes 10250 − 10000 = 250, matching
        // count once addSample restarts it at 0.
        this.readLimit += 250;
        if (this.readLimit > 10000) {
            this.readLimit -= 10000;
        }

        return true;
    }

    /**
     * Checks only the first two history slots.
     */
    private boolean isFlatline() {
        return this.signalHistory[0] == 0.0D && this.signalHistory[1] == 0.0D;
    }

    @Override
    public int getHeartRate() {
        return this.heartRate;
    }

    /**
     * Returns the next 250 filtered samples, or null when hasChunk finds fewer than 250 ready. The
     * result is the shared chunk field and holds references to filtered bank objects, which later
     * blocks overwrite in place.
     */
    @Override
    public ECGData[] getChunk() {
        if (hasChunk()) {
            // The reader wraps to the start of the other bank only after hasChunk has confirmed a
            // full block there, so it never enters an empty bank.
            if (this.readIndex >= 10000) {
                this.readIndex = 0;
                this.outBankOne = !this.outBankOne;
            }

            if (this.outBankOne) {
                System.arraycopy(this.filteredBankOne, this.readIndex, this.chunk, 0, 250);
            } else {
                System.arraycopy(this.filteredBankTwo, this.readIndex, this.chunk, 0, 250);
            }
            this.readIndex += 250;
            return this.chunk;
        } else {
            return null;
        }
    }

    @Override
    public boolean isReady() {
        // count is per raw bank and restarts at each switch, so this is false for the first 1000
        // samples of every bank, not only after clear.
        return this.count > 1000;
    }

    /**
     * Replaces every array rather than emptying it, so arrays and samples handed out earlier keep
     * their contents. warmupCount is reset too, so the next 11 samples are dropped again.
     */
    @Override
    public void clear() {
        this.count = 0;
        this.warmupCount = 0;
        this.useBankOne = true;
        this.outBankOne = true;
        this.readIndex = 0;
        this.chunk = new ECGData[250];
        this.rawBankOne = new ECGData[10000];
        this.rawBankTwo = new ECGData[10000];
        this.filterWindow = new ECGData[252];
        this.filteredBankOne = new ECGData[10000];
        this.filteredBankTwo = new ECGData[10000];
        this.filterBankOne = true;
        this.readLimit = 250;
        this.blockIndex = 0;
        this.lead1 = new double[252];
        this.lead2 = new double[252];
        this.lead3 = new double[252];
        this.leadAVL = new double[252];
        this.leadAVR = new double[252];
        this.leadAVF = new double[252];
        this.leadV1 = new double[252];
        this.leadV2 = new double[252];
        this.leadV3 = new double[252];
        this.leadV4 = new double[252];
        this.leadV5 = new double[252];
        this.leadV6 = new double[252];
        this.rawLead2 = new double[252];
        this.filteredLead1 = new double[254];
        this.filteredLead2 = new double[254];
        this.filteredLead3 = new double[254];
        this.filteredLeadAVL = new double[254];
        this.filteredLeadAVR = new double[254];
        this.filteredLeadAVF = new double[254];
        this.filteredLeadV1 = new double[254];
        this.filteredLeadV2 = new double[254];
        this.filteredLeadV3 = new double[254];
        this.filteredLeadV4 = new double[254];
        this.filteredLeadV5 = new double[254];
        this.filteredLeadV6 = new double[254];
        this.filteredRawLead2 = new double[254];
        this.heartRate = -1;
        this.meanLead1 = 0.0D;
        this.meanLead2 = 0.0D;
        this.meanLead3 = 0.0D;
        this.meanLeadAVF = 0.0D;
        this.meanLeadAVR = 0.0D;
        this.meanLeadAVL = 0.0D;
        this.meanLeadV1 = 0.0D;
        this.meanLeadV2 = 0.0D;
        this.meanLeadV3 = 0.0D;
        this.meanLeadV4 = 0.0D;
        this.meanLeadV5 = 0.0D;
        this.meanLeadV6 = 0.0D;
        this.meanRawLead2 = 0.0D;
        this.meansReady = false;
        this.signalHistory = new double[5000];
    }

    /**
     * Stores one sample and returns true only when that sample completed a block that was
     * filtered.
     */
    @Override
    public boolean addSample(ECGData sample) {
        // The switch happens before storing, so slot 9999 is written while count is 9999 and the
        // bank changes on the following call.
        if (this.count >= 10000) {
            this.count = 0;
            this.useBankOne = !this.useBankOne;
        }

        if (this.useBankOne) {
            // Warm-up is checked only in the bank-one branch; the first samples after clear always
            // go to bank one, so warm-up is over before bank two is used.
            if (this.warmupCount > 10) {
                // On the first pass the caller's object itself is stored; later passes copy new
                // values into that same object.
                if (this.rawBankOne[this.count] == null) {
                    this.rawBankOne[this.count] = sample;
                } else {
                    this.rawBankOne[this.count].copyObject(sample);
                }
            } else {
                this.warmupCount++;
                return false;
            }

        } else if (this.rawBankTwo[count] == null) {
            this.rawBankTwo[count] = sample;
        } else {
            this.rawBankTwo[count].copyObject(sample);
        }

        this.count += 1;
        boolean sampleAdded = false;

        try {
            sampleAdded = this.filterBlock();
        } catch (NullPointerException ex) {
            Log2.debug(TAG, "filter.NullPointerException" + ex.getMessage());
        }
        return sampleAdded;
    }

    /**
     * Counts filtered samples ahead of the read position, adding 10000 when the filter is already
     * in the other bank. For example, blockIndex 1 with readIndex 10000 gives 250 + 10000 − 10000
     * = 250, one chunk ready; in the same bank, blockIndex 3 and readIndex 500 give 750 − 500 =
     * 250.
     */
    @Override
    public boolean hasChunk() {
        if (this.filterBankOne != this.outBankOne) {
            return (this.blockIndex * 250 + 10000) - this.readIndex >= 250;
        } else {
            return (250 * this.blockIndex - this.readIndex) >= 250;
        }
    }
}
