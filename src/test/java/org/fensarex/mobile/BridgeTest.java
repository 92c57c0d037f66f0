package org.fensarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.fensarex.stubs.Start;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static JSONObject call(MainActivity activity, String method, String payload) throws Exception {
        String line = "{\"id\":7,\"method\":\"" + method + "\",\"payload\":" + payload + "}";
        JSONObject reply = new JSONObject(Start.post(activity, line, 30_000));
        assertEquals(7, reply.getInt("id"));
        return reply;
    }

    @Test
    public void launchedActivityAnswersStateThroughItsListener() throws Exception {
        MainActivity activity = Start.launch(null).get();
        JSONObject state = call(activity, "state", "{}").getJSONObject("result");
        assertEquals(1795097428, state.getInt("versionCode"));
        assertEquals("main", state.getJSONObject("configuration").getString("branch"));
        assertFalse(state.getJSONObject("configuration").has("token"));
        assertFalse(state.has("capability"));
        assertEquals(0, state.getJSONObject("documents").getInt("pending"));
        assertEquals("Unknown native request", call(activity, "nope", "{}").getString("error"));
    }
}
