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
 * Callback for a selection post. It mirrors the notes handler, including its output key.
 */
class UploadWorker$SelectionHandler extends TextHttpResponseHandler
{
    final UploadWorker this$0;
    final Context val$context;
    final File val$file;
    final CallbackToFutureAdapter.Completer val$completer;

    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }

    UploadWorker$SelectionHandler(UploadWorker paramUploadWorker, Context paramContext, File paramFile, CallbackToFutureAdapter.Completer paramCompleter)
    {
        this.this$0 = paramUploadWorker;
        this.val$context = paramContext;
        this.val$file = paramFile;
        this.val$completer = paramCompleter;
    }

    @Override
    public void onSuccess(int statusCode, e_2[] headers, String responseString) {
        // Parsed as a Response and logged under the "notes" tag, the same as notes.
        Response response = (Response)this.this$0.parseResponse("notes", responseString, Response.class);
        if (response == null)
            return;

        // Selection success uses the notes output key, so consumers cannot tell the two apart by
        // key.
        Data output = new Data.Builder()
                .putString("OUTPUT_UPDATE_NOTE_FILE", this.val$file.getName())
                .build();

        this.val$completer.set(ListenableWorker.Result.e(output));
        // The file is deleted only after the future has been given the result.
        this.val$file.delete();
    }

    @Override
    public void onFailure(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        // Move the file to the "failed" directory.
        File failedDir = FileUtils.getFailedDir(this.val$context);
        // The move depends on a non-null failed directory. Otherwise the file stays where it is.
        File failedFile = new File(failedDir, this.val$file.getName());
        if (failedDir != null)
            this.val$file.renameTo(failedFile);

        Data output = new Data.Builder()
                .putString("FAILED_FILENAME", this.val$file.getName())
                .build();

        // Complete the Future.
        this.val$completer.setException(throwable);
        // The output carries the file name even when no move happened.
        this.val$completer.set(ListenableWorker.Result.b(output));
    }
}
