/*
 * Exercises the maintain screen reached from a list row's Maintain button. Each test signs into
 * the list, opens one application with openMaintain, switches to a tab, drives its dialogs, then
 * waits for shown text or mServer's copy to change. mList is set at sign-in and is searched by
 * openMaintain. mMaintain holds the one open maintain screen, which tab reads and closeMaintain
 * destroys before another opens and after each test. Each alert is told apart from earlier ones by
 * comparing it with the latest alert seen before the click.
 */
package com.evsania.hemm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The maintain screen, opened from a list row's Maintain button: the header and the
 * assign, material and process tabs with their dialogs. On a phone of today's size: header, tab
 * and rows need more height than the default screen has.
 */
@Config(qualifiers = "w411dp-h891dp")
public class MaintainTest extends AppTestCase {

    /** Processing, Eric assigned, electrical, one open booking of M002. */
    private static final String ENG_NO = "EN20261214001";

    /**
     * Set by signInToList; openMaintain and maintainString need it, so a test must sign in first.
     */
    private EngineeringApplicationActivity mList;
    /**
     * Null when no maintain screen is open; reassigned by each openMaintain.
     */
    private ActivityController<EngineeringApplicationMaintainActivity> mMaintain;

    @After
    public void closeMaintain() {
        // the screen is left, as with the back button
        if (mMaintain != null) {
            // Runs the whole teardown in order, so each test, or the next openMaintain, starts
            // with no maintain screen alive.
            mMaintain.pause().stop().destroy();
            mMaintain = null;
        }
    }

    @Test
    public void maintainShowsTheApplicationInItsHeader() throws Exception {
        signInToList("eric", "eric123");
        // openMaintain returns only once the header's content text is filled, so the header fields
        // below are already loaded.
        EngineeringApplicationMaintainActivity maintain = openMaintain(ENG_NO);

        assertEquals(ENG_NO, text(maintain, R.id.txt_eng_no));
        assertEquals("2026-12-14 09:40", text(maintain, R.id.txt_s_date));
        assertEquals("1002", text(maintain, R.id.txt_room_no));
        assertEquals("Front Office", text(maintain, R.id.txt_trns_dept_name));
        assertEquals("Amy Lin", text(maintain, R.id.txt_applicant));
        assertEquals("Bathroom light flickering", text(maintain, R.id.txt_content));
        assertEquals("2026-12-14 10:15", text(maintain, R.id.txt_deal_date));
        TabLayout tabs = (TabLayout) maintain.findViewById(R.id.tab_type);
        assertEquals("Assign", tabs.getTabAt(0).getText().toString());
        assertEquals("Material", tabs.getTabAt(1).getText().toString());
        assertEquals("Process", tabs.getTabAt(2).getText().toString());

        // an application with no room hides the room and its label
        maintain = openMaintain("EN20261215001");
        assertEquals("Housekeeping", text(maintain, R.id.txt_trns_dept_name));
        assertEquals(View.GONE, maintain.findViewById(R.id.txt_lab_room_no).getVisibility());
        assertEquals(View.GONE, maintain.findViewById(R.id.txt_room_no).getVisibility());
    }

    @Test
    public void assignTabChangesTheTypeAndTheEngineers() throws Exception {
        signInToList("mike", "mike123");
        openMaintain(ENG_NO);
        // The argument is the number of assigned engineers to wait for, here one.
        View assign = assignTab(1);
        // Position 2 of the type spinner shows Plumbing. The save is confirmed first by its toast,
        // then by mServer's eType field.
        select((Spinner) assign.findViewById(R.id.spn_e_type), 2, "Plumbing");
        waitFor("the type saved", () -> ShadowToast.showedToast(maintainString(R.string.msg_set_engineering_type_successfully)));
        assertTrue(fieldIs(ENG_NO, "eType", "P").call());

        // The hand icon assigns the signed-in user, who appears as the second of the two
        // engineers.
        press(assign.findViewById(R.id.img_hand));
        RecyclerView engineers = rows(assign, R.id.recycle_view_engineer, 2);
        assertEquals("Mike Huang", text(engineers.getChildAt(1), R.id.txt_engineer_name));

        press(assign.findViewById(R.id.img_add));
        Dialog dialog = dialogWith(R.id.recycle_view_engineer_assign);
        // rows with count 0 waits for any row, then the row whose name matches has its checkbox
        // ticked.
        press(row(rows(dialog.findViewById(R.id.recycle_view_engineer_assign), 0), R.id.txt_engineer_name, "Kevin Liu")
                .findViewById(R.id.chk_click));
        press(dialog.findViewById(R.id.btn_submit));
        // Submitting adds the ticked engineer as the third row and closes the dialog.
        engineers = rows(assign, R.id.recycle_view_engineer, 3);
        assertTrue(!dialog.isShowing());
        assertEquals("Kevin Liu", text(engineers.getChildAt(2), R.id.txt_engineer_name));

        // Ticking a row and pressing remove unassigns it; the other two shift up, so the former
        // second row becomes the first.
        press(row(engineers, R.id.txt_engineer_name, "Eric Wang").findViewById(R.id.chk_click));
        press(assign.findViewById(R.id.img_remove));
        engineers = rows(assign, R.id.recycle_view_engineer, 2);
        assertEquals("Mike Huang", text(engineers.getChildAt(0), R.id.txt_engineer_name));
        assertEquals("Kevin Liu", text(engineers.getChildAt(1), R.id.txt_engineer_name));
    }

    @Test
    public void assignTabRefusesWhatCannotBeDone() throws Exception {
        signInToList("eric", "eric123");
        openMaintain(ENG_NO);
        View assign = assignTab(1);

        // Remove with no row ticked answers with the no-item message.
        assertEquals(maintainString(R.string.msg_no_item_clicked), alertAfter(assign.findViewById(R.id.img_remove)));
        // This user is already assigned, so the hand icon is refused with the request's text
        // appended to the failure string.
        assertEquals(maintainString(R.string.msg_add_engineer_failed) + " Engineer Heric is already assigned to " + ENG_NO + ".",
                alertAfter(assign.findViewById(R.id.img_hand)));

        press(assign.findViewById(R.id.img_add));
        Dialog dialog = dialogWith(R.id.recycle_view_engineer_assign);
        // Waiting for rows first means the refusal below is about no tick, not an empty list.
        rows(dialog.findViewById(R.id.recycle_view_engineer_assign), 0);
        assertEquals(maintainString(R.string.msg_no_item_clicked), alertAfter(dialog.findViewById(R.id.btn_submit)));
        // The add dialog stays open after the refusal.
        assertTrue(dialog.isShowing());
        press(dialog.findViewById(R.id.btn_cancel));

        // the "*" placeholder is no type
        Spinner type = (Spinner) assign.findViewById(R.id.spn_e_type);
        // A real type is saved first, so there is a stored value to compare after the refused
        // change.
        select(type, 3, "Air conditioning");
        waitFor("the type saved", fieldIs(ENG_NO, "eType", "A"));
        // Kept so waitForAlertAfter ignores alerts left over from earlier steps.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0 is the placeholder label; choosing it is refused, not saved.
        select(type, 0, maintainString(R.string.lab_spn_e_type));
        assertEquals(maintainString(R.string.msg_set_engineering_type_failed) + " Please choose an engineering type.",
                waitForAlertAfter(before));
        // The refused change leaves mServer's eType as it was before.
        assertEquals("A", mServer.applications().get(ENG_NO).get("eType"));
    }

    @Test
    public void materialTabBooksAMaterialFromTheSearchAndDeletesIt() throws Exception {
        signInToList("eric", "eric123");
        openMaintain(ENG_NO);
        View material = tab(1);
        // The material tab opens with one seeded booking.
        RecyclerView bookings = rows(material, R.id.recycle_view_material, 1);
        assertEquals("Fluorescent tube 20W", text(bookings.getChildAt(0), R.id.txt_code_name));

        // The use dialog opens with card position 3 picked, once its four card entries have
        // arrived.
        Dialog use = openMaterialUse(material, 3, "C03-General store");
        press(use.findViewById(R.id.img_search));
        Dialog search = dialogWith(R.id.search_view_materail);
        // Waiting for unfiltered rows first means the single row below results from the query, not
        // from a list still loading.
        rows(search.findViewById(R.id.recycle_view_material), 0);
        ((SearchView) search.findViewById(R.id.search_view_materail)).setQuery("battery", false);
        RecyclerView found = rows(search.findViewById(R.id.recycle_view_material), 1);
        // Picking a search result closes the search and fills the use dialog's code and name.
        press(found.getChildAt(0));
        assertTrue(!search.isShowing());
        // A Dialog is not a View, so text reads from its decor view.
        assertEquals("M005", text(use.getWindow().getDecorView(), R.id.txt_code));
        assertEquals("AA battery", text(use.getWindow().getDecorView(), R.id.txt_code_name));
        ((TextView) use.findViewById(R.id.edt_qty)).setText("3");
        press(use.findViewById(R.id.btn_submit));

        // The new booking makes two rows; it is then found by name, since its position is not
        // asserted.
        bookings = rows(material, R.id.recycle_view_material, 2);
        assertTrue(!use.isShowing());
        View booked = row(bookings, R.id.txt_code_name, "AA battery");
        assertEquals("C03-General store", text(booked, R.id.txt_card_name));
        assertEquals("3", text(booked, R.id.txt_qty));
        // The booking's date is today in yyyyMMdd form, as the screen formats it.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), text(booked, R.id.txt_trns_date));

        press(booked.findViewById(R.id.chk_click));
        // Removing the ticked new booking leaves only the seeded one.
        press(material.findViewById(R.id.img_remove));
        bookings = rows(material, R.id.recycle_view_material, 1);
        assertEquals("Fluorescent tube 20W", text(bookings.getChildAt(0), R.id.txt_code_name));
    }

    @Test
    public void materialTabRefusesWhatCannotBeBooked() throws Exception {
        signInToList("mike", "mike123");
        openMaintain(ENG_NO);
        View material = tab(1);
        rows(material, R.id.recycle_view_material, 1);
        // Every refusal message in this test starts with this prefix.
        String failed = maintainString(R.string.msg_material_use_failed) + " ";

        assertEquals(maintainString(R.string.msg_no_item_clicked), alertAfter(material.findViewById(R.id.img_remove)));

        // Card position 0 with no name skips select, so no card is chosen.
        Dialog use = openMaterialUse(material, 0, null);
        // The checks answer in a fixed order: card, material, quantity as a number, quantity above
        // zero, then stock. Each fix moves on to the next message.
        assertEquals(failed + "Please choose a card.", alertAfter(use.findViewById(R.id.btn_submit)));
        select((Spinner) use.findViewById(R.id.spn_card_id), 1, "C01-Electrical store");
        assertEquals(failed + "Please choose a material.", alertAfter(use.findViewById(R.id.btn_submit)));
        ((TextView) use.findViewById(R.id.txt_code)).setText("M005");
        assertEquals(failed + "Please enter the quantity as a number.", alertAfter(use.findViewById(R.id.btn_submit)));
        ((TextView) use.findViewById(R.id.edt_qty)).setText("0");
        assertEquals(failed + "The quantity must be more than 0.", alertAfter(use.findViewById(R.id.btn_submit)));
        ((TextView) use.findViewById(R.id.edt_qty)).setText("250");
        // 250 is more than the 200 of M005 the refusal reports in stock.
        assertEquals(failed + "Only 200 of M005 in the store.", alertAfter(use.findViewById(R.id.btn_submit)));
        // After all these refusals the dialog is still open; cancel closes it.
        assertTrue(use.isShowing());
        press(use.findViewById(R.id.btn_cancel));

        // completed: nothing to add or remove; closed: only the manager may, and a closed booking has no tick
        material = reopen("EN20261205001", 1);
        rows(material, R.id.recycle_view_material, 1);
        // INVISIBLE, not GONE: assertEquals checks the exact visibility value.
        assertEquals(View.INVISIBLE, material.findViewById(R.id.img_add).getVisibility());
        assertEquals(View.INVISIBLE, material.findViewById(R.id.img_remove).getVisibility());
        material = reopen("EN20261201001", 1);
        RecyclerView bookings = rows(material, R.id.recycle_view_material, 1);
        assertEquals(View.VISIBLE, material.findViewById(R.id.img_add).getVisibility());
        // The manager can add to a closed application, but the closed booking's tick is hidden, so
        // it cannot be removed.
        assertEquals(View.INVISIBLE, bookings.getChildAt(0).findViewById(R.id.chk_click).getVisibility());
    }

    @Test
    public void processTabCompletesWithTheWorkTime() throws Exception {
        signInToList("eric", "eric123");
        openMaintain(ENG_NO);
        // processTab returns once the status text shows Processing.
        View process = processTab("Processing");

        press(process.findViewById(R.id.btn_complete));
        Dialog complete = dialogWith(R.id.edt_work_hour);
        ((TextView) complete.findViewById(R.id.edt_work_hour)).setText("1");
        ((TextView) complete.findViewById(R.id.edt_work_min)).setText("45");
        // Entered as one hour and 45 minutes; the tab then shows the same two values.
        press(complete.findViewById(R.id.btn_submit));

        waitForText(process, R.id.txt_status_name, "Completed");
        assertTrue(!complete.isShowing());
        assertEquals("1", text(process, R.id.txt_work_hour));
        assertEquals("45", text(process, R.id.txt_work_min));
        // Only the date part is compared, because the completion time also carries a time of day.
        assertTrue(text(process, R.id.txt_comp_date).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        // A completed application offers neither Complete nor Pend.
        assertEquals(View.GONE, process.findViewById(R.id.btn_complete).getVisibility());
        assertEquals(View.GONE, process.findViewById(R.id.btn_pend).getVisibility());
    }

    @Test
    public void processTabPendsWithAReason() throws Exception {
        signInToList("eric", "eric123");
        openMaintain(ENG_NO);
        View process = processTab("Processing");
        // The pend reason label stays hidden until a reason exists.
        assertEquals(View.GONE, process.findViewById(R.id.txt_lab_pend_reason).getVisibility());

        press(process.findViewById(R.id.btn_pend));
        Dialog pend = dialogWith(R.id.edt_pend_reason);
        ((TextView) pend.findViewById(R.id.edt_pend_reason)).setText("Waiting for the tenant");
        press(pend.findViewById(R.id.btn_submit));

        waitForText(process, R.id.txt_pend_reason, "Waiting for the tenant");
        assertEquals(View.VISIBLE, process.findViewById(R.id.txt_lab_pend_reason).getVisibility());
        // Pending records a reason but leaves the status at Processing.
        assertEquals("Processing", text(process, R.id.txt_status_name));
    }

    @Test
    public void processTabRecommendsAPurchase() throws Exception {
        signInToList("eric", "eric123");
        openMaintain(ENG_NO);
        View process = processTab("Processing");
        assertEquals(View.GONE, process.findViewById(R.id.txt_lab_apply).getVisibility());

        press(process.findViewById(R.id.btn_recommend));
        Dialog recommend = dialogWith(R.id.edt_apply_no);
        // fillFacts enters the number, a date from the picker, status Applied and the remark.
        fillFacts(recommend, R.id.edt_apply_no, "AP2026120009", R.id.btn_apply_date, R.id.spn_apply_status,
                R.id.edt_apply_remark, "Replace the fitting");
        press(recommend.findViewById(R.id.btn_submit));

        waitForText(process, R.id.txt_status_name, "Recommended");
        // The apply block's label becomes visible once a recommendation is saved.
        assertEquals(View.VISIBLE, process.findViewById(R.id.txt_lab_apply).getVisibility());
        assertEquals("AP2026120009", text(process, R.id.txt_apply_no));
        assertEquals("2026-12-20", text(process, R.id.txt_apply_date));
        assertEquals("Applied", text(process, R.id.txt_apply_status_name));
        assertEquals("Replace the fitting", text(process, R.id.txt_apply_remark));
    }

    @Test
    public void processTabCreatesAPr() throws Exception {
        signInToList("eric", "eric123");
        openMaintain(ENG_NO);
        View process = processTab("Processing");
        assertEquals(View.GONE, process.findViewById(R.id.txt_lab_pr).getVisibility());

        press(process.findViewById(R.id.btn_create_pr));
        Dialog pr = dialogWith(R.id.edt_pr_no);
        fillFacts(pr, R.id.edt_pr_no, "PR2026120009", R.id.btn_pr_date, R.id.spn_pr_status,
                R.id.edt_pr_remark, "Ballast to be bought");
        press(pr.findViewById(R.id.btn_submit));

        waitForText(process, R.id.txt_status_name, "PR created");
        assertEquals(View.VISIBLE, process.findViewById(R.id.txt_lab_pr).getVisibility());
        assertEquals("PR2026120009", text(process, R.id.txt_pr_no));
        assertEquals("2026-12-20", text(process, R.id.txt_pr_date));
        assertEquals("Applied", text(process, R.id.txt_pr_status_name));
        assertEquals("Ballast to be bought", text(process, R.id.txt_pr_remark));
        // still in process: the actions stay
        assertEquals(View.VISIBLE, process.findViewById(R.id.btn_complete).getVisibility());
    }

    @Test
    public void processTabRejectsWithAReason() throws Exception {
        signInToList("eric", "eric123");
        openMaintain(ENG_NO);
        View process = processTab("Processing");

        press(process.findViewById(R.id.btn_reject));
        Dialog reject = dialogWith(R.id.edt_cxl_reason);
        ((TextView) reject.findViewById(R.id.edt_cxl_reason)).setText("Handled by the contractor");
        press(reject.findViewById(R.id.btn_submit));

        waitForText(process, R.id.txt_status_name, "Cancelled");
        assertEquals("Handled by the contractor", text(process, R.id.txt_cxl_reason));
        assertEquals(View.VISIBLE, process.findViewById(R.id.txt_lab_cxl_reason).getVisibility());
        // Once cancelled, the tab no longer offers Reject.
        assertEquals(View.GONE, process.findViewById(R.id.btn_reject).getVisibility());
    }

    @Test
    public void processTabRefusesWhatCannotBeDone() throws Exception {
        signInToList("eric", "eric123");
        openMaintain(ENG_NO);
        View process = processTab("Processing");

        press(process.findViewById(R.id.btn_pend));
        Dialog pend = dialogWith(R.id.edt_pend_reason);
        // An empty pend reason is refused with the request's text appended.
        assertEquals(maintainString(R.string.msg_engineering_application_pend_failed) + " Please give the reason for pending.",
                alertAfter(pend.findViewById(R.id.btn_submit)));
        press(pend.findViewById(R.id.btn_cancel));

        press(process.findViewById(R.id.btn_complete));
        Dialog complete = dialogWith(R.id.edt_work_hour);
        String failed = maintainString(R.string.msg_engineering_application_complete_failed) + " ";
        // With both time fields empty the refusal asks for the work time.
        assertEquals(failed + "Please enter the work time.", alertAfter(complete.findViewById(R.id.btn_submit)));
        ((TextView) complete.findViewById(R.id.edt_work_min)).setText("75");
        // 75 minutes is outside 0 to 59, which gives a different message.
        assertEquals(failed + "The work time must be whole hours and 0 to 59 minutes.",
                alertAfter(complete.findViewById(R.id.btn_submit)));
        press(complete.findViewById(R.id.btn_cancel));

        press(process.findViewById(R.id.btn_recommend));
        Dialog recommend = dialogWith(R.id.edt_apply_no);
        // The recommend dialog refuses an empty number, naming the applyNo field.
        assertEquals(maintainString(R.string.msg_engineering_application_recommend_failed) + " Please enter the number (applyNo).",
                alertAfter(recommend.findViewById(R.id.btn_submit)));
        press(recommend.findViewById(R.id.btn_cancel));
        // None of the refusals changed the status.
        assertEquals("Processing", text(process, R.id.txt_status_name));

        // a completed one, opened over this screen (as from a push message), shows its work time
        // and offers no action
        ActivityController<EngineeringApplicationMaintainActivity> beneath = mMaintain;
        // Clearing the field stops reopen's closeMaintain from destroying the first screen, so two
        // stay alive; the first is destroyed by hand at the end.
        mMaintain = null;
        process = reopen("EN20261205001", 2);
        waitForText(process, R.id.txt_status_name, "Completed");
        assertEquals("2", text(process, R.id.txt_work_hour));
        // The completion date and time come from the seeded data.
        assertEquals("2026-12-06 11:10", text(process, R.id.txt_comp_date));
        // Each of the five process actions must be GONE on a completed application.
        for (int id : new int[] {R.id.btn_complete, R.id.btn_reject, R.id.btn_create_pr, R.id.btn_recommend, R.id.btn_pend}) {
            assertEquals(View.GONE, process.findViewById(id).getVisibility());
        }
        // The screen set aside above is not known to closeMaintain, so it is torn down here.
        beneath.pause().stop().destroy();
    }

    /* ***** working the screens ***** */

    private void signInToList(String user, String password) throws Exception {
        // signIn and openApplicationList come from AppTestCase; the list they open is kept for
        // openMaintain.
        mList = openApplicationList(signIn(user, password));
    }

    /** Finds the application's row in the list, presses its Maintain button and starts the screen it opens. */
    private EngineeringApplicationMaintainActivity openMaintain(String engNo) throws Exception {
        // Only one maintain screen is kept alive, so any open one is destroyed first.
        closeMaintain();
        final RecyclerView list = (RecyclerView) mList.findViewById(R.id.recycle_view_engineering_application);
        // The adapter is set asynchronously, so its absence is handled before counting.
        waitFor("the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        View row = null;
        // Positions are scrolled to one by one until a bound row's eng-no text matches; the loop
        // stops at the first match.
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            final int position = i;
            list.scrollToPosition(position);
            // Scrolling binds asynchronously, so each position is waited on until it has a holder.
            waitFor("row " + position, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.findViewHolderForAdapterPosition(position) != null;
                }
            });
            View item = list.findViewHolderForAdapterPosition(position).itemView;
            row = engNo.equals(text(item, R.id.txt_eng_no)) ? item : null;
        }
        // press fails unless Maintain is visible on that row.
        press(row.findViewById(R.id.btn_maintain));
        Intent started = shadowOf(mList).getNextStartedActivity();
        // The intent is only recorded by Robolectric, so the screen is built from it and kept in
        // mMaintain.
        mMaintain = Robolectric.buildActivity(EngineeringApplicationMaintainActivity.class, started).setup();
        final EngineeringApplicationMaintainActivity maintain = mMaintain.get();
        waitFor("the header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The header counts as loaded once the content text is non-empty.
                return !text(maintain, R.id.txt_content).isEmpty();
            }
        });
        return maintain;
    }

    private View reopen(String engNo, int tab) throws Exception {
        openMaintain(engNo);
        return tab(tab);
    }

    /** Taps a tab and answers its page once shown. */
    private View tab(final int position) throws Exception {
        ((TabLayout) mMaintain.get().findViewById(R.id.tab_type)).getTabAt(position).select();
        // A fragment pager tags its pages as android:switcher, then the pager id, then the
        // position; the page is found by that tag.
        final String tag = "android:switcher:" + R.id.pgr_container + ":" + position;
        waitFor("tab " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = mMaintain.get().getSupportFragmentManager().findFragmentByTag(tag);
                // isShown also needs every ancestor visible, so a page that is attached but not on
                // screen does not count.
                return page != null && page.getView() != null && page.getView().isShown();
            }
        });
        return mMaintain.get().getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The assign tab once its types and its engineers have come. */
    private View assignTab(int engineers) throws Exception {
        final View assign = tab(0);
        // Waits for exactly this many engineer rows, then for the types.
        rows(assign, R.id.recycle_view_engineer, engineers);
        waitFor("the types", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one entry means the types have arrived beyond the placeholder at
                // position 0.
                return ((Spinner) assign.findViewById(R.id.spn_e_type)).getCount() > 1;
            }
        });
        return assign;
    }

    private View processTab(String statusName) throws Exception {
        View process = tab(2);
        waitForText(process, R.id.txt_status_name, statusName);
        return process;
    }

    /** Opens the add dialog of the material tab and, once the cards have come, picks the card at that position. */
    private Dialog openMaterialUse(View material, int card, String cardName) throws Exception {
        press(material.findViewById(R.id.img_add));
        final Dialog use = dialogWith(R.id.spn_card_id);
        waitFor("the cards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four entries means the cards have arrived: the placeholder at 0 plus three
                // cards.
                return ((Spinner) use.findViewById(R.id.spn_card_id)).getAdapter().getCount() == 4;
            }
        });
        // The Spinner's own count must match its adapter, showing that it was told the cards
        // arrived.
        assertEquals(4, ((Spinner) use.findViewById(R.id.spn_card_id)).getCount());
        if (cardName != null) {
            select((Spinner) use.findViewById(R.id.spn_card_id), card, cardName);
        }
        return use;
    }

    /** Fills a recommend or create-PR dialog: number, 2026-12-20 from the date picker, status "Applied", remark. */
    private void fillFacts(final Dialog dialog, int noId, String no, int dateId, int statusId, int remarkId, String remark)
            throws Exception {
        ((TextView) dialog.findViewById(noId)).setText(no);
        press(dialog.findViewById(dateId));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 11 here shows as 12 in the field.
        picker.updateDate(2026, 11, 20);
        press(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Idling lets the date-set listener write the picked date into the dialog's button text
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-12-20", text(dialog.getWindow().getDecorView(), dateId));
        final Spinner status = (Spinner) dialog.findViewById(statusId);
        waitFor("the statuses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getAdapter().getCount() > 1;
            }
        });
        // the spinner itself knows the arrived statuses, not only its adapter
        assertEquals(5, status.getCount());
        select(status, 1, "Applied");
        ((TextView) dialog.findViewById(remarkId)).setText(remark);
    }

    /** Picks a spinner row as the user does, and waits until the spinner shows it and has told its listener. */
    private static void select(final Spinner spinner, int position, final String shown) throws Exception {
        // setSelection does not show the row at once; the wait below lasts until the selected
        // view's text matches.
        spinner.setSelection(position);
        waitFor(shown, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View selected = spinner.getSelectedView();
                return selected != null && shown.equals(((TextView) selected).getText().toString());
            }
        });
        // Idling once more lets the selection listener run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* ***** looking and waiting ***** */

    private String maintainString(int id) {
        // Reads strings from the list activity; both screens share the app's resources.
        return mList.getString(id);
    }

    /** Clicks a view the user can see. */
    private static void press(View view) {
        // Fails on a hidden view, since a user could not tap it.
        assertEquals("visibility of " + view, View.VISIBLE, view.getVisibility());
        // performClick is false when no click listener is set; a CompoundButton is exempt because
        // it toggles its check without one.
        if (!view.performClick() && !(view instanceof CompoundButton)) {
            throw new AssertionError("nothing handles a click on " + view);
        }
    }

    /** Waits until the list has and shows this many rows (0: shows some). */
    private static RecyclerView rows(View root, int id, final int count) throws Exception {
        return rows((RecyclerView) root.findViewById(id), count);
    }

    private static RecyclerView rows(final RecyclerView list, final int count) throws Exception {
        waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A count of 0 means any laid-out row will do; otherwise both the adapter and the
                // laid-out children must equal count.
                return count == 0 ? list.getChildCount() > 0
                        : list.getAdapter().getItemCount() == count && list.getChildCount() == count;
            }
        });
        return list;
    }

    /** The row of the list whose TextView shows this text. */
    private static View row(RecyclerView list, int id, String text) {
        // Only laid-out children are searched, so the wanted row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), id))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static void waitForText(final View root, final int id, final String expected) throws Exception {
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(root, id));
            }
        });
    }

    private Callable<Boolean> fieldIs(final String engNo, final String field, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Looks up the application in mServer by engNo and compares one field as a string.
                return value.equals(mServer.applications().get(engNo).get(field));
            }
        };
    }

    /** Clicks and answers the message of the alert that follows. */
    private static String alertAfter(View button) throws Exception {
        // The alert seen before the click is remembered, so an older alert is not mistaken for the
        // reply.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        press(button);
        return waitForAlertAfter(before);
    }

    private static String waitForAlertAfter(final AlertDialog before) throws Exception {
        waitFor("an alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is an AlertDialog, so it is excluded here, or a loading dialog
                // would pass as the answer.
                return latest != null && latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
            }
        });
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert is dismissed before returning, so it does not cover the screen for the next
        // step; its message is read from Robolectric's shadow.
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }
}
