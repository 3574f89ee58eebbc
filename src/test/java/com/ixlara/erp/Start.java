package com.ixlara.erp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, its host here: `mvn test -Dtest=Start`. It does only what
 * the device and the OS would (a WebView installed, the manifest's start-up provider created, the
 * launcher activity started and resumed) and prints what came up.
 *
 * With -Dkcc.records=FILE (a JSON array of queue records), -Dkcc.token=TOKEN and
 * -Dkcc.sync.url=URL it then plays the page's part once: AndroidBridge.setAuthToken and
 * syncOfflineQueue, lets WorkManager run the sync that was scheduled, and prints the sync status
 * and the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The device's part: an installed WebView, then MainActivity started by its launcher intent. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The "AndroidBridge" object that MainActivity hands to its WebView. */
    static Object bridgeOf(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidBridge");
    }

    /** Calls a method of the "AndroidBridge" object the way the page does, by name. */
    static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device's network is up and validated, as WorkManager's network constraint asks.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.ixlara.erp.androidx-startup");
        MainActivity activity = launch().get();

        WebView webView = activity.getBridge() != null ? activity.getBridge().getWebView() : null;
        Object bridge = webView != null ? shadowOf(webView).getJavascriptInterface("AndroidBridge") : null;
        System.out.println("Bridge: " + (activity.getBridge() != null ? "up" : "missing"));
        System.out.println("WebView: " + (webView != null ? webView.getClass().getName() + " at " + webView.getUrl() : "missing"));
        System.out.println("AndroidBridge: " + (bridge != null ? "registered" : "missing"));
        System.out.println("Saved theme: " + context.getSharedPreferences("kcc_prefs", Context.MODE_PRIVATE).getString("app_theme", "light"));
        System.out.println("Window background: " + ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        System.out.println("Night mode: " + (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ? "yes" : "no"));
        printWork(context, KccSyncScheduler.PERIODIC_WORK_NAME);

        String records = System.getProperty("kcc.records");
        if (records == null || bridge == null) return;
        call(bridge, "setAuthToken", System.getProperty("kcc.token"));
        call(bridge, "syncOfflineQueue", new String(Files.readAllBytes(Paths.get(records)), StandardCharsets.UTF_8));
        // The OS runs the scheduled sync; wait until it has finished or is waiting to retry.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = oneTimeSync(context);
            if (info != null && (info.getState().isFinished() || info.getRunAttemptCount() > 0 && info.getState() == WorkInfo.State.ENQUEUED)) break;
            Thread.sleep(100);
        }
        printWork(context, KccSyncScheduler.ONE_TIME_WORK_NAME);
        System.out.println("Sync status: " + call(bridge, "getSyncDiagnosticStatus"));
        System.out.println("Queue: " + call(bridge, "getNativeOfflineQueue"));
    }

    private static WorkInfo oneTimeSync(Context context) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(KccSyncScheduler.ONE_TIME_WORK_NAME).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    private static void printWork(Context context, String name) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()) {
            System.out.println("Work " + name + ": " + info.getState() + ", attempts " + info.getRunAttemptCount());
        }
    }
}
