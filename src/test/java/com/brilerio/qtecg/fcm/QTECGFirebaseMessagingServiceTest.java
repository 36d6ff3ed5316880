/*
 * Tests the Firebase messaging service created with Robolectric.setupService. Notification
 * messages are built as RemoteMessage bundles whose title and body keys name string resources. The
 * posted notification, its tap Intent and the toast are read back through Robolectric shadows.
 * Messages without a title key or body arguments post nothing, and an unknown string name throws.
 * The last test hands the service a new token, signs in against a BackendStandIn, and waits for
 * the token's entry to appear in the Firebase Realtime Database.
 */
package com.brilerio.qtecg.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;

import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.MainActivity;
import com.brilerio.qtecg.server.ServerApi;
import com.brilerio.qtecg.server.ServerEnvironment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Map;

import stubs.server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QTECGFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final QTECGFirebaseMessagingService service = Robolectric.setupService(QTECGFirebaseMessagingService.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Defaults the body arguments to a JSON array holding one name, which the body string takes as
     * its argument, giving for example "Version Ann Lee".
     */
    private static RemoteMessage message(String titleKey, String bodyKey) {
        return message(titleKey, bodyKey, "[\"Ann Lee\"]");
    }

    private static RemoteMessage message(String titleKey, String bodyKey, String bodyArgs) {
        // gcm.n.e set to "1" marks the bundle as carrying a notification. The loc keys name string
        // resources instead of carrying text, and body_loc_args is a JSON array of format
        // arguments.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title_loc_key", titleKey);
        bundle.putString("gcm.n.body_loc_key", bodyKey);
        bundle.putString("gcm.n.body_loc_args", bodyArgs);
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessageShowsTheNamedStringsAndOpensHome() {
        // First confirms that the manifest routes the MESSAGING_EVENT action within this package
        // to this service.
        assertEquals(QTECGFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);

        // "completed" and "version_no" are resource names: the title resolves to "Completed", and
        // the body formats "Ann Lee" into version_no.
        service.onMessageReceived(message("completed", "version_no"));
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Completed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version Ann Lee", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity, read from the PendingIntent's saved Intent.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageWithoutTitleOrBodyArgumentOrWithUnknownStringNamePostsNoNotification() {
        // A missing title key, null arguments and an empty argument array each post nothing
        // without throwing. Only the unknown string name throws Resources.NotFoundException.
        service.onMessageReceived(message(null, "version_no"));
        service.onMessageReceived(message("completed", "version_no", null));
        service.onMessageReceived(message("completed", "version_no", "[]"));
        assertThrows(Resources.NotFoundException.class,
                () -> service.onMessageReceived(message("completed", "no_such_string")));
        // None of the four messages posts a notification, the throwing one included.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsRegisteredInTheDatabaseAtSignIn() throws Exception {
        // The token is handed over before any sign-in, and its database entry is expected only
        // after authenticateLogin. That is why the listener is attached first and the test then
        // waits.
        service.onNewToken("token-1");
        // A one-element array lets the anonymous listener store the snapshot value it receives.
        Object[] got = new Object[1];
        FirebaseDatabase.getInstance("https://YOUR-PROJECT-ID-default-rtdb.firebaseio.com/").getReference()
                .child("registrationDevice/token-1").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        got[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        BackendStandIn backend = new BackendStandIn(0, Files.createTempDirectory("backend").toFile());
        try {
            AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort(), ServerEnvironment.LOCAL_DEV);
            RequestParams params = new RequestParams();
            params.put("username", "doctor@example.com");
            params.put("password", "doctor123");
            new ServerApi(app).authenticateLogin(null, params);
            // Polls for up to 20 s, idling the main looper so the login and database callbacks can
            // run, until the entry arrives.
            for (long end = System.currentTimeMillis() + 20000; got[0] == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // The server is stopped even if the wait throws.
            backend.stop();
        }
        // The entry is a map holding the signed-in user's uid "1" and an updateTime stored as a
        // Long.
        Map<?, ?> registration = (Map<?, ?>) got[0];
        assertEquals("1", registration.get("uid"));
        assertTrue(registration.get("updateTime") instanceof Long);
    }
}
