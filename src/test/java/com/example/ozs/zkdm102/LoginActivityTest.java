/*
 * Robolectric tests of LoginActivity's routing, with no server. An empty password shows the
 * empty-field toast and opens nothing. A filled form opens ControlActivity with both values as
 * extras. The register and forget buttons open RegistersActivity and VerifyActivity.
 */
package com.example.ozs.zkdm102;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void opensTheControlScreenWithNameAndPassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.login_name.setText("tom");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals("账号和密码不能为空！", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when nothing was started, which proves the early
        // return.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.login_password.setText("secret1");
        activity.findViewById(R.id.login_button).performClick();
        // getNextStartedActivity also removes the Intent from the queue, so each check sees only
        // the start that followed its own click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("tom", intent.getStringExtra("login_name"));
        assertEquals("secret1", intent.getStringExtra("login_password"));
    }

    @Test
    public void opensRegisterAndResetScreens() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.register_button).performClick();
        assertEquals(RegistersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.forget_button).performClick();
        assertEquals(VerifyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
