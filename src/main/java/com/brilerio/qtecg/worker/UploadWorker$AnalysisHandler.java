package com.brilerio.qtecg.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.loopj.android.http.TextHttpResponseHandler;
import com.brilerio.qtecg.server.AnalysisObject;

import app.util.Log2;

import ecg.FileUtils;

import f6.e_2;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Callback for the measurement upload. It holds the shared file reference, context and completer.
 */
class UploadWorker$AnalysisHandler extends TextHttpResponseHandler
{
    final UploadWorker this$0;
    final AtomicReference val$fileRef;
    final Context val$context;
    final CallbackToFutureAdapter.Completer val$completer;

    @Override
    public boolean getUseSynchronousMode() {
        // Asynchronous mode, so the callbacks arrive after the request call has returned.
        return false;
    }

    UploadWorker$AnalysisHandler(UploadWorker paramUploadWorker, AtomicReference paramAtomicReference, Context paramContext, CallbackToFutureAdapter.Completer paramCompleter)
    {
        this.this$0 = paramUploadWorker;
        this.val$fileRef = paramAtomicReference;
        this.val$context = paramContext;
        this.val$completer = paramCompleter;
    }

    @Override
    public void onSuccess(int statusCode, e_2[] headers, String responseString) {
        Log2.verbose(UploadWorker.TAG, "analysis.background.onSuccess: " + responseString);
        // An unparseable body skips both the result and the delete.
        AnalysisObject anal = this.this$0.parseResponse("analysis", responseString, AnalysisObject.class);
        if (anal == null) {
            return;
        }
        Data output = new Data.Builder()
                .putString("OUTPUT_UPLOAD_SID", anal.getSid())
                .build();

        // The sid from the server is returned before the local file is removed.
        this.val$completer.set(ListenableWorker.Result.e(output));
        ((File)this.val$fileRef.get()).delete();
    }

    @Override
    public void onFailure(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        Log2.verbose(UploadWorker.TAG, "analysis.background.onFailure: " + responseString);
        // The file is moved before its name is read, and only the name goes into the output.
        FileUtils.moveToFailedDir((File)this.val$fileRef.get(), this.val$context);

        Data output = new Data.Builder()
                .putString("FAILED_FILENAME", ((File)this.val$fileRef.get()).getName())
                .build();

        this.val$completer.setException(throwable);
        this.val$completer.set(ListenableWorker.Result.b(output));
    }
}
