/*
 * Connects to the GMS client-telemetry service on behalf of TelemetryClient. It supplies the
 * descriptor, start action, minimum APK version and required features that GmsClient uses to bind,
 * then wraps the returned binder in a TelemetryServiceProxy. The TelemetryLoggingOptions given at
 * construction travel as the extra arguments of each service request.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;

public final class TelemetryService extends GmsClient {
    private final TelemetryLoggingOptions options;

    public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        // The fixed int, settings and both callbacks are passed to GmsClient unchanged; only the
        // options are kept here.
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor that createServiceInterface passes to queryLocalInterface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        TelemetryServiceProxy proxy;
        // A null binder gives a null proxy. A local object that is already a TelemetryServiceProxy
        // is reused, and any other binder is wrapped in a new proxy.
        if (binder == null) {
            proxy = null;
        } else {
            IInterface iface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            proxy = (iface instanceof TelemetryServiceProxy) ? (TelemetryServiceProxy) iface : new TelemetryServiceProxy(binder);
        }
        return proxy;
    }

    /**
     * The connected service must offer the CLIENT_TELEMETRY feature (zaf.zab).
     */
    @Override
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The options' bundle goes with every service request, so the options passed in through
        // TelemetryClientBuilder must not be null.
        return this.options.zaa();
    }
}
