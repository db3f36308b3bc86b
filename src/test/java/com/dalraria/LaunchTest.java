/*
 * Drives a first launch end to end: resolves the launcher entry, follows LoginActivity's hand-off
 * to PrivacyActivity, accepts the policy and checks that the relaunched LoginActivity opens at the
 * customer-ID step. Each screen is built from the intent the previous one started, so the steps
 * must run in this order.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;

import com.dalraria.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsPrivacyThenConsentOpensCustomerIdLogin() {
        // The launcher query is scoped to the application id com.sinnet, which differs from the
        // Java package; if nothing matches, resolveActivity returns null and the next line fails.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.sinnet");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

        // With no consent stored, LoginActivity finishes itself during setup and starts
        // PrivacyActivity instead.
        Activity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        assertTrue(login.isFinishing());
        Intent toPrivacy = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), toPrivacy.getComponent().getClassName());

        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, toPrivacy).setup().get();
        Button accept = privacy.findViewById(R.id.buttonAccept);
        assertEquals("Accept", accept.getText().toString());
        // Accepting must store consent and clear the first-run flag before LoginActivity is
        // started again; the two PreferenceUtil checks pin both writes.
        accept.performClick();
        assertTrue(PreferenceUtil.IsAcceptPolicy());
        assertFalse(PreferenceUtil.IsFirstRunning());
        Intent back = shadowOf(privacy).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());

        Activity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertFalse(again.isFinishing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.customer).getVisibility());
        Button cont = again.findViewById(R.id.btnContinue);
        assertEquals(View.VISIBLE, cont.getVisibility());
        assertEquals("Continue", cont.getText().toString());
        // The sign-in fields are INVISIBLE rather than GONE, so they keep their layout space while
        // the customer step shows.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.username).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.password).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.login).getVisibility());
    }
}
