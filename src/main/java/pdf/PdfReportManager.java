package pdf;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Report mode: another app opens the recording screen with ACTION_REQUEST_FILE to get a recording
 * back, with its PDF report when RETURN_PDF is set. The launch intent may carry the patient id,
 * whether the screen records on its own and may record again (RETRY), and the account the report
 * generator signs in with (email, password). The session then runs: recording finished
 * (startUpload), optional sign-in (resumeLogin), analysis ready (notifyAnalysisReady), report
 * received (handleReportIntent).
 */
public class PdfReportManager {
    public static final String ACTION_REQUEST_FILE = "com.brilerio.qtecg.ACTION_REQUEST_FILE";

    private enum State {IDLE, LOGGING_IN, UPLOADING, RETRIEVING}

    private final PdfReportListener listener;
    private final boolean reportMode;
    private final boolean returnPdf;
    private final boolean retryAllowed;
    private final String patientId;
    private final String email;
    private final String password;
    private final Session session = new Session();
    private volatile State state = State.IDLE;

    public PdfReportManager(Intent intent, PdfReportListener listener) {
        this.listener = listener;
        this.reportMode = intent != null && ACTION_REQUEST_FILE.equals(intent.getAction());
        this.returnPdf = reportMode && intent.getBooleanExtra("RETURN_PDF", false);
        this.retryAllowed = reportMode && intent.getBooleanExtra("RETRY", false);
        this.patientId = reportMode ? intent.getStringExtra("patientID") : null;
        this.email = reportMode ? intent.getStringExtra("email") : null;
        this.password = reportMode ? intent.getStringExtra("password") : null;
    }

    public void start(boolean tablet) {
        state = State.IDLE;
        listener.onPdfIdle();
    }

    public boolean isReportMode() {
        return reportMode;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public boolean isReturnPdf() {
        return returnPdf;
    }

    public String getPatientId() {
        return patientId;
    }

    public Session getSession() {
        return session;
    }

    /** Takes the report broadcast (analysis.pdf, analysis.result) of the session's recording. */
    public void handleReportIntent(Intent intent) {
        Uri pdfUri = intent.getParcelableExtra("analysis.pdf");
        if (state != State.RETRIEVING || pdfUri == null) {
            return;
        }
        state = State.IDLE;
        listener.onPdfAvailable(pdfUri, intent.getParcelableExtra("analysis.result"));
    }

    public class Session {
        /** The recording is finished: hand it back as is, or have it analysed first. */
        public void startUpload() {
            if (!reportMode) {
                return;
            }
            listener.onRecordDataReady();
            if (!returnPdf) {
                listener.onPdfAvailable(null, null);
            } else if (TextUtils.isEmpty(email)) {
                state = State.UPLOADING;
                listener.onGeneratorLoginSuccess();
            } else {
                state = State.LOGGING_IN;
                listener.onPdfNeedGenerate(email, password);
            }
        }

        /** The sign-in of the report generator completed. */
        public void resumeLogin() {
            if (state == State.LOGGING_IN) {
                state = State.UPLOADING;
                listener.onGeneratorLoginSuccess();
            }
        }

        /** The server returned the analysis id of the uploaded recording. */
        public void notifyAnalysisReady() {
            if (state == State.UPLOADING) {
                state = State.RETRIEVING;
                listener.onPdfRetrieving();
                listener.onPdfRetrieve();
            }
        }
    }
}
