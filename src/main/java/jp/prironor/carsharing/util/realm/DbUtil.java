/*
 * Wraps one Realm instance, opened from Realm.getDefaultInstance when the singleton is created,
 * and offers save, load and delete operations for User, NumberLocation and ShareKey. Results come
 * back through DbListener callbacks instead of return values, and each callback runs before the
 * method returns, because executeTransaction and the queries are synchronous. Saves go through
 * copyToRealmOrUpdate, so an object whose primary key already exists replaces the stored row. User
 * and ShareKey are handled as single rows under primary key 1, the id their value constructors
 * assign.
 */
package jp.prironor.carsharing.util.realm;

import io.realm.Realm;
import io.realm.RealmResults;

import jp.prironor.carsharing.util.realm.object.NumberLocation;
import jp.prironor.carsharing.util.realm.object.ShareKey;
import jp.prironor.carsharing.util.realm.object.User;

/**
 * Realmのヘルパクラス
 */
public class DbUtil {
    /**
     * Created during class initialization, which also opens the Realm on whichever thread first
     * touches DbUtil.
     */
    private static DbUtil ourInstance = new DbUtil();
    /**
     * Realm instances are confined to the thread that opened them, so every DbUtil method must be
     * called from that same thread.
     */
    private Realm realm = Realm.getDefaultInstance();

    public static DbUtil getInstance() {
        return ourInstance;
    }

    private DbUtil() {
    }

    //==============================================================================================
    // Dbからのデータ取得・追加・更新・削除のlistener
    //==============================================================================================
    public interface DbListener {
        /**
         * Receives the saved object, the loaded object or results, or, for deletes, the row
         * fetched before deletion, which may be null.
         */
        void success(Object o);

        /**
         * Only the load methods call this, when no matching row is found.
         */
        void failure(Exception e);
    }

    //==============================================================================================
    // User
    //==============================================================================================
    public void saveUser(final User user, final DbListener listener) {
        // copyToRealmOrUpdate returns a managed copy, and its id is written back to the caller's
        // unmanaged user, which is what the listener receives. The listener must be non-null here
        // and is called inside the transaction, before the commit.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                User resUser = realm.copyToRealmOrUpdate(user);
                user.setId(resUser.getId());
                listener.success(user);
            }
        });
    }

    public void loadUser(final DbListener listener) {
        // Looks up the fixed key 1 that the User(email, password, name, tel) constructor assigns.
        User user = realm.where(User.class).equalTo("id", 1).findFirst();
        if (user != null) {
            listener.success(user);
        } else {
            listener.failure(new Exception("user is null"));
        }
    }

    public void deleteUser(final DbListener listener) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // After deleteFromRealm the managed object is no longer valid, so a listener that
                // reads fields from it gets an IllegalStateException. When no row exists it
                // receives null.
                User user = realm.where(User.class).equalTo("id", 1).findFirst();
                if (user != null) {
                    user.deleteFromRealm();
                }
                // A null listener is allowed for deletes, unlike saveUser and loadUser.
                if (listener != null) {
                    listener.success(user);
                }
            }
        });
    }

    //==============================================================================================
    // NumberLocation
    //==============================================================================================
    public void saveNumberLocation(final NumberLocation numberLocation, final DbListener listener) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Same pattern as saveUser: the id is copied back and the unmanaged argument goes
                // to a listener that must be non-null.
                NumberLocation resNumberLocation = realm.copyToRealmOrUpdate(numberLocation);
                numberLocation.setId(resNumberLocation.getId());
                listener.success(numberLocation);
            }
        });
    }

    public void loadNumberLocations(final DbListener listener) {
        // findAll returns live results that are empty when no rows exist, so an empty table
        // reaches success with zero elements.
        RealmResults<NumberLocation> numberLocations = realm.where(NumberLocation.class).findAll();
        if (numberLocations != null) {
            listener.success(numberLocations);
        } else {
            listener.failure(new Exception("numberLocations is null"));
        }
    }

    //==============================================================================================
    // ShareKey
    //==============================================================================================
    public void saveShareKey(final ShareKey shareKey, final DbListener listener) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Unlike the other saves, the listener receives the managed copy, which stays
                // valid only on this Realm's thread. The listener is optional.
                ShareKey resShareKey = realm.copyToRealmOrUpdate(shareKey);
                if (listener != null) {
                    listener.success(resShareKey);
                }
            }
        });
    }

    public void loadShareKey(final DbListener listener) {
        // Fixed key 1 matches the id set by the ShareKey(String) constructor.
        ShareKey shareKey = realm.where(ShareKey.class).equalTo("id", 1).findFirst();
        if (shareKey != null) {
            listener.success(shareKey);
        } else {
            listener.failure(new Exception("ShareKey is null"));
        }
    }

    public void deleteShareKey(final DbListener listener) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Same handling as deleteUser: the listener gets null, or an object that is no
                // longer valid once it has been deleted.
                ShareKey shareKey = realm.where(ShareKey.class).equalTo("id", 1).findFirst();
                if (shareKey != null) {
                    shareKey.deleteFromRealm();
                }
                if (listener != null) {
                    listener.success(shareKey);
                }
            }
        });
    }
}
