/*
 * Covers the monitor's Firestore document as InitialActivity and MapsActivity use it: creating it
 * with the messaging token, the 60-day trial counted from its Timestamp, the purchase offered when
 * the trial has run out, and the vibrate and beep settings shown on the map. Each test has its own
 * signed-in user from the field initializer. initial() writes a document dated a given number of
 * days back before opening the screen, so one screen's trial state follows from that Timestamp
 * alone.
 */
package com.bratatia.perisecuretracker;

import static com.bratatia.perisecuretracker.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private final FirebaseUser user = signIn();

    /**
     * give sets the Timestamp a further second earlier, so 10 days ago counts as 10 full days.
     */
    private InitialActivity initial(long daysAgo, boolean vibrate) {
        give(user, daysAgo, vibrate);
        return start(InitialActivity.class, null);
    }

    /**
     * Clicks track and runs the main looper so the screen's reaction, a dialog or an intent, is in
     * place.
     */
    private static void track(InitialActivity initial) {
        initial.findViewById(R.id.track_button).performClick();
        idle();
    }

    @Test
    public void newMonitorGetsItsDocumentAndASixtyDayTrial() {
        // With no document, the screen writes one with the token, both flags true and the current
        // time, then shows a 60-day trial dialog whose neutral button opens the map.
        InitialActivity initial = start(InitialActivity.class, null);
        DocumentSnapshot document = document(user);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), document.get("Monitor Device ID"));
        assertEquals(true, document.get("Vibrate"));
        assertEquals(true, document.get("Beep"));
        assertTrue(System.currentTimeMillis() - (Long) document.get("Timestamp") < 60_000);
        assertEquals("Trial period Your free trial has 60 days left.", says(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MapsActivity.class.getName(), opened(initial));
    }

    @Test
    public void existingDocumentGetsTheTokenAndNoDialog() {
        // An existing document only gets the token written; no dialog appears on opening.
        initial(3, true);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), document(user).get("Monitor Device ID"));
        assertNull(dialog());
    }

    @Test
    public void trackShowsFewerDaysLeftOnceThenOpensTheMap() {
        // 10 days used leaves 60 - 10 = 50. The first track shows that count and starts nothing;
        // the second opens the map.
        InitialActivity initial = initial(10, true);
        track(initial);
        assertEquals("Trial period Your free trial has 50 days left.", says(dialog()));
        assertNull(next(initial));
        track(initial);
        assertEquals(MapsActivity.class.getName(), opened(initial));
    }

    @Test
    public void expiredTrialOffersThePurchaseWhichBillingAnswersUnpaid() {
        // At 60 days the trial has expired. The positive button tries to buy, but billing is not
        // connected, so a toast appears and the map does not open.
        InitialActivity initial = initial(60, true);
        track(initial);
        assertEquals(initial.getString(R.string.trial_expired), shadowOf(dialog()).getTitle());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(initial.getString(R.string.service_disconnected), ShadowToast.getTextOfLatestToast());
        assertNull(next(initial));
        track(initial);
        // The negative button closes the offer, again without opening the map.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertNull(next(initial));
    }

    private static void purchase(InitialActivity initial, int state) throws Exception {
        // An unacknowledged purchase with the given purchaseState.
        String json = "{\"productId\":\"perisecure_protect\",\"purchaseToken\":\"t\",\"acknowledged\":false,\"purchaseState\":" + state + "}";
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Calls the billing listener directly with an OK result, as the billing library would.
        initial.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, "signature")));
        idle();
    }

    @Test
    public void purchaseOpensTheMapAfterTheTrial() throws Exception {
        // Even 90 days in, a purchase in state 1 lets track open the map.
        InitialActivity initial = initial(90, true);
        purchase(initial, 1);
        track(initial);
        assertEquals(MapsActivity.class.getName(), opened(initial));
    }

    @Test
    public void pendingPurchaseIsToldAndKeepsTheTrialExpired() throws Exception {
        InitialActivity initial = initial(90, true);
        // State 4 toasts purchase_pending, and track still shows the expired dialog.
        purchase(initial, 4);
        assertEquals(initial.getString(R.string.purchase_pending), ShadowToast.getTextOfLatestToast());
        track(initial);
        assertEquals(initial.getString(R.string.trial_expired), shadowOf(dialog()).getTitle());
    }

    @Test
    public void mapShowsAndWritesTheAlertSettings() throws Exception {
        // The boxes show the document's values; each click flips one box and writes it back.
        give(user, 1, false);
        MapsActivity maps = maps(1, 2);
        CheckBox vibrate = maps.findViewById(R.id.vibrate), beep = maps.findViewById(R.id.beep);
        assertFalse(vibrate.isChecked());
        assertTrue(beep.isChecked());
        vibrate.performClick();
        beep.performClick();
        idle();
        assertEquals(true, document(user).get("Vibrate"));
        assertEquals(false, document(user).get("Beep"));
    }

    @Test
    public void mapMakesTheDocumentThatTheInitialScreenReads() throws Exception {
        // With no document, the map screen creates one with both flags true and a Long Timestamp.
        // InitialActivity then reads it, shows no trial dialog, and track opens the map.
        MapsActivity maps = maps(1, 2);
        assertTrue(((CheckBox) maps.findViewById(R.id.vibrate)).isChecked());
        assertTrue(((CheckBox) maps.findViewById(R.id.beep)).isChecked());
        assertEquals(true, document(user).get("Beep"));
        assertTrue(document(user).get("Timestamp") instanceof Long);
        InitialActivity initial = start(InitialActivity.class, null);
        assertNull(dialog());
        track(initial);
        assertEquals(MapsActivity.class.getName(), opened(initial));
    }

    @Test
    public void backAsksBeforeExiting() {
        // Back asks first: negative keeps the screen, positive finishes it.
        InitialActivity initial = initial(1, true);
        initial.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(initial.isFinishing());
        initial.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(initial.isFinishing());
    }
}
