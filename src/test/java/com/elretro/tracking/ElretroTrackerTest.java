package com.elretro.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class ElretroTrackerTest {
    private TrackerServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new TrackerServer(0);
        System.setProperty("elretro.tracker.endpoint", server.endpoint());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("elretro.tracker.endpoint");
        server.stop();
    }

    private JSONObject event(int index) throws Exception {
        TrackerExample.awaitTracker();
        return new JSONObject(server.events.get(index));
    }

    @Test
    public void trackAppStartSendsFirstOpenOnceThenAppStart() throws Exception {
        ElretroTracker.trackAppStart(context, "app1", "2.3");
        TrackerExample.awaitTracker();
        ElretroTracker.trackAppStart(context, "app1", "2.3");
        TrackerExample.awaitTracker();
        assertEquals(3, server.events.size());
        String[][] expected = {{"first_open", "首次打开"}, {"app_start", "应用启动"}, {"app_start", "应用启动"}};
        for (int i = 0; i < 3; i++) {
            JSONObject event = event(i);
            assertEquals(expected[i][0], event.getString("eventName"));
            assertEquals("app1", event.getString("appCode"));
            assertEquals(context.getPackageName(), event.getString("packageName"));
            assertEquals("android_apk", event.getString("platform"));
            assertEquals("2.3", event.getString("version"));
            assertEquals("android_" + context.getPackageName() + "_unknown", event.getString("machineIdHash"));
            JSONObject metadata = event.getJSONObject("metadata");
            assertEquals(expected[i][1], metadata.getString("event_label"));
            assertFalse(metadata.has("page_url"));
            assertFalse(metadata.has("page_title"));
        }
    }

    @Test
    public void trackPageViewSendsEscapedPageFields() throws Exception {
        String title = "a \"quoted\" \\ path\nnext\tcol\u0001 首页";
        ElretroTracker.trackPageView(context, "app1", "2.3", "app://home?q=首", title);
        JSONObject event = event(0);
        assertEquals("page_view", event.getString("eventName"));
        JSONObject metadata = event.getJSONObject("metadata");
        assertEquals("页面访问", metadata.getString("event_label"));
        assertEquals("app://home?q=首", metadata.getString("page_url"));
        assertEquals(title, metadata.getString("page_title"));
    }

    @Test
    public void emptyPageValueIsLeftOutAndNullVersionIsEmpty() throws Exception {
        ElretroTracker.trackPageView(context, "app1", null, "", "Home");
        JSONObject event = event(0);
        assertEquals("", event.getString("version"));
        assertFalse(event.getJSONObject("metadata").has("page_url"));
        assertEquals("Home", event.getJSONObject("metadata").getString("page_title"));
    }

    @Test
    public void callsWithoutContextOrAppCodeSendNothing() throws Exception {
        ElretroTracker.trackAppStart(null, "app1", "2.3");
        ElretroTracker.trackAppStart(context, null, "2.3");
        ElretroTracker.trackAppStart(context, "", "2.3");
        ElretroTracker.trackPageView(null, "app1", "2.3", "app://a", "A");
        ElretroTracker.trackPageView(context, null, "2.3", "app://a", "A");
        ElretroTracker.trackPageView(context, "", "2.3", "app://a", "A");
        ElretroTracker.trackPageView(context, "marker", "2.3", "app://a", "A");
        assertEquals("marker", event(0).getString("appCode"));
        assertEquals(1, server.events.size());
    }

    @Test
    public void machineIdHashTakesAndroidId() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        ElretroTracker.trackPageView(context, "app1", "2.3", "app://a", "A");
        assertEquals("android_" + context.getPackageName() + "_abc123", event(0).getString("machineIdHash"));
    }
}
