/*
 * Robolectric tests of ControlActivity. Some tests log in against the CarServer process started by
 * StandIn and wait for real polling to fill the screen. Others skip the network and feed readings
 * straight into the activity's handler as message 5. Together they cover the indicator pictures,
 * the long-press commands stored by the server, the low-battery alarm, how often the temperature
 * curve takes a point, and the double-back exit.
 */
package com.example.ozs.zkdm102;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    ControlActivity activity;
    ActivityController<ControlActivity> controller;
    /**
     * Password put in the login Intent; a test may change it before calling login.
     */
    String password = "secret1";

    @Before
    public void start() throws Exception {
        StandIn.start();
        // Gives every media source a 100 ms duration with no preparation delay so the alarm sound
        // can be prepared and played under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    ControlActivity login(String name) {
        Intent intent = new Intent().putExtra("login_name", name).putExtra("login_password", password);
        // setup drives the activity through create, start and resume before returning.
        controller = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        return activity = controller.get();
    }

    // A reading as the polling thread hands it on
    void reading(String json) throws Exception {
        // The JSON object goes into a parcelable list under the key list, and handleMessage is
        // called directly on the test thread, so no server or looper is needed.
        ArrayList<Object> list = new ArrayList<>();
        list.add(new JSONObject(json));
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", (ArrayList) list);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 5;
        activity.handler.handleMessage(msg);
    }

    String reading(int gsm, int gps, String battery, String temp) {
        // Only gsm, gps, battery and temp vary; the position, sequence_id 1 and all switches off
        // are fixed.
        return "{\"event_case\":1,\"system_date\":\"2026-12-17 10:00:00\",\"comm_date\":\"2026-12-17 09:59:00\",\"gsm\":" + gsm
                + ",\"gps\":" + gps + ",\"battery\":\"" + battery + "\",\"temp\":\"" + temp + "\",\"cycle\":0,\"ignite\":0,\"ac\":0,"
                + "\"ip\":\"10.0.0.1\",\"sequence_id\":1,\"x\":\"113.1\",\"y\":\"23.1\"}";
    }

    int picture(int id) {
        // Resource id the ImageView's drawable was created from, which tells which picture is
        // shown.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheServersReadings() throws Exception {
        StandIn.register("watcher", "secret1", "ZKDM10200001", "13900000001");
        // Threads alive before login, so the polling thread the activity starts can be picked out
        // later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        login("watcher");
        // Waits for the first poll's answer; the expected readings depend on the
        // stubs/device.properties file that CarServer reads.
        StandIn.waitFor(() -> text(R.id.tempText).equals("当前车内温度：25℃"));
        assertEquals("DC12.6V", text(R.id.batteryText));
        assertEquals(R.drawable.gsm_light, picture(R.id.gsmImage));
        assertEquals(R.drawable.gsm_light, picture(R.id.gpsImage));
        assertEquals(R.drawable.battery, picture(R.id.batteryImage));
        assertEquals(R.drawable.status_off, picture(R.id.status_start));
        // CarServer sets sequence_id to the barcode's line number in stubs/products.txt, so this
        // barcode is expected on the first line.
        assertEquals(1, activity.sequence_id);

        activity.findViewById(R.id.gps_navigation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        GpsActivity gps = Robolectric.buildActivity(GpsActivity.class, intent).setup().get();
        assertEquals("车辆位置：\nX：113.264385\nY：23.129112", ((TextView) gps.findViewById(R.id.gps_text)).getText().toString());

        // leaving the screen stops its polling
        Thread poll = Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey())
                && Arrays.toString(e.getValue()).contains("ControlActivity")).findFirst().get().getKey();
        controller.destroy();
        poll.join(8000);
        assertFalse(poll.isAlive());
    }

    @Test
    public void longPressTogglesAndSendsTheCommands() throws Exception {
        password = "p&ss+1";
        // register sends values unencoded, so the password goes in pre-encoded (& as %26, + as
        // %2B). Login sends it raw, so the activity must encode it to match.
        StandIn.register("driver", "p%26ss%2B1", "ZKDM10200002", "13900000002");
        login("driver");
        // sequence_id 2 shows that a poll succeeded with the encoded password.
        StandIn.waitFor(() -> activity.sequence_id == 2);
        String params = "GetDeviceParameters.action?name=driver&password=p%26ss%2B1";
        int[][] buttons = {{R.id.start, R.id.status_start}, {R.id.ventilate, R.id.ventilate_status}, {R.id.AC, R.id.AC_status}};
        for (int[] button : buttons) {
            activity.findViewById(button[0]).performLongClick();
            assertEquals(R.drawable.status_on, picture(button[1]));
        }
        // The server stores ignite, cycle and ac separately, so their sum reaching 3 means all
        // three commands arrived.
        StandIn.waitFor(() -> StandIn.get(params).getInt("ignite") + StandIn.get(params).getInt("cycle") + StandIn.get(params).getInt("ac") == 3);
        // A second long press on AC turns it back off, and the server must then see ac 0.
        activity.findViewById(R.id.AC).performLongClick();
        assertEquals(R.drawable.status_off, picture(R.id.AC_status));
        StandIn.waitFor(() -> StandIn.get(params).getInt("ac") == 0);
    }

    @Test
    public void lowBatteryAlarmsOnlyWithGsm() throws Exception {
        // This name is never registered, so the screen is driven only through reading().
        login("nobody");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // With gsm 0 the low-battery picture shows but no vibration starts.
        reading(reading(0, 1, "10.5", "20"));
        assertEquals(R.drawable.battery_1, picture(R.id.batteryImage));
        assertEquals(R.drawable.light_1, picture(R.id.gsmImage));
        assertFalse(shadowOf(vibrator).isVibrating());

        // 10.5 and 22.0 both show the warning picture while 12.0 shows the normal one; with gsm 1
        // the warning also vibrates with activity.pattern and plays mediaPlayer01.
        reading(reading(1, 1, "12.0", "20"));
        assertEquals(R.drawable.battery, picture(R.id.batteryImage));
        reading(reading(1, 1, "22.0", "20"));
        assertEquals(R.drawable.battery_1, picture(R.id.batteryImage));
        assertArrayEquals(activity.pattern, shadowOf(vibrator).getPattern());
        assertTrue(activity.mediaPlayer01.isPlaying());
    }

    @Test
    public void everyThirdReadingAddsAPointAndTwentyStartOver() throws Exception {
        login("nobody");
        // Six readings with temp 1 to 6 leave only 3 and 6 in the curve: one point per third
        // reading.
        for (int i = 1; i <= 6; i++) {
            reading(reading(1, 1, "12.0", String.valueOf(i)));
        }
        assertArrayEquals(new float[]{3, 6}, ControlActivity.lc.temp, 0);
        for (int i = 3; i <= 20; i++) {
            // 18 direct calls bring the curve to 20 points and receive_count back to 1.
            activity.printCurve(activity.receive_count++, "9");
        }
        assertEquals(20, ControlActivity.lc.temp.length);
        assertEquals(1, activity.receive_count);
        // each drawing shows one point more, up to all 20
        Canvas canvas = new Canvas();
        // 21 draws, with history cleared before each; the last one shows all 20 points, which
        // gives 20 circles and 2 axis lines plus 19 segments.
        for (int i = 0; i <= 20; i++) {
            shadowOf(canvas).resetCanvasHistory();
            ControlActivity.lc.draw(canvas);
        }
        assertEquals(20, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(2 + 19, shadowOf(canvas).getLinePaintHistoryCount());
        // The first call after the counter restarts begins a new curve holding only this
        // temperature.
        activity.printCurve(activity.receive_count++, "7");
        assertArrayEquals(new float[]{7}, ControlActivity.lc.temp, 0);
    }

    @Test
    public void gpsWithoutFixOnlyWarns() {
        login("nobody");
        // Sets no GPS fix on the field directly instead of through a reading.
        activity.gps = 0;
        activity.findViewById(R.id.gps_navigation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS暂无信号，不能实现定位！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void secondBackWithinTwoSecondsClosesEveryScreen() {
        // Created first so the test can check that exit also finishes a screen other than the
        // control screen.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login("nobody");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Waiting past two seconds lets the first press expire, so the next press only warns again
        // and the third, inside the window, finishes every screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
        assertTrue(loginActivity.isFinishing());
    }
}
