package upload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.accounts.GenericAccountService;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.worker.UploadWorker;

import app.files.FileUtils;
import app.storage.FileCacheManager;

import java.io.File;
import java.util.List;

/**
 * Starts the background uploads: every retry enqueues UploadWorker for one file, once a network
 * is available, with the signed-in account's token. The home screen observes their state.
 */
public class PatientViewModel extends AndroidViewModel {
    private static final String TAG_UPLOAD = "upload";

    public PatientViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<WorkInfo>> getUploadWorkInfo() {
        return WorkManager.getInstance(getApplication()).getWorkInfosByTagLiveData(TAG_UPLOAD);
    }

    /** A note the server did not take, saved as fileName in the upload folder. */
    public void retryNote(String fileName) {
        enqueue("KEY_FILE_NOTES", fileName);
    }

    /** A selection the server did not take, saved as fileName in the upload folder. */
    public void retrySelection(String fileName) {
        enqueue("KEY_FILE_SELECTION", fileName);
    }

    /** A recording whose upload for analysis failed, kept as fileName in the backup folder. */
    public void retryReport(String fileName) {
        enqueue("KEY_FILE", fileName);
    }

    /** A long-term recording whose upload failed, kept as fileName in the backup folder. */
    public void retryLongTerm(String fileName) {
        enqueue("KEY_FILE_LTR", fileName);
    }

    /**
     * Queues again, off the calling thread, everything still waiting: the backup copies of
     * recordings, the pending notes and selections, and what the worker gave up on.
     */
    public void checkPendingUploads() {
        ((AppApplication) getApplication()).executor.execute(this::enqueuePending);
    }

    private void enqueuePending() {
        Context context = getApplication();
        File uploadDir = FileUtils.getUploadDir(context);
        for (File dir : new File[]{FileUtils.getFailedDir(context), FileUtils.getBackupDir(context), uploadDir}) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith("_note") || name.endsWith("_selection")) {
                    file.renameTo(new File(uploadDir, name));
                    enqueue(name.endsWith("_note") ? "KEY_FILE_NOTES" : "KEY_FILE_SELECTION", name);
                } else if (!dir.equals(uploadDir)) {
                    JsonFileData data = FileCacheManager.parseJsonFile(file, JsonFileData.class);
                    enqueue(data != null && data.getLongTermRecordingIndex() >= 0 ? "KEY_FILE_LTR" : "KEY_FILE", name);
                }
            }
        }
    }

    private void enqueue(String key, String fileName) {
        Data input = new Data.Builder()
                .putString("KEY_TOKEN", getToken())
                .putString(key, fileName)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(input)
                .addTag(TAG_UPLOAD)
                .build();
        // One work per file: queuing a file again replaces its earlier work.
        WorkManager.getInstance(getApplication()).enqueueUniqueWork(fileName, ExistingWorkPolicy.REPLACE, request);
    }

    /** The Authorization header value of the signed-in account, as LoginActivity sets it. */
    private String getToken() {
        Account account = GenericAccountService.getAccount(getApplication());
        String token = account == null ? null : AccountManager.get(getApplication()).peekAuthToken(account, "Bearer");
        return token == null ? null : "Bearer " + token;
    }
}
