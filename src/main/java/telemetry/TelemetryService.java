package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import common.Feature;

import features.FeatureSets;

import internal.ClientSettings;
import internal.ServiceClient;
import internal.TelemetryOptions;

public final class TelemetryService extends ServiceClient {
    private final TelemetryOptions options;

    public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    protected final String getServiceDescriptor() {
        // Must match the descriptor that asInterface passes to queryLocalInterface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean requiresGooglePlayServices() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    /**
     * A null binder yields null. A local interface that is already a TelemetryServiceProxy is used
     * directly. Any other binder is wrapped in a new proxy.
     */
    @Override
    protected final IInterface asInterface(IBinder binder) {
        TelemetryServiceProxy proxy;
        if (binder == null) {
            proxy = null;
        } else {
            IInterface iface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            proxy = (iface instanceof TelemetryServiceProxy) ? (TelemetryServiceProxy) iface : new TelemetryServiceProxy(binder);
        }
        return proxy;
    }

    /**
     * The connected service must offer clientFeatures.
     */
    @Override
    public final Feature[] getRequiredFeatures() {
        return FeatureSets.clientFeatures;
    }

    /**
     * The options given at construction travel with every service request as a Bundle.
     */
    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.options.toBundle();
    }
}
