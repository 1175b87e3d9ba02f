/*
 * Covers the Mobile Recharge section for a user given a chosen balance: operator detection from
 * the number, the points cost, input checks, plan picking, recharge history, and how each
 * recharge.php reply is shown. open registers and funds the user, adds an interceptor, opens the
 * section and caches its fields. submit confirms the recharge dialog and waits for the request to
 * end. When the `reply` field is non-null, the interceptor answers recharge.php with that body
 * instead of the backend, so tests can feed replies the backend would not give.
 */
package com.melsalix.makemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Mobile recharge, recharge plans, recharge history; RechargeFragment's checks and
 * every answer of recharge.php.
 */
public class RechargeTest extends AppTestCase {
    MainActivity main;
    EditText phone;
    EditText amount;
    Spinner operator;
    /**
     * Null lets recharge.php reach the backend; any other value becomes the literal response body
     * with status 200.
     */
    String reply;

    /** Registers a user holding these points and opens Mobile Recharge from the drawer. */
    private String open(int points) throws Exception {
        String uniqid = registerUser("500", "Meera Nair", "");
        server.credit(uniqid, "test", points);
        // Appended to the client's interceptor list. Only the path /recharge.php is replaced;
        // every other request proceeds normally.
        AppHelper.getHttpClient(app).interceptors().add(chain -> reply == null
                || !chain.request().httpUrl().encodedPath().equals("/recharge.php") ? chain.proceed(chain.request())
                : new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                        .body(ResponseBody.create(null, reply)).build());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the stored points match the credited amount, so the section's balance checks
        // see the funds.
        waitFor(() -> AppPrefs.getInstance(app).getPoints() == points);
        ((ListView) main.findViewById(R.id.drawer)).performItemClick(null, 1, 1);
        waitFor(() -> main.findViewById(R.id.rechargebtn) != null);
        findFields();
        return uniqid;
    }

    /**
     * Must be called again whenever the fragment's view is rebuilt, or the fields point at the old
     * views.
     */
    private void findFields() {
        phone = main.findViewById(R.id.phone);
        amount = main.findViewById(R.id.amount);
        operator = main.findViewById(R.id.operator);
    }

    private void number(String number, int position) throws Exception {
        phone.setText(number);
        // Typing the number triggers operator detection; the wait ends when the spinner reaches
        // the expected position.
        waitFor(() -> operator.getSelectedItemPosition() == position);
    }

    private String submit(String rupees) throws Exception {
        amount.setText(rupees);
        main.findViewById(R.id.rechargebtn).performClick();
        // The confirmation dialog's message is captured before confirming. Waiting for the button
        // to reappear marks the end of the request.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.findViewById(R.id.rechargebtn).getVisibility() == View.VISIBLE);
        return message;
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.status_msg)).getText().toString();
    }

    private ListView dialogList() {
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // Returns null when no "dialog" fragment exists or it has no dialog, which is how the plan
        // picker is seen to close.
        return d == null || d.getDialog() == null ? null : d.getDialog().findViewById(R.id.listView);
    }

    private String row(int position, int line) {
        ListView list = dialogList();
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(line)).getText().toString();
    }

    @Test
    public void rechargeWithinBalanceIsConfirmedAndPaid() throws Exception {
        String uniqid = open(100);
        // A number containing a space is refused outright, leaving the field empty.
        phone.setText("98 10012345");
        assertEquals("", phone.getText().toString());
        number("9810012345", 1);
        assertEquals("9810012345", phone.getText().toString());
        amount.setText("20");
        // Two points per rupee: ₹20 costs 40 points, leaving 100 - 40 = 60.
        assertEquals("= 40 points", ((TextView) main.findViewById(R.id.points_required)).getText().toString());
        String message = submit("20");
        assertTrue(message, message.contains("9810012345") && message.contains("₹20") && message.contains("AIRTEL"));
        assertTrue(status(), status().startsWith("Recharge successful"));
        // A successful recharge clears the form and resets the operator to position 0.
        assertEquals("", phone.getText().toString());
        assertEquals("", amount.getText().toString());
        assertEquals(0, operator.getSelectedItemPosition());
        assertEquals(60, server.balance(uniqid));
    }

    @Test
    public void planPickFillsAmountAndType() throws Exception {
        open(10);
        // This number is detected as operator position 3, which offers plans and the special
        // recharge group.
        number("9413012345", 3);
        waitFor(() -> main.findViewById(R.id.rechargeplans).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.specialgrp).getVisibility());
        // Each pair is a plan row and the radio button that picking it must check: row 4 is a ₹98
        // special plan, row 0 a ₹10 talktime plan.
        int[][] picks = {{4, R.id.specialrecharge}, {0, R.id.talktime}};
        for (int[] pick : picks) {
            main.findViewById(R.id.rechargeplans).performClick();
            waitFor(() -> dialogList() != null && dialogList().getAdapter().getCount() == 7);
            String plan = row(pick[0], android.R.id.text1);
            assertEquals(pick[0] == 4 ? "₹98 - Special" : "₹10 - Talktime", plan);
            dialogList().performItemClick(null, pick[0], pick[0]);
            waitFor(() -> dialogList() == null);
            assertEquals(pick[0] == 4 ? "98" : "10", amount.getText().toString());
            assertTrue(((RadioButton) main.findViewById(pick[1])).isChecked());
        }
    }

    @Test
    public void historyListsTheRecharge() throws Exception {
        open(100);
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content);
        // Detaching and attaching rebuilds the view. The spinner must still list 18 operators, not
        // a second copy of them.
        main.getSupportFragmentManager().beginTransaction().detach(screen).attach(screen).commitNow();
        findFields();
        assertEquals(18, operator.getCount()); // a rebuilt view lists each operator once
        number("9413012345", 3);
        ((RadioButton) main.findViewById(R.id.specialrecharge)).setChecked(true);
        submit("10");
        // The history dialog should list just this recharge, with the operator and status in its
        // second line.
        shadowOf(main).clickMenuItem(R.id.action_recharge);
        waitFor(() -> dialogList() != null && dialogList().getAdapter().getCount() == 1);
        assertEquals("9413012345  ₹10", row(0, android.R.id.text1));
        assertTrue(row(0, android.R.id.text2).startsWith("BSNL - Successful - "));
    }

    @Test
    public void refusesBadInputWithoutRequest() throws Exception {
        String uniqid = open(20);
        View button = main.findViewById(R.id.rechargebtn);
        // With the operator still at position 0, a short number is not flagged; selecting an
        // operator makes the same number invalid.
        phone.setText("98100");
        button.performClick();
        assertNull(phone.getError());
        operator.setSelection(1);
        button.performClick();
        assertEquals("Invalid phone number", phone.getError().toString());
        phone.setText("9810012345");
        amount.setText("3");
        button.performClick();
        assertEquals("Recharge amount should be more than ₹4", amount.getError().toString());
        // ₹11 needs 22 points, more than the 20 held. The old error is cleared first so the
        // assertion sees the new one.
        amount.setText("11");
        amount.setError(null);
        button.performClick();
        assertTrue(amount.getError().toString().startsWith("Insufficient funds"));
        // An empty amount only gets a toast: no confirmation dialog opens and the balance stays at
        // 20.
        amount.setText("");
        button.performClick();
        assertEquals("Kindly enter the correct phone number and recharge amount", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(20, server.balance(uniqid));
    }

    @Test
    public void showsEveryServerAnswer() throws Exception {
        open(40);
        number("9810012345", 1);
        // A minimum version above the app's own version yields the update message, and tapping it
        // opens the store page.
        server.setMinVersion("99");
        submit("10");
        assertTrue(status().startsWith("You are using an older version of the app"));
        main.findViewById(R.id.status_msg).performClick();
        assertEquals("market://details?id=com.melsalix.makemoney",
                shadowOf(main).getNextStartedActivity().getData().toString());
        server.setMinVersion("1.0");
        server.setProviderState("DOWN");
        submit("10");
        assertTrue(status().startsWith("Recharge Servers are currently down"));
        // Both a JSON reply with an unhandled code and a body that is not JSON end in the same
        // server-error text.
        reply = "{\"code\":3}";
        submit("10");
        assertTrue(status().startsWith("Server error. Kindly contact us"));
        reply = null;
        server.setProviderState("NO_RESPONSE");
        submit("10");
        assertTrue(status().startsWith("No response obtained from your service provider"));
        server.setProviderState("UP");
        submit("20");
        assertTrue(status().startsWith("Insufficient funds in your account"));
        reply = "<html>";
        submit("10");
        assertTrue(status().startsWith("Server error. Kindly contact us"));
        reply = null;
        // Position 17 does not match the detected operator for this number.
        operator.setSelection(17);
        submit("10");
        assertEquals("Operator does not match the mobile number", status());
        // Overwrites the saved user, so the next recharge is rejected as having an invalid user
        // id.
        AppPrefs.getInstance(app).saveUserInfo("500", "m", "nobody", "1");
        submit("10");
        assertEquals("User id is invalid", status());
    }
}
