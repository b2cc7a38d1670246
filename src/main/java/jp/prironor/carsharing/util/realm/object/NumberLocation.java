/*
 * Realm model pairing an integer id with a name. It also provides two static linear searches over
 * a list of these objects, one mapping a name to its id and one mapping an id back to its name.
 */
package jp.prironor.carsharing.util.realm.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

public class NumberLocation extends RealmObject {

    private static final String TAG = "NumberLocation";

    @PrimaryKey
    private int id;
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public NumberLocation() {
    }

    public NumberLocation(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns the id of the first entry whose name equals the argument, or 0 when none matches, so
     * a real id of 0 can't be told apart from a miss. An entry with a null name throws
     * NullPointerException.
     */
    public static int getNumberLocationId(ArrayList<NumberLocation> numberLocations, String name) {
        for (NumberLocation numberLocation : numberLocations) {
            if (numberLocation.getName().equals(name)) {
                return numberLocation.getId();
            }
        }
        return 0;
    }

    /**
     * Returns the first matching entry's name, or null when no id matches. An empty list also
     * yields null.
     */
    public static String getNumberLocationName(final ArrayList<NumberLocation> numberLocations, final int numberLocationId) {
        for (NumberLocation numberLocation : numberLocations) {
            if (numberLocation.getId() == numberLocationId) {
                return numberLocation.getName();
            }
        }
        return null;
    }
}
