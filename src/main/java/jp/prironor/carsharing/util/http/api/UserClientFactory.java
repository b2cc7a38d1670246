/*
 * Builds HttpAsyncClient instances that POST a user as JSON to one of two paths on the configured
 * API host, API_USERS or API_USERS_SIGN_IN. Each factory method serializes the user once, when it
 * is called, and wraps the result as {"user": ...}, so changes made to the User afterwards do not
 * reach the request body. request performs the POST, logs the raw response at debug level and
 * returns it as a string. response passes the value it receives to the caller's listener
 * unchanged. Both methods share the same payload format and differ only in the path.
 */
package jp.prironor.carsharing.util.http.api;

import java.io.IOException;

import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.realm.object.User;

import okhttp3.RequestBody;

public class UserClientFactory {
    private static final String TAG = "UserClientFactory";
    private static final UserClientFactory ourInstance = new UserClientFactory();

    public static UserClientFactory getInstance() {
        return ourInstance;
    }

    public HttpAsyncClient createUsers(final User user, final HttpAsyncClientListener listener) {
        // Example: if user.toJson() yields {"id":1,"email":"e"}, the body becomes
        // {"user":{"id":1,"email":"e"}}.
        String jsonUser = "{\"user\":" + user.toJson() + "}";
        final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, jsonUser);
        return new HttpAsyncClient() {
            @Override
            public String request() {
                // Left null when post throws IOException, so the caller's flow receives null
                // instead of a response body.
                String json = null;
                try {
                    json = HttpUtil.getInstance().post(Config.API_HOST + Config.API_USERS, requestBody);
                    LogUtil.d(TAG, "res " + json);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return json;
            }

            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }

    public HttpAsyncClient createUsersSignIn(final User user, final HttpAsyncClientListener listener) {
        // Same payload as createUsers, so a sign-in sends every serialized User field, not only
        // the credentials.
        String jsonUser = "{\"user\":" + user.toJson() + "}";
        final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, jsonUser);
        return new HttpAsyncClient() {
            @Override
            public String request() {
                String json = null;
                try {
                    json = HttpUtil.getInstance().post(Config.API_HOST + Config.API_USERS_SIGN_IN, requestBody);
                    LogUtil.d(TAG, "res " + json);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return json;
            }

            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }
}
