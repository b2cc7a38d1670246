/*
 * Builds an HttpAsyncClient that fetches the number-location list with a GET to the configured API
 * host and hands whatever the client delivers to response straight to the caller's listener. One
 * shared instance is exposed through getInstance, and the private constructor keeps others from
 * being created.
 */
package jp.prironor.carsharing.util.http.api;

import java.io.IOException;

import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpUtil;

public class NumberLocationsFactory {
    private static final String TAG = "NumberLocationsFactory";
    private static final NumberLocationsFactory ourInstance = new NumberLocationsFactory();

    public static NumberLocationsFactory getInstance() {
        return ourInstance;
    }

    private NumberLocationsFactory() {
    }

    public HttpAsyncClient createNumberLocations(final HttpAsyncClientListener listener) {
        return new HttpAsyncClient() {
            @Override
            public String request() {
                // Stays null when the GET throws IOException, so request returns null on a network
                // failure after printing the stack trace.
                String json = null;
                try {
                    json = HttpUtil.getInstance().get(Config.API_HOST + Config.API_NUMBER_LOCATIONS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return json;
            }

            @Override
            public void response(Object o) {
                // The listener is captured from the factory call, so it must be non-null when
                // response runs.
                listener.response(o);
            }
        };
    }
}
