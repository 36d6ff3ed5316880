/*
 * Pairs a plain JSON file with its gzip-hex copy for upload; callers may pass the same file twice.
 */
package app.storage;

import java.io.File;

public class FilePair {
    private File jsonFile;
    private File gzipFile;

    public FilePair(File jsonFile, File gzipFile) {
        this.jsonFile = jsonFile;
        this.gzipFile = gzipFile;
    }

    public File getJsonFile() {
        return jsonFile;
    }

    public File getGzipFile() {
        return gzipFile;
    }
}
