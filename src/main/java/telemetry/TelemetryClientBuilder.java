package telemetry;

import android.content.Context;
import android.os.Looper;

import api.ApiDefinition;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import internal.ClientSettings;
import internal.TelemetryOptions;

/**
 * Creates the TelemetryService client for this API. The options given to TelemetryClient arrive
 * here as clientOptions and must be TelemetryOptions, or the cast throws.
 */
final class TelemetryClientBuilder extends ApiDefinition.ClientBuilder {
    @Override
    public final ApiDefinition.Client createClient(Context context, Looper looper, ClientSettings clientSettings, Object clientOptions, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        TelemetryOptions options = (TelemetryOptions) clientOptions;
        return new TelemetryService(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);
    }
}
