/*
 * Login screen that routes to the other screens. The login button passes the trimmed name and
 * password to ControlActivity as Intent extras without checking them against anything. The
 * register button opens RegistersActivity, and any other click opens VerifyActivity. The screen
 * registers itself with SysApplication so that exit can finish it.
 */
package com.example.ozs.zkdm102;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText login_name, login_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        login_name = findViewById(R.id.login_name);
        login_password = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.forget_button).setOnClickListener(this);
        SysApplication.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.login_button:
                String name = login_name.getText().toString().trim();
                String password = login_password.getText().toString().trim();
                // Only emptiness is checked; an empty field returns before startActivity, so no
                // screen opens.
                if (name.equals("") || password.equals("")) {
                    Toast.makeText(LoginActivity.this, "账号和密码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("login_name", name);
                intent.putExtra("login_password", password);
                intent.setClass(LoginActivity.this, ControlActivity.class);
                break;
            case R.id.register_button:
                intent.setClass(LoginActivity.this, RegistersActivity.class);
                break;
            // Any click not matched above (the forget button) opens the password reset flow.
            default:
                intent.setClass(LoginActivity.this, VerifyActivity.class);
                break;
        }
        startActivity(intent);
    }
}
