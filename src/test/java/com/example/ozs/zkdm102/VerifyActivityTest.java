/*
 * Robolectric tests of the password-reset flow against the CarServer process. VerifyActivity
 * requests and checks an SMS code. CreateUserActivity, built from the Intent that VerifyActivity
 * starts, then sets a new password, which the server accepts for login. A second test covers the
 * short-number check and the unknown-number and wrong-code answers.
 */
package com.example.ozs.zkdm102;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {
    VerifyActivity activity;

    @Before
    public void start() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
    }

    /**
     * Resets toasts, clicks, and waits for the expected toast.
     */
    void click(int id, String toast) throws Exception {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        StandIn.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    Intent next() throws Exception {
        // peek leaves the Intent queued, so the following get returns the same one.
        StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void resetsThePasswordWithTheSmsCode() throws Exception {
        StandIn.register("dave", "secret1", "ZKDM10200006", "13900000006");
        activity.phone_number.setText("13900000006");
        click(R.id.verify_button, "请等待短信验证码...");
        String code = StandIn.code("13900000006");
        activity.verify_number.setText(code);
        activity.findViewById(R.id.verify_done).performClick();
        // Two starts are expected in order: the busy overlay, then CreateUserActivity carrying the
        // verified code.
        assertEquals(TransparentActivity.class.getName(), next().getComponent().getClassName());
        Intent intent = next();
        assertEquals(CreateUserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(code, intent.getStringExtra("verify_number"));

        CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class, intent).setup().get();
        create.new_password.setText("newpass1");
        // Mismatched entries are refused on the main thread before any request.
        create.repeat_new_password.setText("newpass2");
        create.done_button.performClick();
        assertEquals("密码验证不一致，请重复输入！", ShadowToast.getTextOfLatestToast());
        create.repeat_new_password.setText("newpass1");
        create.done_button.performClick();
        StandIn.waitFor(() -> create.isFinishing());
        assertEquals("密码重置成功，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        // Logging in with the new password gives event_case 1, which proves the reset reached the
        // server.
        assertEquals(1, StandIn.get("GetDeviceParameters.action?name=dave&password=newpass1").getInt("event_case"));
    }

    @Test
    public void tellsUnknownNumberAndWrongCode() throws Exception {
        activity.phone_number.setText("139");
        // A code is filled so the toast expected is the short-number one.
        activity.verify_number.setText("1");
        activity.findViewById(R.id.verify_done).performClick();
        assertEquals("电话号码长度不能少于11位数字！", ShadowToast.getTextOfLatestToast());
        activity.phone_number.setText("13900000099");
        click(R.id.verify_done, "该号码没有被注册！");
        StandIn.register("erin", "secret1", "ZKDM10200007", "13900000098");
        activity.phone_number.setText("13900000098");
        // register stored a real code for this number, so the typed code 1 is wrong.
        click(R.id.verify_done, "验证码出错！");
        // The done button must be usable again after the error.
        StandIn.waitFor(() -> activity.done_button.isEnabled());
    }
}
