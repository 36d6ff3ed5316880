package telemetry;

import com.google.android.gms.common.api.internal.RemoteCall;

import internal.BaseServiceClient;
import internal.TelemetryData;

import tasks.TaskCompleter;

public final class TelemetryUploadCall implements RemoteCall {
    public final TelemetryData request;

    public TelemetryUploadCall(TelemetryData request) {
        this.request = request;
    }

    /**
     * Sends the request through the connected service proxy and then completes the task with a
     * null result. If the send throws, setResult is never reached.
     */
    @Override
    public final void accept(Object target, Object completerSource) {
        TelemetryData request = this.request;
        BaseServiceClient client = (TelemetryService) target;
        TaskCompleter completer = (TaskCompleter) completerSource;
        int flags = TelemetryClient.NO_FLAGS;
        ((TelemetryServiceProxy) client.getService()).sendTelemetry(request);
        completer.setResult(null);
    }
}
