/*
 * Drives the app's key box flows under Robolectric against the simulated box in the KeyBox helper:
 * registering a new car's box in the BLE registration dialog, and connecting, locking and
 * unlocking from the own car's screen. Each test builds its screen with registration() or
 * ownCarDetails(), which fill the shared fields car and keyBox. It then calls advertise with the
 * record for the car's ble_id, then connect, before pressing buttons. Scan timeouts and progress
 * checks move the main looper's clock forward instead of waiting in real time.
 */
package jp.prironor.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jp.prironor.carsharing.fragment.BLEConnectConfirmDialogFragment;
import jp.prironor.carsharing.fragment.CarDetailsDialogFragment;
import jp.prironor.carsharing.fragment.CarDetailsFragment;
import jp.prironor.carsharing.fragment.CarListFragment;
import jp.prironor.carsharing.util.ble.BleUtil;
import jp.prironor.carsharing.util.http.api.Config;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.User;

/** Jobs 8 and 11: registering a car's key box, and the own car's screen locking it over BLE. */
public class KeyBoxTest extends AppTest {

    /**
     * The simulated key box of the current test, created by each screen helper or test before the
     * app starts scanning.
     */
    KeyBox keyBox;
    /**
     * The car as JSON, from addCar or from the server's car list; its ble_id builds the
     * advertisement the app should accept, and its id names it in server calls.
     */
    JsonObject car;

    /**
     * Advances the main looper one second past the BLE_SCAN_TIMEOUT_SEC resource so that a timeout
     * posted with that delay runs; with a value of 10 it idles for 11 seconds.
     */
    static void scanTimesOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(
                org.robolectric.RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.BLE_SCAN_TIMEOUT_SEC) + 1));
    }

    /** The BLE registration dialog of a car that is not registered yet, opened from its info. */
    View registration() throws Exception {
        // Adds the car with false, where ownCarDetails passes true for a registered one; the first
        // of carList's rows is then this car.
        car = addCar(signedUp(), false);
        keyBox = new KeyBox(app);
        click(rows(carList(), 1)[0].findViewById(R.id.btnCarinfo));
        CarDetailsDialogFragment info = dialogFragment(CarDetailsDialogFragment.TAG);
        click(info.getDialog().findViewById(R.id.btnBleScan));
        // keyBox.startService comes after the click that opens the scan, the same order that every
        // test here uses.
        keyBox.startService();
        BLEConnectConfirmDialogFragment registration = dialogFragment(BLEConnectConfirmDialogFragment.TAG);
        // The root view of the scan container lets the caller look up the dialog's other
        // containers and buttons from one view.
        return registration.getDialog().findViewById(R.id.containerBleScan).getRootView();
    }

    @Test
    public void registeringKeyBoxTestsUnlockAndLockThenConfirmsNewCar() throws Exception {
        User user = signedUp();
        ListView list = carList();
        keyBox = new KeyBox(app);
        // Submitting the add-car form with a unique value is what opens the registration dialog
        // that the wait below looks for.
        press(addCarForm(unique()), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitUntil(() -> dialogFragment(BLEConnectConfirmDialogFragment.TAG) != null);
        keyBox.startService();
        Dialog dialog = ((BLEConnectConfirmDialogFragment) dialogFragment(BLEConnectConfirmDialogFragment.TAG)).getDialog();
        // The car the form created, read back from the server with the user's token; the fresh
        // user has just this one car, as the later count of 1 bears out.
        car = get(Config.API_CARS, "Authorization", user.getAccessToken()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.containerBleScan).getVisibility());

        keyBox.advertise(KeyBox.record(car.get("ble_id").getAsString()));
        keyBox.connect();
        AppHost.waitUntil(() -> dialog.findViewById(R.id.containerBleUnLock).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.containerBleScan).getVisibility());
        click(dialog.findViewById(R.id.btnUnLock));
        keyBox.assertWroteServersPass();
        assertTrue(dialog.findViewById(R.id.btnUnLock).isEnabled());

        click(dialog.findViewById(R.id.btnBleConnectNext));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.containerBleLock).getVisibility());
        click(dialog.findViewById(R.id.btnLock));
        keyBox.assertWroteServersPass();

        click(dialog.findViewById(R.id.btnBleConnectDone));
        AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(BLEConnectConfirmDialogFragment.TAG) == null);
        // Confirmation reaches the local list too: wait until it holds one car with confirmed_at
        // set, then check the server's own record.
        AppHost.waitUntil(() -> list.getAdapter().getCount() == 1 && ((Car) list.getAdapter().getItem(0)).getConfirmed_at() != null);
        assertFalse(serverCar(user, car.get("id").getAsLong()).get("confirmed_at").isJsonNull());
    }

    @Test
    public void lockTestThatFailsOrIsLeftStopsItsProgress() throws Exception {
        View view = registration();
        keyBox.advertise(KeyBox.record(car.get("ble_id").getAsString()));
        keyBox.connect();
        AppHost.waitUntil(() -> view.findViewById(R.id.containerBleUnLock).getVisibility() == View.VISIBLE);
        RoundCornerProgressBar bar = view.findViewById(R.id.barUnLock);
        // Kept so that the second half can restore a valid session after the failing try.
        String token = app.getSignedInUser().getAccessToken();
        // the session has expired on the server
        app.getSignedInUser().setAccessToken("expired");
        click(view.findViewById(R.id.btnUnLock));
        // The failed test re-enables the button, and the progress bar must then be hidden and no
        // longer moving.
        AppHost.waitUntil(() -> view.findViewById(R.id.btnUnLock).isEnabled());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertProgressStopped(bar);

        app.getSignedInUser().setAccessToken(token);
        click(view.findViewById(R.id.btnUnLock));
        // left while the test runs: the progress stops with the dialog
        press(null, DialogInterface.BUTTON_POSITIVE);
        assertProgressStopped(bar);
    }

    /**
     * Reads the progress, lets 100 ms of main-looper time pass, and expects the same value with
     * zero tolerance; a running animation would have moved the bar in that time.
     */
    static void assertProgressStopped(RoundCornerProgressBar bar) {
        float progress = bar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(progress, bar.getProgress(), 0);
    }

    @Test
    public void keyBoxNotFoundShowsFailureAndSkipCloses() throws Exception {
        View view = registration();
        // No advertisement is given, so the scan runs out and the failure container replaces the
        // scan container.
        scanTimesOut();
        assertEquals(View.VISIBLE, view.findViewById(R.id.containerBleScanFailure).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.containerBleScan).getVisibility());
        // The positive button here is the skip, which must remove the registration dialog's
        // fragment.
        press(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(BLEConnectConfirmDialogFragment.TAG));
    }

    /** The screen of a registered car of the user's own, opened from the list. */
    View ownCarDetails() throws Exception {
        car = addCar(signedUp(), true);
        keyBox = new KeyBox(app);
        ListView list = carList();
        // Clicking the first row of the one-row list opens the car's screen, whereas the row's
        // btnCarinfo button opens the info dialog.
        list.performItemClick(rows(list, 1)[0], 0, 0);
        View view = waitForScreen(CarDetailsFragment.class).getView();
        keyBox.startService();
        return view;
    }

    @Test
    public void ownCarConnectsToKeyBoxLocksWithServersPassAndGoesBack() throws Exception {
        // Captured before the screen is built; if a minute boundary passes during setup the
        // screen's clock shows the next minute, so both values are accepted.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        View view = ownCarDetails();
        // The plate number is padded to four digits, so a number 12 is expected as 0012.
        assertEquals(String.format("%04d", car.get("number").getAsInt()), text(view, R.id.txtNumber));
        assertEquals("品川", text(view, R.id.txtNumberLocation));
        String now = text(view, R.id.txtNowDate);
        assertTrue(now, now.equals(before) || now.equals(new SimpleDateFormat("HH:mm").format(new Date())));
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnShare).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.btnShareKeyReturn).getVisibility());
        // Locking stays disabled until the key box has connected.
        assertFalse(view.findViewById(R.id.btnLock).isEnabled());

        keyBox.advertise(KeyBox.record(car.get("ble_id").getAsString()));
        keyBox.connect();
        AppHost.waitUntil(() -> view.findViewById(R.id.btnLock).isEnabled());
        assertEquals(View.GONE, view.findViewById(R.id.containerBleScan).getVisibility());
        click(view.findViewById(R.id.btnLock));
        keyBox.assertWroteServersPass();
        click(view.findViewById(R.id.btnUnLock));
        keyBox.assertWroteServersPass();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        // The navigation icon is drawn by an ImageButton child of the toolbar; clicking it must
        // lead back to the car list.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
            }
        }
        waitForScreen(CarListFragment.class);
    }

    @Test
    public void keyBoxTimeoutOffersRetryWhichScansAgain() throws Exception {
        View view = ownCarDetails();
        scanTimesOut();
        assertEquals(View.VISIBLE, view.findViewById(R.id.containerBleScanRetry).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.containerBleScan).getVisibility());
        // Tapping the retry container starts a new scan, which the visibility swap and the later
        // connection confirm.
        click(view.findViewById(R.id.containerBleScanRetry));
        assertEquals(View.VISIBLE, view.findViewById(R.id.containerBleScan).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.containerBleScanRetry).getVisibility());
        keyBox.advertise(KeyBox.record(car.get("ble_id").getAsString()));
        keyBox.connect();
        AppHost.waitUntil(() -> view.findViewById(R.id.btnLock).isEnabled());
    }

    @Test
    public void advertisementsOfOtherKeyBoxesAndShortRecordsAreIgnored() throws Exception {
        ownCarDetails();
        // A hand-built advertisement, not one from KeyBox.record, which must not start a
        // connection.
        keyBox.advertise(new byte[] {0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x59, 0x00});
        assertFalse(keyBox.connecting());
        // Picks an id that always differs from the car's: when the car's is ZZZZZZZ the other is
        // YYYYYYY, otherwise it is ZZZZZZZ.
        String other = car.get("ble_id").getAsString().equals("ZZZZZZZ") ? "YYYYYYY" : "ZZZZZZZ";
        keyBox.advertise(KeyBox.record(other));
        assertFalse(keyBox.connecting());
        keyBox.advertise(KeyBox.record(car.get("ble_id").getAsString()));
        assertTrue(keyBox.connecting());
        // the connection fails before it is made (the stack's error 133): the app closes it
        BluetoothGatt gatt = shadowOf(keyBox.device).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void passThatTheKeyBoxRefusesIsToldAsFailure() throws Exception {
        View view = ownCarDetails();
        keyBox.advertise(KeyBox.record(car.get("ble_id").getAsString()));
        keyBox.connect();
        AppHost.waitUntil(() -> view.findViewById(R.id.btnLock).isEnabled());
        // the box is still busy with the first half of the pass
        shadowOf(BleUtil.getInstance().getConnectedGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        click(view.findViewById(R.id.btnLock));
        // The button comes back once the refused write is handled, with the one-time pass failure
        // toast and the lock bar hidden.
        AppHost.waitUntil(() -> view.findViewById(R.id.btnLock).isEnabled());
        assertEquals(app.getString(R.string.ble_write_onetimepass_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.barLock).getVisibility());
    }
}
