/*
 * Reads the work input to choose one upload path, wraps that path in a future with
 * CallbackToFutureAdapter, and hands the completer to a method that issues asynchronous requests
 * through ServerApi. The notes and selection paths parse a JSON file from the upload directory and
 * post it at once. The analysis and long-term paths first run a background task on the application
 * executor to build the upload file, then ask the server about that file, and upload only when its
 * flag is false. On success the local file is deleted; on failure it is moved toward the failed
 * directory and the file name goes into the result data. The AtomicReference holders are filled by
 * the task callback before any HTTP handler that reads them is started.
 */
package com.brilerio.qtecg.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.loopj.android.http.TextHttpResponseHandler;
import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.server.AnalysisObject;
import com.brilerio.qtecg.server.FlagHolder;
import com.brilerio.qtecg.server.Notes;
import com.brilerio.qtecg.server.Response;
import com.brilerio.qtecg.server.Selection;
import com.brilerio.qtecg.server.ServerApi;

import app.storage.FileCacheManager;
import app.util.BackgroundTask;
import app.util.Log2;

import app.files.FileUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

import ecg.AnalysisTask;
import ecg.LongTermRecordResult;
import ecg.LongTermRecordTask;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one upload per work request. The first non-empty input key picks the kind: analysis,
 * long-term record, notes or selection. The returned future completes only from the HTTP callbacks
 * below, not when startWork() returns.
 */
public class UploadWorker extends ListenableWorker {

    /**
     * Prefix for every Log2 call in this class, so all worker log lines share one tag.
     */
    static final String TAG = UploadWorker.class.getSimpleName();

    /**
     * Created once in the constructor and used by every path; each handler reaches the server only
     * through this instance.
     */
    ServerApi api;

    public UploadWorker(Context appContext, WorkerParameters workerParameters) {
        super(appContext, workerParameters);
        api = new ServerApi(appContext);
        Log2.verbose(TAG, "new UploadWorker");
    }

    /**
     * Resolves the name against the upload directory here; the file is not read until sendNotes
     * runs inside the adapter.
     */
    private ListenableFuture<Result> enqueueNotes(Context context, String fileName, String token)
    {
        File file = new File(FileUtils.getUploadDir(context), fileName);
        // CallbackToFutureAdapter runs this lambda during getFuture, so the notes request is
        // started before the future is returned to WorkManager. The lambda's return value is only
        // a debug label for the future.
        return CallbackToFutureAdapter.getFuture(completer -> sendNotes(context, file, token, completer));
    }

    private ListenableFuture<Result> enqueueSelection(Context context, String fileName, String token)
    {
        File file = new File(FileUtils.getUploadDir(context), fileName);
        return CallbackToFutureAdapter.getFuture(completer -> sendSelection(context, file, token, completer));
    }

    /**
     * Unlike notes and selection, the raw name goes straight to the background task instead of
     * being joined with the upload directory.
     */
    private ListenableFuture<Result> enqueueAnalysis(Context context, String fileName, String token) {
        return CallbackToFutureAdapter.getFuture(completer -> runAnalysisUpload(context, token, fileName, completer));
    }

    private ListenableFuture<Result> enqueueLongTerm(Context context, String fileName, String token) {
        return CallbackToFutureAdapter.getFuture(completer -> runLongTermUpload(context, token, fileName, completer));
    }

    /**
     * Parses {@code jsonString} into an instance of {@code clazz}.
     * @param tag label used in the log message when parsing fails
     * @param jsonString the data in json format to be parsed
     * @param clazz the type to parse into
     * @return the parsed object, or {@code null} if parsing fails
     */
    final <T> T parseResponse(String tag, String jsonString, Class<T> clazz) {
        // A new parser is built on every call. Only JsonSyntaxException is caught, so any other
        // exception from parsing reaches the caller.
        Gson jsonParser = new GsonBuilder().create();
        try {
            return jsonParser.fromJson(jsonString, clazz);
        } catch (JsonSyntaxException e) {
            Log2.debug(TAG, tag +", parse error:" + e.getMessage());
            // Null is the failure signal: every caller checks for it and routes to its own
            // onFailure. Gson also returns null for an empty body, so an empty 200 reply fails the
            // work the same way malformed JSON does.
            return null;
        }
    }

    /**
     * Builds the response handler first, then posts the note with it. The returned handler serves
     * only as the adapter's debug label; the result arrives later through completer.
     */
    private Object sendNotes(Context context, File file, String token, CallbackToFutureAdapter.Completer<Result> completer)
    {
        // Setup the callback handler, the actual request will be performed later in this method.
        TextHttpResponseHandler notesHandler = new TextHttpResponseHandler() {
            @Override
            public boolean getUseSynchronousMode()
            {
                // False asks the HTTP library to deliver these callbacks asynchronously instead of
                // on the thread that ran the request.
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                // The body must parse as a Response before the note counts as sent. An
                // unparseable body fails the work as a refused note does.
                Response response = parseResponse("notes", responseString, Response.class);
                if (response == null) {
                    // Reuses the failure branch with a null throwable, so a bad body moves the
                    // file and sets a failure result just as a network error would.
                    onFailure(statusCode, headers, responseString, null);
                    return;
                }

                Data output = new Data.Builder()
                        .putString("OUTPUT_UPDATE_NOTE_FILE", file.getName())
                        .build();

                completer.set(Result.success(output));

                // The file is removed only after the result is set; whether the delete succeeds
                // does not change the success already reported.
                file.delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // Move the file to the "failed" directory.
                File failedDir = FileUtils.getFailedDir(context);
                File failedFile = new File(failedDir, file.getName());
                // When no failed directory is available the rename is skipped and the file stays
                // in the upload directory, yet the work still fails with its name.
                if (failedDir != null)
                    file.renameTo(failedFile);

                // FAILED_FILENAME is the same output key used by every path in this class when a
                // request fails.
                Data output = new Data.Builder()
                        .putString("FAILED_FILENAME", file.getName())
                        .build();

                // Complete the Future.
                completer.set(Result.failure(output));
            }
        };

        // Finally, do the actual request.
        Notes notes = FileCacheManager.parseJsonFile(file, Notes.class);
        // The JSON file is parsed on the thread that called getFuture, then its sid and note text
        // are posted with notesHandler.
        api.postNoteInBackground(token, notes.getSid(), notes.getNote(), notesHandler);
        return notesHandler;
    }

    private Object sendSelection(Context context, File file, String token, CallbackToFutureAdapter.Completer<Result> completer)
    {
        // Setup the callback handler, the actual request will be performed later in this method.
        TextHttpResponseHandler selectionHandler = new TextHttpResponseHandler() {
            @Override
            public boolean getUseSynchronousMode()
            {
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                Response response = parseResponse("notes", responseString, Response.class);
                if (response == null) {
                    onFailure(statusCode, headers, responseString, null);
                    return;
                }

                // Selection success reports the file name under the same OUTPUT_UPDATE_NOTE_FILE
                // key as notes, so the output alone does not show which of the two was sent.
                Data output = new Data.Builder()
                        .putString("OUTPUT_UPDATE_NOTE_FILE", file.getName())
                        .build();

                completer.set(Result.success(output));

                file.delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // Move the file to the "failed" directory.
                File failedDir = FileUtils.getFailedDir(context);
                File failedFile = new File(failedDir, file.getName());
                if (failedDir != null)
                    file.renameTo(failedFile);

                Data output = new Data.Builder()
                        .putString("FAILED_FILENAME", file.getName())
                        .build();

                // Complete the Future.
                completer.set(Result.failure(output));
            }
        };

        // Finally, do the actual request.
        Selection selection = FileCacheManager.parseJsonFile(file, Selection.class);
        // Only the sid is posted here; the selection file holds no note text to send.
        api.postSelectionInBackground(token, selection.getSid(), selectionHandler);
        return selectionHandler;
    }

    /**
     * Chains three asynchronous steps: AnalysisTask builds the upload file, onComplete stores it
     * and starts the existence check with handler, and handler either finishes directly or starts
     * the upload with analysisHandler. Both handlers are built before the task runs because the
     * task callback and the existence handler refer to them.
     */
    private Object runAnalysisUpload(Context context, final String token,
                                     final String file, CallbackToFutureAdapter.Completer<Result> completer)
    {
        // Empty until the task's onComplete sets it. Both handlers read it, and they only run
        // after the existence request that onComplete starts once the file is stored.
        final AtomicReference<File> fileRef = new AtomicReference<>();

        TextHttpResponseHandler analysisHandler = new TextHttpResponseHandler(){

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log2.verbose(TAG, "analysis.background.onSuccess: " + responseString);
                AnalysisObject analysis = parseResponse("analysis", responseString, AnalysisObject.class);
                if (analysis == null) {
                    onFailure(statusCode, headers, responseString, null);
                    return;
                }
                // A successful upload reports the sid from the parsed reply under
                // OUTPUT_UPLOAD_SID.
                Data output = new Data.Builder()
                        .putString("OUTPUT_UPLOAD_SID", analysis.getSid())
                        .build();

                completer.set(Result.success(output));
                fileRef.get().delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log2.verbose(TAG, "analysis.background.onFailure: " + responseString);
                // Unlike the notes path, moving to the failed directory is left to FileUtils, with
                // no local null check on the directory.
                FileUtils.moveToFailedDir(fileRef.get(), context);

                Data output = new Data.Builder()
                        .putString("FAILED_FILENAME", fileRef.get().getName())
                        .build();

                completer.set(Result.failure(output));
            }
        };

        // Handles the existence reply; its body must parse as a FlagHolder before any decision is
        // made.
        final TextHttpResponseHandler handler = new TextHttpResponseHandler() {

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log2.verbose(TAG, "existence.onSuccess:" + responseString);
                FlagHolder currentFlag = parseResponse("existence", responseString, FlagHolder.class);
                if (currentFlag == null) {
                    onFailure(statusCode, headers, responseString, null);
                    return;
                }
                Log2.verbose(TAG, "existence.onSuccess: " + currentFlag.getFlag());
                // A true flag skips the upload: the local file is deleted and the work succeeds
                // with no output data, so no OUTPUT_UPLOAD_SID is set. A false flag leaves the
                // future pending until analysisHandler fires.
                if(currentFlag.getFlag())
                {
                    fileRef.get().delete();
                    completer.set(Result.success());
                } else {
                    api.uploadMeasurementInBackground(token, fileRef.get(), analysisHandler);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
                Log2.verbose(TAG, "existence.onFailure: " + responseString);
                FileUtils.moveToFailedDir(fileRef.get(), context);
                // An existence failure ends the work exactly like an upload failure: file moved,
                // FAILED_FILENAME set.
                completer.set(Result.failure(new Data.Builder().putString("FAILED_FILENAME", fileRef.get().getName()).build()));
            }
        };
        // getApplicationContext() supplies the context for the task. The file name is resolved by
        // AnalysisTask, not here.
        AnalysisTask analysisTask = new AnalysisTask(getApplicationContext(), file);
        analysisTask.setCallback(new BackgroundTask.Callback<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(File uploadFile) {
                // Stored before the request starts so the existence handler and the later upload
                // handler find the same file.
                fileRef.set(uploadFile);
                api.checkExistenceInBackground(token, fileRef.get(), handler);
            }
        });
        // The cast requires the application to be an AppApplication; its shared executor runs the
        // task off the calling thread.
        AppApplication app = (AppApplication)getApplicationContext();
        analysisTask.executeOn(app.executor);
        // Returned only as the adapter's debug label, although the existence handler is the one
        // that runs first.
        return analysisHandler;
    }

    /**
     * 长纪录上传
     */

    private Object runLongTermUpload(Context context, final String token,
                                     final String file, CallbackToFutureAdapter.Completer<Result> completer)
    {
        final AtomicReference<File> fileRef = new AtomicReference<>();
        final AtomicReference<JsonFileData> jsonFileDataRef = new AtomicReference<>();
        // The three holders are set together in onComplete, so any handler that runs sees all of
        // them filled.
        final AtomicReference<File> rawFileRef = new AtomicReference<>();

        TextHttpResponseHandler analysisHandler = new TextHttpResponseHandler(){

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log2.verbose(TAG, "analysis.background.onSuccess: " + responseString);
                Log2.verbose(TAG, "processUploadECGLongTermRecordCallback check-4 thread:" + Thread.currentThread().getName());
                AnalysisObject analysis = parseResponse("analysis", responseString, AnalysisObject.class);
                if (analysis == null) {
                    onFailure(statusCode, headers, responseString, null);
                    return;
                }
                Data output = new Data.Builder()
                        .putString("OUTPUT_UPLOAD_SID", analysis.getSid())
                        .build();

                completer.set(Result.success(output));
                fileRef.get().delete();
                rawFileRef.get().delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log2.verbose(TAG, "analysis.background.onFailure: " + responseString);
                // The raw file is removed even on failure; only the processed file is kept in the
                // failed directory.
                rawFileRef.get().delete();
                FileUtils.moveToFailedDir(fileRef.get(), context);

                Data output = new Data.Builder()
                        .putString("FAILED_FILENAME", fileRef.get().getName())
                        .build();

                completer.set(Result.failure(output));
            }
        };

        final TextHttpResponseHandler handler = new TextHttpResponseHandler() {

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log2.verbose(TAG, "existence.onSuccess:" + responseString);
                Log2.verbose(TAG, "processUploadECGLongTermRecordCallback check-3 thread:" + Thread.currentThread().getName());
                FlagHolder currentFlag = parseResponse("existence", responseString, FlagHolder.class);
                if (currentFlag == null) {
                    onFailure(statusCode, headers, responseString, null);
                    return;
                }
                Log2.verbose( TAG, "existence.onSuccess: " + currentFlag.getFlag() );
                if (currentFlag.getFlag()) {
                    fileRef.get().delete();
                    rawFileRef.get().delete();
                    // As in the analysis path, a true flag ends the work without
                    // OUTPUT_UPLOAD_SID, but here both local files are deleted.
                    completer.set(Result.success());
                } else {
                    // Sends the raw file and JsonFileData, not the processed file whose existence
                    // was checked.
                    api.uploadJHexInBackground(token, rawFileRef.get(), jsonFileDataRef.get(), analysisHandler);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
                Log2.verbose(TAG, "existence.onFailure: " + responseString);
                rawFileRef.get().delete();
                FileUtils.moveToFailedDir(fileRef.get(), context);
                completer.set(Result.failure(new Data.Builder().putString("FAILED_FILENAME", fileRef.get().getName()).build()));
            }
        };
        // This task gets the application context, while AnalysisTask gets getApplicationContext().
        LongTermRecordTask longTermRecordTask = new LongTermRecordTask(context.getApplicationContext(), file);
        longTermRecordTask.setCallback(new BackgroundTask.Callback<LongTermRecordResult>(){

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(LongTermRecordResult longTermRecordResult) {
                fileRef.set(longTermRecordResult.getFile());
                jsonFileDataRef.set(longTermRecordResult.getJsonFileData());
                rawFileRef.set(longTermRecordResult.getRawFile());
                Log2.verbose(TAG, "ECGLongTermRecordDataProcess doInBackgroundFinished " + Thread.currentThread().getName());
                // The existence check starts only after all three references are set, which the
                // handlers above rely on.
                api.checkExistenceInBackground(token, fileRef.get(), handler);
            }
        });
        AppApplication app = (AppApplication)getApplicationContext();
        longTermRecordTask.executeOn(app.executor);
        // Logged as soon as the task is handed to the executor, before any callback has run.
        Log2.verbose(TAG, "processUploadECGLongTermRecordCallback return ");
        return analysisHandler;
    }

    @Override
    public ListenableFuture<Result> startWork() {
        Log2.verbose(TAG, "startWork");
        Data input = getInputData();
        Context context = getApplicationContext();
        String fileName = input.getString("KEY_FILE");
        // The token is read once and passed to whichever path runs, without any check of its own.
        String token = input.getString("KEY_TOKEN");
        if (!TextUtils.isEmpty(fileName))
            return enqueueAnalysis(context, fileName, token);

        String longFile = input.getString("KEY_FILE_LTR");
        if (!TextUtils.isEmpty(longFile)) {
            return enqueueLongTerm(context, longFile, token);
        }
        fileName = input.getString("KEY_FILE_NOTES");
        if (!TextUtils.isEmpty(fileName)) {
            return enqueueNotes(context, fileName, token);
        }
        fileName = input.getString("KEY_FILE_SELECTION");
        if (!TextUtils.isEmpty(fileName)) {
            return enqueueSelection(context, fileName, token);
        }
        // When none of the four keys holds a name, no request is made and no future is created.
        return null;
    }
}
