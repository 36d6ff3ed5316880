/*
 * Carries out one telemetry upload as a RemoteCall: it sends the stored TelemetryData through the
 * connected service's proxy, then completes the caller's task.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryUploadCall implements RemoteCall {
    public final TelemetryData request;

    public TelemetryUploadCall(TelemetryData request) {
        this.request = request;
    }

    @Override
    public final void accept(Object target, Object completerSource) throws RemoteException {
        // The casts need a TelemetryService target whose service is a TelemetryServiceProxy. A
        // RemoteException from the send is thrown before setResult, so the task is not completed
        // here.
        BaseGmsClient client = (TelemetryService) target;
        TaskCompletionSource completer = (TaskCompletionSource) completerSource;
        ((TelemetryServiceProxy) client.getService()).sendTelemetry(request);
        completer.setResult(null);
    }
}
