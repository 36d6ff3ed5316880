package ecg;

import android.content.Context;

import app.files.FileUtils;
import app.util.BackgroundTask;

import java.io.File;

/**
 * Finds the recording queued for upload under a file name: the backup copy kept when its upload
 * failed, or the copy an earlier attempt of the worker moved to the failed folder, which is moved
 * back so that it counts as waiting again. The result is the JSON file to upload.
 */
public class AnalysisTask extends BackgroundTask<Void, Void, File> {
    private final Context context;
    private final String fileName;

    public AnalysisTask(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    static File findQueuedFile(Context context, String fileName) {
        File file = new File(FileUtils.getBackupDir(context), fileName);
        File failed = new File(FileUtils.getFailedDir(context), fileName);
        if (!file.exists() && failed.exists()) {
            failed.renameTo(file);
        }
        return file;
    }

    @Override
    protected File doInBackground(Void param) {
        return findQueuedFile(context, fileName);
    }

    @Override
    protected void onPostExecute(File file) {
    }
}
