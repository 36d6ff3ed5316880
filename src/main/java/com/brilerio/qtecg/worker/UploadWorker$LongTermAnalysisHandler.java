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
 * Upload callback for long-term records. It tracks both the processed file and the raw file.
 */
class UploadWorker$LongTermAnalysisHandler extends TextHttpResponseHandler
{
    final UploadWorker this$0;
    final AtomicReference val$rawFileRef;
    final AtomicReference val$fileRef;
    final Context val$context;
    final CallbackToFutureAdapter.Completer val$completer;

    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }

    UploadWorker$LongTermAnalysisHandler(UploadWorker paramUploadWorker, AtomicReference paramAtomicReference1, AtomicReference paramAtomicReference2, Context paramContext, CallbackToFutureAdapter.Completer paramCompleter)
    {
        this.this$0 = paramUploadWorker;
        // The first reference parameter is the raw file and the second is the processed file. The
        // order matters to callers.
        this.val$rawFileRef = paramAtomicReference1;
        this.val$fileRef = paramAtomicReference2;
        this.val$context = paramContext;
        this.val$completer = paramCompleter;
    }

    @Override
    public void onSuccess(int statusCode, e_2[] headers, String responseString) {
        Log2.verbose(UploadWorker.TAG, "analysis.background.onSuccess: " + responseString);
        Log2.verbose(UploadWorker.TAG, "processUploadECGLongTermRecordCallback check-4 thread:" + Thread.currentThread().getName());
        // An unparseable body leaves both files in place.
        AnalysisObject anal = this.this$0.parseResponse("analysis", responseString, AnalysisObject.class);
        if (anal == null) {
            return;
        }
        Data output = new Data.Builder()
                .putString("OUTPUT_UPLOAD_SID", anal.getSid())
                .build();

        // Both files are deleted only after the future is given the sid.
        this.val$completer.set(ListenableWorker.Result.e(output));
        ((File)this.val$fileRef.get()).delete();
        ((File)this.val$rawFileRef.get()).delete();
    }

    @Override
    public void onFailure(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        Log2.verbose(UploadWorker.TAG, "analysis.background.onFailure: " + responseString);
        ((File)this.val$rawFileRef.get()).delete();
        // The raw file is always dropped. The processed file is kept for a later attempt.
        FileUtils.moveToFailedDir((File)this.val$fileRef.get(), this.val$context);

        Data output = new Data.Builder()
                .putString("FAILED_FILENAME", ((File)this.val$fileRef.get()).getName())
                .build();

        this.val$completer.setException(throwable);
        // The failed file name goes into the output data.
        this.val$completer.set(ListenableWorker.Result.b(output));
    }
}
