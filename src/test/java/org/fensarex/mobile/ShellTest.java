/*
 * Drives MainActivity under Robolectric through the Start helpers. Page-side events are sent as
 * JSON commands, and each test checks the string they return or the call log kept by ShadowRust.
 * The tests cover when the WebView is built, IPC and eval forwarding, load routing, JavaScript
 * dialog results, permission and chooser answers, the reload after documents change, and inset
 * padding. Every page event goes through page(), which tags the command with host "page".
 */
package org.fensarex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.fensarex.stubs.ShadowRust;
import org.fensarex.stubs.Start;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The command strings use org.json's lenient syntax (unquoted keys, single quotes); host
     * "page" is added before the command is passed on.
     */
    private static String page(ActivityController<MainActivity> controller, String json) throws Exception {
        return Start.host(controller, new JSONObject(json).put("host", "page"));
    }

    @Test
    public void theWebViewIsBuiltOnceTheActivitysOwnOnCreateHasRun() throws Exception {
        // Starts true, so the assertion fails if the callback never ran.
        boolean[] builtInOnCreate = {true};
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // onActivityPostCreated runs after MainActivity.onCreate has returned, so webView seen
            // here tells whether onCreate built it.
            @Override public void onActivityPostCreated(Activity activity, Bundle state) {
                builtInOnCreate[0] = ((MainActivity) activity).webView != null;
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        MainActivity activity = Start.launch(null).get();
        // The WebView was still null right after onCreate, yet it exists and has loaded the app
        // origin by the time launch returns.
        assertFalse(builtInOnCreate[0]);
        assertEquals("http://tauri.localhost", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageMessagesAndEvaluationsReachTheRuntimeAndLoadsGoThroughTheView() throws Exception {
        ActivityController<MainActivity> controller = Start.launch(null);
        page(controller, "{do:ipc,message:'{\"cmd\":1}'}");
        // ShadowRust logs each call as one space-separated string: name, webview label, origin and
        // payload.
        assertEquals("ipc main http://tauri.localhost {\"cmd\":1}", ShadowRust.calls.get(ShadowRust.calls.size() - 1));
        int calls = ShadowRust.calls.size();
        // An ipc event with no message must not reach the runtime, so the call count stays the
        // same.
        page(controller, "{do:ipc}");
        assertEquals(calls, ShadowRust.calls.size());
        // The eval result '2' comes back as onEval with the same callback id, 3.
        page(controller, "{do:eval,callback:3,script:'1+1',result:'2'}");
        assertEquals("onEval main 3 2", ShadowRust.calls.get(ShadowRust.calls.size() - 1));
        assertEquals("loaded http://tauri.localhost/x", page(controller, "{do:load,url:'http://tauri.localhost/x'}"));
        assertEquals("loaded <p>hi</p>", page(controller, "{do:load,html:'<p>hi</p>'}"));
    }

    @Test
    public void dialogsConfirmOrCancelTheirResultAsEachKindSays() throws Exception {
        ActivityController<MainActivity> controller = Start.launch(null);
        // Each row holds a command and its expected outcome. Back always cancels, and ok on alert
        // or confirm confirms with null. Prompt ok confirms with trimmed text, so '  Trip ' gives
        // "Trip" and '' gives an empty value.
        String[][] cases = {
            {"{do:alert,answer:ok}", "confirmed null"}, {"{do:alert,answer:back}", "cancelled"},
            {"{do:confirm,answer:ok}", "confirmed null"}, {"{do:confirm,answer:cancel}", "cancelled"},
            {"{do:confirm,answer:back}", "cancelled"}, {"{do:prompt,answer:ok,text:'  Trip '}", "confirmed Trip"},
            {"{do:prompt,answer:ok,text:''}", "confirmed "}, {"{do:prompt,answer:cancel}", "cancelled"},
            {"{do:prompt,answer:back}", "cancelled"},
        };
        for (String[] dialog : cases) {
            // The command doubles as the failure message, so a failing row names itself.
            assertEquals(dialog[0], dialog[1], page(controller, dialog[0]));
        }
    }

    @Test
    public void permissionRequestsAndChooserResultsReachThePage() throws Exception {
        ActivityController<MainActivity> controller = Start.launch(null);
        // Launching the activity on its own requests POST_NOTIFICATIONS.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        // That launch-time request is answered with no grants before the page asks for anything.
        Start.answer(controller.get(), new JSONObject());
        String media = "resources:['android.webkit.resource.VIDEO_CAPTURE','android.webkit.resource.AUDIO_CAPTURE']";
        // Video and audio capture need CAMERA and RECORD_AUDIO. With only CAMERA the whole request
        // is denied; with both, every resource is granted in the page's order.
        assertEquals("denied", page(controller, "{do:permission," + media + ",grants:{'android.permission.CAMERA':true}}"));
        assertEquals("granted [\"android.webkit.resource.VIDEO_CAPTURE\",\"android.webkit.resource.AUDIO_CAPTURE\"]",
            page(controller, "{do:permission," + media + ",grants:{'android.permission.CAMERA':true,'android.permission.RECORD_AUDIO':true}}"));
        // A resource that maps to no Android permission is granted without asking.
        assertEquals("granted [\"x\"]", page(controller, "{do:permission,resources:['x']}"));
        assertEquals("chosen [content://a/b]", page(controller, "{do:choose,uri:'content://a/b'}"));
        // A chooser that returns no uri answers null, not an empty array.
        assertEquals("chosen null", page(controller, "{do:choose}"));
    }

    @Test
    public void changedDocumentsReloadTheResumedActivitysFolderAndInsetsPadTheContent() throws Exception {
        ActivityController<MainActivity> controller = Start.launch(null);
        // Start.idle lets the posted reload run before the last evaluated script is read.
        DocumentTransfers.notifyChanged(controller.get());
        Start.idle();
        assertEquals("if(typeof loadFolder==='function')loadFolder(PATH)", shadowOf(controller.get().webView).getLastEvaluatedJavascript());
        // Each side takes the largest of bars, cutout and ime: left max(0,30,0)=30, top
        // max(40,50,0)=50, right 0, bottom max(20,0,300)=300.
        assertEquals("padding 30 50 0 300", page(controller, "{do:insets,bars:[0,40,0,20],cutout:[30,50,0,0],ime:[0,0,0,300]}"));
        // The ime bottom of 10 is below the bars' 20, and with no cutout the padding stays 0 40 0
        // 20.
        assertEquals("padding 0 40 0 20", page(controller, "{do:insets,bars:[0,40,0,20],ime:[0,0,0,10]}"));
        // Once paused, the activity must not run the refresh: the marker stays the last evaluated
        // script.
        controller.pause();
        controller.get().webView.evaluateJavascript("marker", null);
        new RefreshAction(0).run();
        assertEquals("marker", shadowOf(controller.get().webView).getLastEvaluatedJavascript());
    }
}
