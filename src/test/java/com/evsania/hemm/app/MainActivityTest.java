/*
 * Checks that a fresh launch with nothing stored shows the sign-in form with its fields, buttons
 * and title.
 */
package com.evsania.hemm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launchWithNoStoredLoginShowsSignIn() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The form appears asynchronously, so the test waits for the login button rather than
        // reading views straight after setup.
        waitFor("the sign-in screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.btn_login) != null;
            }
        });
        assertNotNull((EditText) activity.findViewById(R.id.edt_user_name));
        assertNotNull((EditText) activity.findViewById(R.id.edt_password));
        assertNotNull((Button) activity.findViewById(R.id.btn_cancel));
        // The title must equal entry 1 of the navigation titles array.
        assertEquals(activity.getResources().getStringArray(R.array.nav_item_activity_titles)[1],
                ((android.widget.TextView) activity.findViewById(R.id.txt_title)).getText().toString());
    }
}
