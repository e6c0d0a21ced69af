/*
 * Drives the engineering application screens under Robolectric. Each test signs in, opens the list
 * from the main menu through openList, then acts on rows, dialogs or the Apply screen. Requests
 * answer asynchronously, so each action is followed by a waitFor on the progress dialog closing, a
 * row count or a status text before anything is asserted. The helpers keep no fields of their own.
 * They read the activity's views and Robolectric's records of shown dialogs, alerts and started
 * intents, so "the latest dialog" is always the most recent one Robolectric saw.
 */
package com.evsania.hemm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * The application list, Apply, Approve / Reject and Accept / Return, worked on their screens
 * against the stand-in server's seeded applications.
 */
public class EngineeringApplicationTest extends AppTestCase {

    @Test
    public void listShowsTheApplicationsAndFiltersNarrowThem() throws Exception {
        // This login sees ten rows, while another test asserts that mServer holds twelve, so not
        // every seeded application reaches this list.
        EngineeringApplicationActivity list = openList("frank", "frank123").get();

        assertEquals(10, rowCount(list));
        // Rows are found by engNo, not position, because row scrolls through every adapter
        // position until its eng-no text matches.
        View cancelled = row(list, "EN20261203001");
        assertEquals("Cancelled", text(cancelled, R.id.txt_status_name));
        assertEquals("2026-12-03 10:02", text(cancelled, R.id.txt_s_date));
        assertEquals("1005", text(cancelled, R.id.txt_room_no));
        assertEquals("Front Office", text(cancelled, R.id.txt_trns_dept_name));
        assertEquals("Amy Lin", text(cancelled, R.id.txt_applicant));
        assertEquals("Duplicate application", text(cancelled, R.id.txt_cxl_reason));
        // Visibility is checked as well as text, so a hidden view that still holds the reason
        // would fail here.
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.txt_cxl_reason).getVisibility());

        // choose matches the option by its drop-down label and waits for the reload, so the count
        // is read after the filtered answer arrives.
        choose(list, R.id.spn_status, "Approving");
        assertEquals(2, rowCount(list));
        assertNotNull(row(list, "EN20261216001"));
        assertNotNull(row(list, "EN20261216002"));

        // Choosing the spinner's prompt label clears the status filter, so the next count depends
        // only on the typed number.
        choose(list, R.id.spn_status, list.getString(R.string.lab_spn_status));
        type(list, R.id.edt_eng_no, "EN20261205");
        // The refresh listener is what sends the query with the typed number; the count is read
        // only after it answers.
        swipeToRefresh(list);
        assertEquals(1, rowCount(list));
        assertEquals("Completed", text(row(list, "EN20261205001"), R.id.txt_status_name));
    }

    @Test
    public void applyCreatesAnApplicationThatShowsReadOnlyAndInTheList() throws Exception {
        // The controller is kept, not just the activity, so the list can be paused and resumed
        // after Apply finishes; that makes it load again.
        ActivityController<EngineeringApplicationActivity> list = openList("amy", "amy123");
        final EngineeringApplicationApplyActivity apply = openApply(list.get());

        type(apply, R.id.auto_complete_room_no, "1002");
        choose(apply, R.id.spn_trns_dept, "[HK01] - Housekeeping");
        // The search icon opens a dialog of ready-made contents; tapping its second entry copies
        // that text into the content field.
        click(apply, R.id.img_search);
        RecyclerView contents = (RecyclerView) dialogWith(R.id.recycle_view_content).findViewById(R.id.recycle_view_content);
        waitForRows(contents);
        assertEquals("Air conditioner not cooling", text(contents.getChildAt(0), R.id.txt_msg_content));
        contents.getChildAt(1).performClick();
        assertEquals("Light bulb out", ((TextView) apply.findViewById(R.id.edt_content)).getText().toString());

        click(apply, R.id.btn_submit);
        // Submitting is asynchronous. The submit button turning GONE is the sign that the screen
        // has switched to a read-only view of the saved application.
        waitFor("the application read-only", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return apply.findViewById(R.id.btn_submit).getVisibility() == View.GONE;
            }
        });
        String engNo = ((TextView) apply.findViewById(R.id.txt_eng_no)).getText().toString();
        // The new number is EN followed by eleven digits. It is kept so the new row can be found
        // in the list afterwards.
        assertTrue(engNo, engNo.matches("EN\\d{8}\\d{3}"));
        assertEquals("Approving", ((TextView) apply.findViewById(R.id.txt_status_name)).getText().toString());
        assertEquals("Housekeeping", ((TextView) apply.findViewById(R.id.txt_trns_dept_name)).getText().toString());
        assertEquals("Amy Lin", ((TextView) apply.findViewById(R.id.txt_applicant)).getText().toString());
        assertFalse(apply.findViewById(R.id.edt_content).isEnabled());
        assertFalse(apply.findViewById(R.id.auto_complete_room_no).isEnabled());
        // In read-only mode the camera button and its label appear, while the search label is
        // hidden.
        assertEquals(View.VISIBLE, apply.findViewById(R.id.img_btn_camera).getVisibility());
        assertEquals(View.VISIBLE, apply.findViewById(R.id.txt_lab_camera).getVisibility());
        assertEquals(View.GONE, apply.findViewById(R.id.txt_lab_search).getVisibility());

        apply.finish();
        // Pausing and resuming reloads the list; the count should then be one more than the ten
        // seen at open.
        list.pause().resume();
        waitForLoaded();
        assertEquals(11, rowCount(list.get()));
        View created = row(list.get(), engNo);
        assertEquals("Approving", text(created, R.id.txt_status_name));
        assertEquals("1002", text(created, R.id.txt_room_no));
        assertEquals("Light bulb out", text(created, R.id.txt_content));
    }

    @Test
    public void applyWithEmptyContentOrAnUnknownRoomIsRefused() throws Exception {
        final EngineeringApplicationApplyActivity apply = openApply(openList("amy", "amy123").get());
        // The department is chosen first, so each refusal below is caused only by the content or
        // the room.
        choose(apply, R.id.spn_trns_dept, "[FO01] - Front Office");

        type(apply, R.id.auto_complete_room_no, "1002");
        // The content is still empty, so the alert is already showing when the click returns;
        // shownAlert reads it without polling.
        click(apply, R.id.btn_submit);
        assertEquals(apply.getString(R.string.msg_data_not_keyin_or_incomplete), shownAlert());

        type(apply, R.id.edt_content, "Light bulb out");
        // A room number the room list does not hold is refused with its own message, even though
        // content is now filled.
        type(apply, R.id.auto_complete_room_no, "9999");
        click(apply, R.id.btn_submit);
        assertEquals(apply.getString(R.string.msg_room_no_not_exists), shownAlert());

        // Neither refusal created anything: submit stays visible, no number is shown, and mServer
        // still holds its twelve applications.
        assertEquals(View.VISIBLE, apply.findViewById(R.id.btn_submit).getVisibility());
        assertEquals("", ((TextView) apply.findViewById(R.id.txt_eng_no)).getText().toString());
        assertEquals(12, mServer.applications().size());
    }

    @Test
    public void approveMovesAnApprovingApplicationOn() throws Exception {
        EngineeringApplicationActivity list = openList("frank", "frank123").get();

        // Approve asks for no confirmation. The row moves to Processing and its Approve button
        // hides.
        row(list, "EN20261216001").findViewById(R.id.btn_approve).performClick();
        waitForStatus(list, "EN20261216001", "Processing");
        assertEquals(View.GONE, row(list, "EN20261216001").findViewById(R.id.btn_approve).getVisibility());
    }

    @Test
    public void rejectWithAReasonFromTheSearchCancelsTheApplication() throws Exception {
        EngineeringApplicationActivity list = openList("frank", "frank123").get();

        row(list, "EN20261216001").findViewById(R.id.btn_reject).performClick();
        Dialog reject = dialogWith(R.id.edt_cxl_reason);
        reject.findViewById(R.id.img_search).performClick();
        Dialog search = dialogWith(R.id.recycle_view_reject_reason);
        final RecyclerView reasons = (RecyclerView) search.findViewById(R.id.recycle_view_reject_reason);
        waitForRows(reasons);
        // There are four reasons before filtering; the query below must narrow them to one.
        assertEquals(4, reasons.getAdapter().getItemCount());
        ((SearchView) search.findViewById(R.id.search_view_reject_reason)).setQuery("contractor", false);
        // Both the adapter count and the child count must be 1, so the single row is also laid out
        // before it is clicked.
        waitFor("the reasons filtered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reasons.getAdapter().getItemCount() == 1 && reasons.getChildCount() == 1;
            }
        });
        reasons.getChildAt(0).performClick();
        // Picking a reason closes the search dialog and fills the reject dialog's field; the
        // reject dialog stays open until submit.
        assertFalse(search.isShowing());
        assertEquals("To be handled by an outside contractor", ((TextView) reject.findViewById(R.id.edt_cxl_reason)).getText().toString());

        reject.findViewById(R.id.btn_submit).performClick();
        waitForStatus(list, "EN20261216001", "Cancelled");
        assertFalse(reject.isShowing());
        View row = row(list, "EN20261216001");
        assertEquals("To be handled by an outside contractor", text(row, R.id.txt_cxl_reason));
        // A cancelled row's status background is plain red.
        assertEquals(Color.parseColor("#FF0000"), ((ColorDrawable) row.findViewById(R.id.txt_status_name).getBackground()).getColor());
    }

    @Test
    public void acceptClosesACompletedApplication() throws Exception {
        EngineeringApplicationActivity list = openList("frank", "frank123").get();

        row(list, "EN20261205001").findViewById(R.id.btn_accept).performClick();
        // Accept asks first. The confirmation is the latest AlertDialog Robolectric recorded, and
        // its positive button sends the request.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.msg_sure_to_accept), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStatus(list, "EN20261205001", "Closed");
        View row = row(list, "EN20261205001");
        assertEquals(View.GONE, row.findViewById(R.id.btn_accept).getVisibility());
        // A closed row's status background turns green and Accept disappears.
        assertEquals(Color.parseColor("#008800"), ((ColorDrawable) row.findViewById(R.id.txt_status_name).getBackground()).getColor());
    }

    @Test
    public void returnWithAReasonReturnsACompletedApplication() throws Exception {
        EngineeringApplicationActivity list = openList("frank", "frank123").get();

        row(list, "EN20261205001").findViewById(R.id.btn_return).performClick();
        Dialog dialog = dialogWith(R.id.edt_reb_reason);
        ((TextView) dialog.findViewById(R.id.edt_reb_reason)).setText("Still clogged");
        dialog.findViewById(R.id.btn_submit).performClick();
        waitForStatus(list, "EN20261205001", "Returned");
        TextView reason = (TextView) row(list, "EN20261205001").findViewById(R.id.txt_reb_reason);
        assertEquals("Still clogged", reason.getText().toString());
        assertEquals(View.VISIBLE, reason.getVisibility());
        // The return reason is shown in red text once the row is Returned.
        assertEquals(Color.RED, reason.getCurrentTextColor());
    }

    @Test
    public void rowButtonsFollowTheStatusAndTheUsersRole() throws Exception {
        // frank: approver of FO01
        EngineeringApplicationActivity list = openList("frank", "frank123").get();
        // assertButtons checks all five action buttons. Naming two here means the other three must
        // be hidden, and naming none means no action shows.
        assertButtons(list, "EN20261216001", R.id.btn_approve, R.id.btn_reject);
        assertButtons(list, "EN20261216002");
        assertButtons(list, "EN20261205001", R.id.btn_accept, R.id.btn_return);
        assertButtons(list, "EN20261214001");
        assertButtons(list, "EN20261201001");

        // amy: FO01 without approval authority
        list = switchUser("amy", "amy123");
        // This login is in the approver's department but cannot approve, so the rows that offered
        // Approve/Reject or Accept/Return now offer nothing.
        assertButtons(list, "EN20261216001");
        assertButtons(list, "EN20261205001");

        // eric: engineering department
        list = switchUser("eric", "eric123");
        // Maintain shows on the Processing and Completed rows, but not on the closed row or the
        // one still approving.
        assertButtons(list, "EN20261214001", R.id.btn_maintain);
        assertButtons(list, "EN20261205001", R.id.btn_maintain);
        assertButtons(list, "EN20261208001", R.id.btn_maintain);
        assertButtons(list, "EN20261201001");
        assertButtons(list, "EN20261216001");

        // mike: engineering manager, also maintains closed ones
        list = switchUser("mike", "mike123");
        // The manager also gets Maintain on the closed row; the cancelled row still offers
        // nothing.
        assertButtons(list, "EN20261201001", R.id.btn_maintain);
        assertButtons(list, "EN20261203001");
    }

    @Test
    public void refusedActionsShowTheServersMessage() throws Exception {
        EngineeringApplicationActivity list = openList("frank", "frank123").get();

        // an empty reason: the dialog stays open
        row(list, "EN20261216001").findViewById(R.id.btn_reject).performClick();
        Dialog reject = dialogWith(R.id.edt_cxl_reason);
        // With no reason given, the alert joins the app's failure string with the text the request
        // returned.
        reject.findViewById(R.id.btn_submit).performClick();
        assertEquals(list.getString(R.string.msg_engineering_application_reject_failed)
                + " Please give the reason for rejecting.", waitForAlert());
        // The dialog stays open after a refusal so the user can try again.
        assertTrue(reject.isShowing());
        // Cancelling closes it, so the next dialogWith finds the return dialog and not this one.
        reject.findViewById(R.id.btn_cancel).performClick();

        row(list, "EN20261205001").findViewById(R.id.btn_return).performClick();
        Dialog ret = dialogWith(R.id.edt_reb_reason);
        ret.findViewById(R.id.btn_submit).performClick();
        assertEquals(list.getString(R.string.msg_engineering_application_return_failed)
                + " Please give the reason for returning.", waitForAlert());
        ret.findViewById(R.id.btn_cancel).performClick();

        // someone else cancelled it after the list was loaded
        mServer.application("ELHS1", "EN20261216001").set("status", "4");
        // The status field in mServer is changed after the list loaded. The row still reads
        // Approving and offers the button, and the refusal names the application as Cancelled.
        row(list, "EN20261216001").findViewById(R.id.btn_approve).performClick();
        assertEquals(list.getString(R.string.msg_approve_engineering_application_failed)
                + " Application EN20261216001 is Cancelled, not waiting for approval.", waitForAlert());
        // A refused approve leaves the row's status as it was loaded.
        assertEquals("Approving", text(row(list, "EN20261216001"), R.id.txt_status_name));
    }

    @Test
    public void leavingTheListWhileItLoadsClosesItsDialog() throws Exception {
        ActivityController<EngineeringApplicationActivity> controller = openList("frank", "frank123");
        // Pausing and resuming starts a reload, so a progress dialog is showing at this point.
        controller.pause().resume();
        assertTrue(loading());
        // Destroying the screen mid-load must dismiss its progress dialog; otherwise loading()
        // would still report it showing.
        controller.pause().stop().destroy();
        assertFalse(loading());
    }

    /* ***** helpers ***** */

    /** Signs in, taps the program and answers the list screen once its rows are loaded. */
    private static ActivityController<EngineeringApplicationActivity> openList(String user, String password) throws Exception {
        MainActivity main = signIn(user, password);
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recycle_view_main);
        // The first menu entry is the one tapped. The started intent is only recorded by
        // Robolectric, so it is built into a controller by hand.
        menu.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<EngineeringApplicationActivity> controller =
                Robolectric.buildActivity(EngineeringApplicationActivity.class, started).setup();
        waitForLoaded();
        return controller;
    }

    /** Signs the current user out locally and signs in as another. */
    private static EngineeringApplicationActivity switchUser(String user, String password) throws Exception {
        // Clears the stored user so that openList's signIn starts from a signed-out state.
        ControllerApplication.getInstance().clearUserInfo();
        // Sign-ins here may fall in one second: without this the menu sees no new program time and stays empty.
        PreferenceManager.getDefaultSharedPreferences(ControllerApplication.getInstance()).edit()
                .remove(Configuration.KEY_SHARE_PREFERENCES_AUTHORIZED_PGM_TIME).commit();
        return openList(user, password).get();
    }

    /** Opens Apply from the list's menu and waits until its departments and user are loaded. */
    private static EngineeringApplicationApplyActivity openApply(EngineeringApplicationActivity list) throws Exception {
        // Robolectric only records the intent started by the menu item; the Apply activity is then
        // built from that intent.
        shadowOf(list).clickMenuItem(R.id.menu_engineering_application_apply);
        Intent started = shadowOf(list).getNextStartedActivity();
        final EngineeringApplicationApplyActivity apply =
                Robolectric.buildActivity(EngineeringApplicationApplyActivity.class, started).setup().get();
        waitFor("the apply form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The form is ready when the department spinner has more than its first entry, the
                // applicant name is filled, and the room field has an adapter. Typing a room
                // before that would hit an empty form.
                return ((Spinner) apply.findViewById(R.id.spn_trns_dept)).getAdapter().getCount() > 1
                        && ((TextView) apply.findViewById(R.id.txt_applicant)).length() > 0
                        && ((AutoCompleteTextView) apply.findViewById(R.id.auto_complete_room_no)).getAdapter() != null;
            }
        });
        return apply;
    }

    /**
     * Robolectric's list holds every dialog that has been shown, so isShowing picks out the
     * progress dialogs still open.
     */
    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Waits until no progress dialog shows (the screen's requests are answered). */
    private static void waitForLoaded() throws Exception {
        waitFor("the answers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loading();
            }
        });
    }

    /**
     * Requires both that loading has ended and that at least one row is laid out, so getChildAt(0)
     * is usable straight away.
     */
    private static void waitForRows(final RecyclerView view) throws Exception {
        waitFor("rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loading() && view.getChildCount() > 0;
            }
        });
    }

    private static void waitForStatus(final EngineeringApplicationActivity list, final String engNo, final String statusName) throws Exception {
        waitFor(engNo + " " + statusName, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // No row is looked up while a progress dialog shows; once loading ends, the row
                // must exist and show the wanted status.
                View row = loading() ? null : row(list, engNo);
                return row != null && statusName.equals(text(row, R.id.txt_status_name));
            }
        });
    }

    /** The message of the alert showing now (one the app has just shown, without a request). */
    private static String shownAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest alert has already closed. Dismissing it keeps it from covering the
        // screen for the next step.
        assertTrue(alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    /** Picks the spinner's option with this label, as a user does, and waits for what it loads. */
    private static void choose(Activity activity, int id, String label) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Options are compared by the text1 of their drop-down view, the label a user reads,
            // not by adapter position.
            View option = spinner.getAdapter().getDropDownView(i, null, spinner);
            if (label.equals(text(option, android.R.id.text1))) {
                // the spinner was told of the options loaded into its list
                assertEquals(spinner.getAdapter().getCount(), spinner.getCount());
                spinner.setSelection(i);
                // Idling the main looper lets the selection listener run, which is what starts the
                // request waited for below.
                shadowOf(Looper.getMainLooper()).idle();
                waitForLoaded();
                return;
            }
        }
        // A missing label fails the test rather than leaving the filter unchanged.
        throw new AssertionError("no option " + label);
    }

    /**
     * Pulls the list down. Robolectric draws no frames, so the spinner animation that ends the
     * gesture never finishes; the refresh listener it would call is called here.
     */
    private static void swipeToRefresh(EngineeringApplicationActivity list) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.findViewById(R.id.swr_engineering_application);
        // Reads the layout's listener field by name and calls the listener the activity
        // registered.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        waitForLoaded();
    }

    private static int rowCount(EngineeringApplicationActivity list) {
        // Counts adapter items, not laid-out children, so rows scrolled out of view are counted
        // too.
        return ((RecyclerView) list.findViewById(R.id.recycle_view_engineering_application)).getAdapter().getItemCount();
    }

    /** Scrolls the list to the row of this application and answers it, or null. */
    private static View row(EngineeringApplicationActivity list, String engNo) {
        RecyclerView view = (RecyclerView) list.findViewById(R.id.recycle_view_engineering_application);
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and the looper idled so its holder gets bound;
            // positions without a holder are skipped.
            view.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(i);
            if (holder != null && engNo.equals(text(holder.itemView, R.id.txt_eng_no))) {
                return holder.itemView;
            }
        }
        // Every position has been visited by now, so null means no row carries that number.
        return null;
    }

    /** The row's action buttons shown are exactly these. */
    private static void assertButtons(EngineeringApplicationActivity list, String engNo, int... shown) {
        View row = row(list, engNo);
        // The full set of row actions checked; any id not passed in shown must be hidden.
        int[] all = {R.id.btn_approve, R.id.btn_reject, R.id.btn_accept, R.id.btn_return, R.id.btn_maintain};
        for (int id : all) {
            boolean expected = false;
            for (int s : shown) {
                // Ends up true when id appears anywhere in shown; a repeated id changes nothing.
                expected |= s == id;
            }
            // The failure message names the engNo and the button's resource name, so it points at
            // the exact row and button.
            assertEquals(engNo + " " + row.getResources().getResourceEntryName(id),
                    expected, row.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }
}
