/*
 * Shows the vehicle position as text instead of a map, read from the static pointX and pointY
 * fields of ControlActivity when the screen is created.
 */
package com.example.ozs.zkdm102;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

//车辆位置：以文字显示，代替地图（这里没有地图服务）
public class GpsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps);
        //车辆位置
        TextView gps_text = findViewById(R.id.gps_text);
        gps_text.setText("车辆位置：\nX：" + ControlActivity.pointX + "\nY：" + ControlActivity.pointY);
    }
}
