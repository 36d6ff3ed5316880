/*
 * Turns raw bytes from the ECG device into lead samples and reads its small reply packets.
 * decodeStream joins each new chunk onto the bytes held back from earlier calls in the static
 * pendingBytes. It then finds frames that start with the two-byte header via findFrameOffsets and
 * decodes each frame's 24-byte body through parseChannels, decodeEcgByte and scaleSample into an
 * ECGData built by toEcgData. pendingBytes is one static buffer shared by every caller, so the
 * chunks of a stream must be passed in arrival order. The other helpers format scan names, a
 * six-byte hardware address, ASCII replies and status flags.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.brilerio.qtecg.bluetooth.BluetoothLeService;
import com.brilerio.qtecg.file.ECGData;

import app.util.AppUtils;
import app.util.Log2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EcgPacketParser {

    /**
     * Bytes left over after the last complete frame, carried into the next decodeStream call; null
     * until a call first brings bytes.
     */
    public static byte[] pendingBytes;
    private final static String TAG = "a";

    private static final byte[] frameHeader = "{D".getBytes();
    private static final int frameHeaderLength = frameHeader.length;
    /**
     * A frame is the 2-byte header followed by a 24-byte body of eight 3-byte samples, so 26 bytes
     * in all.
     */
    private static final int frameLength = frameHeaderLength + 24;
    /**
     * Multiplier for raw signed 24-bit counts: 400000 / 8388607 is about 0.04768, so a raw value
     * of 8388607 maps to 400000.
     */
    private static final double voltageScale = 400000.0D / (Math.pow(2.0D, 23.0D) - 1.0D);

    /**
     * Strips the fixed name prefix, and returns null for a missing device or a device without a
     * name.
     */
    public static String getDeviceName(BluetoothDevice device) {
        return device != null && device.getName() != null ? device.getName().replace("QTECG-", "") : null;
    }
    public static String[] getDeviceNames(List<ScanResult> results) {
        String[] names = new String[results.size()];
        Iterator<ScanResult> iterator = results.iterator();

        // count advances only when a name was found, so a null name is overwritten by the next one
        // and any unused slots at the end stay null.
        int count = 0;
        while(iterator.hasNext()) {
            names[count] = getDeviceName(iterator.next().getDevice());
            if(names[count] != null) {
                count++;
            }
        }
        return names;
    }

    /**
     * Decodes only the first count bytes of bytes, clamped to the array length; a null array
     * counts as empty.
     */
    public static List<ECGData> decodeStream(byte[] bytes, int count) {
        int pendingLength = pendingBytes == null ? 0 : pendingBytes.length;
        int available = bytes == null ? 0 : bytes.length;
        if(available < count) {
            count = available;
        }
        int total = pendingLength + count;
        // Too little data for a single frame: the new bytes are held back with the old ones for the
        // next call, and null is returned.
        if(total < frameLength) {
            if(count > 0) {
                byte[] held = Arrays.copyOf(pendingLength != 0 ? pendingBytes : new byte[0], total);
                System.arraycopy(bytes, 0, held, pendingLength, count);
                pendingBytes = held;
            }
            return null;
        }

        byte[] dst = new byte[total];
        if(pendingLength != 0) {
            System.arraycopy(pendingBytes, 0, dst, 0, pendingLength);
        }

        // Old bytes go first so that a frame split across two chunks is rejoined; for example, 10
        // held bytes plus 30 new ones give a 40-byte buffer.
        System.arraycopy(bytes, 0, dst, pendingLength, count);
        List<Integer> offsets = findFrameOffsets(dst);
        byte[] packet = new byte[24];
        List<ECGData> result = new ArrayList<>();

        int lastOffset = -1;
        for(Integer offset : offsets) {
            // findFrameOffsets can accept a header whose frame runs one byte past the end, so this
            // check stops at the first frame that is not fully present.
            if(offset + frameLength > total) {
                break;
            }

            System.arraycopy(dst, offset + frameHeaderLength, packet, 0, 24);
            result.add(decodeEcgPacket(packet));
            lastOffset = offset;
        }

        // Bytes after the last decoded frame are kept for the next call
        int remaining;
        if(lastOffset >= 0) {
            // With a frame at offset 0 in a 40-byte buffer, remaining is 40 - 0 - 26 = 14, so
            // bytes 26 to 39 are held back; bytes before and between decoded frames are dropped.
            remaining = total - lastOffset - frameLength;
        } else {
            // No complete frame was found, so the whole combined buffer is kept and tried again
            // with the next chunk.
            remaining = total;
        }

        pendingBytes = new byte[remaining];
        System.arraycopy(dst, total - remaining, pendingBytes, 0, remaining);
        return result;
    }


    /**
     * Expects eight channel values in device order: channel 0 becomes V6, channels 1 and 2 become
     * L1 and L2, channels 3 to 6 become V2 to V5, and channel 7 becomes V1.
     */
    public static ECGData toEcgData(int[] packet) {
        ECGData data = new ECGData();
        data.setL1(packet[1]);
        data.setL2(packet[2]);
        data.setV1(packet[7]);
        data.setV2(packet[3]);
        data.setV3(packet[4]);
        data.setV4(packet[5]);
        data.setV5(packet[6]);
        data.setV6(packet[0]);
        // The remaining limb leads are derived from L1 and L2 using integer division that
        // truncates toward zero; for example, L1 = 100 and L2 = 60 give L3 = -40, aVR = -80, aVL =
        // 70 and aVF = 10.
        data.setL3(packet[2] - packet[1]);
        data.setaVR(-((packet[1] + packet[2]) / 2));
        data.setaVL(packet[1] - packet[2] / 2);
        data.setaVF(packet[2] - packet[1] / 2);
        return data;
    }

    public static ECGData decodeEcgPacket(byte[] packet) {
        // Returns null for a null or empty packet; any other packet must hold at least 24 bytes
        // for parseChannels.
        return packet != null && packet.length > 0 ? toEcgData(parseChannels(packet)) : null;
    }

    public static int[] parseChannels(byte[] packet){
        int[] channels = new int[8];
        byte[] temp = new byte[4];

        int index = 0;
        // Channel k reads bytes 3k to 3k+2, and a zero fourth byte pads them to the four bytes
        // decodeEcgByte needs; for example, 00 10 00 gives a raw value of 4096, which scales to
        // 195.
        for(int k=0; k<channels.length; k++) {
            index=k*3;
            temp[0] = packet[index];
            temp[1] = packet[index+1];
            temp[2] = packet[index+2];
            temp[3] = (byte)0;
            channels[k] = decodeEcgByte(temp);
        }

        return channels;
    }

    /**
     * Unpacks eight 20-bit samples packed into the first 20 bytes of the frame.
     */
    public static ECGData decodeEcgFrame(byte[] frame)
    {
        if (frame == null || frame.length <= 0)
        {
            return  null;
        }

        // Eight 20-bit samples fill exactly 160 bits. Even channels start on a byte boundary and
        // take two bytes plus the high nibble of the third. Odd channels start mid-byte and are
        // realigned by shifting nibbles.
        int[] channels=new int[8];
        byte[] temp = new byte[4];
        temp[0] = frame[0];
        temp[1] = frame[1];
        // Keeping only the high nibble leaves the 20-bit sample left-aligned in the 24-bit field,
        // so decodeEcgByte sees the sample times 16 and the top bit still carries the sign.
        temp[2] = (byte)(frame[2] & (byte) ~0x0f);
        temp[3] =  (byte)0;
        channels[0] = decodeEcgByte(temp);

        // Channel 1 is the low nibble of byte 2 plus all of bytes 3 and 4, shifted up four bits so
        // it lines up like channel 0; channels 3, 5 and 7 repeat this pattern.
        temp[0] = (byte)( ((frame[2] & (byte) 0x0f) << 4)|( (frame[3] & 0xf0) >> 4));
        temp[1] = (byte)( ((frame[3] & (byte) 0x0f) << 4)|( (frame[4] & 0xf0) >> 4));
        temp[2] = (byte)((frame[4] & (byte) 0x0f) << 4);
        temp[3] = (byte)0;
        channels[1] = decodeEcgByte(temp);

        temp[0] = frame[5];
        temp[1] = frame[6];
        temp[2] = (byte)(frame[7] & (byte) 0xf0);
        temp[3] = (byte)0;
        channels[2] = decodeEcgByte(temp);

        temp[0] = (byte)( ((frame[7] & (byte) 0x0f) << 4)|( (frame[8] & 0xf0) >> 4));
        temp[1] = (byte)( ((frame[8] & (byte) 0x0f) << 4)|( (frame[9] & 0xf0) >> 4));
        temp[2] = (byte)((frame[9] & (byte) 0x0f) << 4);
        temp[3] = (byte)0;
        channels[3] = decodeEcgByte(temp);
        temp[0] = frame[10];
        temp[1] = frame[11];
        temp[2] = (byte)(frame[12] & (byte) 0xf0);
        temp[3] = (byte)0;
        channels[4] = decodeEcgByte(temp);

        temp[0] = (byte)( ((frame[12] & (byte) 0x0f) << 4)|( (frame[13] & 0xf0) >> 4));
        temp[1] = (byte)( ((frame[13] & (byte) 0x0f) << 4)|( (frame[14] & 0xf0) >> 4));
        temp[2] = (byte)((frame[14] & (byte) 0x0f) << 4);
        temp[3] = (byte)0;
        channels[5] = decodeEcgByte(temp);

        temp[0] = frame[15];
        temp[1] = frame[16];
        temp[2] = (byte)(frame[17] & (byte) 0xf0);
        temp[3] = (byte)0;
        channels[6] = decodeEcgByte(temp);

        temp[0] = (byte)( ((frame[17] & (byte) 0x0f) << 4)|( (frame[18] & 0xf0) >> 4));
        temp[1] = (byte)( ((frame[18] & (byte) 0x0f) << 4)|( (frame[19] & 0xf0) >> 4));
        temp[2] = (byte)((frame[19] & (byte) 0x0f) << 4);
        temp[3] = (byte)0;
        channels[7] = decodeEcgByte(temp);

        // Uses the same channel-to-lead mapping and derived leads as toEcgData.
        ECGData data = new ECGData();
        data.setL1(channels[1]);
        data.setL2(channels[2]);
        data.setV1(channels[7]);
        data.setV2(channels[3]);
        data.setV3(channels[4]);
        data.setV4(channels[5]);
        data.setV5(channels[6]);
        data.setV6( channels[0]);
        data.setL3(channels[2] - channels[1]);
        data.setaVR(-((channels[1] + channels[2])/2));
        data.setaVL(channels[1] - channels[2]/2);
        data.setaVF(channels[2] - channels[1]/2);

        // Every decoded frame is logged at warn level.
        Log2.warn(TAG,data.toString());

        return  data;
    }

    // Reads the first three bytes as a signed 24-bit big-endian value and scales it
    public static int decodeEcgByte(byte[] packet) {
        // ByteBuffer reads big-endian, and the arithmetic shift drops the padding byte while
        // keeping the sign; for example, FF FF FE 00 becomes -2. The array needs at least four
        // bytes.
        int value = ByteBuffer.wrap(packet).getInt();
        return scaleSample(value >> 8);
    }

    public static int scaleSample(int value) {
        // The cast truncates toward zero, so raw values from -20 to 20 all become 0.
        return (int)((double)value * voltageScale);
    }

    public static String readAsciiString(byte[] packet) {
        // Only packets that match the query command's length and first two bytes are read; all
        // others give null.
        if(!isQueryPacket(packet)) {
            return null;
        }

        // Skips the two command bytes and reads until the first zero byte or the end. Each byte
        // becomes one char, so through sign extension a byte above 0x7F turns into a char from
        // U+FF80 up.
        byte[] text = new byte[packet.length - 2];
        System.arraycopy(packet, 2, text, 0, text.length);
        StringBuffer buffer = new StringBuffer();

        for(int i =0; i < text.length; i++) {
            byte value = text[i];
            if(value == 0) {
                break;
            }

            buffer.append((char)value);
        }

        return buffer.toString();
    }

    public static String getMacAddress(byte[] packet) {
        Log2.verbose(TAG,"getMacAddress.start:" + AppUtils.bytesToDebugString(packet));
        // Accepts only packets of the command's length whose first three bytes match it.
        if(!isMacAddressPacket(packet)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        // Bytes 3 to 8 become six two-digit uppercase hex pairs joined by colons; Formatter prints
        // a negative Byte as unsigned, so -1 prints as FF.
        for(int i = 3; i <= 8; i++) {
            builder.append(String.format("%02X", new Object[]{Byte.valueOf(packet[i])}));
            if(i < 8) {
                builder.append(":");
            }
        }

        Log2.verbose(TAG,"getMacAddress.end:" + builder.toString());
        return builder.toString();
    }

    public static boolean isMacAddressPacket(byte[] packet) {
        return packet != null && packet.length == BluetoothLeService.macAddressCommand.length && packet[0] ==  BluetoothLeService.macAddressCommand[0] && packet[1] == BluetoothLeService.macAddressCommand[1] && packet[2] == BluetoothLeService.macAddressCommand[2];
    }

    public static boolean isQueryPacket(byte[] packet) {
        return packet != null && packet.length == BluetoothLeService.queryCommand.length && packet[0] == BluetoothLeService.queryCommand[0] && packet[1] == BluetoothLeService.queryCommand[1];
    }

    public static int getPacketCode(byte[] packet) {
        // The third byte is sign-extended, so codes range from -128 to 127; -1 is returned when
        // the packet is null or shorter than three bytes.
        return packet == null || packet.length < 3 ? -1 : packet[2];
    }

    public static List<Integer> findFrameOffsets(byte[] array) {
        List<Integer> offsets = new ArrayList<>();
        int length = array.length;
        int lastStart = -1;
        int step;

        // Scans for the two header bytes. After a header the scan jumps a whole frame length, so
        // header-like bytes inside a frame body are never taken as a new frame.
        for(int index = 0; index < length; index += step) {
            step = 1;
            if(array[index] == frameHeader[0]) {
                if(index + 1 < length && array[index + 1] == frameHeader[1]) {
                    step = frameLength;
                    // The bound index + 25 <= length admits a header whose frame ends one byte
                    // short, and decodeStream rejects it. With headers at 0 and 26 in 60 bytes,
                    // the offsets are [0, 26]; a header at 52 would fail because 77 > 60.
                    if(lastStart >= 0 && index - lastStart + 1 >= frameLength && index + frameLength - 1 <= length
                            || lastStart < 0 && index + frameLength - 1 <= length) {
                        offsets.add(Integer.valueOf(index));
                        lastStart = index;
                    }
                }
            }
        }

        return offsets;
    }


    /**
     * Maps the lowest bit of each of the last ten status bytes to a flag.
     */
    public static boolean[] parseStatusBits(byte[] status_bits){
        boolean[] bits = new boolean[10];
        // Needs at least ten bytes, otherwise returns null.
        if (status_bits == null || status_bits.length < 10 )
        {
            return  null;
        }

        // Flags come from the last ten bytes in order, so for a 12-byte input bytes 2 to 11 give
        // flags 0 to 9, each true when its byte is odd.
        int offset = status_bits.length - 1;
        for ( int k = bits.length; k > 0 ; k--,offset--){
            bits[k-1] = (status_bits[offset]&1) == 1 ? true : false;
        }

        // Logs a hex dump of the input followed by the resulting flags at warn level.
        if ( status_bits.length > 0 ){
            StringBuilder builder = new StringBuilder(status_bits.length);
            for ( byte bt : status_bits){
                builder.append(String.format("%02X ", bt));
            }
            builder.append("\n");

            for ( boolean bt : bits){
                builder.append(bt + ",");
            }
            Log2.warn(TAG,"transformStatus:" + status_bits.length + ", " + builder);
        }


        return bits;
    }

}
