/*
 * Runs the registration screen: it checks the form locally, asks a server to send an SMS
 * verification code, then submits the registration and reports the result. Each button click
 * starts a background thread that makes an HTTP GET request and parses a JSON reply. These threads
 * never touch views directly; they post numbered messages to `handler`, which updates toasts,
 * buttons and the countdown on the main thread. Two fields are shared across threads. `flag`
 * becomes 1 after a successful registration and stops buttons being re-enabled. `i` is the
 * countdown counter, which the error path can cut short.
 */
package com.example.ozs.zkdm102;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RegistersActivity extends AppCompatActivity implements View.OnClickListener {
     public TextView textView ;
     public ImageButton register_done_button , verify_button ;
     public EditText register_name ,register_password ,repeat_register_password ,
            product_sequence , phone_number , verify_number;
     /**
      * Host used by both request URLs; each request goes to port 8088 on this host.
      */
     public String  ip = "car.server.example";
     /**
      * Stays 0 until the server reports success. After that, handler case 8 and the check after
      * the registration request no longer re-enable their buttons.
      */
     public int  flag = 0  ;
     /**
      * Countdown value written by the countdown thread and reset by handler case 13. It is
      * volatile so that the worker thread sees the reset.
      */
     public volatile int i = 0 ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views can only be looked up after the layout is set, so every `findViewById` below
        // depends on this line.
        setContentView(R.layout.registers);

        //退出键
        RelativeLayout register_exit = this.findViewById(R.id.RegisterExit);
        register_exit.setOnClickListener(this);


        //各个控件
        register_name = this.findViewById(R.id.register_name);
        register_password = this.findViewById(R.id.register_password);
        repeat_register_password = this.findViewById(R.id.repeat_register_password);
        product_sequence = this.findViewById(R.id.product_sequence);
        phone_number = this.findViewById(R.id.phone_number);
        verify_number = this.findViewById(R.id.verify_number);
        register_done_button = this.findViewById(R.id.register_done_button);
        verify_button = this.findViewById(R.id.verify_button);

        //添加监听
        register_done_button.setOnClickListener(this);
        verify_button.setOnClickListener(this);
        // Countdown label; it stays in whatever state the layout gives it until handler case 9
        // makes it visible.
        textView =this.findViewById(R.id.count_times);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.RegisterExit:
                RegistersActivity.this.finish();
                break;
            case R.id.register_done_button:     //Done的Button
                // Checks run in order and only the first failure shows a toast. Every check works
                // on trimmed text, so "  ab " counts as 2 characters and fails the 3-character
                // minimum.
                if( register_name.getText().toString().trim().length()<3 ){
                        Toast.makeText(RegistersActivity.this, "账号长度不能少于3位字符！", Toast.LENGTH_SHORT).show();
                } else if( register_password.getText().toString().trim().length()<6 &&
                           repeat_register_password.getText().toString().trim().length()<6){
                        Toast.makeText(RegistersActivity.this, "密码长度不能少于6位字符！", Toast.LENGTH_SHORT).show();
                } else if( !register_password.getText().toString().trim().
                           equals(repeat_register_password.getText().toString().trim())){
                        Toast.makeText(RegistersActivity.this, "密码验证不一致，请重复输入！", Toast.LENGTH_SHORT).show();
                } else if( product_sequence.getText().toString().trim().length()<12 ){
                        Toast.makeText(RegistersActivity.this, "产品条码长度不能少于12位字符！", Toast.LENGTH_SHORT).show();
                } else if( phone_number.getText().toString().trim().length()<11 ){
                        Toast.makeText(RegistersActivity.this, "手机号码长度不能少于11位字符！", Toast.LENGTH_SHORT).show();
                } else if( verify_number.getText().toString().trim().equals("") ){
                        Toast.makeText(RegistersActivity.this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                        System.out.println("--------------------------");

                        // The request runs off the main thread, because Android rejects network
                        // calls on it. All UI changes from here are sent as messages to `handler`.
                        final Runnable runnable = new Runnable() {
                            public void run() {
                                try {
                                    // Message 11 disables the done button before any network work,
                                    // so further taps cannot start a second request while this one
                                    // is running.
                                    handler.sendEmptyMessage(11);
                                    //激活透明的 activity
                                    Intent intent = new Intent();
                                    // The transparent screen covers the form during the request.
                                    // Each matched server outcome and the exception path close it
                                    // through `SysApplication.exitTransparentActivity()`.
                                    intent.setClass(RegistersActivity.this, TransparentActivity.class);
                                    RegistersActivity.this.startActivity(intent);

                                    //编码
                                    String data_register_name = URLEncoder.encode(register_name.getText().toString().trim(), "utf-8");
                                    String data_register_password = URLEncoder.encode(register_password.getText().toString().trim(), "utf-8");
                                    String str = "http://" + ip + ":8088/ZKDM102/AddRegisterMessages.action";
                                    String path = str + "?name=" + data_register_name + "&password=" + data_register_password +
                                            "&sequence=" + URLEncoder.encode(product_sequence.getText().toString().trim(), "utf-8") + "&phone_number=" + URLEncoder.encode(phone_number.getText().toString().trim(), "utf-8")
                                            +"&verify=" + URLEncoder.encode(verify_number.getText().toString().trim(), "utf-8");

                                    URL url = new URL(path);
                                    //得到联网对象
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    // A reply stalled for 10 seconds throws a timeout, which lands
                                    // in the catch block and shows the network-error toast
                                    // (message 10).
                                    conn.setReadTimeout(10000);
                                    //设置GET请求方式
                                    conn.setRequestMethod("GET");

                                    InputStream inputStream = conn.getInputStream();  //获取服务器返回的数据

                                    byte[] data = StreamTool.readInputStream(inputStream);
                                    String html = new String(data);

                                    // The body is decoded with the platform default charset. A
                                    // reply that is not a JSON object throws here and takes the
                                    // error path.
                                    JSONObject msgJson = new JSONObject(html);

                                    Thread.sleep(50);

                                    // `event_case` maps to message codes 1–5 for the failure
                                    // reasons and 6 for success. A missing key throws and goes to
                                    // the catch block. Any other value sends no result message;
                                    // only message 12 follows.
                                    if (msgJson.get("event_case").toString().equals("user_name_exist")) {
                                        SysApplication.exitTransparentActivity();
                                        handler.sendEmptyMessage(1);
                                    } else if (msgJson.get("event_case").toString().equals("verify_fail")) {
                                        SysApplication.exitTransparentActivity();
                                        handler.sendEmptyMessage(2);
                                    } else if (msgJson.get("event_case").toString().equals("product_sequence_fail")) {
                                        SysApplication.exitTransparentActivity();
                                        handler.sendEmptyMessage(3);
                                    } else if (msgJson.get("event_case").toString().equals("user_sequence_exist")) {
                                        SysApplication.exitTransparentActivity();
                                        handler.sendEmptyMessage(4);
                                    } else if (msgJson.get("event_case").toString().equals("user_phone_number_exist")) {
                                        SysApplication.exitTransparentActivity();
                                        handler.sendEmptyMessage(5);
                                    } else if (msgJson.get("event_case").toString().equals("success")) {
                                        SysApplication.exitTransparentActivity();
                                        // `flag` is set before message 6 is sent, so the check
                                        // after the try block sees 1 and does not re-enable the
                                        // done button.
                                        flag = 1;
                                        handler.sendEmptyMessage(6);
                                    }

                                } catch (Exception e) {
                                    //在关闭透明Activity之前，睡眠一段时间
                                    try {
                                        // The existing comment asks for a pause here before the
                                        // transparent screen is closed; on this path that pause is
                                        // 500 ms.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    SysApplication.exitTransparentActivity();
                                    handler.sendEmptyMessage(10);
                                    System.out.println("网络连接出错！");
                                }
                                // Every non-success outcome re-enables the done button through
                                // message 12, including network errors and unknown `event_case`
                                // values.
                                if(flag==0){ handler.sendEmptyMessage(12);}

                            }
                        };

                        Thread thread = new Thread(runnable);
                        thread.start();

                }

                break;
            case R.id.verify_button:            //发送验证码的Button
                // Same checks as the done button, except that the verification code may still be
                // empty.
                if( register_name.getText().toString().trim().length()<3 ){
                    Toast.makeText(RegistersActivity.this, "账号长度不能少于3位字符！", Toast.LENGTH_SHORT).show();
                } else if( register_password.getText().toString().trim().length()<6 &&
                        repeat_register_password.getText().toString().trim().length()<6){
                    Toast.makeText(RegistersActivity.this, "密码长度不能少于6位字符！", Toast.LENGTH_SHORT).show();
                } else if( !register_password.getText().toString().trim().
                        equals(repeat_register_password.getText().toString().trim())){
                    Toast.makeText(RegistersActivity.this, "密码验证不一致，请重复输入！", Toast.LENGTH_SHORT).show();
                } else if( product_sequence.getText().toString().trim().length()<12 ){
                    Toast.makeText(RegistersActivity.this, "产品条码长度不能少于12位字符！", Toast.LENGTH_SHORT).show();
                } else if( phone_number.getText().toString().trim().length()<11 ){
                    Toast.makeText(RegistersActivity.this, "手机号码长度不能少于11位字符！", Toast.LENGTH_SHORT).show();
                } else {
                    System.out.println("--------------------------");
                    verify_button.setEnabled(false);
                    // Message 8 re-enables the button after 60 seconds unless registration has
                    // already succeeded. The countdown thread also re-enables it when the count
                    // reaches 0.
                    handler.sendEmptyMessageDelayed(8, 60000); // 1 分钟之后 setEnable(true)

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Posts 61 count messages, from 60 down to 0, about one per second.
                            // Because the loop variable is the shared `i`, handler case 13 can end
                            // it early: setting `i` to 0 makes the next `i--` give -1, and the
                            // loop exits.
                            for (i = 60; i >= 0; i--) {
                                Bundle data = new Bundle();
                                data.putInt("count", i);
                                Message message = new Message();
                                message.what = 9;
                                message.setData(data);
                                handler.sendMessage(message);
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String str = "http://"+ip+":8088/ZKDM102/GetRegisterNumber.action";
                                String phoneNumber = URLEncoder.encode(phone_number.getText().toString().trim(), "utf-8");
                                String myString = str+"?phone_number="+phoneNumber;
                                URL url = new URL(myString);
                                //得到联网对象
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                // This request waits up to 15 seconds for a reply, longer than the
                                // registration request.
                                conn.setReadTimeout(15000);
                                //设置GET请求方式
                                conn.setRequestMethod("GET");
                                InputStream inputStream = conn.getInputStream();  //获取服务器返回的数据
                                byte[] data = StreamTool.readInputStream(inputStream);
                                String html = new String(data);
                                JSONObject jsonObject = new JSONObject(html);
                                // An Integer's hashCode is its own value, so an integer `index` of
                                // 1 triggers the "wait for SMS" toast. Any other value shows
                                // nothing, and the countdown keeps running.
                                if(jsonObject.get("index").hashCode()==1){
                                    handler.sendEmptyMessage(7);
                                }
                            }catch (Exception e){
                                // Any failure, including a missing `index` key, sends message 13,
                                // which stops the countdown and frees the button.
                                handler.sendEmptyMessage(13);
                                System.out.println("网络连接出错！");
                            }
                        }
                    }).start();

                }
                break;
        }
    }

    //返回键关闭当前页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen. Other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RegistersActivity.this.finish();
            return true;
        }
        return false;
    }

    /**
     * Created during construction on the main thread, so `handleMessage` runs there, and the
     * worker threads' messages are applied to views safely. Codes 1–6 and 10–12 come from the
     * registration thread; 7, 9 and 13 come from the SMS-code threads; 8 is delayed 60 seconds.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch(msg.what){
                case 1:
                    Toast.makeText(RegistersActivity.this, "该账号已被使用，请重新填写！", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(RegistersActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(RegistersActivity.this, "条码信息错误！", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(RegistersActivity.this, "该条码已被其他用户注册使用！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(RegistersActivity.this, "该手机号码已被注册使用，请核对后重新填写！", Toast.LENGTH_SHORT).show();
                    break;

                case 6:
                    // The done button stays disabled whichever dialog button is chosen; "确定" also
                    // closes this screen.
                    register_done_button.setEnabled(false);
                    flag = 1;
                    new AlertDialog.Builder(RegistersActivity.this).setTitle("提示")
                                                                   .setMessage("注册成功，是否重新登录？")
                                                                   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RegistersActivity.this.finish();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                         register_done_button.setEnabled(false);
                                    }
                                }).show();
                    break;

                case 7:
                    Toast.makeText(RegistersActivity.this, "请等待短信验证码...", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    // Ignored once registration has succeeded, so the SMS button stays disabled.
                    if(flag==0){ verify_button.setEnabled(true); }
                    break;
                case 9:
                    textView.setVisibility(View.VISIBLE);
                    verify_button.setEnabled(false);
                    // The count arrives as an Integer whose hashCode is its own value, so a bundle
                    // holding 5 shows "5秒". At 0 the label hides and the button is enabled again.
                    textView.setText("验证时间还剩：" + msg.getData().get("count").hashCode() + "秒");
                    if(msg.getData().get("count").hashCode() == 0){
                        textView.setVisibility(View.GONE);
                        verify_button.setEnabled(true);
                    }
                    break;
                case 10:
                    Toast.makeText(RegistersActivity.this, "网络连接出错！", Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    register_done_button.setEnabled(false);
                    break;

                case 12:
                    register_done_button.setEnabled(true);
                    break;

                case 13:
                    // Resetting `i` makes the countdown thread exit after its current sleep. Until
                    // then, one more count message may still arrive.
                    i = 0;
                    Toast.makeText(RegistersActivity.this, "网络连接出错！", Toast.LENGTH_SHORT).show();
                    textView.setVisibility(View.GONE);
                    verify_button.setEnabled(true);
                    break;

            }

        }
    };

}
