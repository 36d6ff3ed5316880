package ecg;

import android.content.Context;

import com.brilerio.qtecg.file.JsonFileData;

import app.storage.FileCacheManager;
import app.util.BackgroundTask;

import java.io.File;

/**
 * Prepares a queued long-term recording for upload: finds its JSON file as AnalysisTask does,
 * reads it and writes it again as the .jhex file (gzip as upper-case hex) under the same name in
 * the cache folder.
 */
public class LongTermRecordTask extends BackgroundTask<Void, Void, LongTermRecordResult> {
    private final Context context;
    private final String fileName;

    public LongTermRecordTask(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    protected LongTermRecordResult doInBackground(Void param) {
        File file = AnalysisTask.findQueuedFile(context, fileName);
        JsonFileData data = FileCacheManager.parseJsonFile(file, JsonFileData.class);
        String baseName = fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName;
        File rawFile = FileCacheManager.writeGzipHexJson(context.getCacheDir(), data, baseName);
        return new LongTermRecordResult(file, data, rawFile);
    }

    @Override
    protected void onPostExecute(LongTermRecordResult result) {
    }
}
