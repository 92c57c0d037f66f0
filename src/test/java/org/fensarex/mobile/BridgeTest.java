/*
 * Robolectric tests that drive MainActivity through the JSON bridge. call wraps a method and its
 * payload into a request with id 7, sends it with Start.post and checks that the reply echoes the
 * id. The tests cover the state reply, configure validation, sync gating on Wi-Fi, charging and
 * network, the WorkManager participation worker, and download queueing. ShadowNode records the
 * node's sync count and pause state, and Start.host feeds in device conditions.
 */
package org.fensarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import androidx.work.WorkManager;

import org.fensarex.stubs.ShadowNode;

import org.fensarex.stubs.Start;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static JSONObject call(MainActivity activity, String method, String payload) throws Exception {
        // The payload is inserted unescaped, so it must already be JSON text that the bridge can
        // parse.
        String line = "{\"id\":7,\"method\":\"" + method + "\",\"payload\":" + payload + "}";
        JSONObject reply = new JSONObject(Start.post(activity, line, 30_000));
        // A reply carrying any other id would belong to a different request.
        assertEquals(7, reply.getInt("id"));
        return reply;
    }

    @Test
    public void launchedActivityAnswersStateThroughItsListener() throws Exception {
        MainActivity activity = Start.launch(null).get();
        JSONObject state = call(activity, "state", "{}").getJSONObject("result");
        assertEquals(1795097428, state.getInt("versionCode"));
        assertEquals("main", state.getJSONObject("configuration").getString("branch"));
        // The state reply must expose neither the access key nor a node capability.
        assertFalse(state.getJSONObject("configuration").has("token"));
        assertFalse(state.has("capability"));
        assertEquals(0, state.getJSONObject("documents").getInt("pending"));
        // An unknown method answers with an error field instead of throwing.
        assertEquals("Unknown native request", call(activity, "nope", "{}").getString("error"));
    }

    /**
     * This key has five dot-separated parts, so CollectiveStorage reads it as space "docs" with
     * the read permission and the indexed mode.
     */
    private static final String KEY = "cfs1.docs.read.indexed.0123456789abcdef0123456789abcdef";

    @Test
    public void configureRefusesBadInputWithItsMessagesAndSavesGoodInput() throws Exception {
        MainActivity activity = Start.launch(null).get();
        // Each pair holds a payload and the exact error it must produce; quotaBytes 1048575 is one
        // byte under 1048576, just below the lower bound.
        String[][] refusals = {
            {"{url:'http://h/path',token:'k'}", "Enter a node HTTP(S) origin for a legacy key"},
            {"{url:'http://h',token:''}", "Enter an access key"},
            {"{url:'http://h',token:'k',quotaBytes:1048575}", "Storage quota must be between 1 MB and 64 GB"},
            {"{url:'http://h',token:'k',branch:'main..x'}", "Invalid update branch"},
            {"{url:'http://h',token:'k',wifiOnly:'false'}", "Invalid wifiOnly setting"},
        };
        for (String[] refusal : refusals) {
            assertEquals(refusal[1], call(activity, "configure", refusal[0]).getString("error"));
        }
        // The doubled trailing slash is stripped when saving, as the connection read back next
        // confirms.
        assertTrue(call(activity, "configure", "{url:'http://127.0.0.1:1//',token:'" + KEY + "'}").getJSONObject("result").getBoolean("ok"));
        JSONObject saved = call(activity, "connection", "{}").getJSONObject("result");
        assertEquals("http://127.0.0.1:1", saved.getString("url"));
        WorkManager work = WorkManager.getInstance(activity);
        // Saving a valid key queues exactly one item of unique work under each of the two names.
        assertEquals(1, work.getWorkInfosForUniqueWork("fensarex-participation").get().size());
        assertEquals(1, work.getWorkInfosForUniqueWork("fensarex-connect-sync").get().size());
    }

    @Test
    public void syncWaitsForWhatTheSettingsAskThenStartsAndSyncsTheNode() throws Exception {
        MainActivity activity = Start.launch(null).get();
        Context context = RuntimeEnvironment.getApplication();
        // Before any key is saved, syncNode refuses to run.
        assertEquals("Enter a private space key", Participation.syncNode(context, false).getString("message"));
        call(activity, "configure", "{url:'http://127.0.0.1:1',token:'" + KEY + "'}");
        // Once a key is saved, the Wi-Fi condition becomes the first gate.
        assertEquals("Waiting for Wi-Fi", Participation.syncNode(context, false).getString("message"));
        Start.host(null, new JSONObject("{host:device,wifi:true}"));
        // Each device change clears one gate and exposes the next, and the node stays paused while
        // any gate still holds.
        assertEquals("Waiting for charging", Participation.syncNode(context, false).getString("message"));
        assertTrue(ShadowNode.paused);
        Start.host(null, new JSONObject("{host:device,charging:true}"));
        int syncs = ShadowNode.syncs;
        assertEquals("Sync queued", call(activity, "sync", "{}").getJSONObject("result").getString("message"));
        // settle lets the queued sync run before the counts are compared.
        Start.settle();
        assertTrue(ShadowNode.syncs > syncs);
        // Switching participation off takes priority over the conditions that are now met.
        call(activity, "configure", "{participate:false}");
        assertEquals("Storage contribution paused", Participation.syncNode(context, false).getString("message"));
        assertTrue(ShadowNode.paused);
        JSONObject local = call(activity, "localConnection", "{}").getJSONObject("result");
        // The local key is returned through localConnection, but the node object in state carries
        // no capability.
        assertEquals(ShadowNode.capability, local.getString("local_key"));
        assertFalse(call(activity, "state", "{}").getJSONObject("result").getJSONObject("node").has("capability"));
        // Losing the network is reported even though Wi-Fi and charging were set earlier.
        Start.host(null, new JSONObject("{host:device,network:false}"));
        assertEquals("Waiting for a network", Participation.syncNode(context, false).getString("message"));
    }

    @Test
    public void workManagerRunsTheParticipationWorkerWhichPausesTheNodeAfterward() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Start.launch(null);
        MainActivity activity = controller.get();
        call(activity, "configure", "{url:'http://127.0.0.1:1',token:'" + KEY + "',autoUpdate:false}");
        // The resumed activity's first tick (after 1 s) has run: only the worker syncs the node until it is paused.
        while (activity.pollTask.getDelay(java.util.concurrent.TimeUnit.MILLISECONDS) <= 1000) Thread.sleep(10);
        int syncs = ShadowNode.syncs;
        Start.host(null, new JSONObject("{host:device,wifi:true,charging:true}"));
        Start.settle();
        assertTrue(ShadowNode.syncs > syncs);
        // The worker leaves the node paused when it finishes.
        assertTrue(ShadowNode.paused);
        assertTrue(activity.pollTask != null && !activity.pollTask.isCancelled());
        java.util.concurrent.ScheduledFuture<?> poll = activity.pollTask;
        // The node is resumed by hand so the pause checked afterward can only come from pausing
        // the activity.
        Node.pause(false);
        controller.pause();
        Start.settle();
        // Pausing the activity cancels the poll and sets the field to null.
        assertTrue(poll.isCancelled() && activity.pollTask == null);
        assertTrue(ShadowNode.paused);
    }

    @Test
    public void participationWorkerFailsWhenTheNodeCannotStartAndStillPausesIt() throws Exception {
        MainActivity activity = Start.launch(null).get();
        java.io.File root = new java.io.File(activity.getFilesDir(), "fensarex-node");
        kotlin.io.FilesKt.deleteRecursively(root);
        // An empty regular file now occupies the node directory's path, so the node cannot start.
        java.nio.file.Files.write(root.toPath(), new byte[0]);
        call(activity, "configure", "{url:'http://127.0.0.1:1',token:'" + KEY + "',autoUpdate:false}");
        Start.settle();
        // The node is unpaused first so that the final check proves the failed worker paused it
        // again.
        Node.pause(false);
        Start.host(null, new JSONObject("{host:device,wifi:true,charging:true}"));
        Start.settle();
        assertEquals(androidx.work.WorkInfo.State.FAILED,
            WorkManager.getInstance(activity).getWorkInfosForUniqueWork("fensarex-connect-sync").get().get(0).getState());
        assertTrue(ShadowNode.paused);
    }

    @Test
    public void downloadQueuesTheFileWithItsKeyOnlyForALowercaseUuid() throws Exception {
        MainActivity activity = Start.launch(null).get();
        call(activity, "configure", "{url:'http://127.0.0.1:1',token:'" + KEY + "'}");
        String id = "0d5e5c1b-0000-4000-8000-000000000000";
        // An uppercase UUID is refused, so ids must be lowercase.
        assertEquals("Invalid file ID", call(activity, "download", "{id:'" + id.toUpperCase() + "'}").getString("error"));
        // The payload's name reaches the bridge as a/b\c.txt, and only the part after the last
        // separator, c.txt, becomes the title.
        call(activity, "download", "{id:'" + id + "',name:'a/b\\\\c.txt'}");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String queued = Start.host(null, new JSONObject("{host:downloads}"));
        // Start.host returns JSON text with "/" written as "\/", so the expected URL is escaped
        // the same way.
        assertTrue(queued.contains("http:\\/\\/127.0.0.1:1\\/api\\/files\\/" + id + "\\/download"));
        // The access key travels with the queued download as an X-CFS-Token header.
        assertTrue(queued.contains("\"X-CFS-Token\":\"" + KEY + "\""));
        assertTrue(queued.contains("\"title\":\"c.txt\""));
        // Only the valid request reached DownloadManager; the refused uppercase id queued nothing.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
