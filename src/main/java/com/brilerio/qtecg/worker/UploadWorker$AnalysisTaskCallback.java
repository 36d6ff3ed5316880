package com.brilerio.qtecg.worker;

import com.loopj.android.http.TextHttpResponseHandler;

import app.util.BackgroundTask;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridges the end of the background task to the existence request.
 */
class UploadWorker$AnalysisTaskCallback implements BackgroundTask.Callback<File>
{
    final UploadWorker this$0;
    final AtomicReference val$fileRef;
    final String val$token;
    final TextHttpResponseHandler val$handler;

    @Override
    public void onStart() {}

    @Override
    public void onComplete(File uploadFile) {
        // The file is stored before the request, so the handlers that run later can read it from
        // the shared reference.
        this.val$fileRef.set(uploadFile);
        // The file is read back from the reference, so every handler sees the same instance.
        this.this$0.api.checkExistenceInBackground(this.val$token, (File)this.val$fileRef.get(), this.val$handler);
    }

    UploadWorker$AnalysisTaskCallback(UploadWorker paramUploadWorker, AtomicReference paramAtomicReference, String paramString, TextHttpResponseHandler paramTextHttpResponseHandler)
    {
        this.this$0 = paramUploadWorker;
        this.val$fileRef = paramAtomicReference;
        this.val$token = paramString;
        this.val$handler = paramTextHttpResponseHandler;
    }
}
