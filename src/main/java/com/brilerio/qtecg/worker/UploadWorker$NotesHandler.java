package com.brilerio.qtecg.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.loopj.android.http.TextHttpResponseHandler;
import com.brilerio.qtecg.server.Response;

import ecg.FileUtils;

import f6.e_2;

import java.io.File;

/**
 * Callback for a notes post. The file is fixed at construction, not held in a reference.
 */
class UploadWorker$NotesHandler extends TextHttpResponseHandler
{
    final UploadWorker this$0;
    final Context val$context;
    final File val$file;
    final CallbackToFutureAdapter.Completer val$completer;

    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }

    UploadWorker$NotesHandler(UploadWorker paramUploadWorker, Context paramContext, File paramFile, CallbackToFutureAdapter.Completer paramCompleter)
    {
        this.this$0 = paramUploadWorker;
        this.val$context = paramContext;
        this.val$file = paramFile;
        this.val$completer = paramCompleter;
    }

    @Override
    public void onSuccess(int statusCode, e_2[] headers, String responseString) {
        // The body must parse as a Response. Otherwise the file is kept and nothing is reported.
        Response response = (Response)this.this$0.parseResponse("notes", responseString, Response.class);
        if (response == null)
            return;

        Data output = new Data.Builder()
                .putString("OUTPUT_UPDATE_NOTE_FILE", this.val$file.getName())
                .build();

        // The note file name is reported before the file is deleted.
        this.val$completer.set(ListenableWorker.Result.e(output));
        this.val$file.delete();
    }

    @Override
    public void onFailure(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        // Move the file to the "failed" directory.
        File failedDir = FileUtils.getFailedDir(this.val$context);
        // The target is built even if failedDir is null. The rename happens only when it is
        // non-null.
        File failedFile = new File(failedDir, this.val$file.getName());
        if (failedDir != null)
            this.val$file.renameTo(failedFile);

        // The name is reported whether or not the move succeeded.
        Data output = new Data.Builder()
                .putString("FAILED_FILENAME", this.val$file.getName())
                .build();

        // Complete the Future.
        this.val$completer.setException(throwable);
        this.val$completer.set(ListenableWorker.Result.b(output));
    }
}
