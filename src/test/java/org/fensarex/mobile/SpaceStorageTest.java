/*
 * Integration tests against a local SpaceServer kept in a temporary folder. connect() stores a
 * freshly issued key and quota as the app's connection. Tests then work through the document
 * picker commands, the share intent, or DocumentTransfers' staged queue and its WorkManager drain.
 * Document ids take forms such as docs:root and ro:file:ID, where the prefix names the space. The
 * tests check root flags, refusals that depend on permissions or space, the device quota,
 * supersession of drafts and retries that must not upload twice.
 */
package org.fensarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.fensarex.stubs.SpaceServer;
import org.fensarex.stubs.Start;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpaceStorageTest {
    /**
     * Each test gets its own folder, so server data never carries over.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private SpaceServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        server = new SpaceServer(folder.newFolder("space"));
        // Port 0 asks for any free port; the port actually bound is used in every connection URL.
        port = server.start(0);
        Start.startProcess();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores the URL, key and quota under "connection" in the "fensarex" preferences. commit()
     * writes synchronously, so a CollectiveStorage created right after reads the new value.
     */
    private String connect(String space, String permissions, String mode, long quotaBytes) throws Exception {
        String key = server.issueKey("cfs1", space, permissions, mode);
        context.getSharedPreferences("fensarex", Context.MODE_PRIVATE).edit().putString("connection", new JSONObject()
            .put("url", "http://127.0.0.1:" + port).put("token", key).put("quotaBytes", quotaBytes).toString()).commit();
        return key;
    }

    /**
     * Exceptions become "error: message" strings, so refusal tests can match text with contains.
     */
    private String picker(String json) throws Exception {
        try {
            return Start.host(null, new JSONObject(json));
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    private JSONArray files(String space) throws Exception {
        // Also confirms that the stored connection points at the expected space before listing its
        // root.
        assertTrue(new CollectiveStorage(context).spaceId.equals(space));
        return CollectiveStorage.listFolder(new CollectiveStorage(context), "").getJSONArray("files");
    }

    /**
     * Stages a draft for the given remote id and revision, writes its text and marks it ready. The
     * metadata read-modify-write holds DocumentTransfers.stateLock so other holders of that lock
     * see it as one step.
     */
    private File stage(CollectiveStorage storage, String remoteId, String revision, String text) throws Exception {
        File content = DocumentTransfers.stageDocument(context, storage, "draft.txt", "", remoteId, revision);
        Files.write(content.toPath(), text.getBytes("UTF-8"));
        synchronized (DocumentTransfers.stateLock) {
            // A nanoTime order makes a later-staged draft sort after an earlier one.
            JSONObject metadata = DocumentTransfers.readMetadata(content).put("state", "ready").put("order", System.nanoTime());
            DocumentTransfers.writeMetadata(content, metadata);
        }
        return content;
    }

    @Test
    public void pickerListsCreatesWritesReadsAndDeletesInAnIndexedSpace() throws Exception {
        connect("docs", "read+create+update+delete", "indexed", 1 << 20);
        // 17 is DocumentsContract's FLAG_SUPPORTS_CREATE (1) plus FLAG_SUPPORTS_IS_CHILD (16); the
        // read-only space below shows 16 alone.
        assertTrue(picker("{host:roots}").contains("\"flags\":17"));
        String reports = picker("{host:create,parent:'docs:root',mime:'vnd.android.document/directory',name:'Reports'}");
        // The slash is replaced with an underscore, so the file is created directly in Reports as
        // a_b.txt.
        String file = picker("{host:create,parent:'" + reports + "',name:'a/b.txt'}");
        assertTrue(picker("{host:children,id:'" + reports + "'}").contains("\"_display_name\":\"a_b.txt\""));
        picker("{host:write,id:'" + file + "',mode:w,text:'hello world'}");
        // Mode w truncated first; rw writes over the start without truncating, so "HELLO" replaces
        // the first five bytes, giving "HELLO world".
        picker("{host:write,id:'" + file + "',mode:rw,text:HELLO}");
        assertEquals("HELLO world", picker("{host:read,id:'" + file + "'}"));
        assertEquals("child true", picker("{host:isChild,parent:'" + reports + "',id:'" + file + "'}"));
        // The root refuses deletion, while the file and then its folder delete, leaving the root
        // empty.
        assertTrue(picker("{host:delete,id:'docs:root'}").contains("The space root cannot be deleted"));
        assertEquals("deleted true", picker("{host:delete,id:'" + file + "'}"));
        assertEquals("deleted true", picker("{host:delete,id:'" + reports + "'}"));
        assertEquals("[]", picker("{host:children,id:'docs:root'}"));
    }

    @Test
    public void readOnlySpaceRefusesWritingAndIdsOfOtherSpaces() throws Exception {
        connect("ro", "read", "indexed", 1 << 20);
        // A second key with create access uploads a file, so the read-only space holds something
        // to address.
        String writer = server.issueKey("cfs1", "ro", "read+create", "indexed");
        JSONObject file = new CollectiveStorage(context, new JSONObject().put("url", "http://127.0.0.1:" + port).put("token", writer))
            .uploadDocument(null, "a.txt", "", "");
        assertTrue(picker("{host:roots}").contains("\"flags\":16"));
        // Creating needs both create and update access; this connection has read only.
        assertTrue(picker("{host:create,parent:'ro:root',name:'b.txt'}").contains("requires create and update access"));
        assertTrue(picker("{host:write,id:'ro:file:" + file.getString("id") + "',mode:w,text:x}").contains("This space is read-only"));
        // A file id prefixed with another space is refused even though the file exists.
        assertTrue(picker("{host:read,id:'other:file:" + file.getString("id") + "'}").contains("Select the original FensaRex space"));
        assertTrue(picker("{host:delete,id:'ro:file:" + file.getString("id") + "'}").contains("does not allow deleting"));
    }

    @Test
    public void sharedFilesFromAnotherAppEndInTheSpaceWithNoTransferLeft() throws Exception {
        connect("notes", "read+create", "path", 1 << 20);
        Intent share = Start.share(new JSONObject("{files:{'a.txt':'one','b.txt':'two'}}"));
        // A third item points at the app's own documents authority; only the two sender files are
        // saved and counted.
        share.getClipData().addItem(new android.content.ClipData.Item(Uri.parse("content://org.fensarex.mobile.documents/x")));
        Start.launch(share);
        Start.settle();
        assertTrue(ShadowToast.showedToast("Saving 2 files to FensaRex…"));
        assertTrue(ShadowToast.showedToast("Saved b.txt to FensaRex"));
        assertEquals(2, files("notes").length());
        assertEquals(0, DocumentTransfers.transfersDir(context).list().length);
    }

    @Test
    public void attachmentOverTheDeviceQuotaIsNotSaved() throws Exception {
        connect("notes", "read+create", "path", 1 << 20);
        Start.launch(Start.share(new JSONObject().put("action", "SEND")
            .put("files", new JSONObject().put("big.bin", new String(new char[(1 << 20) + 1]).replace('\0', 'x')))));
        Start.settle();
        assertTrue(ShadowToast.showedToast("Could not save attachment: The attachment exceeds this device's storage limit"));
        assertEquals(0, DocumentTransfers.transfersDir(context).list().length);
        assertEquals(0, files("notes").length());
    }

    @Test
    public void workManagerDrainsTheQueueAndANewerDraftSupersedesOlderOnes() throws Exception {
        connect("docs", "read+create+update", "indexed", 1 << 20);
        CollectiveStorage storage = new CollectiveStorage(context);
        JSONObject file = storage.uploadDocument(null, "draft.txt", "", "");
        // Two drafts of the same file, both based on revision 1; "newer" is staged last.
        stage(storage, file.getString("id"), "1", "older");
        stage(storage, file.getString("id"), "1", "newer");
        DocumentTransfers.scheduleDrain(context);
        WorkManager work = WorkManager.getInstance(context);
        // Polls at most 200 times, 50 ms apart (about 10 seconds), until the unique work finishes.
        for (int i = 0; i < 200 && !work.getWorkInfosForUniqueWork("fensarex-document-transfers").get().get(0).getState().isFinished(); i++) {
            Start.idle();
            Thread.sleep(50);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosForUniqueWork("fensarex-document-transfers").get().get(0).getState());
        DocumentTransfers.executor.submit(() -> {}).get(30, TimeUnit.SECONDS);
        JSONObject stored = CollectiveStorage.fetchFile(storage, file.getString("id"));
        // Revision 1 became 2, a single update, and the size is the 5-byte draft's.
        assertEquals("2", stored.getString("revision"));
        assertEquals(5, stored.getInt("size"));
        assertEquals(0, DocumentTransfers.transfersDir(context).list().length);
    }

    @Test
    public void failedUploadIsKeptWithItsErrorAndARetryDoesNotUploadTwice() throws Exception {
        // The canonical mode needs two durable copies, which this server has only after replicas
        // are copied below.
        String key = connect("docs", "read+create", "indexed+canonical", 1 << 20);
        CollectiveStorage storage = new CollectiveStorage(context);
        File content = stage(storage, "", "", "text");
        // A folder that does not exist makes the upload fail; the item stays pending and its
        // metadata keeps the error.
        DocumentTransfers.writeMetadata(content, DocumentTransfers.readMetadata(content).put("folder", "missing"));
        assertFalse(DocumentTransfers.INSTANCE.drainQueue(context));
        assertEquals(1, DocumentTransfers.status(context).getInt("pending"));
        assertEquals("No folder missing", DocumentTransfers.status(context).getString("error"));
        // Back to the root folder, so the next failure is the canonical-copy one.
        DocumentTransfers.writeMetadata(content, DocumentTransfers.readMetadata(content).put("folder", ""));
        // The same request id arrived before through a key that keeps a single copy.
        String requestId = new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256")
            .digest(content.getParentFile().getName().getBytes("UTF-8"))).toString(16);
        String single = server.issueKey("cfs1", "docs", "read+create", "indexed");
        // The id is the SHA-256 hex of the staged item's folder name, left-padded to 64 digits
        // because BigInteger.toString(16) drops leading zeros.
        new CollectiveStorage(context, new JSONObject().put("url", "http://127.0.0.1:" + port).put("token", single))
            .uploadDocument(content, "draft.txt", "", String.format("%64s", requestId).replace(' ', '0'));
        // The retry finds that earlier single-copy upload, so it fails on the copy count rather
        // than uploading again.
        assertFalse(DocumentTransfers.INSTANCE.drainQueue(context));
        assertEquals("The canonical save requires two independent durable storage copies",
            DocumentTransfers.status(context).getString("error"));
        String id = files("docs").getJSONObject(0).getString("id");
        File replicas = new File(folder.getRoot(), "space/spaces/docs/replicas");
        replicas.mkdirs();
        // Copying the blob into replicas gives the second copy. The next drain then succeeds, and
        // the file count stays 1.
        Files.copy(new File(folder.getRoot(), "space/spaces/docs/blobs/" + id).toPath(), new File(replicas, id).toPath());
        assertTrue(DocumentTransfers.INSTANCE.drainQueue(context));
        assertEquals(1, files("docs").length());
        assertEquals(0, DocumentTransfers.transfersDir(context).list().length);
    }
}
