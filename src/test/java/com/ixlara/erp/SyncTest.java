/*
 * Covers the offline sync path from end to end. The launched app's AndroidBridge queues records
 * and schedules work. KccSyncWorker's static file methods merge, read, save and prune the queue
 * file in the app's files directory. The worker itself runs under a synchronous test WorkManager.
 * The sync helper schedules the one-time sync, marks its constraints met so it runs on the spot,
 * and returns its WorkInfo afterwards. Tests that need a server start SyncServer on the port of
 * kcc.sync.url, with or without a token, and stopServer frees that port after each test. Tests
 * that start no server see the connection fail.
 */
package com.ixlara.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SyncServer;

/**
 * Jobs 8 to 15: the offline queue through the launched app's AndroidBridge, KccSyncWorker run by
 * WorkManager against the sync server stand-in at kcc.sync.url, the queue file's rules and the
 * scheduling. Acknowledged keys live on in the process, so each test uses keys of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Read from the kcc.sync.url system property. startServer and the direct POST need it set and
     * carrying a port.
     */
    private static final String URL = System.getProperty("kcc.sync.url");

    private Context context;
    private SharedPreferences prefs;
    private File queueFile;
    private HttpServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("kcc_prefs", Context.MODE_PRIVATE);
        // The same file the worker and the bridge read and write, so tests can seed it directly or
        // check what a sync left in it.
        queueFile = new File(context.getFilesDir(), KccSyncWorker.QUEUE_FILE);
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void stopServer() {
        // JUnit makes a new test instance each time, so server is null in tests that never started
        // one. stop(0) frees the port for the next test's server.
        if (server != null) server.stop(0);
    }

    private void startServer(String token) throws Exception {
        // A null token makes the server accept every request, whatever its Authorization header.
        server = SyncServer.start(URI.create(URL).getPort(), token);
    }

    /**
     * Builds records that are unique per prefix. records("dup", 2), for example, gives op_id dup0
     * with key dup-key-0 and op_id dup1 with key dup-key-1, and each has state {"n": i}.
     */
    private static JSONArray records(String prefix, int count) throws Exception {
        JSONArray records = new JSONArray();
        for (int i = 0; i < count; i++) {
            records.put(new JSONObject().put("op_id", prefix + i).put("idempotency_key", prefix + "-key-" + i)
                .put("state", new JSONObject().put("n", i)));
        }
        return records;
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    private WorkInfo workById(UUID id) throws Exception {
        return WorkManager.getInstance(context).getWorkInfoById(id).get();
    }

    /** Schedules the one-time sync and lets WorkManager run it, as it does once a network is up. */
    private WorkInfo sync() throws Exception {
        // Scheduled with the KEEP policy, so get(0) is the single pending request.
        // setAllConstraintsMet runs it synchronously. The WorkInfo fetched afterwards is ENQUEUED
        // when the worker asked for a retry.
        KccSyncScheduler.scheduleOneTimeSync(context);
        UUID id = work(KccSyncScheduler.ONE_TIME_WORK_NAME).get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        return workById(id);
    }

    /**
     * Counts the entries readQueueFromFile accepts; entries it puts aside are not counted.
     */
    private int queued() {
        return KccSyncWorker.readQueueFromFile(queueFile).length();
    }

    @Test
    public void bridgeQueuesRecordsReadsThemBackAndSchedulesASync() throws Exception {
        Object bridge = Start.bridgeOf(Start.launch().get());
        assertEquals("[]", Start.call(bridge, "getNativeOfflineQueue"));

        // An empty array schedules nothing, so the sync depends on there being records.
        Start.call(bridge, "syncOfflineQueue", "[]");
        assertTrue(work(KccSyncScheduler.ONE_TIME_WORK_NAME).isEmpty());

        Start.call(bridge, "syncOfflineQueue", records("bridge", 2).toString());
        JSONArray queue = new JSONArray((String) Start.call(bridge, "getNativeOfflineQueue"));
        // Record order is kept: the second record sent is at index 1.
        assertEquals("bridge1", queue.getJSONObject(1).getString("op_id"));
        assertEquals(WorkInfo.State.ENQUEUED, work(KccSyncScheduler.ONE_TIME_WORK_NAME).get(0).getState());
    }

    @Test
    public void tokenIsStoredAndSchedulesASyncOnlyWhenRecordsWait() throws Exception {
        Object bridge = Start.bridgeOf(Start.launch().get());
        prefs.edit().putBoolean("auth_required", true).commit();

        Start.call(bridge, "setAuthToken", "token-1");
        assertEquals("token-1", prefs.getString("auth_token", null));
        assertFalse(prefs.getBoolean("auth_required", true));
        // With an empty queue, a stored token alone schedules no sync.
        assertTrue(work(KccSyncScheduler.ONE_TIME_WORK_NAME).isEmpty());

        KccSyncWorker.mergeAndSaveQueue(queueFile, records("token", 1));
        Start.call(bridge, "setAuthToken", "token-2");
        assertEquals(WorkInfo.State.ENQUEUED, work(KccSyncScheduler.ONE_TIME_WORK_NAME).get(0).getState());
    }

    @Test
    public void syncNowSchedulesASyncAndStatusReportsTheQueueAndToken() throws Exception {
        Object bridge = Start.bridgeOf(Start.launch().get());
        // triggerImmediateSync schedules even though the queue is empty at this point.
        Start.call(bridge, "triggerImmediateSync");
        assertEquals(WorkInfo.State.ENQUEUED, work(KccSyncScheduler.ONE_TIME_WORK_NAME).get(0).getState());

        KccSyncWorker.mergeAndSaveQueue(queueFile, records("status", 3));
        prefs.edit().putString("auth_token", "t").putBoolean("auth_required", true).commit();
        JSONObject status = new JSONObject((String) Start.call(bridge, "getSyncDiagnosticStatus"));
        assertEquals(3, status.getInt("pending_count"));
        assertTrue(status.getBoolean("auth_required"));
        assertTrue(status.getBoolean("has_auth_token"));
        // The version string is fixed, so this assertion has to change whenever the app's version
        // does.
        assertEquals("2.8.2 (Build 13)", status.getString("app_version"));
        assertTrue(status.getLong("timestamp") > 0);
    }

    @Test
    public void syncSendsTheQueueAndPrunesAcceptedAndDuplicateRecords() throws Exception {
        startServer("secret");
        prefs.edit().putString("auth_token", "secret").commit();
        // The server has already taken dup-key-1.
        HttpURLConnection earlier = (HttpURLConnection) new URL(URL).openConnection();
        earlier.setDoOutput(true);
        earlier.setRequestProperty("Authorization", "Bearer secret");
        try (OutputStream out = earlier.getOutputStream()) {
            out.write("{\"idempotency_key\":\"dup-key-1\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, earlier.getResponseCode());

        // The last record has only a state.
        KccSyncWorker.mergeAndSaveQueue(queueFile, records("dup", 2).put(new JSONObject().put("state", new JSONObject())));
        // Both kinds of answer, and the record that has only a state, leave the queue, so nothing
        // remains.
        assertEquals(WorkInfo.State.SUCCEEDED, sync().getState());
        assertEquals(0, queued());
    }

    @Test
    public void rejectedTokenSetsAuthRequiredFailsAndKeepsTheQueue() throws Exception {
        startServer("secret");
        // A token the server does not expect gets a 401. The worker then fails without a retry,
        // sets auth_required and leaves both records queued.
        prefs.edit().putString("auth_token", "stale").putBoolean("auth_required", false).commit();
        KccSyncWorker.mergeAndSaveQueue(queueFile, records("auth", 2));

        assertEquals(WorkInfo.State.FAILED, sync().getState());
        assertTrue(prefs.getBoolean("auth_required", false));
        assertEquals(2, queued());
    }

    @Test
    public void unreachableServerRetriesAndKeepsTheQueue() throws Exception {
        KccSyncWorker.mergeAndSaveQueue(queueFile, records("offline", 1));

        // No server is started, so the connection fails. The worker asks for a retry, so the work
        // is ENQUEUED again after one attempt and the record stays.
        WorkInfo info = sync();
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertEquals(1, queued());
    }

    @Test
    public void syncSendsBatchesOfTenAndHandsTheRestToAFollowUpAfterTwentyBatches() throws Exception {
        startServer(null);
        // With batches of ten and a limit of twenty batches, one run sends 20 × 10 = 200 records,
        // leaving 201 − 200 = 1.
        KccSyncWorker.mergeAndSaveQueue(queueFile, records("bulk", 201));

        sync();
        assertEquals(1, queued());
        // The sync that ran was replaced by a follow-up that has not run yet.
        List<WorkInfo> oneTime = work(KccSyncScheduler.ONE_TIME_WORK_NAME);
        assertEquals(1, oneTime.size());
        assertEquals(WorkInfo.State.ENQUEUED, oneTime.get(0).getState());
        // Zero attempts shows this entry is a new request that replaced the one that ran, not that
        // request waiting for a retry.
        assertEquals(0, oneTime.get(0).getRunAttemptCount());
    }

    @Test
    public void unreadableQueueFailsWithoutWipingTheFile() throws Exception {
        // Truncated JSON with no backup to recover from. The worker fails, and the file's bytes
        // stay exactly as written.
        Files.write(queueFile.toPath(), "[{\"op_id\": broken".getBytes(StandardCharsets.UTF_8));

        assertEquals(WorkInfo.State.FAILED, sync().getState());
        assertEquals("[{\"op_id\": broken", new String(Files.readAllBytes(queueFile.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void malformedEntriesGoToAQuarantineFile() throws Exception {
        // Of three entries only the object with an op_id is kept. The object without a key and the
        // bare number 5 go together into one quarantine file.
        Files.write(queueFile.toPath(), "[{\"op_id\":\"good\"},{\"note\":\"no key\"},5]".getBytes(StandardCharsets.UTF_8));

        JSONArray queue = KccSyncWorker.readQueueFromFile(queueFile);
        assertEquals(1, queue.length());
        File[] quarantine = context.getFilesDir().listFiles((dir, name) -> name.startsWith("kcc_offline_queue_quarantine_"));
        assertEquals(1, quarantine.length);
        assertEquals(2, new JSONArray(new String(Files.readAllBytes(quarantine[0].toPath()), StandardCharsets.UTF_8)).length());
    }

    @Test
    public void corruptFileIsCopiedAsideAndRecoveredFromTheBackup() throws Exception {
        // Saving through saveQueueToFile first makes it possible to recover the two records after
        // the main file is overwritten with truncated JSON.
        KccSyncWorker.saveQueueToFile(queueFile, records("bak", 2));
        Files.write(queueFile.toPath(), "[{\"op_id\":".getBytes(StandardCharsets.UTF_8));

        JSONArray queue = KccSyncWorker.readQueueFromFile(queueFile);
        assertEquals("bak1", queue.getJSONObject(1).getString("op_id"));
        // Reading restores the main file from the backup and keeps the broken text in a file with
        // the ".corrupt_" name prefix.
        assertEquals(2, new JSONArray(new String(Files.readAllBytes(queueFile.toPath()), StandardCharsets.UTF_8)).length());
        File[] corrupt = context.getFilesDir().listFiles((dir, name) -> name.startsWith("kcc_offline_queue.json.corrupt_"));
        assertEquals("[{\"op_id\":", new String(Files.readAllBytes(corrupt[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void mergeReplacesASameOpIdInPlaceAndNeverBringsBackAnAcknowledgedKey() throws Exception {
        KccSyncWorker.mergeAndSaveQueue(queueFile, records("merge", 3));
        // The update has an op_id but no key. It replaces merge0's entry at the same index rather
        // than being appended, so the length stays 3.
        JSONObject update = new JSONObject().put("op_id", "merge0").put("state", new JSONObject().put("n", 99));
        KccSyncWorker.mergeAndSaveQueue(queueFile, new JSONArray().put(update));
        JSONArray queue = KccSyncWorker.readQueueFromFile(queueFile);
        assertEquals(3, queue.length());
        assertEquals(99, queue.getJSONObject(0).getJSONObject("state").getInt("n"));

        // Once merge-key-1 is acknowledged, neither merging nor saving all three records again
        // brings it back, leaving merge0 and merge2.
        KccSyncWorker.removeAcknowledgedMutations(queueFile, Collections.singleton("merge-key-1"));
        KccSyncWorker.mergeAndSaveQueue(queueFile, records("merge", 3));
        KccSyncWorker.saveQueueToFile(queueFile, records("merge", 3));
        queue = KccSyncWorker.readQueueFromFile(queueFile);
        assertEquals(2, queue.length());
        assertEquals("merge2", queue.getJSONObject(1).getString("op_id"));
    }

    @Test
    public void syncsAreUniqueNetworkWorkAndReplaceSwapsAPendingOneTimeSync() throws Exception {
        KccSyncScheduler.schedulePeriodicSync(context);
        // Under KEEP, a second periodic registration leaves the first one in place, so there is
        // one entry.
        KccSyncScheduler.schedulePeriodicSync(context);
        List<WorkInfo> periodic = work(KccSyncScheduler.PERIODIC_WORK_NAME);
        assertEquals(1, periodic.size());
        assertEquals(NetworkType.CONNECTED, periodic.get(0).getConstraints().getRequiredNetworkType());

        KccSyncScheduler.scheduleOneTimeSync(context);
        KccSyncScheduler.scheduleOneTimeSync(context);
        List<WorkInfo> oneTime = work(KccSyncScheduler.ONE_TIME_WORK_NAME);
        assertEquals(1, oneTime.size());
        assertEquals(NetworkType.CONNECTED, oneTime.get(0).getConstraints().getRequiredNetworkType());

        // REPLACE drops the pending request; its id is expected to be gone, and a new ENQUEUED
        // request takes its place.
        KccSyncScheduler.scheduleOneTimeSync(context, ExistingWorkPolicy.REPLACE);
        assertNull(workById(oneTime.get(0).getId()));
        assertEquals(WorkInfo.State.ENQUEUED, work(KccSyncScheduler.ONE_TIME_WORK_NAME).get(0).getState());
    }
}
