/*
 * Sends blocking HTTP GET and POST requests through one OkHttpClient held by a singleton, and
 * sorts parsed API answers into errors and successes. Every get and post overload builds a
 * Request.Builder and hands it to execute. execute copies the caller's headers onto the builder,
 * runs the call on the calling thread and returns the body as a string. Callers parse that string
 * and can pass the result to isError.
 */
package jp.prironor.carsharing.util.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTPのヘルパクラス
 */
public class HttpUtil {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private static final HttpUtil ourInstance = new HttpUtil();
    /**
     * One client serves the singleton's whole life, so every request shares its connection pool
     * and settings.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static HttpUtil getInstance() {
        return ourInstance;
    }

    private HttpUtil() {
    }

    // エラー時のlistener: APIの"errors"オブジェクトを受け取る
    public interface IsErrorListener {
        void onError(JsonElement element);
    }

    /**
     * No response (null) or a JSON object with "errors" is an error: the listener gets the "errors"
     * object (an empty one for null) and true is returned.
     */
    public static boolean isError(Object response, IsErrorListener listener) {
        if (response == null) {
            listener.onError(new JsonObject());
            return true;
        }
        // Only a JsonObject is checked for "errors"; an array or any other non-null answer counts
        // as success.
        if (response instanceof JsonObject && ((JsonObject) response).has("errors")) {
            listener.onError(((JsonObject) response).get("errors"));
            return true;
        }
        return false;
    }

    public String get(String url) throws IOException {
        // An empty map means execute's header loop adds nothing.
        return get(url, new HashMap<String, String>());
    }

    public String get(String url, HashMap<String, String> headers) throws IOException {
        return execute(new Request.Builder().url(url).get(), headers);
    }

    public String post(String url, RequestBody body) throws IOException {
        return post(url, body, new HashMap<String, String>());
    }

    public String post(String url, RequestBody body, HashMap<String, String> headers) throws IOException {
        return execute(new Request.Builder().url(url).post(body), headers);
    }

    // ステータスに関わらずレスポンスの本文を返す
    private String execute(Request.Builder builder, HashMap<String, String> headers) throws IOException {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header() replaces any value already set under that name instead of adding a second
            // one.
            builder.header(header.getKey(), header.getValue());
        }
        // try-with-resources closes the response and frees its connection, so the body has to be
        // read as a string inside the block.
        try (Response response = client.newCall(builder.build()).execute()) {
            return response.body().string();
        }
    }
}
