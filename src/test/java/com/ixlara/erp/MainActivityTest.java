/*
 * Launches MainActivity through Start.launch and checks what the user sees: the saved theme on the
 * window, the WebView and the night mode; the back button and keyboard height passed to the page's
 * JavaScript; and the AndroidBridge jobs for theme, printing and PDF sharing, called by name
 * through Start.call. setUp gives each test a synchronous test WorkManager and an empty print
 * record before the test launches. Preferences written before launch are what the app reads when
 * it starts. Tests that print install RecordingPrintManager as a shadow, so PrintManager.print
 * adds the job name to a static list instead of reaching a printer.
 */
package com.ixlara.erp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.CapacitorWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 7: the app as the start launches it, and the bridge's screen jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected background colours for the dark and light themes. assertTheme compares them both
     * with the window background and with the WebView's background colour.
     */
    private static final int DARK = -16117480;
    private static final int LIGHT = -460036;

    /** The printer is a device: this records what reaches the PrintManager. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so it outlives each test's objects; setUp clears it. Job names are kept in the
         * order print was called.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            return null;
        }
    }

    private Context context;
    private SharedPreferences prefs;
    private MainActivity activity;
    private WebView webView;
    /**
     * The AndroidBridge interface object, kept untyped because its methods are reached only
     * through Start.call, by name and argument count.
     */
    private Object bridge;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("kcc_prefs", Context.MODE_PRIVATE);
        // The synchronous executor runs enqueued work on the calling thread. It has to be in place
        // before launch, because the started app registers the periodic sync (checked in the first
        // test).
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        RecordingPrintManager.jobs.clear();
    }

    /**
     * Fills in activity, webView and bridge from a fresh launch. Tests that save preferences do so
     * before calling this so the start reads them.
     */
    private void launch() {
        activity = Start.launch().get();
        webView = activity.getBridge().getWebView();
        bridge = Start.bridgeOf(activity);
    }

    private void assertTheme(boolean dark) {
        int colour = dark ? DARK : LIGHT;
        assertEquals(colour, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(colour, shadowOf(webView).getBackgroundColor());
        assertEquals(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void startBringsUpTheBridgeWithTheSavedThemeAndRegistersThePeriodicSync() throws Exception {
        prefs.edit().putString("app_theme", "Dark").commit();
        launch();

        assertTrue(webView instanceof CapacitorWebView);
        assertTrue(bridge != null);
        assertTheme(true);
        // With force dark off, the WebView does not apply its own darkening on top of the colours
        // the theme sets.
        assertEquals(WebSettings.FORCE_DARK_OFF, webView.getSettings().getForceDark());
        List<WorkInfo> periodic = WorkManager.getInstance(context).getWorkInfosForUniqueWork(KccSyncScheduler.PERIODIC_WORK_NAME).get();
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
    }

    @Test
    public void backAsksThePageAndOnlyTrueKeepsTheApp() {
        // Each answer gets its own launch, since an answer other than "true" leaves the previous
        // activity finishing. "null" is the text a JavaScript callback gets for a null or
        // undefined result. It finishes the app just as "false" does.
        for (String answer : Arrays.asList("true", "false", "null")) {
            launch();
            activity.onBackPressed();
            ShadowWebView page = shadowOf(webView);
            assertTrue(page.getLastEvaluatedJavascript().contains("window.handleAndroidBackButton()"));
            // Handing the page's answer to the recorded callback plays the page's part. Idling the
            // main looper then runs whatever the activity posted before isFinishing is read.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answer, !answer.equals("true"), activity.isFinishing());
        }
    }

    /**
     * At 420dpi one dp is 420 / 160 = 2.625 px, so an IME bottom inset of 840 px should reach the
     * page as 840 / 2.625 = 320.
     */
    @Test
    @Config(qualifiers = "420dpi")
    public void keyboardHeightReachesThePageInDpAndIsNotHandedOn() {
        launch();
        View decor = activity.getWindow().getDecorView();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 840))
            .build();

        WindowInsetsCompat handedOn = ViewCompat.dispatchApplyWindowInsets(decor, insets);
        shadowOf(Looper.getMainLooper()).idle();

        // A zero IME bottom in the returned insets shows the decor view's listener consumed the
        // keyboard inset instead of passing it to child views.
        assertEquals(0, handedOn.getInsets(WindowInsetsCompat.Type.ime()).bottom);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.onNativeKeyboardHeightChanged(320)"));
    }

    @Test
    public void setAppThemeStoresItAndAppliesDarkInAnyCaseElseLight() throws Exception {
        launch();
        // The value is stored exactly as given. "DARK" still selects the dark theme, so the match
        // ignores case. "blue", like any other value, selects light.
        Start.call(bridge, "setAppTheme", "DARK");
        assertEquals("DARK", prefs.getString("app_theme", null));
        assertTheme(true);

        Start.call(bridge, "setAppTheme", "blue");
        assertEquals("blue", prefs.getString("app_theme", null));
        assertTheme(false);
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printLoadsTheRtlPageOffscreenAndPrintsItOnceLoaded() throws Exception {
        launch();
        // The offscreen print WebView is private and never attached to a window, so the test reads
        // it through reflection. It reads the field again after each print call because each call
        // can create a new view.
        Field printView = MainActivity.class.getDeclaredField("mPrintWebView");
        printView.setAccessible(true);

        Start.call(bridge, "print", "Invoice 7", "<p>رسید</p>");
        WebView offscreen = (WebView) printView.get(activity);
        ShadowWebView page = shadowOf(offscreen);
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<!DOCTYPE html><html dir=\"rtl\""));
        assertTrue(html.contains("<body><p>رسید</p></body>"));
        // Nothing is printed until the offscreen page reports that it finished loading.
        assertTrue(RecordingPrintManager.jobs.isEmpty());
        // The page engine reports the load, here twice: the document is printed once.
        page.getWebViewClient().onPageFinished(offscreen, "https://erp.example/");
        page.getWebViewClient().onPageFinished(offscreen, "https://erp.example/");
        assertEquals(Arrays.asList("Invoice 7"), RecordingPrintManager.jobs);

        // An empty title makes the job name default to "MT_Document".
        Start.call(bridge, "print", "", "<p>x</p>");
        offscreen = (WebView) printView.get(activity);
        shadowOf(offscreen).getWebViewClient().onPageFinished(offscreen, "https://erp.example/");
        assertEquals(Arrays.asList("Invoice 7", "MT_Document"), RecordingPrintManager.jobs);
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printCurrentPrintsTheMainWebView() throws Exception {
        launch();
        // printCurrent prints the visible WebView straight away under the fixed job name
        // "MT_Ledger_Statement", with no page load to wait for.
        Start.call(bridge, "printCurrent");
        assertEquals(Arrays.asList("MT_Ledger_Statement"), RecordingPrintManager.jobs);
    }

    @Test
    public void sharePdfWritesTheFileAndSendsItToWhatsAppOrThroughAChooser() throws Exception {
        launch();
        byte[] pdf = "%PDF-1.4 ledger".getBytes("UTF-8");
        String data = "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP);

        // The title's colon, space and slash become underscores in the file name, and a run of
        // them becomes a single underscore. The data-URI prefix is stripped before the base64 is
        // decoded.
        Start.call(bridge, "sharePdfBase64", "Ledger: Ali/2024", data, "923001234567");
        File file = new File(activity.getCacheDir(), "shared_pdfs/Ledger_Ali_2024.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        // With no target messaging package installed, the ACTION_SEND intent goes out wrapped in a
        // chooser. It carries a FileProvider content URI with a read grant so the receiving app
        // can open the cache file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse("content://com.ixlara.erp.fileprovider/shared_pdfs/Ledger_Ali_2024.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once the com.whatsapp package is installed, the send intent is aimed straight at that
        // package and no chooser is shown.
        shadowOf(context.getPackageManager()).installPackage(whatsApp);
        Start.call(bridge, "sharePdfBase64", "Ledger", data, "");
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.whatsapp", direct.getPackage());
    }

    @Test
    public void sharePdfWithEmptyOrBadDataShowsAToastAndSendsNothing() throws Exception {
        launch();
        // Blank data is rejected with one message. Data that fails base64 decoding gets a
        // different message whose prefix the next assertion checks.
        Start.call(bridge, "sharePdfBase64", "Ledger", " ", "");
        assertEquals("پی ڈی ایف ڈیٹا موصول نہیں ہوا", ShadowToast.getTextOfLatestToast());

        Start.call(bridge, "sharePdfBase64", "Ledger", "data:application/pdf;base64,@@not base64@@", "");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("پی ڈی ایف فائل بنانے میں خرابی"));
        // getNextStartedActivity takes from a queue, so null here means neither bad call started
        // any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
