package com.evsania.hemm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SignInTest extends AppTestCase {

    private static String storedCookie() {
        return PreferenceManager.getDefaultSharedPreferences(ControllerApplication.getInstance()).getString("Cookie", "");
    }

    @Test
    public void signInShowsTheProgramMenuAndStoresTheUser() throws Exception {
        MainActivity main = signIn("frank", "frank123");

        assertEquals("Frank Chen", text(main, R.id.txt_curr_user_name));
        assertEquals("TW-TPE-EH", text(main, R.id.txt_curr_env));
        assertEquals("frank", ControllerApplication.getInstance().getLoginId());
        assertEquals("ELHS1", ControllerApplication.getInstance().getCompCode());
        assertEquals(main.getString(R.string.title_pgm_engineering_application), text(main, R.id.txt_func));
        waitFor("the form-session key", () -> ControllerApplication.getInstance().getTabkey().length() > 0);

        EngineeringApplicationActivity list = openApplicationList(main);
        assertEquals(main.getString(R.string.title_act_engineering_application),
                ((TextView) list.findViewById(R.id.txt_title_engineering_application)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the sign-in screen", () -> main.findViewById(R.id.btn_login) != null);
        type(main, R.id.edt_user_name, "frank");
        type(main, R.id.edt_password, "nope");
        click(main, R.id.btn_login);

        String msg = waitForAlert();
        assertTrue(msg, msg.startsWith(main.getString(R.string.msg_login_failed)) && msg.contains("password"));
        assertEquals("?", ControllerApplication.getInstance().getLoginId());
        assertNotNull(main.findViewById(R.id.btn_login));

        click(main, R.id.btn_cancel);
        assertEquals(main.getString(R.string.msg_must_login_first), waitForAlert());
    }

    @Test
    public void storedLoginIsRenewedOnLaunch() throws Exception {
        signIn("frank", "frank123");
        String firstCookie = storedCookie();
        mServer.stop();
        startServer();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("a new session", () -> !storedCookie().equals(firstCookie));
        waitFor("the program menu", () -> ((RecyclerView) main.findViewById(R.id.recycle_view_main)).getChildCount() > 0);
        assertEquals("Frank Chen", text(main, R.id.txt_curr_user_name));
    }

    @Test
    public void signOutClearsTheUserAndShowsSignIn() throws Exception {
        MainActivity main = signIn("frank", "frank123");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login, 0);

        waitFor("the sign-in screen", () -> main.findViewById(R.id.btn_login) != null);
        assertEquals("?", ControllerApplication.getInstance().getLoginId());
        assertEquals("?", ControllerApplication.getInstance().getUserInfo().get("userName"));
        assertEquals("?", ControllerApplication.getInstance().getCompCode());
    }

    @Test
    public void changeEnvironmentStoresItAndItsTabkey() throws Exception {
        MainActivity main = signIn("frank", "frank123");
        waitFor("the form-session key", () -> ControllerApplication.getInstance().getTabkey().length() > 0);
        String firstTabkey = ControllerApplication.getInstance().getTabkey();
        TextView bangkok = (TextView) environments(main).getChildAt(1).findViewById(R.id.btn_location);
        assertEquals("TH-BKK-EH", bangkok.getText().toString());
        bangkok.performClick();

        waitFor("the program menu", () -> main.findViewById(R.id.recycle_view_main) != null);
        assertEquals("TH-BKK-EH", text(main, R.id.txt_curr_env));
        assertEquals("ELHB1", ControllerApplication.getInstance().getCompCode());
        assertNotEquals(firstTabkey, ControllerApplication.getInstance().getTabkey());
        assertEquals(ControllerApplication.getInstance().getTabkey(), PreferenceManager
                .getDefaultSharedPreferences(main).getString(Configuration.KEY_SHARE_PREFERENCES_TABKEY, ""));
    }

    @Test
    public void aSecondLaunchShowsTheEnvironmentsToo() throws Exception {
        MainActivity first = signIn("frank", "frank123");
        String firstCookie = storedCookie();
        environments(first);

        // launched again while the first still shows them
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("a new session", () -> !storedCookie().equals(firstCookie));
        assertEquals("TH-BKK-EH", text(environments(main).getChildAt(1), R.id.btn_location));
    }

    @Test
    public void environmentsLeftBeforeTheirAnswerAreDropped() throws Exception {
        MainActivity main = signIn("frank", "frank123");
        // the environments get no answer while this server runs; the user goes back to the menu
        mServer.register("HUIMD010_GetUserEnvr", (name, call) -> {
            synchronized (mServer) {
                mServer.wait();
            }
            return null;
        }, true);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_chg_env, 0);
        menu.performIdentifierAction(R.id.nav_main, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the server comes back without the session: the first list fails after its screen is gone,
        // then the one opened again (Volley sends them one after the other)
        mServer.stop();
        startServer();
        menu.performIdentifierAction(R.id.nav_chg_env, 0);
        String msg = waitForAlert();
        assertTrue(msg, msg.startsWith(main.getString(R.string.msg_response_error)));
    }

    /** Opens the environments from the drawer; answers their list once both show. */
    private static RecyclerView environments(MainActivity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_chg_env, 0);
        waitFor("the user's environments", () -> {
            RecyclerView envs = (RecyclerView) main.findViewById(R.id.recycle_view_chg_env);
            return envs != null && envs.getChildCount() == 2;
        });
        return (RecyclerView) main.findViewById(R.id.recycle_view_chg_env);
    }
}
