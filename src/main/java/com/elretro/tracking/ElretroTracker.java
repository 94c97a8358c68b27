/*
 * Reports app-start and page-view events by POSTing a hand-built JSON object to an HTTP endpoint
 * from short-lived background threads. The two public entry points check their input, switch to
 * the application context and start a thread that calls send. send opens the connection and writes
 * the body produced by buildPayload, which combines caller values, the package name, a device
 * identifier from machineId, brand, model and a label from eventLabel, escaping each through
 * escape. The only persisted state is a private preferences flag recording that first_open was
 * attempted. Every failure is swallowed, so callers never see an error.
 */
package com.elretro.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ElretroTracker {
    /**
     * Default target; send first reads the system property elretro.tracker.endpoint and uses this
     * only when the property is unset.
     */
    private static final String ENDPOINT = "https://auth.tracker.example/api/client/event";
    private static final String PREFS = "elretro_tracker";
    /**
     * Preferences key; absent or false means first_open has not yet been attempted on this
     * install.
     */
    private static final String OPENED = "opened";

    private ElretroTracker() {
    }

    /**
     * A null context or empty appCode drops the event silently. On the first launch one thread
     * sends first_open and then app_start, one after the other.
     */
    public static void trackAppStart(final Context context, final String appCode, final String version) {
        if (context == null || appCode == null || appCode.length() == 0) {
            return;
        }
        // Only the application context is captured by the thread, so an Activity passed in is not
        // kept alive while the request runs.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences sp = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    if (!sp.getBoolean(OPENED, false)) {
                        // The flag is written before the request and whatever its outcome, so a
                        // failed first_open is not retried on a later start.
                        sp.edit().putBoolean(OPENED, true).apply();
                        send(appContext, appCode, version, "first_open");
                    }
                    send(appContext, appCode, version, "app_start");
                } catch (Throwable ignored) {
                }
            }
        }, "elretro-tracker").start();
    }

    /**
     * pageUrl and pageTitle may be null or empty; buildPayload then leaves those fields out of
     * metadata.
     */
    public static void trackPageView(final Context context, final String appCode, final String version, final String pageUrl, final String pageTitle) {
        if (context == null || appCode == null || appCode.length() == 0) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    send(appContext, appCode, version, "page_view", pageUrl, pageTitle);
                } catch (Throwable ignored) {
                }
            }
        }, "elretro-tracker-page").start();
    }

    private static void send(Context context, String appCode, String version, String eventName) {
        // Empty strings make buildPayload skip both page fields.
        send(context, appCode, version, eventName, "", "");
    }

    private static void send(Context context, String appCode, String version, String eventName, String pageUrl, String pageTitle) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(System.getProperty("elretro.tracker.endpoint", ENDPOINT)).openConnection();
            // Both 3500 ms timeouts bound how long a stalled network can keep each tracker thread
            // alive.
            conn.setConnectTimeout(3500);
            conn.setReadTimeout(3500);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] data = buildPayload(context, appCode, version, eventName, pageUrl, pageTitle).getBytes(StandardCharsets.UTF_8);
            // Length is the UTF-8 byte count, not the char count: a four-character CJK label takes
            // 12 bytes.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            // Reading the status makes the request complete; the response body and status value
            // are ignored.
            conn.getResponseCode();
        } catch (Throwable ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String buildPayload(Context context, String appCode, String version, String eventName, String pageUrl, String pageTitle) {
        String packageName = context.getPackageName();
        String machineId = machineId(context, packageName);
        // Each page field starts with a comma because it is appended right after the model value
        // inside metadata.
        String pageFields = "";
        if (pageUrl != null && pageUrl.length() > 0) {
            pageFields += ",\"page_url\":\"" + escape(pageUrl) + "\"";
        }
        if (pageTitle != null && pageTitle.length() > 0) {
            pageFields += ",\"page_title\":\"" + escape(pageTitle) + "\"";
        }
        return "{"
                + "\"appCode\":\"" + escape(appCode) + "\","
                + "\"packageName\":\"" + escape(packageName) + "\","
                + "\"eventName\":\"" + escape(eventName) + "\","
                + "\"platform\":\"android_apk\","
                + "\"version\":\"" + escape(version) + "\","
                + "\"machineIdHash\":\"" + escape(machineId) + "\","
                + "\"metadata\":{"
                + "\"event_label\":\"" + escape(eventLabel(eventName)) + "\","
                + "\"source_type\":\"自然流量\","
                + "\"natural_source\":\"端内启动\","
                + "\"sdk\":\"android_apk_patch\","
                + "\"brand\":\"" + escape(Build.BRAND) + "\","
                + "\"model\":\"" + escape(Build.MODEL) + "\"" + pageFields
                + "}"
                + "}";
    }

    /**
     * Names other than the three known events get one shared fallback label.
     */
    private static String eventLabel(String eventName) {
        if ("first_open".equals(eventName)) {
            return "首次打开";
        }
        if ("app_start".equals(eventName)) {
            return "应用启动";
        }
        if ("page_view".equals(eventName)) {
            return "页面访问";
        }
        return "其他事件";
    }

    /**
     * With package com.foo and no readable ANDROID_ID the result is android_com.foo_unknown, sent
     * as-is in machineIdHash.
     */
    private static String machineId(Context context, String packageName) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        if (androidId == null || androidId.length() == 0) {
            androidId = "unknown";
        }
        return "android_" + packageName + "_" + androidId;
    }

    /**
     * Null becomes an empty string, so a null version is sent as "".
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    // Other control characters are written as JSON unicode escapes
                    if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
            }
        }
        return out.toString();
    }
}
