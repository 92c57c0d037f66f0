/*
 * Tests AppUpdates.checkForUpdate against a local SpaceServer holding a published release on
 * branch main. Setup connects with a read key and reports that the device allows installs. check()
 * publishes a release with JSON overrides (commit, versionCode, signer, package, apkVersion,
 * dirty) and returns the status message or the refusal. The first test follows a verified APK
 * through PackageInstaller outcomes; the second walks each refusal in turn.
 */
package org.fensarex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.fensarex.stubs.SpaceServer;
import org.fensarex.stubs.Start;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private SpaceServer server;
    private JSONObject connection;
    private File data;

    @Before
    public void startServer() throws Exception {
        data = folder.newFolder("space");
        server = new SpaceServer(data);
        // start(0) binds any free port, and the connection URL is built from the one returned.
        connection = new JSONObject().put("url", "http://127.0.0.1:" + server.start(0))
            .put("token", server.issueKey("cfs1", "docs", "read", "indexed")).put("branch", "main");
        Start.startProcess();
        // The device reports that it may install packages; the refusal test turns this off later.
        Start.host(null, new JSONObject("{host:device,installs:true}"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Publishes a release, runs the check and returns the update status, or the check's refusal. */
    private String check(String release) throws Exception {
        JSONObject command = new JSONObject(release).put("host", "release").put("data", data.getPath());
        // A default versionCode is used unless the release sets one; 1795097428 below is one less
        // than it.
        if (!command.has("versionCode")) command.put("versionCode", 1795097429L);
        Start.host(null, command);
        try {
            AppUpdates.INSTANCE.checkForUpdate(context, connection);
            return AppUpdates.INSTANCE.getStatusJson(context).getString("message");
        } catch (Exception refused) {
            return refused.getMessage();
        }
    }

    /**
     * Forty repeated digits give a distinct full-length commit per case.
     */
    private static String commit(char digit) {
        return new String(new char[40]).replace('\0', digit);
    }

    @Test
    public void verifiedApkReachesTheInstallerAndItsOutcomeIsRecorded() throws Exception {
        // The APK is cached under files/updates/<commit>.apk and must match the published app.apk
        // byte for byte.
        assertEquals("Installing verified Android update", check("{commit:'" + commit('1') + "'}"));
        File apk = new File(context.getFilesDir(), "updates/" + commit('1') + ".apk");
        assertArrayEquals(Files.readAllBytes(new File(data, "release/main/app.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // Status 1 is PackageInstaller.STATUS_FAILURE; its message is recorded as a deferral.
        Start.host(null, new JSONObject("{host:installer,status:1,message:'storage full'}"));
        assertEquals("Android update deferred: storage full", AppUpdates.INSTANCE.getStatusJson(context).getString("message"));
        MainActivity activity = Start.launch(null).get();
        // Status -1, STATUS_PENDING_USER_ACTION, starts the confirm intent from the launched
        // activity.
        Start.host(null, new JSONObject("{host:installer,status:-1,confirm:'android.content.pm.action.CONFIRM_INSTALL'}"));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(activity).getNextStartedActivity().getAction());
        // Status 0, STATUS_SUCCESS, records the install and deletes the cached APK.
        Start.host(null, new JSONObject("{host:installer,status:0}"));
        assertEquals("Android update installed", AppUpdates.INSTANCE.getStatusJson(context).getString("message"));
        assertFalse(apk.exists());
    }

    @Test
    public void releaseChecksRefuseWhatDoesNotMatch() throws Exception {
        // The installed commit is read from the app's build asset, with a path relative to the
        // module directory.
        String installed = new JSONObject(new String(Files.readAllBytes(
            new File("src/main/assets/cfs-build.json").toPath()), "UTF-8")).getString("commit");
        // A commit that is not 40 hex digits fails the provenance check first.
        assertEquals("Invalid update provenance", check("{commit:'abc'}"));
        assertEquals("Installed build is newer; waiting for a newer signed APK on main", check("{commit:'" + commit('2') + "',versionCode:1795097428}"));
        // The same commit as the installed build counts as current; its first 12 characters are
        // shown.
        assertEquals("Current on main · " + installed.substring(0, 12), check("{commit:'" + installed + "',versionCode:1}"));
        assertEquals("APK signing identity mismatch", check("{commit:'" + commit('3') + "',signer:'someone-else'}"));
        assertEquals("APK package or version mismatch", check("{commit:'" + commit('4') + "',package:'org.example.other'}"));
        assertEquals("APK package or version mismatch", check("{commit:'" + commit('5') + "',apkVersion:1795097430}"));
        assertEquals("APK build provenance mismatch", check("{commit:'" + commit('6') + "',dirty:true}"));
        // Three junk bytes are cached for commit 7 and installs are then disallowed. After the
        // refusal the cache holds the real APK, so the bad bytes were replaced before the install
        // permission was checked.
        File cached = new File(context.getFilesDir(), "updates/" + commit('7') + ".apk");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        Start.host(null, new JSONObject("{host:device,installs:false}"));
        assertEquals("Allow FensaRex app updates in Android settings, then check again", check("{commit:'" + commit('7') + "'}"));
        assertArrayEquals(Files.readAllBytes(new File(data, "release/main/app.apk").toPath()), Files.readAllBytes(cached.toPath()));
        // With a cfs2 token the check needs a discovered peer; with none it waits. After discover
        // lists a dead port and the server, it gets through to the install refusal.
        connection.put("token", "cfs2.docs.read.indexed.0");
        org.fensarex.stubs.ShadowNode.peers.clear();
        assertEquals("Waiting for a reachable update peer", check("{commit:'" + commit('8') + "'}"));
        Node.discover("[\"http://127.0.0.1:1\",\"" + connection.getString("url") + "\"]");
        assertEquals("Allow FensaRex app updates in Android settings, then check again", check("{commit:'" + commit('8') + "'}"));
    }
}
