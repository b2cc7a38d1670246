package jp.prironor.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;
import jp.prironor.carsharing.fragment.CarListFragment;
import jp.prironor.carsharing.util.ble.BleUtil;
import jp.prironor.carsharing.util.camera.CameraIntent;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.http.api.Config;
import jp.prironor.carsharing.util.realm.DbUtil;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.User;
import okhttp3.RequestBody;

/** The app in Robolectric against the API stand-in; the server state a job starts from is made over HTTP. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    // started, and Config's setting pointed at it, before the app first reads Config
    static final ApiServer server = AppHost.server;
    private static final AtomicInteger counter = new AtomicInteger(1000);

    final App app = (App) RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void prepareHost() throws ReflectiveOperationException {
        // view animations (the scan icon turns without end) run only as the clock moves on
        ShadowChoreographer.setPaused(true);
        // a device in Japan: the API's times are UTC, the app shows and sends the device's own
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // FileProvider keeps the first app's files directory in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopHostParts() {
        // singletons outlive the test: the key box goes away and the service is stopped
        BluetoothGatt gatt = BleUtil.getInstance().getConnectedGatt();
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        }
        BleKeyService.stopService();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a few frames pass: views attach and ButterKnife takes the next click. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Starts the app's activity as the launcher does, or as a link with this data does. */
    MainActivity launch(String data) {
        Intent intent = data == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        frames();
        return activity;
    }

    /** The system makes the activity again, as on a rotation, restoring its fragments from their state. */
    void recreate() {
        Bundle state = new Bundle();
        Intent intent = activity.getIntent();
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup(state);
        activity = controller.get();
        frames();
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    <T extends Fragment> T waitForScreen(Class<T> type) {
        AppHost.waitUntil(() -> type.isInstance(screen()));
        return type.cast(screen());
    }

    @SuppressWarnings("unchecked")
    <T extends DialogFragment> T dialogFragment(String tag) {
        frames();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(View view) {
        assertTrue(view.performClick());
        frames();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the alert shown last, which is then closed. */
    static String alertMessage() {
        frames();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        idle();
        return message;
    }

    /** The rows of a list as its adapter makes them, once the answer has filled it. */
    static View[] rows(ListView list, int count) {
        AppHost.waitUntil(() -> list.getAdapter().getCount() == count);
        View[] rows = new View[count];
        for (int i = 0; i < count; i++) {
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        return rows;
    }

    /** Presses a button of this dialog, or of the dialog shown last. */
    static void press(Dialog dialog, int button) {
        frames();
        dialog = dialog != null ? dialog : ShadowDialog.getLatestDialog();
        click(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button));
    }

    static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The camera app: writes a photo where the app asked and answers OK. Returns the photo. */
    byte[] takePhoto() throws IOException {
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertTrue(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        byte[] photo = jpeg();
        Files.write(CameraIntent.getInstance().getImageFile().toPath(), photo);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        frames();
        return photo;
    }

    /** The text that the app handed to the share chooser, once it has opened it. */
    String sharedText() {
        AtomicReference<Intent> chooser = new AtomicReference<>();
        AppHost.waitUntil(() -> {
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                    chooser.set(started);
                }
            }
            return chooser.get() != null;
        });
        Intent send = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The car list, once the app has started and has its number locations. */
    ListView carList() {
        launch(null);
        AppHost.waitUntil(() -> app.getNumberLocations() != null);
        return waitForScreen(CarListFragment.class).getView().findViewById(R.id.listCar);
    }

    /** The add-car dialog, filled in; its OK button is not pressed yet. */
    Dialog addCarForm(int number) {
        click(activity.findViewById(R.id.btnCarAdd));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = dialog.findViewById(R.id.txtNumber).getRootView();
        ((Spinner) form.findViewById(R.id.spinnerNumberLocationId)).setSelection(1);
        type(form, R.id.txtNumberType, "500");
        type(form, R.id.txtNumberPrefix, "さ");
        type(form, R.id.txtNumber, String.valueOf(number));
        return dialog;
    }

    static int unique() {
        return counter.incrementAndGet();
    }

    /** What the app saved: the user, or else the share key (null when none is saved). */
    static Object saved(boolean user) {
        AtomicReference<Object> found = new AtomicReference<>();
        DbUtil.DbListener listener = new DbUtil.DbListener() {
            @Override
            public void success(Object o) {
                found.set(o);
            }

            @Override
            public void failure(Exception e) {
            }
        };
        if (user) {
            DbUtil.getInstance().loadUser(listener);
        } else {
            DbUtil.getInstance().loadShareKey(listener);
        }
        return found.get();
    }

    /** A new account on the server, signed in and saved as the sign-in screen saves it. */
    User signedUp() throws IOException {
        User user = new User("user" + unique() + "@example.com", "secret1", "利用者", "0312345678");
        user.setAccessToken(post(Config.API_USERS, "{\"user\":" + user.toJson() + "}", null)
                .getAsJsonObject().get("access_token").getAsString());
        DbUtil.getInstance().saveUser(user, new DbUtil.DbListener() {
            @Override
            public void success(Object o) {
                app.setUser((User) o);
            }

            @Override
            public void failure(Exception e) {
            }
        });
        return user;
    }

    static JsonObject serverCar(User user, long id) throws IOException {
        for (JsonElement element : get(Config.API_CARS, "Authorization", user.getAccessToken()).getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError("car " + id + " not listed");
    }

    /** A car of this user on the server, as the add-car dialog registers it. */
    JsonObject addCar(User user, boolean confirmed) throws IOException {
        Car car = new Car(null, null, null, 1, 300, "あ", unique());
        long id = post(Config.API_CARS_NUMBER, "{\"car\":" + car.toJson() + "}", user.getAccessToken())
                .getAsJsonObject().get("car_id").getAsLong();
        if (confirmed) {
            post(carPath(Config.API_CARS_SET_CONFIRM, id), "{}", user.getAccessToken());
        }
        return serverCar(user, id);
    }

    static String carPath(String path, long carId) {
        return path.replace(":car_id:", String.valueOf(carId));
    }

    static JsonElement post(String path, String json, String token) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        if (token != null) {
            headers.put("Authorization", token);
        }
        return new JsonParser().parse(HttpUtil.getInstance().post(Config.API_HOST + path,
                RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, json), headers));
    }

    static JsonElement get(String path, String header, String value) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(header, value);
        return new JsonParser().parse(HttpUtil.getInstance().get(Config.API_HOST + path, headers));
    }
}
