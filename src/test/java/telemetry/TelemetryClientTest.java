package telemetry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * This machine has no Play services: the call goes as far as connecting the service they host.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    @Test
    public void sendTelemetryConnectsToPlayServicesWhichBindsTheTelemetryService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        TelemetryLoggingOptions options = TelemetryLoggingOptions.builder().build();
        Task<Void> task = new TelemetryClient(app, options).sendTelemetry(new TelemetryData(0, null));
        for (int i = 0; i < 100 && !task.isComplete(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        ApiException failure = (ApiException) task.getException();
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, failure.getStatusCode());
        assertTrue(failure.getMessage().contains("ClientTelemetry.API"));

        // Connected as the client manager does once Play services are found, the service binds to
        // them with its start action (declared unbindable here, so the bind is refused).
        shadowOf(app).declareActionUnbindable("com.google.android.gms.common.telemetry.service.START");
        List<ConnectionResult> reports = new ArrayList<>();
        ConnectionCallbacks callbacks = new ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle hint) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        };
        new TelemetryClientBuilder().buildClient(app, getMainLooper(), ClientSettings.createDefault(app), options,
                callbacks, reports::add).connect(reports::add);
        shadowOf(getMainLooper()).idle();
        assertEquals(ConnectionResult.API_UNAVAILABLE, reports.get(0).getErrorCode());
    }
}
