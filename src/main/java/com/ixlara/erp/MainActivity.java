/*
 * Hosts the app's Capacitor web page and adds native behaviour around it. On creation it schedules
 * periodic background sync, applies the stored light or dark theme to the window and WebView, and
 * zeroes keyboard insets so the page gets the keyboard height in dp through a JavaScript callback
 * instead of being resized. It also registers an "AndroidBridge" object: its theme, print and
 * PDF-share methods move to the UI thread and call the private helpers below, while its sync
 * methods read or write the queue file and the "kcc_prefs" preferences directly. The "kcc_prefs"
 * file is shared state: app_theme is read at startup and written by applyAppTheme, and auth_token
 * and auth_required are written by setAuthToken and read by the diagnostic method. Back presses go
 * to the page first and reach the default behaviour only when the page's handler does not return
 * true.
 */
package com.ixlara.erp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;

public class MainActivity extends BridgeActivity {

    /**
     * Holds the offscreen WebView made by doPrintHtml; each print request replaces it, and the
     * field reference keeps the newest one reachable while its page loads and prints.
     */
    private WebView mPrintWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getBridge() is used further down, so this must run before any bridge or WebView access.
        super.onCreate(savedInstanceState);
        
        // Register periodic background sync
        KccSyncScheduler.schedulePeriodicSync(this);
        
        // Apply theme colors and keyboard/inset handling on load
        try {
            // The window does not resize for the keyboard; the keyboard height is passed to the page instead
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            
            // Read theme from SharedPreferences
            SharedPreferences prefs = getSharedPreferences("kcc_prefs", MODE_PRIVATE);
            // Missing preferences fall back to "light"; any value other than "dark", in any letter
            // case, counts as light, so "Dark" gives dark and "system" gives light.
            String savedTheme = prefs.getString("app_theme", "light");
            boolean isDark = "dark".equalsIgnoreCase(savedTheme);
            
            // Force native night mode so system components match the saved theme
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(isDark ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
            
            // Use the dark theme background (-16117480) for dark mode, and -460036 for light mode
            int bgColor = isDark ? -16117480 : -460036;
            // The window is painted with the same colour the WebView gets below, so any area the
            // page does not cover shows the theme colour.
            getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));
            
            // Remove the decor view padding
            final View decorView = getWindow().getDecorView();
            // Padding is cleared here and again in each insets callback, so the decor view stays
            // edge-to-edge whenever the system delivers new insets.
            decorView.setPadding(0, 0, 0, 0);
            
            // Reset decorView padding on every insets change and pass the keyboard height to the page
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
                v.setPadding(0, 0, 0, 0);
                
                // Read keypad insets synchronously
                try {
                    androidx.core.graphics.Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
                    // Worked example: an 840 px keyboard at density 2.625 gives Math.round(840 /
                    // 2.625) = 320 dp sent to the page.
                    int imeBottomPx = imeInsets.bottom;
                    float density = getResources().getDisplayMetrics().density;
                    // Written as a negated comparison so NaN is caught as well as zero or negative
                    // values, which keeps the division finite.
                    if (!(density > 0)) density = 1.0f;
                    int imeBottomDp = Math.round(imeBottomPx / density);
                    
                    // Insets can arrive before the bridge exists; in that case the height is
                    // simply not sent for this pass.
                    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                    if (wv != null) {
                        // Posting defers the script to the WebView's UI thread after the insets
                        // listener has returned.
                        wv.post(() -> {
                            // The typeof check turns the call into a no-op on pages that define no
                            // handler, so no script error is raised.
                            String js = "if (typeof window.onNativeKeyboardHeightChanged === 'function') { " +
                                        "window.onNativeKeyboardHeightChanged(" + imeBottomDp + "); " +
                                        "}";
                            wv.evaluateJavascript(js, null);
                        });
                    }
                } catch (Exception ignored) {}
                
                // Return insets with the keyboard inset reset to zero
                return new WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.ime(), androidx.core.graphics.Insets.NONE)
                    .build();
            });
        } catch (Exception e) {
            // Theme or inset setup failures are only logged, so the activity still starts with
            // default styling.
            e.printStackTrace();
        }
        
        // Match the WebView background to the saved theme
        try {
            // The theme is read from preferences again because the first block's variables are
            // scoped to its own try.
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                SharedPreferences prefs = getSharedPreferences("kcc_prefs", MODE_PRIVATE);
                String savedTheme = prefs.getString("app_theme", "light");
                boolean isDark = "dark".equalsIgnoreCase(savedTheme);
                // Same colour pair as the window background, so the WebView and the window match.
                int bgColor = isDark ? -16117480 : -460036;
                wv.setBackgroundColor(bgColor);

                // Disable forced and algorithmic web darkening
                try {
                    // setForceDark exists only from API 29 and setAlgorithmicDarkeningAllowed only
                    // from API 33; the Throwable catch also absorbs linkage errors, so an
                    // unsupported call cannot stop the rest of the setup.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        wv.getSettings().setForceDark(android.webkit.WebSettings.FORCE_DARK_OFF);
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        wv.getSettings().setAlgorithmicDarkeningAllowed(false);
                    }
                } catch (Throwable ignored) {}

                // Disable overscroll effects on the WebView
                wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
                // Zeroing padding and the IME inset here as well keeps the keyboard from shrinking
                // the page; the height reaches the page only through the JavaScript callback
                // above.
                wv.setPadding(0, 0, 0, 0);
                
                // Reset padding and keyboard insets on the WebView too
                ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
                    v.setPadding(0, 0, 0, 0);
                    return new WindowInsetsCompat.Builder(insets)
                        .setInsets(WindowInsetsCompat.Type.ime(), androidx.core.graphics.Insets.NONE)
                        .build();
                });
                
                // Expose the AndroidBridge JavaScript interface
                wv.addJavascriptInterface(new Object() {
                    // WebView calls interface methods on a background thread, so methods that
                    // touch views hop to the UI thread with runOnUiThread.
                    @android.webkit.JavascriptInterface
                    public void setAppTheme(String theme) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // applyAppTheme changes the window and WebView, which must happen
                                // on the UI thread.
                                applyAppTheme(theme);
                            }
                        });
                    }
                    
                    @android.webkit.JavascriptInterface
                    public void print(String title, String htmlContent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // doPrintHtml constructs a WebView, which has to be done on the UI
                                // thread.
                                doPrintHtml(title, htmlContent);
                            }
                        });
                    }
                    
                    @android.webkit.JavascriptInterface
                    public void sharePdfBase64(String title, String base64Data, String primePhone) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Decoding, the file write and the share intent all run on the UI
                                // thread once this hop happens.
                                doSharePdfBase64(title, base64Data, primePhone);
                            }
                        });
                    }
                    
                    @android.webkit.JavascriptInterface
                    public void printCurrent() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doPrintCurrent();
                            }
                        });
                    }

                    // ════════════════════════════════════════════════════════════════
                    // Offline sync bridge methods
                    // ════════════════════════════════════════════════════════════════

                    @android.webkit.JavascriptInterface
                    public void syncOfflineQueue(String queueJson) {
                        // Writes the page's unsynced entries to a file so the
                        // background sync worker can pick them up.
                        try {
                            // The sync methods from here on stay on the bridge thread because they
                            // touch only files, preferences and the scheduler.
                            File queueFile = new File(getFilesDir(), KccSyncWorker.QUEUE_FILE);
                            // A null argument becomes "[]"; any other string is parsed as given,
                            // and malformed JSON throws and is only logged below.
                            String json = (queueJson != null && !queueJson.equals("[]")) ? queueJson : "[]";
                            
                            // Merge the queued records into the native queue file
                            JSONArray webQueue = new JSONArray(json);
                            // The merge runs even for an empty array; the queue file location
                            // comes from KccSyncWorker.QUEUE_FILE inside app storage.
                            KccSyncWorker.mergeAndSaveQueue(queueFile, webQueue);
                            
                            // An immediate one-time sync is requested only when the page sent at
                            // least one record; otherwise only the periodic job set up in onCreate
                            // applies.
                            if (webQueue.length() > 0) {
                                // Records were queued, so schedule a one-time sync right away
                                KccSyncScheduler.scheduleOneTimeSync(MainActivity.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public String getNativeOfflineQueue() {
                        // Returns the pending native background queue from kcc_offline_queue.json
                        try {
                            File queueFile = new File(getFilesDir(), KccSyncWorker.QUEUE_FILE);
                            JSONArray queue = KccSyncWorker.readQueueFromFile(queueFile);
                            // A null result or, below, any read error both give "[]", so the page
                            // always receives a JSON array string.
                            return queue != null ? queue.toString() : "[]";
                        } catch (Exception e) {
                            return "[]";
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public void setAuthToken(String token) {
                        // Saves the auth token to SharedPreferences so the
                        // background sync worker can attach it to API requests.
                        try {
                            SharedPreferences prefs = getSharedPreferences("kcc_prefs", MODE_PRIVATE);
                            // SharedPreferences treats putString with a null value as removing the
                            // key, so a null token makes has_auth_token report false later; apply
                            // writes asynchronously.
                            prefs.edit()
                                .putString("auth_token", token)
                                .putBoolean("auth_required", false) // Clear the auth-required flag
                                .apply();
                            
                            // Schedule a sync if entries are still waiting in the queue
                            File queueFile = new File(getFilesDir(), KccSyncWorker.QUEUE_FILE);
                            JSONArray q = KccSyncWorker.readQueueFromFile(queueFile);
                            // A sync is requested only when entries are still pending, so setting
                            // a token with an empty queue schedules nothing extra.
                            if (q != null && q.length() > 0) {
                                KccSyncScheduler.scheduleOneTimeSync(MainActivity.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public void triggerImmediateSync() {
                        // Schedules a one-time sync job.
                        KccSyncScheduler.scheduleOneTimeSync(MainActivity.this);
                    }

                    @android.webkit.JavascriptInterface
                    public String getSyncDiagnosticStatus() {
                        try {
                            org.json.JSONObject status = new org.json.JSONObject();
                            File queueFile = new File(getFilesDir(), KccSyncWorker.QUEUE_FILE);
                            JSONArray queue = KccSyncWorker.readQueueFromFile(queueFile);
                            // Reports 0 when the queue file could not be read into an array.
                            status.put("pending_count", queue != null ? queue.length() : 0);
                            
                            SharedPreferences prefs = getSharedPreferences("kcc_prefs", MODE_PRIVATE);
                            status.put("auth_required", prefs.getBoolean("auth_required", false));
                            // True for any stored string, including an empty one; only an absent
                            // key gives false.
                            status.put("has_auth_token", prefs.getString("auth_token", null) != null);
                            status.put("app_version", "2.8.2 (Build 13)");
                            // Wall-clock milliseconds since the epoch at the time of the call.
                            status.put("timestamp", System.currentTimeMillis());
                            return status.toString();
                        } catch (Exception e) {
                            // Any failure while building the status gives an empty JSON object,
                            // never an exception to the page.
                            return "{}";
                        }
                    }
                    
                }, "AndroidBridge");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming sets the same input mode and zero padding as onCreate, so the window returns to
        // that state after leaving the activity and coming back.
        try {
            // Reapply the keyboard input mode on resume
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            
            // Remove any padding on the decorView itself
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                // Let the page's JS handle the back navigation first
                String js = "typeof window.handleAndroidBackButton === 'function' ? window.handleAndroidBackButton() : false;";
                // The callback receives the script result as JSON text: a true boolean arrives as
                // "true", undefined as "null", and a string "true" as a quoted value, so only a
                // real boolean true consumes the back press.
                webView.evaluateJavascript(js, value -> {
                    // The callback runs on the UI thread, so the fallback calls the superclass
                    // back handling directly from there.
                    if (!"true".equalsIgnoreCase(value)) {
                        // If JS did not handle it, fall back to the default back behaviour
                        runOnUiThread(() -> super.onBackPressed());
                    }
                });
            } else {
                // With no bridge or WebView, and below on any exception, the default back
                // behaviour runs at once.
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * Saves the raw theme string so the next onCreate reads it; any value other than "dark" is
     * later treated as light.
     */
    public void applyAppTheme(String theme) {
        try {
            boolean isDark = "dark".equalsIgnoreCase(theme);
            
            // Store the theme so it is applied on startup
            getSharedPreferences("kcc_prefs", MODE_PRIVATE)
                .edit()
                .putString("app_theme", theme)
                .apply();

            // Same colour pair used at startup, so switching theme at runtime matches a fresh
            // launch.
            int bgColor = isDark ? -16117480 : -460036;
            getWindow().setBackgroundDrawable(new ColorDrawable(bgColor));
            
            // A missing bridge leaves only the window background changed.
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                wv.setBackgroundColor(bgColor);
            }

            // Force standard native night mode
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(isDark ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doPrintHtml(String title, String htmlContent) {
        try {
            // Render the HTML in an offscreen WebView and print it once loaded
            final boolean[] isPrinted = {false};
            // A new offscreen WebView is created for each request, and the field now points at
            // this one.
            mPrintWebView = new WebView(MainActivity.this);
            android.webkit.WebSettings settings = mPrintWebView.getSettings();
            // JavaScript is enabled so scripts inside the supplied HTML run before the page is
            // printed.
            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            
            mPrintWebView.setWebViewClient(new android.webkit.WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                    // Returning false lets the WebView load any navigation itself instead of
                    // handing it to another app.
                    return false;
                }
                
                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    // onPageFinished can fire more than once for one load, and this flag makes
                    // sure only a single print job is started.
                    if (isPrinted[0]) return;
                    isPrinted[0] = true;
                    
                    try {
                        android.print.PrintManager printManager = (android.print.PrintManager) getSystemService(Context.PRINT_SERVICE);
                        if (printManager != null && view != null) {
                            // A null or empty title falls back to the fixed job name.
                            String jobName = (title != null && !title.isEmpty()) ? title : "MT_Document";
                            // The adapter is built from the offscreen view, so the job prints the
                            // wrapped HTML and not the main page.
                            android.print.PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
                            printManager.print(jobName, printAdapter, new android.print.PrintAttributes.Builder().build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
            // Wrap the content in a printable RTL page
            String html = "<!DOCTYPE html><html dir=\"rtl\" lang=\"ur\"><head>" +
                          "<meta charset=\"utf-8\">" +
                          "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                          "<style>" +
                          "@media print { body { padding: 0; } }" +
                          "body { font-family: system-ui, -apple-system, sans-serif; direction: rtl; margin: 0; padding: 10px; background: #fff; color: #000; }" +
                          "</style></head><body>" +
                          htmlContent +
                          "</body></html>";
                          
            // The base URL gives the document an https origin for resolving relative links; no
            // history URL is recorded.
            mPrintWebView.loadDataWithBaseURL("https://erp.example/", html, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doSharePdfBase64(String title, String base64Data, String primePhone) {
        try {
            // Null or whitespace-only data shows a toast and stops before any file is written.
            if (base64Data == null || base64Data.trim().isEmpty()) {
                Toast.makeText(this, "پی ڈی ایف ڈیٹا موصول نہیں ہوا", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Strip header metadata if present (e.g. data:application/pdf;base64,...)
            String cleanBase64 = base64Data;
            if (cleanBase64.contains(",")) {
                // Everything up to and including the first comma is dropped, so
                // "data:application/pdf;base64,AAAA" becomes "AAAA".
                cleanBase64 = cleanBase64.substring(cleanBase64.indexOf(",") + 1);
            }
            
            // Invalid base64 makes Base64.decode throw IllegalArgumentException, which ends in the
            // error toast below.
            byte[] pdfBytes = Base64.decode(cleanBase64, Base64.DEFAULT);
            
            // Clean file name
            String safeFileName = (title != null && !title.trim().isEmpty()) ? title.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_") : "MT_Document";
            
            // Save to internal cache storage shared_pdfs subdirectory
            File shareDir = new File(getCacheDir(), "shared_pdfs");
            if (!shareDir.exists()) {
                // The mkdirs result is not checked; if the folder cannot be made, the
                // FileOutputStream constructor throws and the error toast is shown.
                shareDir.mkdirs();
            }
            // Title characters that are not allowed in file names collapse into single
            // underscores, so "Invoice A/7 copy" becomes "Invoice_A_7_copy.pdf"; a repeated title
            // overwrites the earlier file.
            File targetPdf = new File(shareDir, safeFileName + ".pdf");
            
            // try-with-resources closes the stream before the file is shared, so the receiving app
            // reads complete bytes.
            try (FileOutputStream fos = new FileOutputStream(targetPdf)) {
                fos.write(pdfBytes);
                fos.flush();
            }
            
            sharePdfToWhatsApp(targetPdf, safeFileName, primePhone);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "پی ڈی ایف فائل بنانے میں خرابی: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void sharePdfToWhatsApp(File file, String title, String primePhone) {
        try {
            // Stops with a toast when the file is missing or empty, so an empty attachment is
            // never sent.
            if (file == null || !file.exists() || file.length() == 0) {
                Toast.makeText(this, "پی ڈی ایف فائل تیار نہیں ہو سکی", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // the provider is configured for; that ends in the error toast.
            android.net.Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "📄 " + title + "\n🏢 مثال ٹریڈرز (MT)\n🌐 https://erp.example");
            
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // The two package names are checked up front and tried in this order as direct
            // targets.
            boolean isWhatsAppInstalled = isPackageInstalled("com.whatsapp");
            boolean isWhatsAppBusinessInstalled = isPackageInstalled("com.whatsapp.w4b");
            
            if (isWhatsAppInstalled) {
                shareIntent.setPackage("com.whatsapp");
                // If launching the first target fails, control falls through to the second target
                // and then to the chooser.
                try {
                    startActivity(shareIntent);
                    return;
                } catch (Exception ignored) {}
            }
            
            if (isWhatsAppBusinessInstalled) {
                shareIntent.setPackage("com.whatsapp.w4b");
                try {
                    startActivity(shareIntent);
                    return;
                } catch (Exception ignored) {}
            }
            
            // The chooser is used when neither target is installed or both launches failed; it
            // gets the read flag as well.
            Intent chooser = Intent.createChooser(shareIntent, "پی ڈی ایف فائل واٹس ایپ پر بھیجیں");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "واٹس ایپ پر شیئر کرنے میں مسئلہ: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPackageInstalled(String pkg) {
        try {
            // getPackageInfo throws when the package is not found, and every exception is reported
            // as not installed.
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void doPrintCurrent() {
        try {
            // Prints the page currently shown in the main bridge WebView under a fixed job name
            // instead of rendering new HTML.
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                android.print.PrintManager printManager = (android.print.PrintManager) getSystemService(Context.PRINT_SERVICE);
                if (printManager != null) {
                    String jobName = "MT_Ledger_Statement";
                    android.print.PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
                    printManager.print(jobName, printAdapter, new android.print.PrintAttributes.Builder().build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
