/*
 * Realm model for a car: maker, model and format, the number fields (location id, type, prefix,
 * number), an image URL, a BLE id, a share key, and validity and confirmation times kept as plain
 * strings. toJson serializes a detached copy with Gson, so the JSON keys are the snake_case field
 * names. The seven-argument constructor fills only the descriptive and number fields, and the copy
 * constructor carries every persisted field across through the getters.
 */
package jp.prironor.carsharing.util.realm.object;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Car extends RealmObject {
    private static final String TAG = "Car";

    /**
     * Stored as long, the same type ShareHistory uses for car_id.
     */
    @PrimaryKey
    private long id;
    private String maker;
    private String model;
    private String format;
    /**
     * Stored as int to match NumberLocation ids, so NumberLocation.getNumberLocationName can turn
     * it into a name.
     */
    private int number_location_id;
    private int number_type;
    private String number_prefix;
    private int number;
    private String image_url;
    private String ble_id;
    private String share_key;
    /**
     * The time fields are plain strings, and nothing here parses or validates them.
     */
    private String valid_from;
    private String valid_to;
    private String confirmed_at;

    //==============================================================================================
    // Setter・Getter
    //==============================================================================================

    public void setBle_id(String ble_id) {
        this.ble_id = ble_id;
    }

    public void setConfirmed_at(String confirmed_at) {
        this.confirmed_at = confirmed_at;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setMaker(String maker) {
        this.maker = maker;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setNumber_location_id(int number_location_id) {
        this.number_location_id = number_location_id;
    }

    public void setNumber_prefix(String number_prefix) {
        this.number_prefix = number_prefix;
    }

    public void setNumber_type(int number_type) {
        this.number_type = number_type;
    }

    public void setShare_key(String share_key) {
        this.share_key = share_key;
    }

    public void setValid_from(String valid_from) {
        this.valid_from = valid_from;
    }

    public void setValid_to(String valid_to) {
        this.valid_to = valid_to;
    }

    public long getId() {
        return id;
    }

    public String getMaker() {
        return maker;
    }

    public String getModel() {
        return model;
    }

    public String getFormat() {
        return format;
    }

    public int getNumber_location_id() {
        return number_location_id;
    }

    public int getNumber_type() {
        return number_type;
    }

    public String getNumber_prefix() {
        return number_prefix;
    }

    public int getNumber() {
        return number;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getBle_id() {
        return ble_id;
    }

    public String getShare_key() {
        return share_key;
    }

    public String getValid_from() {
        return valid_from;
    }

    public String getValid_to() {
        return valid_to;
    }

    public String getConfirmed_at() {
        return confirmed_at;
    }

    //==============================================================================================
    // Constructer
    //==============================================================================================
    public Car() {
    }

    /**
     * Sets id to -1, so every car built this way shares that primary key until setId changes it.
     * Saving two such cars with copyToRealmOrUpdate would write to the same row. The image, BLE,
     * share-key and time fields stay null.
     */
    public Car(String maker, String model, String format, int number_location_id, int number_type, String number_prefix, int number) {
        this.id = -1;
        this.maker = maker;
        this.model = model;
        this.format = format;
        this.number_location_id = number_location_id;
        this.number_type = number_type;
        this.number_prefix = number_prefix;
        this.number = number;
    }

    /**
     * Reads through getters instead of fields because a managed Realm proxy serves values through
     * its accessors. The result is an unmanaged, plain Car.
     */
    public Car(Car car) {
        this.id = car.getId();
        this.maker = car.getMaker();
        this.model = car.getModel();
        this.format = car.getFormat();
        this.number_location_id = car.getNumber_location_id();
        this.number_type = car.getNumber_type();
        this.number_prefix = car.getNumber_prefix();
        this.number = car.getNumber();
        this.image_url = car.getImage_url();
        this.ble_id = car.getBle_id();
        this.share_key = car.getShare_key();
        this.valid_from = car.getValid_from();
        this.valid_to = car.getValid_to();
        this.confirmed_at = car.getConfirmed_at();
    }

    //==============================================================================================
    // GSONを使用するもの
    //==============================================================================================
    public String toJson() {
        // Gson reflects over fields, so it serializes a plain copy instead of this, which may be a
        // managed proxy. Static TAG is skipped and null fields are omitted by Gson's defaults.
        // Example: new Car("m","x","f",3,1,"a",1234).toJson() gives
        // {"id":-1,"maker":"m","model":"x","format":"f","number_location_id":3,"number_type":1,"number_prefix":"a","number":1234}.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(new Car(this), Car.class);
    }
}
