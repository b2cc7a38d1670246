/*
 * Realm model for one sharing of a car: a URL, the id of the car, a validity window kept as
 * strings, and a returned flag. The five-argument constructor leaves id at 0, so every history
 * built this way shares primary key 0 until setId assigns another.
 */
package jp.prironor.carsharing.util.realm.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ShareHistory extends RealmObject {
    private static final String TAG = "ShareHistory";

    @PrimaryKey
    private long id;
    private String url;
    /**
     * long, matching the type of Car.id.
     */
    private long car_id;
    private String valid_from;
    private String valid_to;
    /**
     * Defaults to false for objects made with the no-argument constructor. It is read through
     * is_returned() and written through set_returned().
     */
    private boolean is_returned;

    //==============================================================================================
    // Setter・Getter
    //==============================================================================================
    public void setCar_id(long car_id) {
        this.car_id = car_id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValid_from(String valid_from) {
        this.valid_from = valid_from;
    }

    public void setValid_to(String valid_to) {
        this.valid_to = valid_to;
    }

    public void set_returned(boolean is_returned) {
        this.is_returned = is_returned;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public long getCar_id() {
        return car_id;
    }

    public String getValid_from() {
        return valid_from;
    }

    public String getValid_to() {
        return valid_to;
    }

    public boolean is_returned() {
        return is_returned;
    }

    //==============================================================================================
    // Constructer
    //==============================================================================================
    public ShareHistory() {
    }

    /**
     * id is not assigned and stays 0.
     */
    public ShareHistory(String url, long car_id, String valid_from, String valid_to, boolean is_returned) {
        this.url = url;
        this.car_id = car_id;
        this.valid_from = valid_from;
        this.valid_to = valid_to;
        this.is_returned = is_returned;
    }
}
