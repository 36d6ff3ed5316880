/*
 * Contract for ECG sample buffers that take single samples and hand back fixed-size chunks.
 */
package app.ecg;

import com.brilerio.qtecg.file.ECGData;

public interface EcgBuffer
{
    public int getHeartRate();

    public ECGData[] getChunk();

    public boolean isReady();

    public void clear();

    public boolean addSample(ECGData sample);

    public boolean hasChunk();
}
