package com.brilerio.qtecg.worker;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;
import com.brilerio.qtecg.server.FlagHolder;

import app.util.Log2;

import ecg.FileUtils;

import f6.e_2;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Callback for the existence check. It chooses between deleting locally and uploading with the
 * stored handler.
 */
class UploadWorker$ExistenceHandler extends TextHttpResponseHandler
{
    final UploadWorker this$0;
    final AtomicReference val$fileRef;
    final Context val$context;
    final String val$token;
    final TextHttpResponseHandler val$handler;

    @Override
    public boolean getUseSynchronousMode() {
        // Asynchronous mode, the same as the upload handler.
        return false;
    }

    UploadWorker$ExistenceHandler(
            UploadWorker paramUploadWorker,
            AtomicReference paramAtomicReference,
            Context paramContext,
            String paramString,
            TextHttpResponseHandler paramTextHttpResponseHandler)

    {
        this.this$0 = paramUploadWorker;
        this.val$fileRef = paramAtomicReference;
        this.val$context = paramContext;
        this.val$token = paramString;
        this.val$handler = paramTextHttpResponseHandler;
    }

    @Override
    public void onSuccess(int statusCode, e_2[] headers, String responseString) {
        Log2.verbose(UploadWorker.TAG, "existence.onSuccess:" + responseString);
        // If the flag cannot be parsed, the file stays in place and no upload is started.
        FlagHolder currentFlag = this.this$0.parseResponse("existence", responseString, FlagHolder.class);
        if (currentFlag == null) {
            return;
        }
        Log2.verbose(UploadWorker.TAG, "existence.onSuccess: " + currentFlag.getFlag());
        // A true flag means the server already has the file. Only false leads to an upload.
        if ( currentFlag.getFlag() )
            ((File)this.val$fileRef.get()).delete();
        else
            this.this$0.api.uploadMeasurementInBackground(this.val$token, (File)this.val$fileRef.get(), this.val$handler);
    }

    @Override
    public void onFailure(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        Log2.verbose(UploadWorker.TAG, "existence.onFailure: " + responseString);
        // On a failed check the file is moved to the failed directory and no upload is attempted.
        FileUtils.moveToFailedDir((File)this.val$fileRef.get(), this.val$context);
    }
}
