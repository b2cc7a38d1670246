/*
 * Tests the car list, opening a car, adding a car, the car info dialog and share history in
 * Robolectric. Each test first builds its server state over HTTP through AppTest's helpers: an
 * account, cars, a photo or share URLs. It then drives the screens by clicks, typed text and the
 * camera. Finally it checks both the views and what the server holds. Numbers come from unique(),
 * so cars made by earlier tests in the same run never clash.
 */
package jp.prironor.carsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jp.prironor.carsharing.fragment.BLEConnectConfirmDialogFragment;
import jp.prironor.carsharing.fragment.CarAddDialogFragment;
import jp.prironor.carsharing.fragment.CarDetailsDialogFragment;
import jp.prironor.carsharing.fragment.CarDetailsFragment;
import jp.prironor.carsharing.fragment.CarListFragment;
import jp.prironor.carsharing.fragment.CarsShareHistoryDialogFragment;
import jp.prironor.carsharing.util.http.api.Config;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.User;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Jobs 5, 6, 7, 9 and 10: the car list, opening a car, adding a car, car info, share history. */
public class CarListTest extends AppTest {

    /**
     * Reads the whole resource at the URL over a plain connection, so an uploaded photo can be
     * compared byte for byte; the stream is closed even when the read fails.
     */
    static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void carListShowsEachCarsPlateAndPhoto() throws Exception {
        User user = signedUp();
        JsonObject car = addCar(user, true);
        RequestBody photo = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image", "car.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg())).build();
        // The photo is sent as a multipart form part named image; the response is closed unread,
        // since only the upload itself matters.
        new okhttp3.OkHttpClient().newCall(new Request.Builder().header("Authorization", user.getAccessToken())
                .url(Config.API_HOST + carPath(Config.API_CARS_IMAGE, car.get("id").getAsLong())).post(photo).build())
                .execute().close();

        // carList launches the app, and rows waits until the adapter holds exactly one car before
        // building that row's view.
        View row = rows(carList(), 1)[0];
        // The car was registered with location id 1, which the row shows by name; 300 and あ are
        // the type and prefix that addCar sends.
        assertEquals("品川", text(row, R.id.txtNumberLocation));
        assertEquals("300", text(row, R.id.txtNumberType));
        assertEquals("あ", text(row, R.id.txtNumberPrefix));
        // The row pads the number to four digits; 42 would show as 0042.
        assertEquals(String.format("%04d", car.get("number").getAsInt()), text(row, R.id.txtNumber));
        ImageView photoView = row.findViewById(R.id.imgCarIcon);
        // The photo loads asynchronously, so the test waits for a drawable instead of asserting at
        // once.
        AppHost.waitUntil(() -> photoView.getDrawable() != null);
    }

    @Test
    public void confirmedCarOpensItsDetailsAndUnconfirmedCarOnlyAlerts() throws Exception {
        User user = signedUp();
        // The unconfirmed car is added first, and the test expects it in row 0 with the confirmed
        // car in row 1.
        addCar(user, false);
        JsonObject confirmed = addCar(user, true);
        ListView list = carList();
        View[] rows = rows(list, 2);

        list.performItemClick(rows[0], 0, 0);
        // An unconfirmed car only raises an alert; alertMessage also closes it, and the screen
        // stays on the list.
        assertEquals(app.getString(R.string.error_alert_confirmed_at_null), alertMessage());
        assertTrue(screen() instanceof CarListFragment);

        list.performItemClick(rows[1], 1, 0);
        waitForScreen(CarDetailsFragment.class);
        // The details that opened belong to the tapped car, because the app's selected car has the
        // confirmed car's id.
        assertEquals(confirmed.get("id").getAsLong(), app.getSelectCar().getId());
    }

    @Test
    public void addCarRegistersPlateAndPhotoThenAsksToRegisterKeyBox() throws Exception {
        User user = signedUp();
        ListView list = carList();
        // The key box enables Bluetooth, grants location and binds the key service, which the flow
        // after a successful add goes on to.
        new KeyBox(app);
        int number = unique();
        Dialog form = addCarForm(number);
        click(form.findViewById(R.id.btnCamera));
        byte[] photo = takePhoto();
        press(form, DialogInterface.BUTTON_POSITIVE);

        // Success shows up as the key-box registration dialog appearing while the add dialog is
        // gone.
        AppHost.waitUntil(() -> dialogFragment(BLEConnectConfirmDialogFragment.TAG) != null);
        assertNull(dialogFragment(CarAddDialogFragment.TAG));
        // Spinner position 1 reaches the server as location id 2.
        JsonObject car = get(Config.API_CARS, "Authorization", user.getAccessToken()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(2, car.get("number_location_id").getAsInt());
        assertEquals(500, car.get("number_type").getAsInt());
        assertEquals("さ", car.get("number_prefix").getAsString());
        assertEquals(number, car.get("number").getAsInt());
        // The ble_id that the server gave the new car is the one handed to the key service.
        assertEquals(car.get("ble_id").getAsString(), BleKeyService.getBleId());
        rows(list, 1);
        // The photo upload finishes after registration, so the test polls the server until
        // image_url is set; an IOException ends the wait as a failure.
        AppHost.waitUntil(() -> {
            try {
                return !serverCar(user, car.get("id").getAsLong()).get("image_url").isJsonNull();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertArrayEquals(photo, download(serverCar(user, car.get("id").getAsLong()).get("image_url").getAsString()));

        // a later car added without pressing the camera gets no photo, not the earlier one
        press(null, DialogInterface.BUTTON_POSITIVE);
        int next = unique();
        press(addCarForm(next), DialogInterface.BUTTON_POSITIVE);
        View[] rows = rows(list, 2);
        // The list order is not fixed here, so the new car's row is found by its number.
        int row = ((Car) list.getAdapter().getItem(0)).getNumber() == next ? 0 : 1;
        assertTrue(serverCar(user, ((Car) list.getAdapter().getItem(row)).getId()).get("image_url").isJsonNull());
        assertNull(((ImageView) rows[row].findViewById(R.id.imgCarIcon)).getDrawable());
    }

    @Test
    public void addCarChecksNumberTypeAndNumberAndShowsServersError() throws Exception {
        User user = signedUp();
        JsonObject registered = addCar(user, false);
        carList();
        Dialog dialog = addCarForm(unique());
        View form = dialog.findViewById(R.id.txtNumber).getRootView();
        // An empty number type is rejected in the app with an alert, and the form stays open for
        // the next try.
        type(form, R.id.txtNumberType, "");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.error_alert_message_number_type), alertMessage());
        type(form, R.id.txtNumberType, "500");
        // A number containing a letter is rejected in the same way.
        type(form, R.id.txtNumber, "12a");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.error_alert_message_number), alertMessage());

        ((Spinner) form.findViewById(R.id.spinnerNumberLocationId)).setSelection(0);
        type(form, R.id.txtNumberType, "300");
        type(form, R.id.txtNumberPrefix, "あ");
        // The location, type, prefix and number now match the car registered above, so the server
        // refuses the add as a duplicate.
        type(form, R.id.txtNumber, registered.get("number").getAsString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The server's refusal appears as a toast, the dialog stays open and the server still
        // holds only one car.
        AppHost.waitUntil(() -> "このナンバーの車は既に登録されています".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(dialogFragment(CarAddDialogFragment.TAG));
        assertEquals(1, get(Config.API_CARS, "Authorization", user.getAccessToken()).getAsJsonArray().size());
    }

    @Test
    public void carInfoShowsCarRetakesPhotoAndOpensKeyBoxRegistration() throws Exception {
        User user = signedUp();
        JsonObject car = addCar(user, false);
        ListView list = carList();
        click(rows(list, 1)[0].findViewById(R.id.btnCarinfo));
        CarDetailsDialogFragment info = dialogFragment(CarDetailsDialogFragment.TAG);
        View view = info.getDialog().findViewById(R.id.imgCar).getRootView();
        assertEquals("品川", text(view, R.id.txtNumberLocation));
        assertEquals(String.format("%04d", car.get("number").getAsInt()), text(view, R.id.txtNumber));

        // Tapping the photo starts the camera, and takePhoto plays the camera's answer.
        click(view.findViewById(R.id.imgCar));
        byte[] photo = takePhoto();
        // the list shows the server's URL of the photo once the upload has answered
        AppHost.waitUntil(() -> String.valueOf(((Car) list.getAdapter().getItem(0)).getImage_url()).startsWith("http"));
        String imageUrl = ((Car) list.getAdapter().getItem(0)).getImage_url();
        assertArrayEquals(photo, download(imageUrl));

        // an upload that the server refuses, answered after the info has closed, is still told
        String token = user.getAccessToken();
        // Only the app's copy of the token changes, so the server refuses the next upload.
        app.getSignedInUser().setAccessToken("expired");
        synchronized (server) {
            click(view.findViewById(R.id.imgCar));
            takePhoto();
            click(view.findViewById(R.id.btnCarinfoClose));
        }
        // The refusal is still reported after the info dialog has closed, as a toast asking the
        // user to sign in.
        AppHost.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("サインインしてください"));
        // Restoring the token lets the following requests succeed.
        app.getSignedInUser().setAccessToken(token);
        click(rows(list, 1)[0].findViewById(R.id.btnCarinfo));
        info = dialogFragment(CarDetailsDialogFragment.TAG);
        view = info.getDialog().findViewById(R.id.imgCar).getRootView();
        // The scan button in the info dialog opens the key-box registration confirmation.
        click(view.findViewById(R.id.btnBleScan));
        assertNotNull(dialogFragment(BLEConnectConfirmDialogFragment.TAG));
        click(view.findViewById(R.id.btnCarinfoClose));
        // After closing, the dialog is either gone or no longer showing.
        assertFalse(info.getDialog() != null && info.getDialog().isShowing());
    }

    @Test
    public void dialogsThatTheSystemRestoresCloseAndTheListStays() throws Exception {
        addCar(signedUp(), false);
        ListView list = carList();
        new KeyBox(app);
        addCarForm(unique());
        click(rows(list, 1)[0].findViewById(R.id.btnShareHistory));
        click(rows(list, 1)[0].findViewById(R.id.btnCarinfo));
        CarDetailsDialogFragment info = dialogFragment(CarDetailsDialogFragment.TAG);
        click(info.getDialog().findViewById(R.id.btnBleScan));
        assertNotNull(dialogFragment(BLEConnectConfirmDialogFragment.TAG));
        // recreate saves the state, destroys the activity and builds it again; none of the four
        // dialogs opened above may come back, while the list still loads its one car.
        recreate();
        for (String tag : new String[] {CarAddDialogFragment.TAG, CarsShareHistoryDialogFragment.TAG,
                CarDetailsDialogFragment.TAG, BLEConnectConfirmDialogFragment.TAG}) {
            assertNull(tag, dialogFragment(tag));
        }
        rows(waitForScreen(CarListFragment.class).getView().findViewById(R.id.listCar), 1);
    }

    @Test
    public void shareHistoryListsUrlsSendsOneAgainAndDisablesIt() throws Exception {
        User user = signedUp();
        long carId = addCar(user, true).get("id").getAsLong();
        // The local named app hides the App field; formatting uses the default time zone that
        // AppTest sets.
        SimpleDateFormat app = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // One hour in the past, so the first share is already valid.
        String from = app.format(new Date(System.currentTimeMillis() - 3600000));
        String url = post(carPath(Config.API_CARS_SHARE_URL, carId), "{\"valid_from\":\"" + from + "\"}",
                user.getAccessToken()).getAsJsonObject().get("url").getAsString();
        post(carPath(Config.API_CARS_SHARE_URL, carId), "{\"valid_from\":\"" + from + "\",\"valid_to\":\"2099-01-02 03:04\"}",
                user.getAccessToken());
        // The second share is disabled through id 2, and the list is expected to show it as row 1.
        post(carPath(Config.API_CARS_SHARE_KEY_TO_DISABLE, carId).replace(":share_url_id:", "2"), "{}", user.getAccessToken());

        click(rows(carList(), 1)[0].findViewById(R.id.btnShareHistory));
        CarsShareHistoryDialogFragment history = dialogFragment(CarsShareHistoryDialogFragment.TAG);
        ListView list = history.getDialog().findViewById(R.id.listHistory);
        View[] rows = rows(list, 2);
        // The row shows the start time with slashes in place of dashes.
        assertEquals(from.replace('-', '/'), text(rows[0], R.id.txtValidFrom));
        // a row of an active share, used again for the returned one, disables nothing
        assertFalse(list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list)
                .findViewById(R.id.txtIsReturned).performClick());
        assertEquals("---", text(rows[0], R.id.txtValidTo));
        assertEquals("有効", text(rows[0], R.id.txtIsReturned));
        assertEquals("2099/01/02 03:04", text(rows[1], R.id.txtValidTo));
        assertEquals("無効", text(rows[1], R.id.txtIsReturned));
        // The URL button of a disabled share is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, rows[1].findViewById(R.id.btnURL).getVisibility());

        click(rows[0].findViewById(R.id.btnURL));
        // Sending a URL opens a share chooser whose text contains that URL.
        assertTrue(sharedText().contains(url));

        // Tapping the status of the active share asks for confirmation, and the positive button
        // disables the share.
        click(rows[0].findViewById(R.id.txtIsReturned));
        press(null, DialogInterface.BUTTON_POSITIVE);
        // A fresh view from the adapter reflects the reloaded data; the server must then report
        // the first listed share as returned.
        AppHost.waitUntil(() -> "無効".equals(text(list.getAdapter().getView(0, null, list), R.id.txtIsReturned)));
        assertTrue(get(carPath(Config.API_CARS_SHARE_URL, carId), "Authorization", user.getAccessToken())
                .getAsJsonArray().get(0).getAsJsonObject().get("is_returned").getAsBoolean());
    }
}
