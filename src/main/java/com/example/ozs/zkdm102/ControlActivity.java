/*
 * Polls a vehicle device's status over HTTP and lets the user switch its engine, ventilation and
 * air conditioning from a control screen. onCreate starts a background loop that fetches a JSON
 * status every few seconds and posts it to the handler. The handler runs on the main thread and
 * refreshes the signal lights, battery and temperature text, toggle indicators and sequence_id. A
 * long press on any of the three buttons flips a local flag and image at once, then sends a GET
 * command on a new thread carrying the stored login and the latest sequence_id. Every third status
 * update adds a temperature to a 20-point line chart through printCurve, and leaving by the back
 * key takes two presses within two seconds.
 */
package com.example.ozs.zkdm102;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnClickListener only for the plain click on the GPS button; the other buttons use
 * long-click listeners set up in onCreate.
 */
public class ControlActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int SERVERPORT = 20001;
    public String sequence;
    /**
     * Copied from every status update and echoed in each command's query string, so a command sent
     * before the first update carries 0.
     */
    public int sequence_id;
    /**
     * Each holds the hashCode of the matching status value; for an Integer that is the number
     * itself, and the code treats 1 as on or available.
     */
    public int ignite, gsm, gps, cycle, ac;
    private ViewGroup viewGroup;
    private ImageButton gps_navigation, start, ventilate, AC;
    private ImageView imageView;
    private ImageView gsmImage, gpsImage, status_start, ventilate_status, AC_status;
    public String battery;
    public String temperature;
    private TextView tempText;
    private Vibrator vibrator;
    private ImageView batteryImage;
    private TextView batteryText;
    private SoundPool soundPool;
    public MediaPlayer mediaPlayer01;
    public static List<View> listView;
    public static ImageView[] imageViews;
    public String clientIP;
    /**
     * Static, so the double-back state is shared by every instance; it is true only during the two
     * seconds after a first back press.
     */
    private static boolean isExit = false;
    public String login_name;
    public String login_password;
    static int width;
    public static float[] temp = {5, 10, 12, 13, 11, 6, 8};
    /**
     * Twenty chart slots filled in order by printCurve; a slot keeps its old value until its turn
     * comes round again.
     */
    public float receive_data1, receive_data2, receive_data3, receive_data4,
            receive_data5, receive_data6, receive_data7, receive_data8, receive_data9,
            receive_data10, receive_data11, receive_data12, receive_data13, receive_data14,
            receive_data15, receive_data16, receive_data17, receive_data18, receive_data19, receive_data20;
    /**
     * Local on/off mirrors of the three toggles; a long press flips them, and every status update
     * overwrites them with the server's ignite, cycle and ac values.
     */
    private int startFlag = 0, ventilateFlag = 0, acFlag = 0;
    /**
     * Volatile so the polling thread sees the write made in onDestroy and leaves its loop.
     */
    private volatile boolean isDestroy = false;
    /**
     * One-based index of the next chart slot; printCurve sets it back to 1 after slot 20, so it
     * cycles from 1 to 20.
     */
    public long receive_count = 1;
    /**
     * Static reference to the chart view, assigned in onCreate before the first draw message is
     * handled.
     */
    public static LineChart lc;
    int height;
    /**
     * Passed to Vibrator.vibrate, where it means: wait 200 ms, vibrate 2000, pause 2000, vibrate
     * 200, pause 200, vibrate 200, all in milliseconds.
     */
    public long[] pattern = {200, 2000, 2000, 200, 200, 200};
    private ViewPager viewPager;
    public static int temp_count;
    /**
     * Last reported device coordinates, taken as text from the status keys x and y and held in
     * static fields.
     */
    public static String pointX, pointY;
    /**
     * Becomes 1 once the low-battery alarm has fired and returns to 0 when the battery reads
     * normal again, so the alarm fires once per low spell.
     */
    public int vibrateFlag = 0;
    /**
     * Counts status updates since the last chart point; printCurve is called on the third.
     */
    public int getTemCount = 0;
    /**
     * Second host: ignite and AC commands go to both ip and ip2, while status polling and
     * ventilation commands use ip only.
     */
    public String ip2="203.0.113.59";
    public String ip="car.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.control);
        // Alarm sound played with the vibration when the battery reads low; it is released in
        // onDestroy.
        mediaPlayer01 = MediaPlayer.create(this, R.raw.ribator);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The launching Intent must carry both the login_name and login_password extras; they are
        // re-sent as query parameters on every request.
        login_name = getIntent().getExtras().get("login_name").toString();
        login_password = getIntent().getExtras().get("login_password").toString();
        batteryImage = findViewById(R.id.batteryImage);
        gsmImage = findViewById(R.id.gsmImage);
        gpsImage = findViewById(R.id.gpsImage);
        batteryText = findViewById(R.id.batteryText);
        tempText = findViewById(R.id.tempText);

        //检查状态修改
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroy) {
                    // Any exception in the try (network, timeout, bad JSON) lands in the empty
                    // catch and skips the sleep, so the next attempt begins at once.
                    try {
                        // 服务器地址

                        String params = "name=" + URLEncoder.encode(login_name, "utf-8")
                                + "&password=" + URLEncoder.encode(login_password, "utf-8");
                        String path = "http://"+ip+":8088/ZKDM102/GetDeviceParameters.action?" + params;
                        URL url1 = new URL(path);

                        HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                        // A read that stalls longer than 6000 ms throws and ends this pass.
                        conn.setReadTimeout(6000);
                        conn.setRequestMethod("GET");
                        InputStream inStream = conn.getInputStream();
                        // StreamTool gathers the whole response body into bytes, which are decoded
                        // with the platform default charset and must form a single JSON object.
                        byte[] data = StreamTool.readInputStream(inStream);
                        String data1 = new String(data);
                        JSONObject jsonObject = new JSONObject(data1);
                        System.out.println(jsonObject);

                        // Views may only be touched on the main thread, so the parsed object is
                        // handed to the handler as element 0 of the bundle's "list" entry, with
                        // what = 5.
                        Bundle bundle = new Bundle();
                        Message msg = new Message();
                        List<JSONObject> list = new ArrayList<JSONObject>();
                        list.add(jsonObject);
                        bundle.putParcelableArrayList("list", (ArrayList) list);
                        msg.setData(bundle);
                        msg.what = 5;
                        handler.sendMessage(msg);
                        // The pause follows the post, so a slow request stretches the interval
                        // beyond four seconds.
                        Thread.sleep(4000);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();

        // Registers this activity with the SysApplication instance whose exit() is called on the
        // second back press.
        SysApplication.getInstance().addActivity(this);

        // Reads the screen size in pixels; width and height set the chart geometry and pick the
        // layout for small screens.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        System.out.println("该设备的分辨是：" + width + "*" + height);
        lc.right = width - 35;
        lc.gapX = (width - 45) / 22;
        LinearLayout linearLayout=findViewById(R.id.linear);
        // On screens at most 1280 px tall, the chart container gets a fixed 430 px height and
        // pixel margins of 15 left, 32 top and 15 right.
        if(height<=1280)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 430);
            params.setMargins(15, 32, 15, 0);
            linearLayout.setLayoutParams(params);
        }
        gps_navigation = findViewById(R.id.gps_navigation);
        gps_navigation.setOnClickListener(this);


        start = findViewById(R.id.start);
        status_start = findViewById(R.id.status_start);
        // A long press toggles the engine: the indicator and startFlag change immediately, then
        // the command goes out with index=1 to start or index=0 to stop.
        start.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (startFlag == 0) {
                    status_start.setImageResource(R.drawable.status_on);
                    startFlag = 1;
                    // Two threads send the same ignite command, one to ip and one to ip2; each
                    // runs on its own, so one failing does not stop the other.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // sequence_id is read when the thread runs, so it carries the
                                // value from the latest status update.
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=1&sequence_id=" + sequence_id;
                                String path = "http://"+ip+":8088/ZKDM102/IgniteAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                // The reply is parsed only to print it; a failed or malformed
                                // reply is dropped in the catch, and the indicator stays as the
                                // long press left it.
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                    // Second copy of the start command, the same as the thread above except that
                    // it targets ip2.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=1&sequence_id=" + sequence_id;
                                String path = "http://"+ip2+":8088/ZKDM102/IgniteAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                } else {
                    // Turning off mirrors the branch above with index=0, again sent to both hosts.
                    status_start.setImageResource(R.drawable.status_off);
                    startFlag = 0;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=0&sequence_id=" + sequence_id;
                                String path = "http://"+ip+":8088/ZKDM102/IgniteAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=0&sequence_id=" + sequence_id;
                                String path = "http://"+ip2+":8088/ZKDM102/IgniteAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                }
                // Returning false leaves the long click unconsumed by this listener.
                return false;
            }
        });
        ventilate = findViewById(R.id.ventilate);
        ventilate_status = findViewById(R.id.ventilate_status);
        // Ventilation toggle; unlike the engine and AC commands, its commands go to ip only.
        ventilate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ventilateFlag == 0) {
                    ventilate_status.setImageResource(R.drawable.status_on);
                    ventilateFlag = 1;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=1&sequence_id=" + sequence_id;
                                // Same request shape as the ignite command, but aimed at
                                // CycleAction.
                                String path = "http://"+ip+":8088/ZKDM102/CycleAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                } else {
                    ventilate_status.setImageResource(R.drawable.status_off);
                    ventilateFlag = 0;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=0&sequence_id=" + sequence_id;
                                String path = "http://"+ip+":8088/ZKDM102/CycleAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                }
                return false;
            }
        });

        // lc must be assigned here, before the what = 3 message arrives 50 ms later, because that
        // handler case draws on it.
        lc = findViewById(R.id.lineChart);
        // The first draw is posted 50 ms ahead instead of being made directly, so it runs from the
        // message queue after onCreate returns.
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessageDelayed(msg, 50);

        AC = findViewById(R.id.AC);
        AC_status = findViewById(R.id.AC_status);
        // AC toggle, sent to both ip and ip2 like the engine command.
        AC.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (acFlag == 0) {
                    AC_status.setImageResource(R.drawable.status_on);
                    acFlag = 1;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=1&sequence_id=" + sequence_id;
                                // AcAction receives the same name, password, index and sequence_id
                                // parameters as the other commands.
                                String path = "http://"+ip+":8088/ZKDM102/AcAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=1&sequence_id=" + sequence_id;
                                String path = "http://"+ip2+":8088/ZKDM102/AcAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                } else {
                    AC_status.setImageResource(R.drawable.status_off);
                    acFlag = 0;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=0&sequence_id=" + sequence_id;
                                String path = "http://"+ip+":8088/ZKDM102/AcAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                String params = "name=" + URLEncoder.encode(login_name, "utf-8") + "&password=" + URLEncoder.encode(login_password, "utf-8") + "&index=0&sequence_id=" + sequence_id;
                                String path = "http://"+ip2+":8088/ZKDM102/AcAction.action?" + params;
                                URL url = new URL(path);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setReadTimeout(10000);
                                conn.setRequestMethod("GET");
                                InputStream inStream = conn.getInputStream();
                                byte[] data = StreamTool.readInputStream(inStream);
                                String data1 = new String(data);
                                JSONObject jsonObject = new JSONObject(data1);
                                System.out.println(jsonObject);
                            } catch (Exception e) {
                            }

                        }
                    }).start();
                }
                return false;
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Only the GPS button registers this listener; checking its id keeps any other view from
        // sending message 1.
        if (v.getId() == R.id.gps_navigation) {
            // The GPS check and the Toast or startActivity run in the handler, on the main thread.
            handler.sendEmptyMessage(1);
        }

    }

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there
     * and may update views for messages posted by the polling thread. Codes: 1 opens GPS, 3 draws
     * the first chart, 4 clears the exit flag, 5 applies a status update.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // gps holds the value from the latest status update, so before the first update it
                // is 0 and the toast shows instead of GpsActivity starting.
                if (gps == 0) {
                    Toast.makeText(getApplicationContext(), "GPS暂无信号，不能实现定位！", Toast.LENGTH_LONG).show();
                } else {
                    Intent gps_intent = new Intent();
                    gps_intent.setClass(ControlActivity.this, GpsActivity.class);
                    startActivity(gps_intent);
                }
            }
            if (msg.what == 3) {
                lc.currentX = 0;
                lc.drawChartLine();
            }
            if (msg.what == 4) {
                // Clearing isExit 2000 ms after the first back press means a later press starts
                // the count over.
                isExit = false;
            }
            if (msg.what == 5) {
                Bundle bundle_mg = msg.getData();
                // Element 0 is the object the polling thread put under "list".
                JSONObject jsonObject = (JSONObject) bundle_mg.getParcelableArrayList("list").get(0);
                try {
                    String date = jsonObject.get("system_date").toString();
                    String comm_date = jsonObject.get("comm_date").toString();
                    // The substrings take the two-digit year, month, day, hour and minute from the
                    // fixed positions of a "yyyy-MM-dd HH:mm:ss" string and join them into a
                    // ten-digit number; a value shorter than 19 characters throws and skips the
                    // whole update.
                    String year = date.substring(2, 4);
                    String month = date.substring(5, 7);
                    String day = date.substring(8, 10);
                    String hour = date.substring(11, 13);
                    String minute = date.substring(14, 16);
                    String second = date.substring(17, 19);
                    // Long.valueOf on the joined digits keeps their order, so within one century a
                    // larger number is a later minute; the difference of the two is only printed
                    // at the end of case 1.
                    long timest_start = Long.valueOf(year + month + day + hour + minute);
                    String comm_year = comm_date.substring(2, 4);
                    String comm_month = comm_date.substring(5, 7);
                    String comm_day = comm_date.substring(8, 10);
                    String comm_hour = comm_date.substring(11, 13);
                    String comm_minute = comm_date.substring(14, 16);
                    String comm_second = comm_date.substring(17, 19);
                    long timest_end = Long.valueOf(comm_year + comm_month + comm_day + comm_hour + comm_minute);
                    Object event_case = jsonObject.get("event_case");

                    // event_case is compared through hashCode, which for an Integer is its own
                    // value; only 1 updates the screen, and any other value leaves it as it was.
                    switch (event_case.hashCode()) {
                        case 1://实时信息更新
                            // Keys are read one at a time, so a missing key throws into the catch
                            // and leaves every later field and view unchanged for this round.
                            gsm = jsonObject.get("gsm").hashCode();
                            if (gsm == 1) {
                                gsmImage.setImageResource(R.drawable.gsm_light);
                            } else {
                                gsmImage.setImageResource(R.drawable.light_1);
                            }                            //GPS状态
                            gps = jsonObject.get("gps").hashCode();

                            if (gps == 1) {
                                gpsImage.setImageResource(R.drawable.gsm_light);
                            } else {
                                gpsImage.setImageResource(R.drawable.light_1);
                            }
                            battery = jsonObject.get("battery").toString();

                            // The alarm range is below 11 or strictly between 20 and 23: readings
                            // of 10.5 and 21.0 raise it, while 12.6 and 23.0 read as normal.
                            if ((Float.parseFloat(battery) < 11) || (Float.parseFloat(battery) > 20 && Float.parseFloat(battery) < 23)) {
                                batteryImage.setImageResource(R.drawable.battery_1);
                                // vibrateFlag is set even when gsm is not 1, so for that whole low
                                // spell the alarm does not fire later, even if the signal returns.
                                if (vibrateFlag == 0) {
                                    vibrateFlag = 1;
                                    if (gsm == 1) {
                                        // A repeat index of -1 plays the pattern once.
                                        vibrator.vibrate(pattern, -1);           //参数为-1表示不重复
                                        mediaPlayer01.start();
                                    }

                                }
                            } else {
                                batteryImage.setImageResource(R.drawable.battery);
                                vibrateFlag = 0;

                            }
                            //车内温度
                            temperature = jsonObject.get("temp").toString();
                            tempText.setText("当前车内温度：" + temperature + "℃");
                            // Only every third update reaches the chart; with the 4 s poll, that
                            // is one point roughly every 12 s or more.
                            getTemCount += 1;
                            if (getTemCount == 3) {
                                // The post-increment passes the current slot number and advances
                                // the field before the call; after slot 20, printCurve sets it
                                // back to 1.
                                printCurve(receive_count++, temperature);
                                getTemCount = 0;
                            }

                            // Float.parseFloat normalises the reading, so "12.6" shows as DC12.6V
                            // and "12" as DC12.0V.
                            batteryText.setText("DC" + Float.parseFloat(battery) + "V");

                            //通风状态
                            cycle = jsonObject.get("cycle").hashCode();
                            // The server's cycle value overwrites ventilateFlag, so a long press
                            // the device has not yet applied flips back on the next update.
                            if (cycle == 1) {
                                ventilateFlag = 1;
                                ventilate_status.setImageResource(R.drawable.status_on);
                            } else {
                                ventilateFlag = 0;
                                ventilate_status.setImageResource(R.drawable.status_off);
                            }

                            //设备标识符
                            clientIP = jsonObject.get("ip").toString();
                            //序列号
                            sequence_id = jsonObject.get("sequence_id").hashCode();
                            //发动机状态
                            ignite = jsonObject.get("ignite").hashCode();
                            // Same overwrite as for ventilation: the engine indicator follows
                            // ignite from the server, not the last long press.
                            if (ignite == 1) {
                                startFlag = 1;
                                status_start.setImageResource(R.drawable.status_on);
                            } else {
                                startFlag = 0;
                                status_start.setImageResource(R.drawable.status_off);
                            }

                            //空调状态
                            ac = jsonObject.get("ac").hashCode();
                            // The AC indicator and acFlag likewise follow the server's ac value.
                            if (ac == 1) {
                                acFlag = 1;
                                AC_status.setImageResource(R.drawable.status_on);
                            } else {
                                AC_status.setImageResource(R.drawable.status_off);
                                acFlag = 0;
                            }
                            //设备地址
                            pointX = jsonObject.get("x").toString();
                            pointY = jsonObject.get("y").toString();

                            System.out.println(date + "  " + comm_date + "  " + (timest_start - timest_end) + "  ");
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                // Printed whether or not the update above completed.
                System.out.print(jsonObject);
            }
        }

    };

    /**
     * The back key is always consumed and routed to exit(); any other key returns false without
     * calling the superclass, reporting it as unhandled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The polling thread checks isDestroy only at the top of its loop, so it may finish one
        // more request and pause before it stops.
        isDestroy = true;
        mediaPlayer01.release();
    }

    /**
     * Double-press exit: the first press arms isExit and posts what = 4 to disarm it after 2000
     * ms, and a second press in that window calls SysApplication's exit.
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_LONG).show();
            handler.sendEmptyMessageDelayed(4, 2000);
        } else {
            SysApplication.getInstance().exit();
        }
    }

    /**
     * Stores one temperature in slot receive_count and gives lc an array of slots 1 through that
     * slot, so the line grows by one point per call. For example, on the third call with "25.5",
     * receive_data3 becomes 25.5 and lc.temp gets three values. Non-numeric text makes
     * Float.valueOf throw, which the handler's catch absorbs.
     */
    public void printCurve(long receive_count, String temperature) {
        //将最新数据更新到数组中
        int count_get = (int) receive_count;
        // The long is narrowed to int; a count equal to Integer.MAX_VALUE maps to 100, which falls
        // to default and only redraws.
        if (receive_count == Integer.MAX_VALUE) {
            count_get = 100;
        }
        switch (count_get) {
            // Slot 1 starts a new pass: the array holds only the new value, though slots 2 to 20
            // still keep readings from the last pass.
            case 1:
                receive_data1 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1};
                break;
            case 2:
                receive_data2 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2};
                break;
            case 3:
                receive_data3 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3};
                break;
            case 4:
                receive_data4 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4};
                break;
            case 5:
                receive_data5 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5};
                break;
            case 6:
                receive_data6 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6};
                break;
            case 7:
                receive_data7 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7};
                break;
            case 8:
                receive_data8 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8};
                break;
            case 9:
                receive_data9 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9};
                break;
            case 10:
                receive_data10 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10};
                break;
            case 11:
                receive_data11 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11};
                break;
            case 12:
                receive_data12 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12};
                break;
            case 13:
                receive_data13 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12, receive_data13};
                break;
            case 14:
                receive_data14 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12, receive_data13, receive_data14};
                break;
            case 15:
                receive_data15 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12, receive_data13, receive_data14, receive_data15};
                break;
            case 16:
                receive_data16 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12, receive_data13, receive_data14, receive_data15, receive_data16};
                break;
            case 17:
                receive_data17 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12, receive_data13, receive_data14, receive_data15, receive_data16, receive_data17};
                break;
            case 18:
                receive_data18 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12, receive_data13, receive_data14, receive_data15, receive_data16, receive_data17, receive_data18};
                break;
            case 19:
                receive_data19 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12, receive_data13, receive_data14, receive_data15, receive_data16, receive_data17, receive_data18, receive_data19};
                break;
            case 20:
                receive_data20 = Float.valueOf(temperature);
                lc.temp = new float[]{receive_data1, receive_data2, receive_data3,
                        receive_data4, receive_data5, receive_data6, receive_data7, receive_data8, receive_data9, receive_data10, receive_data11,
                        receive_data12, receive_data13, receive_data14, receive_data15, receive_data16, receive_data17, receive_data18, receive_data19, receive_data20};
                // The parameter shadows the field, so this. is needed to reset the shared counter;
                // the caller has already advanced it to 21, and this sets it back so the next call
                // starts at slot 1.
                this.receive_count = 1;
                break;
            // Counts outside 1 to 20 change no data and go straight to the redraw.
            default:
                break;
        }
        // Every call ends with a redraw from currentX 0, whether or not the data changed.
        lc.currentX = 0;
        lc.drawChartLine();
    }
}
