/*
 * Realm model holding one string value under a primary key. The one-argument constructor always
 * uses id 1, the key DbUtil's load and delete look up, so each saved key replaces the single
 * stored row.
 */
package jp.prironor.carsharing.util.realm.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ShareKey extends RealmObject {

    @PrimaryKey
    private long id;
    private String value;

    //==============================================================================================
    // Setter・Getter
    //==============================================================================================
    public void setId(long id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }


    //==============================================================================================
    // Constructer
    //==============================================================================================
    public ShareKey() {
    }

    /**
     * Fixed id 1 ties this value to the single row that DbUtil reads and deletes.
     */
    public ShareKey(String value) {
        this.id = 1;
        this.value = value;
    }
}
