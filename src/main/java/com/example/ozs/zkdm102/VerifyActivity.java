/*
 * Runs a phone verification screen. The send-code button asks the server to text a code and starts
 * a 60-second countdown. The done button sends the phone number and code to the server and, on
 * success, opens CreateUserActivity with both values. Network work runs on plain background
 * threads, which report back through numbered messages to the handler, and the handler updates the
 * views. The counter i is shared by the countdown thread and the handler. The done button is
 * disabled by message 8 when a request starts and re-enabled by message 9 when it ends.
 */
package com.example.ozs.zkdm102;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class VerifyActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Seconds left in the countdown. The countdown thread writes it on each tick, and message 13
     * sets it to 0, so the loop's next decrement drops it to -1 and ends the loop early.
     */
    public volatile int i=0;
    public EditText phone_number,verify_number;
    public ImageButton verify_button,done_button;
    public TextView textView;
    /**
     * Server host; both requests go to port 8088 on it over plain http.
     */
    public String ip="app-server.example";

    /**
     * Runs on the thread that created the activity, and the what code picks the action: 1 is a
     * countdown tick, 2 re-enables the send button, 3 is the code-sent hint, 4 opens
     * CreateUserActivity, 5, 6 and 7 are failure toasts, 8 and 9 lock and unlock the done button,
     * and 13 is an SMS request failure.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    textView.setVisibility(View.VISIBLE);   //获得计时信息,有效性--有效
                    verify_button.setEnabled(false);        //使按键无效
                    // The count arrives as a boxed Integer, whose hashCode equals its int value,
                    // so a bundle holding 42 shows 42 seconds.
                    textView.setText("验证时间还剩："+msg.getData().get("count").hashCode()+"秒");
                    // The last tick carries 0, because the loop runs from 60 down to 0 and sends
                    // 61 messages. That tick hides the text and frees the button before the
                    // delayed message 2 arrives.
                    if(msg.getData().get("count").hashCode()==0){       //如果剩0s
                        textView.setVisibility(View.GONE);              //有效性--无效
                        verify_button.setEnabled(true);                 //有效性--有效
                    }break;
                case 2:verify_button.setEnabled(true);break;            //计时结束，按键恢复有效
                case 13:
                    // Resetting i cuts the countdown thread short, and the text is hidden and the
                    // button freed at once so the code can be requested again.
                    i=0;                                                //无剩余时间
                    Toast.makeText(VerifyActivity.this,"网络连接出错！",Toast.LENGTH_SHORT).show();
                    textView.setVisibility(View.GONE);
                    verify_button.setEnabled(true);
                    break;
                case 3:                                             //提示等待短信验证码
                    Toast.makeText(VerifyActivity.this,"请等待短信验证码...",Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Intent intent=new Intent();                     //Intent传递号码与验证码，并启动新的activity：CreateUserActivity
                    System.out.println("goto createUserActivity");
                    // The extras keys phone_number and verify_number carry the trimmed field texts
                    // to CreateUserActivity.
                    intent.putExtra("phone_number",phone_number.getText().toString().trim());
                    intent.putExtra("verify_number",verify_number.getText().toString().trim());
                    intent.setClass(VerifyActivity.this,CreateUserActivity.class);
                    startActivity(intent);break;
                case 5:Toast.makeText(VerifyActivity.this,"该号码没有被注册！",Toast.LENGTH_SHORT).show();break;//号码未注册
                case 6:Toast.makeText(VerifyActivity.this,"验证码出错！",Toast.LENGTH_SHORT).show();break;      //验证码错误
                case 7:Toast.makeText(VerifyActivity.this,"网络连接出错！",Toast.LENGTH_SHORT).show();break;   //无法连接服务器，出错
                case 8://重置密码时，阻止该activity的连续按键操作
                    done_button.setEnabled(false);break;
                case 9:done_button.setEnabled(true);break;
                default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify);
        ImageButton verify_exit=findViewById(R.id.verify_exit);
        verify_exit.setOnClickListener(this);
        verify_button=findViewById(R.id.verify_button);
        verify_button.setOnClickListener(this);
        done_button=findViewById(R.id.verify_done);
        done_button.setOnClickListener(this);
        textView=findViewById(R.id.textView);

        phone_number=findViewById(R.id.verify_phone_number);
        verify_number=findViewById(R.id.verify_number);

        SysApplication.getInstance().addActivity(this);

    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.verify_done:
                // Exactly 11 characters are required after trimming, so a 10- or 12-digit entry is
                // rejected alike. Only the ends are trimmed, so inner spaces count toward the
                // length.
                if(phone_number.getText().toString().trim().length()!=11){
                    Toast.makeText(VerifyActivity.this,"电话号码长度不能少于11位数字！",Toast.LENGTH_SHORT).show();
                }
                else if(verify_number.getText().toString().trim().equals("")){
                    Toast.makeText(VerifyActivity.this,"验证码不能为空！",Toast.LENGTH_SHORT).show();
                }
                else {
                    // The request runs off the main thread. The catch takes every Exception, so
                    // both the success and failure paths reach the final message 9 that re-enables
                    // the done button.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                /*设置有效性中断*/
                                handler.sendEmptyMessage(8);
                                /*开启事务透明Activity*/
                                Intent intent=new Intent();
                                // TransparentActivity is started before the request and closed
                                // with SysApplication.exitTransparentActivity in each result
                                // branch below and in the catch.
                                intent.setClass(VerifyActivity.this,TransparentActivity.class);
                                startActivity(intent);

                                // Both values are URL-encoded as UTF-8 query parameters, e.g.
                                // phone 12345678901 and code 1234 give
                                // ?phone_number=12345678901&verify_number=1234.
                                String urlStr="http://"+ip+":8088/ZKDM102/VerifyReset.action?phone_number="
                                        +URLEncoder.encode(phone_number.getText().toString().toString().trim(),"UTF-8")+"&verify_number="
                                        +URLEncoder.encode(verify_number.getText().toString().trim(),"UTF-8");
                                URL url=new URL(urlStr);
                                HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();
                                // Reads time out after 10 s, and the timeout lands in the catch as
                                // a network error (message 7).
                                httpURLConnection.setReadTimeout(10000);
                                httpURLConnection.setRequestMethod("GET");
                                // The response body is collected into bytes, decoded with the
                                // platform default charset and parsed as a JSON object.
                                byte[] bytes= StreamTool.readInputStream(httpURLConnection.getInputStream());
                                String result=new String(bytes);
                                JSONObject jsonObject=new JSONObject(result);
                                Thread.sleep(50);
                                // event_case decides the outcome: 1 passes, -1 means the number is
                                // not registered, and -2 means the code does not match. Any other
                                // value sends no result message.
                                if(jsonObject.get("event_case").hashCode()==1){     //验证通过
                                                                                    //准备开启CreateUserActivity,结束透明事务Activity
                                    SysApplication.exitTransparentActivity();
                                    handler.sendEmptyMessage(4);
                                }
                                else if(jsonObject.get("event_case").hashCode()==-1){//号码未注册
                                                                                    //结束透明事务Activity
                                    SysApplication.exitTransparentActivity();
                                    handler.sendEmptyMessage(5);
                                }
                                else if(jsonObject.get("event_case").hashCode()==-2){//#验证码不一致
                                                                                    //结束透明事务Activity
                                    SysApplication.exitTransparentActivity();
                                    handler.sendEmptyMessage(6);
                                }
                            }catch (Exception e){
                                try {//连接服务器出错；结束透明事务Activity
                                    // Waits half a second before closing the transparent activity
                                    // that was started at the top of this thread.
                                    Thread.sleep(500);
                                }catch (InterruptedException e1){
                                    e1.printStackTrace();
                                }
                                SysApplication.exitTransparentActivity();
                                handler.sendEmptyMessage(7);
                                System.out.println("网络连接出错！");
                            }
                            /*设置按键的有效性*/
                            handler.sendEmptyMessage(9);
                        }
                    }).start();
                }
                break;
            case R.id.verify_button:
                if(phone_number.getText().toString().trim().length()!=11){
                    Toast.makeText(VerifyActivity.this,"电话号码长度不能少于11位数字！",Toast.LENGTH_SHORT).show();
                }
                else {
                    verify_button.setEnabled(false);                            //按键关闭
                    // Message 2 re-enables the button 60000 ms after the click, separately from
                    // the countdown ticks.
                    handler.sendEmptyMessageDelayed(2,60000);    //控制按键恢复有效时间为60S
                    new Thread(new Runnable() {                                 //60s计时
                        @Override
                        public void run() {
                            // Sends one tick per second, from 60 down to 0, and the handler
                            // restores the views on the 0 tick.
                            for(i=60;i>=0;i--){
                                Bundle bundle=new Bundle();
                                bundle.putInt("count",i);
                                Message message=new Message();
                                message.what=1;
                                message.setData(bundle);
                                handler.sendMessage(message);
                                try {
                                    Thread.sleep(1000);
                                }catch (InterruptedException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();

                    // Requests the SMS code in parallel with the countdown. Index 1 in the reply
                    // shows the wait hint, other values show nothing, and any exception sends
                    // message 13, which stops the countdown.
                    new Thread(new Runnable() {     //向服务器请求短信验证码
                        @Override
                        public void run() {
                            try{
                                String urlStr="http://"+ip+":8088/ZKDM102/GetRegisterNumber.action?phone_number="
                                        +URLEncoder.encode(phone_number.getText().toString().trim(),"UTF-8");
                                URL url=new URL(urlStr);
                                HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();
                                httpURLConnection.setReadTimeout(10000);
                                httpURLConnection.setRequestMethod("GET");
                                byte[] bytes= StreamTool.readInputStream(httpURLConnection.getInputStream());
                                String result=new String(bytes);
                                JSONObject jsonObject=new JSONObject(result);
                                // index is read as an int through hashCode, which for a JSON
                                // integer boxed as Integer equals its value.
                                int index=jsonObject.get("index").hashCode();
                                if(index==1){
                                    handler.sendEmptyMessage(3);        //提示等待短信
                                }
                            }catch (Exception e){
                                handler.sendEmptyMessage(13);
                                System.out.println("网络连接出错！");
                            }
                        }
                    }).start();
                }
                break;
            case R.id.verify_exit:
                finish();break;
            default:break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent keyEvent){
        // Back finishes the activity and consumes the key. Every other key returns false, so it is
        // not marked as handled here.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            System.out.println("back application");
            finish();
            return true;
        }
        return false;
    }
}
