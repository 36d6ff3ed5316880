/*
 * Exposes client telemetry logging as a GoogleApi. The static Api ties the "ClientTelemetry.API"
 * name to TelemetryClientBuilder and a client key, so connecting builds a TelemetryService. log
 * and sendTelemetry wrap each TelemetryData in a TelemetryUploadCall and pass it to
 * doBestEffortWrite, whose Task is returned to the caller.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    public static final int NO_FLAGS = 0;

    /**
     * Static fields are set up in declaration order, so key and builder already exist when api is
     * built from them.
     */
    private static final Api.ClientKey<TelemetryService> clientKey = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> clientBuilder = new TelemetryClientBuilder();
    private static final Api<TelemetryLoggingOptions> api = new Api<>("ClientTelemetry.API", clientBuilder, clientKey);

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, api, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData data) {
        return sendTelemetry(data);
    }

    public final Task<Void> sendTelemetry(TelemetryData request) {
        // Each send is a new call that requires the CLIENT_TELEMETRY feature (zaf.zaa), with no
        // automatic resolution of missing features. The returned task completes when
        // TelemetryUploadCall sets its result.
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(zaf.zaa);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryUploadCall(request));
        return doBestEffortWrite(builder.build());
    }
}
