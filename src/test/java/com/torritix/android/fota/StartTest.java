/*
 * Checks that a first launch lands on LoginSignUpActivity showing its login fragment.
 */
package com.torritix.android.fota;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torritix.android.fota.activity.LoginSignUpActivity;
import com.torritix.android.fota.fragments.LoginFragment;

import org.junit.Test;

import stubs.host.AppHost;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartReachesTheLoginScreen() {
        launch();
        // Checked right after launch without waiting, so the login screen must be up as soon as
        // launch returns.
        assertTrue(AppHost.current() instanceof LoginSignUpActivity);
        assertNotNull(shown(LoginFragment.class));
    }
}
