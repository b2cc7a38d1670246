/*
 * Tests the share flows against the test server. The owner picks an end in the share settings
 * dialog and sends a link. A link or a saved share key opens the shared car's screen with no
 * signed-in user. Returning or disabling a share clears the key and leads to sign-in. Helpers fill
 * the shared fields owner and car, and shareLink also sets shareEnd for later comparison with the
 * screen; times are sent as local 'yyyy-MM-dd HH:mm' text and the server's answers are compared in
 * apiTime's UTC form.
 */
package jp.prironor.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.prironor.carsharing.fragment.CarDetailsFragment;
import jp.prironor.carsharing.fragment.CarListFragment;
import jp.prironor.carsharing.fragment.ShareSettingDialogFragment;
import jp.prironor.carsharing.fragment.SigninFragment;
import jp.prironor.carsharing.fragment.TimePickDialogFragment;
import jp.prironor.carsharing.util.http.api.Config;
import jp.prironor.carsharing.util.realm.DbUtil;
import jp.prironor.carsharing.util.realm.object.ShareKey;
import jp.prironor.carsharing.util.realm.object.User;

/** Jobs 12 to 14: sharing a car by a link, opening that link, returning the shared car. */
public class ShareTest extends AppTest {

    /**
     * The signed-up user who owns car; its token authorizes the share-URL calls.
     */
    User owner;
    JsonObject car;
    // the end of the link that shareLink made
    Date shareEnd;

    /**
     * Formats in the JVM's default time zone, the zone in which the screen's labels are compared.
     */
    static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The API's form of a time: UTC. */
    static String apiTime(Date date) {
        // Seconds and milliseconds are fixed zeros, so only minutes are compared; 10:30 local in a
        // UTC+9 zone comes out as ...T01:30:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The share settings dialog of the user's own car, opened from the car's screen. */
    Dialog shareSettings() throws Exception {
        owner = signedUp();
        car = addCar(owner, true);
        ListView list = carList();
        list.performItemClick(rows(list, 1)[0], 0, 0);
        click(waitForScreen(CarDetailsFragment.class).getView().findViewById(R.id.btnShare));
        return ((ShareSettingDialogFragment) dialogFragment(ShareSettingDialogFragment.TAG)).getDialog();
    }

    /** Picks the share's end: the date picker, then the time picker. */
    static void pickEnd(Dialog settings, Calendar end) {
        // Clicking the end-date label opens a date picker, and confirming it opens a time picker;
        // each is taken as the latest dialog shown.
        click(settings.findViewById(R.id.lblValidToDay));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        press(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        press(time, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Lists the car's share URLs from the server with the owner's token, using a path built from
     * the car's id.
     */
    JsonArray shareUrls() throws Exception {
        return get(carPath(Config.API_CARS_SHARE_URL, car.get("id").getAsLong()), "Authorization", owner.getAccessToken())
                .getAsJsonArray();
    }

    @Test
    public void shareSendsLinkValidForChosenPeriod() throws Exception {
        Dialog settings = shareSettings();
        // The start labels fill in asynchronously, so wait until the start day has text.
        AppHost.waitUntil(() -> text(settings.findViewById(R.id.btnShareSend).getRootView(), R.id.lblValidFromDay).length() > 0);
        View view = settings.findViewById(R.id.btnShareSend).getRootView();
        assertEquals(format("yyyy-MM-dd", new Date()), text(view, R.id.lblValidFromDay));
        Calendar end = Calendar.getInstance();
        // The end is tomorrow at 10:30, which the labels must then show as that date and 10:30.
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.set(Calendar.HOUR_OF_DAY, 10);
        end.set(Calendar.MINUTE, 30);
        pickEnd(settings, end);
        assertEquals(format("yyyy-MM-dd", end.getTime()), text(view, R.id.lblValidToDay));
        assertEquals("10:30", text(view, R.id.lblValidToTime));

        // the server answers after the dialog has closed: the chooser still opens with the new link
        synchronized (server) {
            click(view.findViewById(R.id.btnShareSend));
            click(view.findViewById(R.id.btnClose));
        }
        // The text handed to the share chooser must contain the URL that the server stored for
        // this share.
        String message = sharedText();
        JsonObject share = shareUrls().get(0).getAsJsonObject();
        assertTrue(message, message.contains(share.get("url").getAsString()));
        assertTrue(share.get("url").getAsString().startsWith("carsharing://share?share_key="));
        assertEquals(apiTime(end.getTime()), share.get("valid_to").getAsString());
        // valid_from is rebuilt from the start day and time labels, parsed in local time and
        // turned into the API's UTC form.
        assertEquals(apiTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(
                text(view, R.id.lblValidFromDay) + " " + text(view, R.id.lblValidFromTime))),
                share.get("valid_from").getAsString());
    }

    @Test
    public void settingsAndPickersThatTheSystemRestoresClose() throws Exception {
        Dialog settings = shareSettings();
        click(settings.findViewById(R.id.lblValidToDay));
        // Confirming the date picker leaves the time picker's fragment showing when the activity
        // is recreated.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(dialogFragment(TimePickDialogFragment.TAG));
        recreate();
        assertNull(dialogFragment(ShareSettingDialogFragment.TAG));
        assertNull(dialogFragment(TimePickDialogFragment.TAG));
        // the activity made again starts from the user's car list
        rows(waitForScreen(CarListFragment.class).getView().findViewById(R.id.listCar), 1);
    }

    @Test
    public void shareEndNotAfterStartIsRefused() throws Exception {
        Dialog settings = shareSettings();
        View view = settings.findViewById(R.id.btnShareSend).getRootView();
        // The end label's text before picking, which a refused end must leave unchanged.
        String noEnd = text(view, R.id.lblValidToDay);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickEnd(settings, yesterday);
        assertEquals(app.getString(R.string.share_setting_error), ShadowToast.getTextOfLatestToast());
        assertEquals(noEnd, text(view, R.id.lblValidToDay));

        // Cleared so that the next toast check passes only if sending raises the error again.
        ShadowToast.reset();
        click(view.findViewById(R.id.btnShareSend));
        assertEquals(app.getString(R.string.share_setting_error), ShadowToast.getTextOfLatestToast());
        // The refused send created nothing on the server.
        assertEquals(0, shareUrls().size());
    }

    /** A share link of a registered car, valid from an hour ago to tomorrow. */
    String shareLink() throws Exception {
        owner = signedUp();
        car = addCar(owner, true);
        // The share runs from an hour (3,600,000 ms) ago to 24 hours (86,400,000 ms) ahead, sent
        // as local minute-precision text.
        String from = format("yyyy-MM-dd HH:mm", new Date(System.currentTimeMillis() - 3600000));
        shareEnd = new Date(System.currentTimeMillis() + 86400000);
        String to = format("yyyy-MM-dd HH:mm", shareEnd);
        return post(carPath(Config.API_CARS_SHARE_URL, car.get("id").getAsLong()),
                "{\"valid_from\":\"" + from + "\",\"valid_to\":\"" + to + "\"}", owner.getAccessToken())
                .getAsJsonObject().get("url").getAsString();
    }

    /** The shared car's screen, once the car has come from the server. */
    View sharedCar() {
        CarDetailsFragment details = waitForScreen(CarDetailsFragment.class);
        // The screen can exist before the car arrives, so wait for the selected car as well.
        AppHost.waitUntil(() -> app.getSelectCar() != null);
        return details.getView();
    }

    @Test
    public void shareLinkShowsSharedCarAndUnlocksWithItsKey() throws Exception {
        String link = shareLink();
        // The key is everything after 'share_key=' in the link.
        String key = link.substring(link.indexOf("share_key=") + "share_key=".length());
        KeyBox keyBox = new KeyBox(app);
        // the user leaves the app and comes back before the car has come from the server
        synchronized (server) {
            launch(link);
            // Pause, stop, start and resume all run while the server is held, before any answer
            // comes back.
            controller.pause().stop().start().resume();
        }
        View view = sharedCar();
        // both answers start the key box service, which stays bound
        Object first = app.getSelectCar();
        // The second answer replaces the selected car with a new object; wait for it, then let
        // pending frames run before counting bound services.
        AppHost.waitUntil(() -> app.getSelectCar() != first);
        frames();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNull(app.getSignedInUser());
        // Only the share key is stored: no saved user, and a saved share key equal to the link's.
        assertNull(saved(true));
        assertEquals(key, ((ShareKey) saved(false)).getValue());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnShareKeyReturn).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.btnShare).getVisibility());
        // The end is shown to the minute in local time, matching the minutes sent when the link
        // was made.
        assertEquals(format("yyyy/MM/dd HH:mm", shareEnd),
                text(view, R.id.txtValidTo));
        // Unlike the own car's screen, the shared car's screen has no navigation icon.
        assertNull(((Toolbar) view.findViewById(R.id.toolbar)).getNavigationIcon());

        keyBox.startService();
        keyBox.advertise(KeyBox.record(car.get("ble_id").getAsString()));
        keyBox.connect();
        AppHost.waitUntil(() -> view.findViewById(R.id.btnUnLock).isEnabled());
        click(view.findViewById(R.id.btnUnLock));
        keyBox.assertWroteServersPass();
    }

    @Test
    public void savedShareKeyStartShowsSharedCar() throws Exception {
        String link = shareLink();
        DbUtil.getInstance().saveShareKey(new ShareKey(link.substring(link.indexOf('=') + 1)), null);
        // Starting with no link leaves the saved key as the only way to reach the car.
        launch(null);
        sharedCar();
        assertEquals(car.get("id").getAsLong(), app.getSelectCar().getId());
    }

    @Test
    public void returningSharedCarForgetsKeyAndShowsSignIn() throws Exception {
        String link = shareLink();
        launch(link);
        click(sharedCar().findViewById(R.id.btnShareKeyReturn));
        // the confirmation that the system restores closes; asked again, it returns the car
        recreate();
        // The confirmation is looked up under the simple name of CarDetailsFragment as its tag.
        assertNull(dialogFragment(CarDetailsFragment.class.getSimpleName()));
        click(sharedCar().findViewById(R.id.btnShareKeyReturn));
        press(null, DialogInterface.BUTTON_POSITIVE);
        waitForScreen(SigninFragment.class);
        assertNull(app.getShareKey());
        assertNull(saved(false));
        // The server now refuses the returned key in the AuthorizationByShareKey header and
        // answers with errors.
        assertTrue(get(Config.API_CARS, "AuthorizationByShareKey", link.substring(link.indexOf('=') + 1))
                .getAsJsonObject().has("errors"));
    }

    @Test
    public void returnedShareLinkShowsErrorAndGoesBackToSignIn() throws Exception {
        String link = shareLink();
        long shareId = shareUrls().get(0).getAsJsonObject().get("id").getAsLong();
        // The disable path holds a :share_url_id: placeholder, which is replaced by the share's id
        // before posting.
        post(carPath(Config.API_CARS_SHARE_KEY_TO_DISABLE, car.get("id").getAsLong())
                .replace(":share_url_id:", String.valueOf(shareId)), "{}", owner.getAccessToken());
        launch(link);
        // Waits for the invalid-key toast, then expects sign-in with no key or selected car left
        // behind.
        AppHost.waitUntil(() -> "この共有キーは無効です".equals(ShadowToast.getTextOfLatestToast()));
        waitForScreen(SigninFragment.class);
        assertNull(app.getShareKey());
        assertNull(saved(false));
        // The same as asserting that no car is selected.
        assertFalse(app.getSelectCar() != null);
    }
}
