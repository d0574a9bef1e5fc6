/*
 * Robolectric tests of RegistersActivity against the CarServer process. They cover a full
 * registration with the SMS code the server prints, the field checks that stop a form before any
 * request, and the error shown when the server cannot be reached. fill sets all six fields, and
 * done clicks the done button and waits for a given toast.
 */
package com.example.ozs.zkdm102;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistersActivityTest {
    RegistersActivity activity;

    @Before
    public void start() throws Exception {
        StandIn.start();
        // StandIn.start also sets the proxy port again, which undoes the unreachable port set by
        // withoutServerSaysNetworkError.
        activity = Robolectric.buildActivity(RegistersActivity.class).setup().get();
    }

    void fill(String name, String password, String repeat, String sequence, String phone, String verify) {
        activity.register_name.setText(name);
        activity.register_password.setText(password);
        activity.repeat_register_password.setText(repeat);
        activity.product_sequence.setText(sequence);
        activity.phone_number.setText(phone);
        activity.verify_number.setText(verify);
    }

    void done(String toast) throws Exception {
        // Reset first so a toast left from an earlier click cannot satisfy the wait.
        ShadowToast.reset();
        activity.register_done_button.performClick();
        StandIn.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registersWithTheSmsCode() throws Exception {
        fill("alice", "secret1", "secret1", "ZKDM10200003", "13900000003", "");
        activity.verify_button.performClick();
        // The request button is expected to show a waiting toast and a visible countdown, and to
        // stay disabled.
        StandIn.waitFor(() -> "请等待短信验证码...".equals(ShadowToast.getTextOfLatestToast())
                && activity.textView.getVisibility() == View.VISIBLE);
        assertTrue(activity.textView.getText().toString().startsWith("验证时间还剩："));
        assertFalse(activity.verify_button.isEnabled());
        // Read from the server's output, as a user would read the SMS.
        String code = StandIn.code("13900000003");

        // The x prefix makes the code never equal the stored one, so the server answers
        // verify_fail.
        activity.verify_number.setText("x" + code);
        done("验证码错误！");
        // the busy overlay is up while the answer comes
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), overlay.getComponent().getClassName());
        TransparentActivity transparent = Robolectric.buildActivity(TransparentActivity.class, overlay).setup().get();

        activity.verify_number.setText(code);
        activity.register_done_button.performClick();
        // With the right code the server answers success; the test expects a dialog and a finished
        // overlay, and after the positive button, a closed screen.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(transparent.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checksTheFieldsBeforeAsking() {
        // Each row breaks one rule while the other fields are valid, and ends with the toast
        // expected; rows run in order on the same activity.
        String[][] cases = {
                {"al", "secret1", "secret1", "ZKDM10200001", "13900000009", "1", "账号长度不能少于3位字符！"},
                {"bob", "abc", "abc", "ZKDM10200001", "13900000009", "1", "密码长度不能少于6位字符！"},
                {"bob", "secret1", "secret2", "ZKDM10200001", "13900000009", "1", "密码验证不一致，请重复输入！"},
                {"bob", "secret1", "secret1", "ZKDM1020", "13900000009", "1", "产品条码长度不能少于12位字符！"},
                {"bob", "secret1", "secret1", "ZKDM10200001", "139", "1", "手机号码长度不能少于11位字符！"},
                {"bob", "secret1", "secret1", "ZKDM10200001", "13900000009", "", "验证码不能为空！"}};
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3], c[4], c[5]);
            activity.register_done_button.performClick();
            assertEquals(c[6], ShadowToast.getTextOfLatestToast());
        }
        // No row started the overlay, so each stopped before sending a request.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutServerSaysNetworkError() throws Exception {
        // Port 1 makes the proxy connection fail, so the request errors out.
        System.setProperty("http.proxyPort", "1");
        fill("carol", "secret1", "secret1", "ZKDM10200005", "13900000005", "123456");
        done("网络连接出错！");
        // The done button must be enabled again after the failure.
        StandIn.waitFor(() -> activity.register_done_button.isEnabled());
    }
}
