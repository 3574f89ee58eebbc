/*
 * Drains a JSON array of pending mutations kept in the app's files directory by posting each one
 * to a sync endpoint from a WorkManager worker. doWork reads up to ten items under QUEUE_LOCK and
 * sends them one by one with the lock released. It then removes the acknowledged items through
 * removeAcknowledgedMutations, which rewrites the file with saveQueueToFile's temp-file-and-rename
 * write and refreshes a .bak copy. readQueueFromFile validates entries, moves malformed ones to
 * quarantine files and falls back to the .bak copy when the main file will not parse. Queue reads
 * and writes, including mergeAndSaveQueue, synchronize on QUEUE_LOCK and consult the in-process
 * set of acknowledged keys, so a stale copy cannot bring synced items back.
 */
package com.ixlara.erp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class KccSyncWorker extends Worker {
    private static final String TAG = "KccSyncWorker";
    /**
     * Overridable through the kcc.sync.url system property, which is read once when the class
     * loads, so a later change to the property has no effect in this process.
     */
    private static final String SYNC_URL = System.getProperty("kcc.sync.url", "https://erp-sync.example/?kcc_api=save_state");
    
    public static final String QUEUE_FILE = "kcc_offline_queue.json";
    public static final String QUEUE_BAK_FILE = "kcc_offline_queue.json.bak";
    /**
     * Monitor guarding the queue file and its .tmp and .bak siblings. Java monitors are reentrant,
     * so nested blocks on it do not deadlock, as when doWork calls readQueueFromFile or
     * removeAcknowledgedMutations calls saveQueueToFile.
     */
    public static final Object QUEUE_LOCK = new Object();
    
    /**
     * Holds the idempotency keys and op ids acknowledged in this process, and the content of
     * acknowledged items that have neither. saveQueueToFile and mergeAndSaveQueue drop any item
     * whose key or op id is in it. The set lives only as long as the process and is cleared once
     * it grows past 2000 entries.
     */
    private static final Set<String> RECENTLY_ACKNOWLEDGED_KEYS = Collections.synchronizedSet(new HashSet<>());
    
    /**
     * With at most 10 items per loop and 20 loops, one run posts at most 200 mutations before
     * handing any backlog to a follow-up request.
     */
    private static final int MAX_BATCH_SIZE = 10;
    private static final int MAX_DRAIN_LOOPS = 20;

    public KccSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "KccSyncWorker execution started (WorkManager task).");
        Context context = getApplicationContext();
        File queueFile = new File(context.getFilesDir(), QUEUE_FILE);
        // Atomic backup is maintained internally by readQueueFromFile and saveQueueToFile

        SharedPreferences prefs = context.getSharedPreferences("kcc_prefs", Context.MODE_PRIVATE);
        // The token is read once per run, so a token saved mid-run is used only by the next run. A
        // null or blank token means no Authorization header is sent.
        String token = prefs.getString("auth_token", null);

        // At most one of these flags is set per batch, because both failure branches break out of
        // the send loop.
        boolean hasTransientFailure = false;
        boolean hasAuthFailure = false;
        int loopCount = 0;

        while (loopCount < MAX_DRAIN_LOOPS) {
            loopCount++;
            JSONArray batchToSend;

            // Only batch selection happens under the lock. The batch comes from a fresh parse, so
            // other threads can add to the file while the network calls run.
            synchronized (QUEUE_LOCK) {
                if (!queueFile.exists()) {
                    Log.i(TAG, "Queue file does not exist. Nothing to synchronize.");
                    return Result.success();
                }

                // Read queue with built-in corruption safety checks
                JSONArray queue = readQueueFromFile(queueFile);
                // Null means both the main file and the .bak copy failed to parse. Returning
                // failure leaves the files in place and stops WorkManager from retrying this
                // request.
                if (queue == null) {
                    Log.e(TAG, "Queue file is unreadable or corrupted. Halting sync without destructive wipe.");
                    // Preserve the queue file
                    return Result.failure();
                }

                if (queue.length() == 0) {
                    Log.i(TAG, "Queue is empty. Background synchronization complete.");
                    return Result.success();
                }

                // Prepare batch of up to MAX_BATCH_SIZE
                batchToSend = new JSONArray();
                // For example, a queue of 25 entries yields a batch of the first 10, and the other
                // 15 wait for later loops.
                int limit = Math.min(MAX_BATCH_SIZE, queue.length());
                for (int i = 0; i < limit; i++) {
                    JSONObject item = queue.optJSONObject(i);
                    if (item != null) {
                        batchToSend.put(item);
                    }
                }
                Log.i(TAG, "Drain loop #" + loopCount + ": processing batch of " + batchToSend.length() + " items (total queue=" + queue.length() + ").");
            } // Release QUEUE_LOCK before network IO

            // readQueueFromFile returns only JSON objects, so this is reached only when every
            // selected slot was not an object.
            if (batchToSend.length() == 0) {
                return Result.success();
            }

            // Mutations submitted to the server are acknowledged individually
            Set<String> acknowledgedKeys = new HashSet<>();

            // Items are sent in queue order and the loop stops at the first failure. Later items
            // in the batch are neither sent nor removed, and they keep their place for the retry.
            for (int index = 0; index < batchToSend.length(); index++) {
                JSONObject mut = batchToSend.optJSONObject(index);
                if (mut != null) {
                    String key = mut.optString("idempotency_key", "");
                    String opId = mut.optString("op_id", "");
                    Log.i(TAG, "Submitting mutation [" + (index + 1) + "/" + batchToSend.length() + "]: opId=" + opId + ", key=" + key);
                    
                    SyncResponse response = submitMutation(mut, token);
                    
                    // A server-reported duplicate counts as delivered, so a mutation that was
                    // applied but whose response was lost is still pruned when it is resent.
                    if (response.isSuccess || response.isIdempotentDuplicate) {
                        Log.i(TAG, "Mutation " + opId + " successfully acknowledged by server (duplicate=" + response.isIdempotentDuplicate + ").");
                        // Successfully submitted - ready to prune from disk
                        if (!key.isEmpty()) acknowledgedKeys.add(key);
                        if (!opId.isEmpty()) acknowledgedKeys.add(opId);
                        // An item with neither is acknowledged by its content.
                        if (key.isEmpty() && opId.isEmpty()) acknowledgedKeys.add(mut.toString());
                    } else {
                        // Failed to submit.
                        if (response.statusCode == 401 || response.statusCode == 403) {
                            // 401 and 403 are treated as credential problems. Retrying with the
                            // same stored token would fail again, so the run stops instead of
                            // backing off.
                            hasAuthFailure = true;
                            Log.w(TAG, "Authentication failure (code=" + response.statusCode + "). Pausing sync.");
                            break;
                        } else {
                            // Every other failure lands here: HTTP 5xx, a 2xx whose JSON has
                            // success false, and statusCode -1 from an exception or an unparsable
                            // 2xx body.
                            hasTransientFailure = true;
                            Log.w(TAG, "Mutation " + opId + " failed (code=" + response.statusCode + ", err=" + response.errorMessage + "). Preserving in queue.");
                            break;
                        }
                    }
                }
            }

            // If there are acknowledged items, remove them from the queue on disk atomically
            if (!acknowledgedKeys.isEmpty()) {
                // Removal goes by key rather than by position, so entries added or reordered by
                // other writers during the network calls are not disturbed.
                synchronized (QUEUE_LOCK) {
                    removeAcknowledgedMutations(queueFile, acknowledgedKeys);
                }
            }

            // Check if we should break out of the drain loop based on fail conditions
            if (hasAuthFailure) {
                // Flag that re-authentication is required
                prefs.edit().putBoolean("auth_required", true).apply();
                Log.w(TAG, "Background sync halted due to expired or missing credentials. Queue safely retained on disk.");
                return Result.failure(); // Stop retrying
            }

            // Items acknowledged before the failure were already removed above, so a retry resends
            // only the failed item and the items after it.
            if (hasTransientFailure) {
                Log.w(TAG, "Transient network or server error during batch sync. WorkManager will retry with exponential backoff.");
                return Result.retry(); // Let WorkManager retry
            }

            // Check if there are more items left in the queue to continue draining
            synchronized (QUEUE_LOCK) {
                // A null read here is treated as drained and ends with success.
                JSONArray queueAfter = readQueueFromFile(queueFile);
                if (queueAfter == null || queueAfter.length() == 0) {
                    Log.i(TAG, "Queue fully drained in loop #" + loopCount + ". Work complete.");
                    return Result.success();
                }
            }
        }

        // After MAX_DRAIN_LOOPS, if still items remain, enqueue a follow-up REPLACE work to continue
        synchronized (QUEUE_LOCK) {
            JSONArray queueAfter = readQueueFromFile(queueFile);
            if (queueAfter != null && queueAfter.length() > 0) {
                Log.i(TAG, "Remaining items (" + queueAfter.length() + ") after max drain loops. Scheduling follow-up sync.");
                // The REPLACE policy is passed to the scheduler, and this run still returns
                // success below.
                KccSyncScheduler.scheduleOneTimeSync(context, ExistingWorkPolicy.REPLACE);
            }
        }
        return Result.success();
    }

    /**
     * Result of one POST. isSuccess and isIdempotentDuplicate come from a 2xx body, statusCode
     * holds the HTTP code or -1 when no usable response was obtained, and errorMessage is set only
     * on failure.
     */
    private static class SyncResponse {
        boolean isSuccess;
        boolean isIdempotentDuplicate;
        int statusCode;
        String errorMessage;
    }

    /**
     * Builds a new request body from fields of the queued mutation instead of sending the mutation
     * as-is, and posts it once. It never throws, because every exception becomes a SyncResponse
     * with statusCode -1, and the connection is disconnected on every path.
     */
    private SyncResponse submitMutation(JSONObject mutation, String authToken) {
        SyncResponse response = new SyncResponse();
        HttpURLConnection conn = null;

        try {
            URL url = new URL(SYNC_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // 15 seconds connection timeout, 20 seconds read timeout
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "KCC-Android-BackgroundSync/2.8.1");
            
            // The token is trimmed before use, so whitespace saved around it does not reach the
            // header.
            if (authToken != null && !authToken.trim().isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + authToken.trim());
            }

            // 1. State from mutation
            JSONObject state = mutation.optJSONObject("state");
            // Default used when the mutation has no state object or the state has no version
            // field.
            String version = "50.0";
            if (state != null) {
                version = state.optString("version", "50.0");
            }

            // 2. Updated By
            String updatedBy = mutation.optString("updatedBy", mutation.optString("updated_by", "\u0645\u0648\u0628\u0627\u0626\u0644 \u0627\u06cc\u067e (\u0628\u06cc\u06a9 \u06af\u0631\u0627\u0624\u0646\u0688)"));

            // 3. Timestamp (UTC, matching the 'Z' suffix)
            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The timestamp records when this attempt is sent, not when the mutation was queued,
            // so each retry carries a new value.
            String timestamp = timestampFormat.format(new Date());

            // 4. Build JSON payload
            JSONObject payload = new JSONObject();
            // A missing state is sent as an empty object, so the field is present in every
            // payload.
            payload.put("state", state == null ? new JSONObject() : state);
            payload.put("updated_by", updatedBy);
            payload.put("idempotency_key", mutation.optString("idempotency_key", ""));
            // The queued op_id is sent under the name operation_id, and missing keys are sent as
            // empty strings.
            payload.put("operation_id", mutation.optString("op_id", ""));
            payload.put("device", "KCC Mobile App (Native Hardened Background Worker)");
            payload.put("version", version);
            payload.put("timestamp", timestamp);
            payload.put("tombstones", new JSONArray());
            
            // base_revision is sent only when the mutation has one, and optInt turns a non-numeric
            // value into 0.
            if (mutation.has("base_revision")) {
                payload.put("base_revision", mutation.optInt("base_revision", 0));
            }

            // Write payload with fixed length to disable chunked encoding
            byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The byte length is used rather than the character count, because non-ASCII text
            // takes more than one byte per character in UTF-8.
            conn.setFixedLengthStreamingMode(payloadBytes.length);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(payloadBytes);
                os.flush();
            }

            // Connect and read timeouts surface here as exceptions and end in the catch block.
            int code = conn.getResponseCode();
            response.statusCode = code;

            if (code >= 200 && code < 300) {
                // Read successful response
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                // A 2xx body that is not a JSON object throws here. The catch then replaces
                // statusCode with -1, so an HTML 200 reply is retried as a transient failure.
                JSONObject resObj = new JSONObject(sb.toString());
                response.isSuccess = resObj.optBoolean("success", false);
                response.isIdempotentDuplicate = resObj.optBoolean("idempotent_duplicate", false);
                // For example, a 200 body of {"success":false,"error":"x"} gives isSuccess false
                // and errorMessage x. doWork treats it as transient because the code is not 401 or
                // 403.
                if (!response.isSuccess && !response.isIdempotentDuplicate) {
                    response.errorMessage = resObj.optString("error", resObj.optString("message", "Unknown rejection"));
                }
            } else {
                // Read error response
                StringBuilder errorSb = new StringBuilder();
                // getErrorStream can be null when the server sent no body, and the message is then
                // just the code, as in "HTTP 500: ".
                if (conn.getErrorStream() != null) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            errorSb.append(line);
                        }
                    }
                }
                response.isSuccess = false;
                response.errorMessage = "HTTP " + code + ": " + errorSb.toString();
            }
        } catch (Exception e) {
            response.isSuccess = false;
            response.statusCode = -1; // no usable response
            response.errorMessage = e.getMessage();
            Log.e(TAG, "Network exception submitting mutation: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return response;
    }

    // ═══ QUEUE FILE I/O (Safe & Atomic) ═══

    public static JSONArray readQueueFromFile(File file) {
        synchronized (QUEUE_LOCK) {
            // A missing or zero-length file reads as an empty queue, not as a failure.
            if (!file.exists() || file.length() == 0) return new JSONArray();
            String rawData = readFileToString(file);
            if (rawData == null || rawData.trim().isEmpty()) return new JSONArray();
            
            try {
                JSONArray parsed = new JSONArray(rawData.trim());
                
                // Data Validation and Quarantine (Isolate any corrupted items)
                JSONArray valid = new JSONArray();
                JSONArray quarantine = new JSONArray();
                
                for (int i = 0; i < parsed.length(); i++) {
                    // opt returns entries of any JSON type, and primitives or nested arrays are
                    // quarantined in their string form.
                    Object obj = parsed.opt(i);
                    if (obj instanceof JSONObject) {
                        JSONObject m = (JSONObject) obj;
                        // An entry is valid if it has any of the known keys
                        if (m.has("idempotency_key") || m.has("op_id") || m.has("state")) {
                            valid.put(m);
                        } else {
                            // Objects lacking all three keys are left out of the returned queue,
                            // so the next rewrite by removeAcknowledgedMutations or
                            // mergeAndSaveQueue removes them from the main file too.
                            quarantine.put(m);
                        }
                    } else {
                        quarantine.put(String.valueOf(obj));
                    }
                }
                
                // Save quarantined items to a diagnostic backup if any were found
                if (quarantine.length() > 0) {
                    // The millisecond timestamp keeps each quarantine file separate. Each read
                    // that finds malformed entries writes a new one until the main file is
                    // rewritten.
                    File quarantineFile = new File(file.getParentFile(), "kcc_offline_queue_quarantine_" + System.currentTimeMillis() + ".json");
                    saveRawStringToFile(quarantineFile, quarantine.toString());
                    Log.w(TAG, "Quarantined " + quarantine.length() + " malformed queue entries to: " + quarantineFile.getName());
                }
                
                // Refresh the .bak file with the validated entries
                File backup = new File(file.getParentFile(), QUEUE_BAK_FILE);
                // Every successful parse rewrites the .bak file, so the backup follows the last
                // queue that parsed, without its malformed entries.
                saveRawStringToFile(backup, valid.toString());
                
                return valid;
            } catch (Exception e) {
                Log.e(TAG, "CRITICAL: Malformed JSON detected in queue file (" + e.getMessage() + "). Initiating safe quarantine.");
                
                // Save a fully safe copy of the corrupt queue for manual investigation
                File corruptFile = new File(file.getParentFile(), QUEUE_FILE + ".corrupt_" + System.currentTimeMillis());
                // The raw text is kept under a timestamped name before recovery overwrites the
                // main file.
                saveRawStringToFile(corruptFile, rawData);
                Log.e(TAG, "Preserved corrupted queue copy to: " + corruptFile.getName());
                
                // Try reading the .bak file
                File backup = new File(file.getParentFile(), QUEUE_BAK_FILE);
                if (backup.exists() && backup.length() > 0) {
                    String bakData = readFileToString(backup);
                    if (bakData != null && !bakData.trim().isEmpty()) {
                        try {
                            // Unlike the main-file path, entries restored here skip the key check
                            // and quarantine.
                            JSONArray bakParsed = new JSONArray(bakData.trim());
                            Log.w(TAG, "Successfully recovered " + bakParsed.length() + " items from verified .bak file.");
                            
                            // Fix the main file immediately
                            saveRawStringToFile(file, bakParsed.toString());
                            return bakParsed;
                        } catch (Exception bakEx) {
                            Log.e(TAG, "Backup file recovery also failed: " + bakEx.getMessage());
                            return null;
                        }
                    }
                }
                // Null is returned only when the main file fails to parse and the backup is
                // missing, empty or also unparsable.
                return null;
            }
        }
    }

    public static void saveQueueToFile(File file, JSONArray queue) {
        // A null queue is ignored rather than written as an empty file.
        if (queue == null) return;
        synchronized (QUEUE_LOCK) {
            try {
                // Filter out any items that are in the recently acknowledged keys cache
                // Prevents stale queue states from accidentally re-adding synced items
                JSONArray activeQueue = new JSONArray();
                // Non-object entries are dropped, and an item is kept only if neither its
                // idempotency key nor its op id was acknowledged in this process. For example, an
                // item with key k1 and op id o1 is dropped if the set holds k1 or o1.
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject item = queue.optJSONObject(i);
                    if (item != null) {
                        String ikey = item.optString("idempotency_key", "");
                        String opId = item.optString("op_id", "");
                        if ((ikey.isEmpty() || !RECENTLY_ACKNOWLEDGED_KEYS.contains(ikey)) &&
                            (opId.isEmpty() || !RECENTLY_ACKNOWLEDGED_KEYS.contains(opId))) {
                            activeQueue.put(item);
                        }
                    }
                }

                // Safe Atomic Write Pattern (Write to .tmp -> Flush/Sync -> Rename)
                File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
                String queueJson = activeQueue.toString();

                try (FileOutputStream out = new FileOutputStream(tmpFile)) {
                    out.write(queueJson.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    out.getFD().sync(); // Force the data to storage
                }

                // Step 1: Atomic Rename
                boolean successRename = tmpFile.renameTo(file);
                // Deleting the target first lets a second rename succeed where the platform
                // refuses to rename over an existing file.
                if (!successRename) {
                    // Fallback: delete the target, then rename again
                    if (file.delete()) {
                        successRename = tmpFile.renameTo(file);
                    }
                }

                // The .bak copy is written only after the main file is in place, so a failed save
                // leaves the backup at its previous contents.
                if (successRename) {
                    Log.i(TAG, "Queue file updated successfully (" + activeQueue.length() + " items).");
                    
                    // Step 2: Update .bak file
                    File backup = new File(file.getParentFile(), QUEUE_BAK_FILE);
                    try (FileOutputStream bakOut = new FileOutputStream(backup)) {
                        bakOut.write(queueJson.getBytes(StandardCharsets.UTF_8));
                        bakOut.flush();
                        bakOut.getFD().sync();
                    } catch (Exception e) {
                        // Ignore backup failures
                    }
                }
            } catch (Exception e) {
                // A failure before or during the rename is only logged, and callers are not told.
                Log.e(TAG, "Error writing queue file atomically: " + e.getMessage());
            }
        }
    }

    /**
     * Records the keys in the shared set first, then re-reads the file under the lock and rewrites
     * it without the matching items. Items added by other writers since the batch was read are
     * kept.
     */
    public static void removeAcknowledgedMutations(File queueFile, Set<String> acknowledgedKeys) {
        if (acknowledgedKeys == null || acknowledgedKeys.isEmpty()) return;
        synchronized (QUEUE_LOCK) {
            // Cache acknowledged keys so later saves and merges drop them
            if (RECENTLY_ACKNOWLEDGED_KEYS.size() > 2000) {
                RECENTLY_ACKNOWLEDGED_KEYS.clear();
            }
            RECENTLY_ACKNOWLEDGED_KEYS.addAll(acknowledgedKeys);

            JSONArray current = readQueueFromFile(queueFile);
            // The keys stay recorded even when the file cannot be read, so later saves still drop
            // those items.
            if (current == null) {
                Log.e(TAG, "Cannot remove acknowledged mutations: queue file unreadable.");
                return;
            }

            JSONArray updated = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item != null) {
                    String ikey = item.optString("idempotency_key", "");
                    String opId = item.optString("op_id", "");
                    
                    // Check if this item's idempotency key OR op_id, or for an item with
                    // neither, its content, was acknowledged
                    boolean matches = acknowledgedKeys.contains(ikey) || acknowledgedKeys.contains(opId)
                        || (ikey.isEmpty() && opId.isEmpty() && acknowledgedKeys.contains(item.toString()));
                    if (!matches) {
                        updated.put(item);
                    }
                }
            }

            // Write the safely updated queue back using our atomic save routine
            saveQueueToFile(queueFile, updated);
            // The logged count is the number of keys, which can be twice the number of removed
            // items because one item contributes both its idempotency key and its op id.
            Log.i(TAG, "Selective acknowledgement completed. Removed " + acknowledgedKeys.size() + " key(s). Remaining on disk: " + updated.length());
        }
    }

    /**
     * Adds or replaces items keyed by op id, then by idempotency key. An incoming item with the
     * same key overwrites the stored one in its existing position, because LinkedHashMap keeps the
     * first insertion order when a key is replaced.
     */
    public static void mergeAndSaveQueue(File file, JSONArray incoming) {
        if (incoming == null) return;
        synchronized (QUEUE_LOCK) {
            // Read current queue
            JSONArray current = readQueueFromFile(file);
            // An unreadable queue is merged as if empty, so the saved result then holds only the
            // incoming items.
            if (current == null) current = new JSONArray();

            // Use LinkedHashMap to keep chronological order while merging
            Map<String, JSONObject> map = new LinkedHashMap<>();
            
            // First add current items
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                if (item != null) {
                    // A stored item with neither key gets its array index as its map key, for
                    // example "3" for the fourth entry.
                    String key = item.optString("op_id", item.optString("idempotency_key", String.valueOf(i)));
                    map.put(key, item);
                }
            }

            // Then merge in incoming items (overwrite if same op_id, or append)
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject item = incoming.optJSONObject(i);
                if (item != null) {
                    // Filter out if it's already acknowledged (anti-sync loop)
                    String ikey = item.optString("idempotency_key", "");
                    String opId = item.optString("op_id", "");
                    // Incoming items that were already acknowledged are skipped, and
                    // saveQueueToFile repeats this check on the whole merged array.
                    if ((!ikey.isEmpty() && RECENTLY_ACKNOWLEDGED_KEYS.contains(ikey)) ||
                        (!opId.isEmpty() && RECENTLY_ACKNOWLEDGED_KEYS.contains(opId))) {
                        continue; 
                    }
                    
                    // A keyless incoming item uses the current map size as its key. For example,
                    // with three stored entries keyed o1, o2 and o3, a keyless item gets "3" and
                    // is appended.
                    String key = !opId.isEmpty() ? opId : (!ikey.isEmpty() ? ikey : String.valueOf(map.size()));
                    map.put(key, item);
                }
            }

            // Convert Map values to JSONArray
            JSONArray mergedArray = new JSONArray();
            for (JSONObject item : map.values()) {
                mergedArray.put(item);
            }

            // Write to disk
            saveQueueToFile(file, mergedArray);
        }
    }

    /**
     * Lines are joined without their terminators. JSON written by this class is a single line and
     * JSON allows line breaks only as whitespace, so parsing is unaffected. Returns null on any
     * read error.
     */
    private static String readFileToString(File file) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Plain overwrite without the temp-and-rename step, used for the .bak, quarantine and corrupt
     * copies and for restoring the main file from .bak. Errors are logged and swallowed.
     */
    private static void saveRawStringToFile(File file, String content) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
        } catch (Exception e) {
            Log.e(TAG, "Error saving raw string to file: " + e.getMessage());
        }
    }
}
