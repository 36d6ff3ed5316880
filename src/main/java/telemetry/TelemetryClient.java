package telemetry;

import android.content.Context;

import api.ApiClient;
import api.ApiDefinition;

import com.google.android.gms.common.api.internal.TaskApiCall;

import features.FeatureSets;

import internal.TelemetryData;
import internal.TelemetryOptions;
import internal.TelemetrySender;

import tasks.Task;

public final class TelemetryClient extends ApiClient<TelemetryOptions> implements TelemetrySender {
    public static final int NO_FLAGS = 0;

    private static final ApiDefinition.ClientKey<TelemetryService> clientKey = new ApiDefinition.ClientKey<>();
    private static final ApiDefinition.ClientBuilder<TelemetryService, TelemetryOptions> clientBuilder = new TelemetryClientBuilder();
    /**
     * Built once and shared by every TelemetryClient. The key ties submitted calls to the
     * TelemetryService that the builder creates.
     */
    private static final ApiDefinition<TelemetryOptions> api = new ApiDefinition<>("ClientTelemetry.API", clientBuilder, clientKey);

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, api, options, ApiClient.Settings.DEFAULT);
    }

    @Override
    public final Task<Void> sendTelemetry(TelemetryData request) {
        // Each send is a new call that requires callFeatures, with no automatic resolution of
        // missing features. The returned task completes when TelemetryUploadCall sets its result.
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(FeatureSets.callFeatures);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryUploadCall(request));
        return submitCall(builder.build());
    }
}
