/*
 * Two-step HTTP job: background request, then UI-thread response.
 */
package jp.prironor.carsharing.util.http;

public interface HttpAsyncClient {
    /**
     * Httpの処理(UIスレッドではない)
     */
    String request();

    /**
     * Httpの完了処理(UIスレッド)
     */
    void response(Object o);
}
