/*
 * Builds one HttpAsyncClient per car API call, for HttpAsyncTask to run. Each factory method
 * captures its arguments and builds any request body when the client is created; the client's
 * request, off the UI thread, fills in headers and the Config path, calls HttpUtil and returns the
 * raw body, or null after an IOException; response passes the parsed result straight to the
 * listener. Calls are authorized by either an Authorization header with the access token or an
 * AuthorizationByShareKey header with a share key. The one shared instance keeps no state between
 * calls.
 */
package jp.prironor.carsharing.util.http.api;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import jp.prironor.carsharing.util.LogUtil;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncClientListener;
import jp.prironor.carsharing.util.http.HttpUtil;
import jp.prironor.carsharing.util.realm.object.Car;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class CarsClientFactory {

    private static final String TAG = "CarsClientFactory";
    private static final CarsClientFactory ourInstance = new CarsClientFactory();

    public static CarsClientFactory getInstance() {
        return ourInstance;
    }

    private CarsClientFactory() {
    }

    public HttpAsyncClient createCarsNumber(final String accessToken,
                                            final Car car, final HttpAsyncClientListener listener) {
        // The body wraps the car's JSON under a car key: if toJson gives {"id":3}, json is
        // {"car":{"id":3}}. car must be non-null, and since the body is built now, later changes
        // to car are not sent.
        String carJson = car.toJson();
        String json = "{\"car\":" + carJson + "}";
        final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, json);
        LogUtil.d(TAG, "json " + json);
        return new HttpAsyncClient() {
            @Override
            public String request() {
                String result = null;
                try {
                    // Double-brace initialization: an anonymous HashMap subclass whose instance
                    // block adds the token header when the map is created.
                    HashMap<String, String> headers = new HashMap<String, String>() {
                        {
                            put("Authorization", accessToken);
                        }
                    };
                    // POSTs to API_HOST plus API_CARS_NUMBER; an IOException leaves result null,
                    // which reaches the listener as a null response.
                    result = HttpUtil.getInstance().post(
                            Config.API_HOST + Config.API_CARS_NUMBER, requestBody, headers);
                    LogUtil.d(TAG, "res " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }
            @Override
            public void response(Object o) {
                // Runs on the UI thread through HttpAsyncTask; o is a JsonObject, a JsonArray or
                // null.
                listener.response(o);
            }
        };
    }

    /**
     * アクセストークンで車体一覧を取得する
     */
    public HttpAsyncClient createCars(final String accessToken, final HttpAsyncClientListener listener) {
        // A null share key makes createCars send the access token in Authorization.
        return createCars(accessToken, null, listener);
    }

    /**
     * シェアキーのみ対応する
     */
    public HttpAsyncClient createCarsShareKey(final String shareKey, final HttpAsyncClientListener listener) {
        // A null access token is passed, so shareKey must be non-null for the share-key header to
        // be chosen.
        return createCars(null, shareKey, listener);
    }


    /**
     * Shared by createCars and createCarsShareKey; pass exactly one credential, since the share
     * key is checked first and the token is used only when it is null.
     */
    public HttpAsyncClient createCars(final String accessToken,
                                      final String shareKey,
                                      final HttpAsyncClientListener listener) {
        return new HttpAsyncClient() {
            @Override
            public String request() {
                String result = null;
                try {
                    // Starts empty; the single auth header is added just below.
                    HashMap<String, String> headers = new HashMap<String, String>() {
                    };
                    // The share key wins whenever it is non-null, even if an access token was also
                    // given; only one auth header is sent.
                    if(shareKey==null){
                        headers.put("Authorization", accessToken);
                    } else {
                        headers.put("AuthorizationByShareKey", shareKey);
                    }
                    // GET, not POST, to API_HOST plus API_CARS, with no request body.
                    result = HttpUtil.getInstance().get(Config.API_HOST + Config.API_CARS, headers);
                    LogUtil.d(TAG, "res " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }


    /**
     * 登録した車体の画像を設定する
     */
    public HttpAsyncClient createCarsImage(final String accessToken,
                                           final long car_id,
                                           final File imageFile,
                                           final HttpAsyncClientListener listener) {
        // The multipart boundary is the current time in milliseconds, e.g. 12345. The form has one
        // part named image, with the file's own name and type image/jpeg; OkHttp reads the file
        // when the body is written, so the file must still exist when request runs.
        String boundary =  Long.toString(System.currentTimeMillis());
        // 画像形式は"image/jpeg"で固定している
        final RequestBody requestBody = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                .addFormDataPart("image", imageFile.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), imageFile)).build();
                return new HttpAsyncClient() {
                    @Override
                    public String request() {
                        String result = null;
                        try {
                            HashMap<String, String> headers = new HashMap<String, String>() {
                                {
                                    put("Authorization", accessToken);
                                    put("Content-Type", "multipart/form-data");
                                }
                            };
                            // Fills in the car id, e.g. 7 gives /api/cars/7/image.json after the
                            // host.
                            String imageUrl = Config.API_CARS_IMAGE.replace(":car_id:", String.valueOf(car_id));
                            final String url = String.format("%s%s", Config.API_HOST, imageUrl);
                            LogUtil.d(TAG, "url " + url);
                            result = HttpUtil.getInstance().post(url, requestBody, headers);
                            LogUtil.d(TAG, "res " + result);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return result;
                    }

                    @Override
                    public void response(Object o) {
                        listener.response(o);
                    }
                };
    }


    /**
     * 共有キーのURL
     */
    public HttpAsyncClient createCarsShareUrl(final String accessToken, final Car car, final HttpAsyncClientListener listener) {
        // Unlike createCarsNumber, the car JSON is sent as is, not wrapped under a car key; it is
        // built now, while the id in the URL is read from car later inside request.
        String carJson = car.toJson();
        LogUtil.d(TAG, "json " + carJson);
        final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, carJson);
        return new HttpAsyncClient() {
            @Override
            public String request() {
                String result = null;
                try {
                    HashMap<String, String> headers = new HashMap<String, String>() {
                        {
                            put("Authorization", accessToken);
                        }
                    };

                    // For car 5 the path is /api/cars/5/share_urls.json.
                    String share_urlUrl = Config.API_CARS_SHARE_URL
                            .replace(":car_id:", String.valueOf(car.getId()));
                    final String url = String.format("%s%s", Config.API_HOST, share_urlUrl);
                    LogUtil.d(TAG, "url " + url);
                    result = HttpUtil.getInstance().post(url, requestBody, headers);
                    LogUtil.d(TAG, "res " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }
            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }

    /**
     * 共有キーのURLの履歴
     */
    public HttpAsyncClient createCarsShareUrlHistory(final String accessToken, final Car car, final HttpAsyncClientListener listener) {
        String json = car.toJson();
        LogUtil.d(TAG, "json " + json);
        final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, json);
        return new HttpAsyncClient() {
            @Override
            public String request() {
                String result = null;
                try {
                    HashMap<String, String> headers = new HashMap<String, String>() {
                        {
                            put("Authorization", accessToken);
                        }
                    };
                    // Same share_urls path as createCarsShareUrl, fetched with GET instead of
                    // POST, so the two calls differ only by method.
                    String share_urlUrl = Config.API_CARS_SHARE_URL
                            .replace(":car_id:", String.valueOf(car.getId()));
                    final String url = String.format("%s%s", Config.API_HOST, share_urlUrl);
                    LogUtil.d(TAG, "url " + url);
                    result = HttpUtil.getInstance().get(url, headers);
                    LogUtil.d(TAG, "res " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }
            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }

    /**
     * onetimepassによる操作、ShareKeyにも対応する
     */
    public HttpAsyncClient createCarsOnetimepass(final String accessToken,
                                                 final Car car,
                                                 final boolean isLock,
                                                 final HttpAsyncClientListener listener) {
        return new HttpAsyncClient() {
            // An empty JSON object is the whole body; the action is carried by the URL.
            final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, "{}");
            @Override
            public String request() {
                String result = null;
                try {
                    final HashMap<String, String> headers = new HashMap<String, String>(){};
                    // The header is chosen from the car's share key when request runs: a car with
                    // a share key uses AuthorizationByShareKey and accessToken is ignored.
                    if(car.getShare_key()==null){
                        headers.put("Authorization", accessToken);
                    } else {
                        headers.put("AuthorizationByShareKey", car.getShare_key());
                    }
                    // Both placeholders are filled, e.g. car 5 with isLock true gives
                    // /api/cars/5/onetimepass/lock.json, and false gives unlock.json.
                    String onetimepassUrl = Config.API_CARS_ONETIMEPASS
                            .replace(":car_id:", String.valueOf(car.getId()))
                            .replace(":lock:", isLock? "lock" : "unlock");
                    final String url = String.format("%s%s", Config.API_HOST, onetimepassUrl);
                    LogUtil.d(TAG, "url " + url);
                    // POST to the filled-in path; the body field is created once per client and
                    // reused if request runs again.
                    result = HttpUtil.getInstance().post(url, requestBody, headers);
                    LogUtil.d(TAG, "res " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }

    /**
     * シェアキーで借りた車体を返却する
     */
    public HttpAsyncClient createCarsShareKeyReturn(final String shareKey, final HttpAsyncClientListener listener) {
        return new HttpAsyncClient() {
            final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, "{}");
            @Override
            public String request() {
                String result = null;
                try {
                    final HashMap<String, String> headers = new HashMap<String, String>(){
                        {
                            // Only the share key authorizes this call.
                            put("AuthorizationByShareKey", shareKey);
                        }
                    };
                    // The fixed path /api/cars/share_key/return.json has no placeholders and no
                    // car id.
                    final String url = String.format("%s%s", Config.API_HOST, Config.API_CARS_SHARE_KEY_RETURN);
                    LogUtil.d(TAG, "url " + url);
                    result = HttpUtil.getInstance().post(url, requestBody, headers);
                    LogUtil.d(TAG, "res " + result);
                } catch (IOException e) {
                    // the null result reaches the listener through response, on the UI thread
                    e.printStackTrace();
                }
                return result;
            }
            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }

    /**
     * 生成されたワンタイムに対して無効にする
     */
    public HttpAsyncClient createCarsShareKeyToDisable(final String accessToken,
                                                       final long car_id,
                                                       final long share_url_id,
                                                       final HttpAsyncClientListener listener) {
        return new HttpAsyncClient() {
            final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, "{}");
            @Override
            public String request() {
                String result = null;
                try {
                    final HashMap<String, String> headers = new HashMap<String, String>(){};
                    // Always the access token here, never a share key.
                    headers.put("Authorization", accessToken);
                    // Two placeholders, e.g. car 5 and share URL 9 give
                    // /api/cars/5/share_urls/9/return.json.
                    String returnUrl = Config.API_CARS_SHARE_KEY_TO_DISABLE
                            .replace(":car_id:", String.valueOf(car_id))
                            .replace(":share_url_id:", String.valueOf(share_url_id));
                    final String url = String.format("%s%s", Config.API_HOST, returnUrl);
                    LogUtil.d(TAG, "url " + url);
                    result = HttpUtil.getInstance().post(url, requestBody, headers);
                    LogUtil.d(TAG, "res " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }

    /**
     * テスト用のロック/アンロック
     */
    public HttpAsyncClient createCarsOnetimepassLockTest(final String accessToken,
                                                         final Car car,
                                                         final boolean isLock,
                                                         final HttpAsyncClientListener listener) {
        // Unlike createCarsOnetimepass, this always uses the access token, even for a car with a
        // share key.
        final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, "{}");
        return new HttpAsyncClient() {

            @Override
            public String request() {
                String result;
                try {
                    HashMap<String, String> headers = new HashMap<String, String>() {
                        {
                            put("Authorization", accessToken);
                        }
                    };
                    // Because :lock: comes before _test in the path, car 5 with isLock false gives
                    // /api/cars/5/onetimepass/unlock_test.json.
                    String onetimepassUrl = Config.API_CARS_ONETIMEPASS_LOCK_TEST
                            .replace(":car_id:", String.valueOf(car.getId()))
                            .replace(":lock:", isLock? "lock" : "unlock");
                    final String url = String.format("%s%s", Config.API_HOST, onetimepassUrl);
                    LogUtil.d(TAG, "url " + url);
                    result = HttpUtil.getInstance().post(url, requestBody, headers);
                } catch (IOException e) {
                    e.printStackTrace();
                    // result starts unassigned, so it must be set on this path; null keeps the
                    // same failure result as the other clients.
                    result = null;
                }
                return result;
            }

            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }

    public HttpAsyncClient createCarsSetConfirm(final String accessToken,
                                                final Car car,
                                                final HttpAsyncClientListener listener) {
        final RequestBody requestBody = RequestBody.create(HttpUtil.MEDIA_TYPE_JSON, "{}");
        return new HttpAsyncClient() {
            @Override
            public String request() {
                String result;
                try {
                    HashMap<String, String> headers = new HashMap<String, String>() {
                        {
                            put("Authorization", accessToken);
                        }
                    };
                    String setConfirmUrl = Config.API_CARS_SET_CONFIRM
                            .replace(":car_id:", String.valueOf(car.getId()));
                    final String url = String.format("%s%s", Config.API_HOST, setConfirmUrl);
                    LogUtil.d(TAG, "url " + url);
                    result = HttpUtil.getInstance().post(url, requestBody, headers);
                } catch (IOException e) {
                    e.printStackTrace();
                    // As in the lock test, null after an IOException reaches the listener as a
                    // null response.
                    result = null;
                }
                return result;
            }

            @Override
            public void response(Object o) {
                listener.response(o);
            }
        };
    }
}
