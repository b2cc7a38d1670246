/*
 * Runs an HttpAsyncClient as an AsyncTask: request fetches the body in the background, and
 * onPostExecute parses it with Gson on the UI thread and passes the result to response.
 */
package jp.prironor.carsharing.util.http;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class HttpAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "HttpAsyncTask";

    private HttpAsyncClient client;

    public HttpAsyncTask(HttpAsyncClient client) {
        this.client = client;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return client.request();
    }

    @Override
    protected void onPostExecute(String body) {
        // JsonObjectとして解析し、失敗したらJsonArrayとして解析する。どちらでもなければnull(エラー)を渡す
        try {
            // A null body, which the factory clients return after an IOException, makes Gson
            // return null, so response(null) is called.
            JsonObject o = new Gson().fromJson(body, JsonObject.class);
            client.response(o);
        } catch (JsonSyntaxException e) {
            try {
                JsonArray o = new Gson().fromJson(body, JsonArray.class);
                client.response(o);
            } catch (JsonSyntaxException e1) {
                e1.printStackTrace();
                client.response(null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            // Other exceptions, including ones thrown by response itself, are only printed.
            e.printStackTrace();
        }
    }
}
