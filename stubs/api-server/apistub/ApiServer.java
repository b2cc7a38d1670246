/*
 * Stand-in for the car-sharing app's HTTP API server, which is not part of this repository.
 * An in-memory server on 127.0.0.1 (JDK's HttpServer and Gson) answering the calls that the app's
 * factories in util/http/api make: users and sign-in, number locations, cars, car images, share URLs,
 * share-key returns and one-time passes. Errors answer {"errors": {FIELD: "message"}}.
 * Start: ApiServer.main [port] (default 3761).
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request enters handle, which is synchronized, so only one request at a time reads or
 * changes the maps below. route chooses the action from the method and path. Any ApiError thrown
 * along the way becomes the JSON error body with its status. All state lives in memory and is lost
 * when the process ends.
 */
public class ApiServer {

    /**
     * Each share URL answered is this prefix plus a 32-hex-digit key from hex(16). The key alone
     * is what callers later send in the AuthorizationByShareKey header.
     */
    static final String SHARE_URL_PREFIX = "carsharing://share?share_key=";
    /**
     * Ids are answered as position plus one, so reordering this array changes which id names which
     * place.
     */
    private static final String[] NUMBER_LOCATIONS = {"品川", "練馬", "足立", "横浜", "大阪", "名古屋", "札幌", "福岡"};
    /**
     * Parsed in the machine's default zone, unlike API_TIME, which apiTime formats in UTC.
     */
    private static final String APP_TIME = "yyyy-MM-dd HH:mm";
    private static final String API_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Groups: 1 is the car id, 2 the whole action, 3 the share URL id of a return, 4 lock or
     * unlock, 5 "_test" when present. For example, /api/cars/3/onetimepass/unlock_test.json gives
     * "3", "onetimepass/unlock_test", null, "unlock", "_test".
     */
    private static final Pattern CAR_PATH =
            Pattern.compile("/api/cars/(\\d+)/(image|share_urls|share_urls/(\\d+)/return|onetimepass/(lock|unlock)(_test)?|set_confirm)\\.json");
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/(\\d+)\\.jpg");

    static class User {
        String email;
        String password;
    }

    static class Car {
        long id;
        User owner;
        JsonObject fields = new JsonObject();
        byte[] image;
    }

    static class ShareUrl {
        long id;
        Car car;
        String key;
        Date validFrom;
        Date validTo;
        boolean returned;
    }

    /**
     * handle turns field into the single key of the "errors" object, the message into its value,
     * and status into the HTTP status.
     */
    static class ApiError extends RuntimeException {
        final int status;
        final String field;

        ApiError(int status, String field, String message) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByEmail = new HashMap<>();
    /**
     * Each sign-up and sign-in adds a fresh token and nothing removes old ones, so one user can
     * hold many working tokens.
     */
    private final Map<String, User> usersByToken = new HashMap<>();
    /**
     * Insertion order keeps listings in creation order. Nothing deletes entries, so size() + 1
     * always gives a new id.
     */
    private final Map<Long, Car> cars = new LinkedHashMap<>();
    private final Map<Long, ShareUrl> shareUrls = new LinkedHashMap<>();
    private final HttpServer server;
    /**
     * Volatile because lastOnetimepass() reads it without the lock that handle holds when writing
     * it.
     */
    private volatile String lastOnetimepass;

    public ApiServer(int port) throws IOException {
        // Bound to loopback only, and a backlog of 0 lets the system choose. Port 0 takes any free
        // port, which url() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context at "/" receives every path, and handle and route do all the dispatching.
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that Config.API_HOST takes, e.g. http://127.0.0.1:3761 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The one-time pass answered last, as the key box would learn it from the server. */
    public String lastOnetimepass() {
        return lastOnetimepass;
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 3761);
        System.out.println("API stand-in listening on " + apiServer.url());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher image = IMAGE_PATH.matcher(path);
            // An unknown car id throws a 404 here. A known car with no uploaded image gives null,
            // falls through to route, and gets the 404 "url" error there, because no other pattern
            // matches /images/.
            byte[] photo = image.matches() ? car(Long.parseLong(image.group(1))).image : null;
            if (photo != null) {
                body = photo;
                type = "image/jpeg";
            } else {
                body = route(exchange, path).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            JsonObject errors = new JsonObject();
            errors.addProperty(e.field, e.getMessage());
            JsonObject json = new JsonObject();
            json.add("errors", errors);
            status = e.status;
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer reads a length of 0 as chunked encoding. Only an empty uploaded image can
        // reach that here.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement route(HttpExchange exchange, String path) throws IOException {
        // Only POST is told apart. Any other method, such as PUT or DELETE, takes the same paths
        // as GET.
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.equals("/users.json")) {
            // A body without "user" gives null, which string() reads as all fields empty, so it
            // fails with the 422 email message.
            return createUser(jsonBody(exchange).getAsJsonObject("user"));
        }
        if (post && path.equals("/users/sign_in.json")) {
            return signIn(jsonBody(exchange).getAsJsonObject("user"));
        }
        // Answered for any method and without sign-in.
        if (path.equals("/api/number_locations.json")) {
            JsonArray locations = new JsonArray();
            for (int i = 0; i < NUMBER_LOCATIONS.length; i++) {
                JsonObject location = new JsonObject();
                location.addProperty("id", i + 1);
                location.addProperty("name", NUMBER_LOCATIONS[i]);
                locations.add(location);
            }
            return locations;
        }
        if (!post && path.equals("/api/cars.json")) {
            String shareKey = exchange.getRequestHeaders().getFirst("AuthorizationByShareKey");
            // A share-key header takes precedence over Authorization. With a valid key, the answer
            // is a one-element list holding only the shared car.
            return shareKey != null ? sharedCar(validShareUrl(shareKey)) : ownCars(user(exchange));
        }
        if (post && path.equals("/api/cars/number.json")) {
            return createCar(user(exchange), jsonBody(exchange).getAsJsonObject("car"));
        }
        if (post && path.equals("/api/cars/share_key/return.json")) {
            // A missing header passes null, which matches no key, so the answer is 401. Once
            // returned, the key fails validShareUrl from then on.
            ShareUrl shareUrl = validShareUrl(exchange.getRequestHeaders().getFirst("AuthorizationByShareKey"));
            shareUrl.returned = true;
            return shareUrlJson(shareUrl);
        }
        Matcher matcher = CAR_PATH.matcher(path);
        if (!matcher.matches()) {
            throw new ApiError(404, "url", "見つかりません: " + path);
        }
        Car car = car(Long.parseLong(matcher.group(1)));
        String action = matcher.group(2);
        // A share-key holder may fetch a pass only on the plain lock and unlock paths, where group
        // 5 is null. The _test paths, and requests without the header, fall through to the owner
        // check.
        if (action.startsWith("onetimepass") && matcher.group(5) == null
                && exchange.getRequestHeaders().getFirst("AuthorizationByShareKey") != null) {
            ShareUrl shareUrl = validShareUrl(exchange.getRequestHeaders().getFirst("AuthorizationByShareKey"));
            // The car was looked up first, so an unknown car id answers 404 before the key is
            // checked. A valid key for a different car is refused.
            if (shareUrl.car != car) {
                throw new ApiError(401, "user", "この車の鍵は共有されていません");
            }
            return onetimepass();
        }
        // A car of another user answers the same 404 as a missing car.
        owned(user(exchange), car);
        if (action.startsWith("onetimepass")) {
            // For the owner, every onetimepass path works with any method, _test ones included.
            return onetimepass();
        }
        // Lists every share URL of this car, including returned and expired ones.
        if (!post && action.equals("share_urls")) {
            JsonArray list = new JsonArray();
            for (ShareUrl shareUrl : shareUrls.values()) {
                if (shareUrl.car == car) {
                    list.add(shareUrlJson(shareUrl));
                }
            }
            return list;
        }
        // Past this point only POST is accepted, so for example a GET of set_confirm answers 404.
        if (!post) {
            throw new ApiError(404, "url", "見つかりません: " + path);
        }
        if (action.equals("image")) {
            car.image = multipartPart(exchange, "image");
            // Built from the request's Host header, so the URL points back to the address the
            // client used, and handle serves the stored bytes there. Without a Host header, the
            // text "null" takes its place.
            car.fields.addProperty("image_url", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/images/" + car.id + ".jpg");
            JsonObject json = new JsonObject();
            json.add("image_url", car.fields.get("image_url"));
            return json;
        }
        if (action.equals("share_urls")) {
            return createShareUrl(car, jsonBody(exchange).getAsJsonObject());
        }
        if (action.equals("set_confirm")) {
            // Each call overwrites the time with the current one, in UTC.
            car.fields.addProperty("confirmed_at", apiTime().format(new Date()));
            return carJson(car);
        }
        // The only action left is share_urls/{n}/return, so group 3 holds n.
        ShareUrl shareUrl = shareUrls.get(Long.parseLong(matcher.group(3)));
        if (shareUrl == null || shareUrl.car != car) {
            throw new ApiError(404, "share_url", "共有URLが見つかりません");
        }
        // Returning a URL that is already returned succeeds again and changes nothing.
        shareUrl.returned = true;
        return shareUrlJson(shareUrl);
    }

    /**
     * Checks run in order: empty email, empty password, then duplicate. A body with both fields
     * empty therefore gets only the email-required error. Duplicates are found by exact,
     * case-sensitive string match.
     */
    private JsonElement createUser(JsonObject json) {
        String email = string(json, "email");
        String password = string(json, "password");
        if (email.isEmpty()) {
            throw new ApiError(422, "email", "メールアドレスを入力してください");
        }
        if (password.isEmpty()) {
            throw new ApiError(422, "password", "パスワードを入力してください");
        }
        if (usersByEmail.containsKey(email)) {
            throw new ApiError(422, "email", "このメールアドレスは既に登録されています");
        }
        User user = new User();
        user.email = email;
        user.password = password;
        usersByEmail.put(email, user);
        // Sign-up also signs the user in by answering a token.
        return accessToken(user);
    }

    private JsonElement signIn(JsonObject json) {
        User user = usersByEmail.get(string(json, "email"));
        // Unknown email and wrong password give the same answer. The password is compared as
        // stored plain text.
        if (user == null || !user.password.equals(string(json, "password"))) {
            throw new ApiError(401, "email", "メールアドレスまたはパスワードが違います");
        }
        return accessToken(user);
    }

    private JsonElement accessToken(User user) {
        // 20 random bytes give a 40-character token.
        String token = hex(20);
        usersByToken.put(token, user);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        return json;
    }

    private JsonElement ownCars(User user) {
        JsonArray list = new JsonArray();
        for (Car car : cars.values()) {
            if (car.owner == user) {
                list.add(carJson(car));
            }
        }
        return list;
    }

    /**
     * The sharekeys array carries only this key's window, not the car's other share URLs.
     */
    private JsonElement sharedCar(ShareUrl shareUrl) {
        JsonObject json = carJson(shareUrl.car);
        JsonArray sharekeys = new JsonArray();
        JsonObject times = shareUrlJson(shareUrl);
        JsonObject sharekey = new JsonObject();
        sharekey.add("valid_from", times.get("valid_from"));
        sharekey.add("valid_to", times.get("valid_to"));
        sharekeys.add(sharekey);
        json.add("sharekeys", sharekeys);
        JsonArray list = new JsonArray();
        list.add(json);
        return list;
    }

    private JsonElement createCar(User user, JsonObject json) {
        // Compares the four number fields as text across every user's car. A request "123" matches
        // a stored 123. A request missing number_type reads as "" and never matches a stored 0.
        for (Car other : cars.values()) {
            boolean same = true;
            for (String field : new String[] {"number_location_id", "number_type", "number_prefix", "number"}) {
                same &= string(other.fields, field).equals(string(json, field));
            }
            if (same) {
                throw new ApiError(422, "number", "このナンバーの車は既に登録されています");
            }
        }
        Car car = new Car();
        car.id = cars.size() + 1;
        car.owner = user;
        car.fields.addProperty("id", car.id);
        for (String field : new String[] {"maker", "model", "format", "number_prefix"}) {
            car.fields.addProperty(field, string(json, field));
        }
        for (String field : new String[] {"number_location_id", "number_type", "number"}) {
            // A missing field is stored as 0. A numeric string such as "3" becomes 3.
            car.fields.addProperty(field, json.has(field) ? json.get(field).getAsInt() : 0);
        }
        car.fields.addProperty("ble_id", bleId());
        // Adding a null String stores JSON null, so these keys are always present in car JSON.
        car.fields.addProperty("image_url", (String) null);
        car.fields.addProperty("confirmed_at", (String) null);
        cars.put(car.id, car);
        JsonObject answer = new JsonObject();
        answer.addProperty("car_id", car.id);
        answer.add("ble_id", car.fields.get("ble_id"));
        return answer;
    }

    private JsonElement createShareUrl(Car car, JsonObject json) {
        ShareUrl shareUrl = new ShareUrl();
        shareUrl.id = shareUrls.size() + 1;
        shareUrl.car = car;
        shareUrl.key = hex(16);
        // An empty or missing valid_from does not parse, so the answer is the 422 format error.
        shareUrl.validFrom = appTime(string(json, "valid_from"));
        // An empty or missing valid_to leaves the window open-ended.
        shareUrl.validTo = string(json, "valid_to").isEmpty() ? null : appTime(string(json, "valid_to"));
        if (shareUrl.validFrom == null) {
            throw new ApiError(422, "share_url", "開始日時を入力してください");
        }
        // The end must be strictly later. From 10:00 to 10:00 on the same day is refused.
        if (shareUrl.validTo != null && !shareUrl.validTo.after(shareUrl.validFrom)) {
            throw new ApiError(422, "share_url", "終了日時は開始日時より後にしてください");
        }
        shareUrls.put(shareUrl.id, shareUrl);
        JsonObject answer = new JsonObject();
        answer.addProperty("url", SHARE_URL_PREFIX + shareUrl.key);
        return answer;
    }

    private JsonObject onetimepass() {
        JsonObject json = new JsonObject();
        // Each call draws a new pass and replaces the last one. No earlier pass is kept.
        lastOnetimepass = hex(16);
        json.addProperty("onetimepass", lastOnetimepass);
        return json;
    }

    private User user(HttpExchange exchange) {
        // The whole header value must equal a token. A missing header looks up null, finds no
        // user, and answers 401.
        User user = usersByToken.get(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            throw new ApiError(401, "user", "サインインしてください");
        }
        return user;
    }

    private Car car(long id) {
        Car car = cars.get(id);
        if (car == null) {
            throw new ApiError(404, "car", "車が見つかりません");
        }
        return car;
    }

    private static void owned(User user, Car car) {
        if (car.owner != user) {
            throw new ApiError(404, "car", "車が見つかりません");
        }
    }

    /** The share URL of this key, while it is valid now and not returned. */
    private ShareUrl validShareUrl(String key) {
        Date now = new Date();
        for (ShareUrl shareUrl : shareUrls.values()) {
            if (shareUrl.key.equals(key) && !shareUrl.returned && !now.before(shareUrl.validFrom)
                    && (shareUrl.validTo == null || now.before(shareUrl.validTo))) {
                return shareUrl;
            }
        }
        throw new ApiError(401, "user", "この共有キーは無効です");
    }

    private static JsonObject carJson(Car car) {
        // A copy, so adding sharekeys to the answer, as sharedCar does, leaves the stored fields
        // unchanged.
        return car.fields.deepCopy();
    }

    private static JsonObject shareUrlJson(ShareUrl shareUrl) {
        SimpleDateFormat format = apiTime();
        JsonObject json = new JsonObject();
        json.addProperty("id", shareUrl.id);
        json.addProperty("url", SHARE_URL_PREFIX + shareUrl.key);
        json.addProperty("car_id", shareUrl.car.id);
        json.addProperty("valid_from", format.format(shareUrl.validFrom));
        // An open-ended window answers "" rather than JSON null.
        json.addProperty("valid_to", shareUrl.validTo == null ? "" : format.format(shareUrl.validTo));
        json.addProperty("is_returned", shareUrl.returned);
        return json;
    }

    /** The API's times are UTC; the app's own ("yyyy-MM-dd HH:mm") are in this machine's zone. */
    private static SimpleDateFormat apiTime() {
        // A new formatter on each call, so no SimpleDateFormat instance is shared. The pattern
        // writes a literal Z after the milliseconds.
        SimpleDateFormat format = new SimpleDateFormat(API_TIME);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date appTime(String text) {
        try {
            // In a zone at UTC+9, "… 09:00" becomes 00:00 in the API's UTC times. parse(String)
            // may stop before the end of the text, and the default lenient mode rolls out-of-range
            // fields over.
            return new SimpleDateFormat(APP_TIME).parse(text);
        } catch (ParseException e) {
            throw new ApiError(422, "share_url", "日時の形式が正しくありません: " + text);
        }
    }

    private static String string(JsonObject json, String name) {
        // A null object, a missing key and JSON null all read as "". A number reads as its text,
        // so 5 becomes "5".
        return json == null || !json.has(name) || json.get(name).isJsonNull() ? "" : json.get(name).getAsString();
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            // Two hex digits per byte, so the result is twice as long as bytes.
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private String bleId() {
        // 32 characters, so each of the 7 picks is uniform, giving 32^7 (about 34 billion) ids.
        // The loop draws again whenever a stored car already has the id.
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                sb.append(letters.charAt(random.nextInt(letters.length())));
            }
            boolean taken = false;
            for (Car car : cars.values()) {
                taken |= string(car.fields, "ble_id").contentEquals(sb);
            }
            if (!taken) {
                return sb.toString();
            }
        }
    }

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        try {
            // Text that isn't JSON, or JSON that isn't an object, answers 400. An empty body
            // parses to JSON null and fails the same way.
            return new JsonParser().parse(new String(bytes(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "request", "JSONではありません");
        }
    }

    /** The content of the form-data part with this name. */
    private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
        // A missing header becomes the text "null", which has no boundary and so answers 400.
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw new ApiError(400, "image", "multipart/form-data ではありません");
        }
        byte[] body = bytes(exchange.getRequestBody());
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and the part
        // can be copied from the raw bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // Quotes are removed, so boundary="abc" gives the delimiter "--abc".
        String delimiter = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            // The part ends at the CRLF before the next delimiter, so that CRLF is not part of its
            // content.
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (next < 0) {
                break;
            }
            int content = text.indexOf("\r\n\r\n", start);
            // Math.max keeps substring from throwing when no blank line follows.
            String headers = text.substring(start, Math.max(start, content));
            // content < next makes sure the blank line belongs to this part and not a later one.
            if (content >= 0 && content < next && headers.contains("name=\"" + name + "\"")) {
                // The content runs from the byte after the blank line up to next. With content at
                // 100 and next at 1104, that is 1000 bytes starting at offset 104.
                byte[] part = new byte[next - content - 4];
                System.arraycopy(body, content + 4, part, 0, part.length);
                return part;
            }
            // Skipping the CRLF leaves start on the next delimiter.
            start = next + 2;
        }
        throw new ApiError(422, "image", "画像がありません");
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read blocks until data arrives and gives -1 at the end of the body, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
