/*
 * Lets a user who passed the SMS check set a new password. onClick checks the two entries on the
 * main thread. A background thread then sends the phone number and code carried in the starting
 * Intent, plus the password, to ResetPassword.action. It posts a result code to handler, which
 * runs on the main thread and turns the code into a toast or, on success, a return to
 * LoginActivity. The done button stays disabled while a request runs, and message 9, sent after
 * each request whether it failed or not, enables it again.
 */
package com.example.ozs.zkdm102;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CreateUserActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText new_password, repeat_new_password;
    public ImageButton done_button;
    public String ip = "app-server.example";

    /**
     * Message codes: 1 means the reset is done, 5 an unknown number, 6 a wrong code, 7 a network
     * or parse failure, and 9 re-enables the button; any other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:                                             //密码已重置，回到登录页面
                    Toast.makeText(CreateUserActivity.this, "密码重置成功，请重新登录！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(CreateUserActivity.this, LoginActivity.class);
                    // CLEAR_TOP with SINGLE_TOP goes back to the LoginActivity already in the back
                    // stack and drops the screens above it, instead of stacking a new login
                    // screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    break;
                case 5:Toast.makeText(CreateUserActivity.this, "该号码没有被注册！", Toast.LENGTH_SHORT).show();break;
                case 6:Toast.makeText(CreateUserActivity.this, "验证码出错！", Toast.LENGTH_SHORT).show();break;
                case 7:Toast.makeText(CreateUserActivity.this, "网络连接出错！", Toast.LENGTH_SHORT).show();break;
                case 9:done_button.setEnabled(true);break;
                default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_user);
        new_password = findViewById(R.id.new_password);
        repeat_new_password = findViewById(R.id.repeat_new_password);
        done_button = findViewById(R.id.create_done);
        done_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both entries are trimmed, so leading or trailing spaces never become part of the
        // password that is sent.
        final String password = new_password.getText().toString().trim();
        // A short password is still refused even though both entries must be short here: if only
        // one entry is under 6 characters, the two differ in length and fail the equality check
        // below.
        if (password.length() < 6 && repeat_new_password.getText().toString().trim().length() < 6) {
            Toast.makeText(CreateUserActivity.this, "密码长度不能少于6位字符！", Toast.LENGTH_SHORT).show();
        } else if (!password.equals(repeat_new_password.getText().toString().trim())) {
            Toast.makeText(CreateUserActivity.this, "密码验证不一致，请重复输入！", Toast.LENGTH_SHORT).show();
        } else {
            // Disabled before the thread starts so a second tap cannot send a second reset.
            done_button.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each value is URL-encoded as UTF-8 so characters such as & or + cannot
                        // split or change the query; a missing Intent extra makes encode throw,
                        // and the catch reports a network error.
                        String urlStr = "http://" + ip + ":8088/ZKDM102/ResetPassword.action?phone_number="
                                + URLEncoder.encode(getIntent().getStringExtra("phone_number"), "UTF-8") + "&verify_number="
                                + URLEncoder.encode(getIntent().getStringExtra("verify_number"), "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
                        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                        // Only the read timeout (10 s) is set; connecting uses the default.
                        httpURLConnection.setReadTimeout(10000);
                        httpURLConnection.setRequestMethod("GET");
                        JSONObject jsonObject = new JSONObject(new String(StreamTool.readInputStream(httpURLConnection.getInputStream())));
                        // For a numeric event_case, JSONObject.get gives an Integer whose hashCode
                        // is its own value, so 1, -1 and -2 compare directly; any other value
                        // sends only message 9.
                        int event_case = jsonObject.get("event_case").hashCode();
                        if (event_case == 1) {
                            handler.sendEmptyMessage(1);
                        } else if (event_case == -1) {
                            handler.sendEmptyMessage(5);
                        } else if (event_case == -2) {
                            handler.sendEmptyMessage(6);
                        }
                    } catch (Exception e) {
                        // Any failure, including an HTTP error status that makes getInputStream
                        // throw or a body that is not JSON, shows the network error.
                        handler.sendEmptyMessage(7);
                        System.out.println("网络连接出错！");
                    }
                    handler.sendEmptyMessage(9);
                }
            }).start();
        }
    }
}
