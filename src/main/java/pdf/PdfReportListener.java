package pdf;

import android.net.Uri;

/**
 * The steps of a report-mode session, as the recording screen carries them out.
 */
public interface PdfReportListener {
    /** The session is done: the report PDF and its result JSON (both null without a PDF). */
    void onPdfAvailable(Uri pdfUri, Uri reportUri);

    /** The recording is finished and may be saved for the calling app. */
    void onRecordDataReady();

    /** The analysis is ready and the report is being fetched. */
    void onPdfRetrieving();

    void onPdfIdle();

    /** Fetch the report now. */
    void onPdfRetrieve();

    /** The report generator may be used: upload the recording for analysis. */
    void onGeneratorLoginSuccess();

    /** The report generator needs this account to sign in first. */
    void onPdfNeedGenerate(String email, String password);
}
