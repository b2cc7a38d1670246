/*
 * Declares a read and a write accessor for each field of a car record, using the realmGet$ and
 * realmSet$ naming, so callers reach every value through this interface.
 */
package io.realm;

public interface CarRealmProxyInterface {
    String realmGet$ble_id();

    String realmGet$confirmed_at();

    String realmGet$format();

    /**
     * The id is the only long-valued accessor; the numeric fields are int.
     */
    long realmGet$id();

    String realmGet$image_url();

    String realmGet$maker();

    String realmGet$model();

    int realmGet$number();

    int realmGet$number_location_id();

    String realmGet$number_prefix();

    int realmGet$number_type();

    String realmGet$share_key();

    /**
     * Validity dates are kept as plain strings, and nothing here parses them.
     */
    String realmGet$valid_from();

    String realmGet$valid_to();

    /**
     * Each setter takes the same type its matching getter returns.
     */
    void realmSet$ble_id(String bleId);

    void realmSet$confirmed_at(String confirmedAt);

    void realmSet$format(String format);

    void realmSet$id(long id);

    void realmSet$image_url(String imageUrl);

    void realmSet$maker(String maker);

    void realmSet$model(String model);

    void realmSet$number(int number);

    void realmSet$number_location_id(int numberLocationId);

    void realmSet$number_prefix(String numberPrefix);

    void realmSet$number_type(int numberType);

    void realmSet$share_key(String shareKey);

    void realmSet$valid_from(String validFrom);

    void realmSet$valid_to(String validTo);
}
