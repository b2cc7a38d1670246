/*
 * Holds the app-wide session state that the screens share: the signed-in user, the list of number
 * locations, the selected car and the share key, each read and replaced through a plain getter and
 * setter. On start it initialises Realm and asks DbUtil for the stored user, which becomes the
 * signed-in user when that load succeeds.
 */
package jp.prironor.carsharing;

import android.app.Application;

import io.realm.Realm;

import java.util.ArrayList;

import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.realm.DbUtil;
import jp.prironor.carsharing.util.realm.object.Car;
import jp.prironor.carsharing.util.realm.object.NumberLocation;
import jp.prironor.carsharing.util.realm.object.User;

public class App extends Application {

    private static String TAG = App.class.getSimpleName();
    /**
     * Fixed at false, so isDebuggable always reports false.
     */
    private static final boolean isDebuggable = false;

    private User user = null;
    ArrayList<NumberLocation> numberLocations;
    Car selectCar;
    String shareKey;

    public User getSignedInUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<NumberLocation> getNumberLocations() {
        return numberLocations;
    }

    public void setNumberLocations(ArrayList<NumberLocation> numberLocations) {
        this.numberLocations = numberLocations;
    }

    public Car getSelectCar() {
        return selectCar;
    }

    public void setSelectCar(Car selectCar) {
        this.selectCar = selectCar;
    }

    public String getShareKey() {
        return shareKey;
    }

    public void setShareKey(String shareKey) {
        this.shareKey = shareKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate()");

        // Realm must be initialised before any database access, so this has to come before
        // loadUser.
        Realm.init(this);

        DbUtil.getInstance().loadUser(new DbUtil.DbListener() {
            @Override
            public void success(Object object) {
                // On failure the user stays null, which the rest of the app reads as no one signed
                // in.
                user = (User) object;
            }
            @Override
            public void failure(Exception e) {
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    public static boolean isDebuggable() {
        return isDebuggable;
    }
}
