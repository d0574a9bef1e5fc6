/*
 * Shows a transparent screen and registers it with `SysApplication` so that other code can close
 * it later. Its `onKeyDown` consumes Back and Home by returning true, so Back cannot close it;
 * other key codes are printed and return false.
 */
package com.example.ozs.zkdm102;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class TransparentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent);

        SysApplication.addTransparentActivity(TransparentActivity.this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.out.println("back application");
            return true;
        }else if(keyCode==KeyEvent.KEYCODE_HOME){
            System.out.println("keycode_home");
            return true;
        }else {
            System.out.println(keyCode);
            return false;
        }
    }

}
