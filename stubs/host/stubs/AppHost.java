package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.server.ServerEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import stubs.recorder.Recorder;
import stubs.server.BackendStandIn;

/**
 * The host that runs the app here, as Android would on a device: Robolectric stands in for the device.
 * It resolves the manifest's launcher intent, starts that activity, follows every activity the app starts,
 * and prints the visible text of each screen (and of the dialog and toast it shows), saving a PNG of it in target/screens.
 * With apphost.server=PORT it first starts the backend stand-in on that port and points the endpoint setting (Local dev)
 * at it; with apphost.recorder=SERIAL[,SERIAL...] recorder stand-ins are switched on (steps act on the first); apphost.offline=true takes the network away;
 * apphost.log=true prints the app's log. As Android does, it binds the app's services
 * and grants the permissions a user accepts, after starting the manifest's providers. Steps, separated by ';' in the system property apphost.steps, act as a
 * user: "type VIEW_ID TEXT", "click VIEW_ID", "button N" (a dialog's button: -1 positive, -2 negative), "item N" (a
 * dialog's list item), "back",
 * "wait SECONDS", on the recorder "battery PERCENT", "electrode N off|on", "stream off|on", "recorder off", and on the backend "server off|on".
 * It is not a test: it asserts nothing.
 */
public class AppHost {

    public static void main(String[] args) {
        List<Failure> failures = new JUnitCore().run(Request.method(Session.class, "run")).getFailures();
        for (Failure failure : failures) {
            System.out.println(failure.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w1280dp-h800dp-land", shadows = Recorder.Link.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private Activity current;
        private int screens;
        private Recorder recorder;
        private BackendStandIn backend;
        private android.widget.Toast shownToast;
        private org.robolectric.android.controller.ActivityController<? extends Activity> controller;
        /** The screens under the current one. */
        private final List<org.robolectric.android.controller.ActivityController<? extends Activity>> stack = new ArrayList<>();

        @Test
        public void run() throws Exception {
            if (Boolean.getBoolean("apphost.log")) {
                org.robolectric.shadows.ShadowLog.stream = System.out;
            }
            android.app.Application app = RuntimeEnvironment.getApplication();
            int port = Integer.parseInt(System.getProperty("apphost.server", "0"));
            if (port > 0) {
                backend = new BackendStandIn(port, Files.createTempDirectory("backend").toFile());
                AppApplication.instance.setAppDomain("http://127.0.0.1:" + backend.getPort() + "/", ServerEnvironment.LOCAL_DEV);
                System.out.println("backend stand-in on http://127.0.0.1:" + backend.getPort() + "/");
            }
            // the app's own process on a network that Android has validated, as WorkManager checks them
            app.getApplicationInfo().processName = app.getPackageName();
            android.net.ConnectivityManager network = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            android.net.NetworkCapabilities validated = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(validated).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
            // as Android does at the app's start: the manifest's providers (androidx.startup starts WorkManager)
            for (android.content.pm.ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class)).create(info);
            }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                if (info.name.startsWith("com.brilerio.")) {
                    Service service = Robolectric.setupService(Class.forName(info.name).asSubclass(Service.class));
                    ComponentName name = new ComponentName(app, info.name);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                            service.onBind(new Intent()));
                    if (service instanceof com.google.firebase.messaging.FirebaseMessagingService) {
                        // Play services' part: it hands the app its push token
                        ((com.google.firebase.messaging.FirebaseMessagingService) service).onNewToken("host-" + java.util.UUID.randomUUID());
                    }
                }
            }
            // the screen's frames and animations follow the main looper's clock, as on a device
            org.robolectric.shadows.ShadowChoreographer.setPaused(true);
            if (Boolean.getBoolean("apphost.offline")) {
                shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(null);
            }
            Recorder.bluetoothOn();
            String serials = System.getProperty("apphost.recorder", "");
            for (String serial : serials.isEmpty() ? new String[0] : serials.split(",")) {
                Recorder on = new Recorder(serial.trim(), 72).start();
                recorder = recorder == null ? on : recorder;
                System.out.println("recorder stand-in QTECG-" + serial.trim() + " switched on");
            }
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
            launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            start(launch);
            String steps = System.getProperty("apphost.steps", "");
            for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                String[] words = step.trim().split(" ", 3);
                System.out.println("> " + step);
                if (words[0].equals("type")) {
                    ((EditText) find(words[1])).setText(words[2]);
                } else if (words[0].equals("click")) {
                    find(words[1]).performClick();
                } else if (words[0].equals("button")) {
                    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Integer.parseInt(words[1])).performClick();
                } else if (words[0].equals("item")) {
                    int n = Integer.parseInt(words[1]);
                    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, n, n);
                } else if (words[0].equals("back")) {
                    current.onBackPressed();
                } else if (words[0].equals("wait")) {
                    settle(Long.parseLong(words[1]) * 1000);
                } else if (words[0].equals("battery")) {
                    recorder.setBattery(Integer.parseInt(words[1]));
                } else if (words[0].equals("electrode")) {
                    recorder.setElectrodeOff(Integer.parseInt(words[1]), words[2].equals("off"));
                } else if (words[0].equals("recorder")) {
                    recorder.stop();
                } else if (words[0].equals("stream")) {
                    recorder.setStreaming(words[1].equals("on"));
                } else if (words[0].equals("server")) {
                    if (words[1].equals("off")) backend.stop(); else backend.restart(port);
                }
                if (!words[0].equals("wait")) {
                    settle(1500);
                }
            }
        }

        private View find(String idName) {
            int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            return view != null ? view : current.findViewById(id);
        }

        private void start(Intent intent) throws Exception {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (current != null && !current.isFinishing()) {
                stack.add(controller.pause().stop());
            }
            controller = Robolectric.buildActivity(type, intent).setup();
            current = controller.get();
            settle(3000);
        }

        /** Lets the main looper run for a while (network answers arrive on it), then follows and shows the screen. */
        private void settle(long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            show();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(current.getPackageName())) {
                System.out.println("-> " + next.getComponent().getShortClassName());
                start(next);
            } else if (current.isFinishing() && !stack.isEmpty()) {
                // back to the screen below, as Android does when an activity finishes
                controller = stack.remove(stack.size() - 1);
                current = controller.restart().start().resume().get();
                System.out.println("<- " + current.getClass().getSimpleName());
                settle(1000);
            }
        }

        private void show() throws Exception {
            System.out.println("== " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finished)" : ""));
            View root = current.getWindow().getDecorView();
            List<String> lines = new ArrayList<>();
            collect(root, lines);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                lines.add("[dialog]");
                collect(dialog.getWindow().getDecorView(), lines);
                root = dialog.getWindow().getDecorView();
            }
            android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
            if (toast != null && toast != shownToast) {
                shownToast = toast;
                lines.add("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            for (String line : lines) {
                System.out.println("   " + line);
            }
            save(root);
        }

        private void collect(View view, List<String> lines) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                String value = (text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
                        ? text.getText().toString().replaceAll(".", "*") : text.getText().toString()).trim();
                if (value.isEmpty() && text.getHint() != null) {
                    value = "(" + text.getHint() + ")";
                }
                if (!value.isEmpty()) {
                    lines.add(value.replace('\n', ' '));
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), lines);
                }
            }
        }

        private void save(View root) {
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                return;
            }
            try {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File dir = new File("target/screens");
                dir.mkdirs();
                File file = new File(dir, String.format("%02d-%s.png", ++screens, current.getClass().getSimpleName()));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   (screen saved to " + file + ")");
            } catch (Throwable e) {
                System.out.println("   (no picture: " + e + ")");
            }
        }
    }
}
