package com.evsania.hemm.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class SignInTest extends AppTestCase {

    @Test
    public void signInShowsTheProgramMenuAndStoresTheUser() throws Exception {
        MainActivity main = signIn("frank", "frank123");

        assertEquals("Frank Chen", ((TextView) main.findViewById(R.id.txt_curr_user_name)).getText().toString());
        assertEquals("TW-TPE-EH", ((TextView) main.findViewById(R.id.txt_curr_env)).getText().toString());
        assertEquals("frank", ControllerApplication.getInstance().getLoginId());
        assertEquals("ELHS1", ControllerApplication.getInstance().getCompCode());
        assertEquals(main.getString(R.string.title_pgm_engineering_application),
                ((TextView) main.findViewById(R.id.txt_func)).getText().toString());

        EngineeringApplicationActivity list = openApplicationList(main);
        assertEquals(main.getString(R.string.title_act_engineering_application),
                ((TextView) list.findViewById(R.id.txt_title_engineering_application)).getText().toString());
    }
}
