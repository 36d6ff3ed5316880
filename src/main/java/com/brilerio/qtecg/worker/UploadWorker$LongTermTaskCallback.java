package com.brilerio.qtecg.worker;

import com.loopj.android.http.TextHttpResponseHandler;

import app.util.BackgroundTask;
import app.util.Log2;

import ecg.LongTermRecordResult;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores the three task outputs, then starts the existence check on the processed file.
 */
class UploadWorker$LongTermTaskCallback implements BackgroundTask.Callback<LongTermRecordResult>
{
    final UploadWorker this$0;
    final AtomicReference val$fileRef;
    final AtomicReference val$jsonFileDataRef;
    final AtomicReference val$rawFileRef;
    final String val$token;
    final TextHttpResponseHandler val$handler;

    @Override
    public void onStart() {}

    @Override
    public void onComplete(LongTermRecordResult longTermRecordResult) {
        // All three references must be set before the request, because the handlers read them
        // without null checks.
        this.val$fileRef.set(longTermRecordResult.getFile());
        this.val$jsonFileDataRef.set(longTermRecordResult.getJsonFileData());
        this.val$rawFileRef.set(longTermRecordResult.getRawFile());
        Log2.verbose(UploadWorker.TAG, "ECGLongTermRecordDataProcess doInBackgroundFinished " + Thread.currentThread().getName());
        // The existence check uses the processed file. The raw file and the JSON data are used
        // only by the later upload.
        this.this$0.api.checkExistenceInBackground(this.val$token, (File)this.val$fileRef.get(), this.val$handler);
    }

    UploadWorker$LongTermTaskCallback(
            UploadWorker paramUploadWorker,
            AtomicReference paramAtomicReference1,
            AtomicReference paramAtomicReference2,
            AtomicReference paramAtomicReference3,
            String paramString,
            TextHttpResponseHandler paramTextHttpResponseHandler
    )

    {
        this.this$0 = paramUploadWorker;
        // The constructor order is processed file, JSON data, raw file, token and handler.
        this.val$fileRef = paramAtomicReference1;
        this.val$jsonFileDataRef = paramAtomicReference2;
        this.val$rawFileRef = paramAtomicReference3;
        this.val$token = paramString;
        this.val$handler = paramTextHttpResponseHandler;
    }
}
