package com.brilerio.qtecg;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.server.MessageListener;

import app.dialog.ConnectionStatusView;
import app.dialog.DialogUtils;
import app.storage.FileCacheManager;

import upload.PatientViewModel;

/**
 * Long-term recording: the recording screen records the duration picked in the duration dialog
 * (ltr_menu) as consecutive 10 s recordings, each numbered by its long_term_recording_index, kept
 * as JSON and .jhex files and sent as a datapack. A datapack that cannot be sent is queued for
 * UploadWorker's long-term path. Unlimited (-1) records until the user stops.
 */
public class SummaryLongTermRecordActivity extends SummaryActivity implements MessageListener {
    private static final long SEGMENT_MILLIS = 10000L;

    private int durationId = R.id.duration_1_rb;
    private long duration = SEGMENT_MILLIS;
    private int segments = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ltr_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_duration) {
            DialogUtils.showLongTermRecordOptions(this, durationId, this::onDurationSelected);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onDurationSelected(int id, long duration) {
        this.durationId = id;
        this.duration = duration;
    }

    @Override
    String sendRecording(JsonFileData data, String patientId) {
        data.setLongTermRecordingIndex(segments);
        return new FileCacheManager(this).prepareAndSend(data, patientId, false, true);
    }

    /** The datapack answers with no analysis id: the next part is recorded at once. */
    @Override
    void onRecordingSent() {
        recordState.updateStates(null, null, ConnectionStatusView.RecordState.DONE_SUCCESS, null);
        segments++;
        if (duration < 0 || segments * SEGMENT_MILLIS < duration) {
            clickRecordAgain(null);
        } else {
            segments = 0;
        }
    }

    /** A datapack that could not be sent (its JSON is kept in the backup folder). */
    @Override
    public void onMessage(int messageId, String message) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        new ViewModelProvider(this).get(PatientViewModel.class).retryLongTerm(message);
    }
}
