/*
 * Stand-in for Realm's RealmObject (io.realm), the base of the stored model classes. It has no
 * fields, so Gson's JSON of a model holds the model's own fields only.
 */
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.getDefaultInstance().remove(this);
    }
}
