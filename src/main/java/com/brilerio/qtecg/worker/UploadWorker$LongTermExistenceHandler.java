package com.brilerio.qtecg.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import com.loopj.android.http.TextHttpResponseHandler;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.server.FlagHolder;

import app.util.Log2;

import ecg.FileUtils;

import f6.e_2;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Existence check for long-term records. It deletes both files or starts the raw-file upload.
 */
class UploadWorker$LongTermExistenceHandler extends TextHttpResponseHandler
{
    final UploadWorker this$0;
    final AtomicReference val$rawFileRef;
    final AtomicReference val$fileRef;
    final Context val$context;
    final CallbackToFutureAdapter.Completer val$completer;
    final String val$token;
    final AtomicReference val$jsonFileDataRef;
    final TextHttpResponseHandler val$handler;

    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }

    UploadWorker$LongTermExistenceHandler(
            UploadWorker paramUploadWorker,
            AtomicReference paramAtomicReference1,
            AtomicReference paramAtomicReference2,
            Context paramContext,
            CallbackToFutureAdapter.Completer paramCompleter,
            String paramString,
            AtomicReference paramAtomicReference3,
            TextHttpResponseHandler paramTextHttpResponseHandler
    )

    {
        this.this$0 = paramUploadWorker;
        // The constructor order is raw file, then processed file, then context, completer, token,
        // JSON data and upload handler.
        this.val$rawFileRef = paramAtomicReference1;
        this.val$fileRef = paramAtomicReference2;
        this.val$context = paramContext;
        this.val$completer = paramCompleter;
        this.val$token = paramString;
        this.val$jsonFileDataRef = paramAtomicReference3;
        this.val$handler = paramTextHttpResponseHandler;
    }

    @Override
    public void onSuccess(int statusCode, e_2[] headers, String responseString) {
        Log2.verbose(UploadWorker.TAG, "existence.onSuccess:" + responseString);
        Log2.verbose(UploadWorker.TAG, "processUploadECGLongTermRecordCallback check-3 thread:" + Thread.currentThread().getName());
        // If the response cannot be parsed, nothing is deleted or uploaded.
        FlagHolder currentFlag = this.this$0.parseResponse("existence", responseString, FlagHolder.class);
        if (currentFlag == null) {
            return;
        }
        Log2.verbose(UploadWorker.TAG, "existence.onSuccess: " + currentFlag.getFlag());
        // The server already has the record, so both local files are deleted and the future
        // completes without output.
        if ( currentFlag.getFlag() ) {
            ((File)this.val$fileRef.get()).delete();
            ((File)this.val$rawFileRef.get()).delete();
            this.val$completer.set(ListenableWorker.Result.d());
        } else {
            // The raw file and the JSON data are uploaded, while the processed file is kept for
            // cleanup by the upload handler.
            this.this$0.api.uploadJHexInBackground(this.val$token, (File)this.val$rawFileRef.get(), (JsonFileData)this.val$jsonFileDataRef.get(), this.val$handler);
        }
    }

    @Override
    public void onFailure(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        Log2.verbose(UploadWorker.TAG, "existence.onFailure: " + responseString);
        ((File)this.val$rawFileRef.get()).delete();
        // On a failed check the raw file is deleted and the processed file is moved aside.
        FileUtils.moveToFailedDir((File)this.val$fileRef.get(), this.val$context);
    }
}
