package ecg;

import com.brilerio.qtecg.file.JsonFileData;

import java.io.File;

/**
 * A long-term recording ready for upload: its JSON file, the data read from it, and the gzip-hex
 * (.jhex) file that is sent to the datapack.
 */
public class LongTermRecordResult {
    private final File file;
    private final JsonFileData jsonFileData;
    private final File rawFile;

    public LongTermRecordResult(File file, JsonFileData jsonFileData, File rawFile) {
        this.file = file;
        this.jsonFileData = jsonFileData;
        this.rawFile = rawFile;
    }

    public File getFile() {
        return file;
    }

    public JsonFileData getJsonFileData() {
        return jsonFileData;
    }

    public File getRawFile() {
        return rawFile;
    }
}
