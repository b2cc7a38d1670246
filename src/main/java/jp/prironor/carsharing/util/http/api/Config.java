/*
 * Holds the API host and the endpoint paths that CarsClientFactory appends to it. API_HOST is read
 * once from the carsharing.api_host system property, with a fixed default; each :name: placeholder
 * is replaced before a request.
 */
package jp.prironor.carsharing.util.http.api;

public class Config {
    public static final String API_HOST = System.getProperty("carsharing.api_host", "https://api-server.example:3761");
    public static final String API_USERS = "/users.json";
    public static final String API_USERS_SIGN_IN = "/users" + "/sign_in" + ".json";
    public static final String API_NUMBER_LOCATIONS = "/api" + "/number_locations.json";
    public static final String API_CARS = "/api" + "/cars.json";
    /**
     * With car 5 and isLock false this becomes /api/cars/5/onetimepass/unlock.json.
     */
    public static final String API_CARS_ONETIMEPASS = "/api" + "/cars/:car_id:/onetimepass/:lock:" + ".json";

    public static final String API_CARS_SHARE_URL = "/api" + "/cars/:car_id:/share_urls" + ".json";
    public static final String API_CARS_SHARE_KEY_TO_DISABLE = "/api" + "/cars/:car_id:/share_urls/:share_url_id:" + "/return" + ".json";
    public static final String API_CARS_SHARE_KEY_RETURN = "/api" + "/cars/share_key" + "/return" + ".json";
    public static final String API_CARS_IMAGE = "/api" + "/cars/:car_id:/image" + ".json";
    public static final String API_CARS_NUMBER = "/api" + "/cars/number" + ".json";

    /**
     * The :lock: placeholder sits before _test, so lock gives
     * /api/cars/5/onetimepass/lock_test.json for car 5.
     */
    public static final String API_CARS_ONETIMEPASS_LOCK_TEST = "/api" + "/cars/:car_id:/onetimepass/:lock:_test" + ".json";
    public static final String API_CARS_SET_CONFIRM = "/api" + "/cars/:car_id:/set_confirm" + ".json";
}
