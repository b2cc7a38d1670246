/*
 * Receives the parsed JSON response, or null, from a client.
 */
package jp.prironor.carsharing.util.http;

public interface HttpAsyncClientListener {
    // Httpの完了処理
    void response(Object o);
}
