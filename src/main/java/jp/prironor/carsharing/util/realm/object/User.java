/*
 * Realm model for the app's user, holding email, password, name, phone and access token under a
 * long primary key. The four-argument constructor fixes id at 1, the key DbUtil uses in loadUser
 * and deleteUser, so saving a new user replaces the single stored row. toJson produces the object
 * that UserClientFactory wraps as {"user": ...} for its POST requests. The copy constructor is
 * used to detach a possibly managed instance before Gson serializes it.
 */
package jp.prironor.carsharing.util.realm.object;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * カーシェアのユーザ情報を保存します。
 * realmのobject
 * GSONで変換する
 */
public class User extends RealmObject {
    private static final String TAG = "User";

    @PrimaryKey
    private long id;
    private String email;
    private String password;
    private String name;
    private String tel;
    /**
     * The only camelCase field, so its JSON key is "accessToken". It is set only through
     * setAccessToken or the copy constructor.
     */
    private String accessToken;

    //==============================================================================================
    // Setter・Getter
    //==============================================================================================

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getTel() {
        return tel;
    }

    public String getAccessToken() {
        return accessToken;
    }

    //==============================================================================================
    // Constructer
    //==============================================================================================
    public User() {

    }

    /**
     * id is always 1 here and accessToken stays null, so Gson leaves it out of the JSON.
     */
    public User(String email, String password, String name, String tel) {
        this.id = 1;
        this.email = email;
        this.password = password;
        this.name = name;
        this.tel = tel;
    }

    /**
     * Reads through getters so that copying a managed Realm proxy picks up the stored values. The
     * result is an unmanaged User.
     */
    public User(User user) {
        this.id = user.getId();
        this.email = user.getEmail();
        this.password = user.getPassword();
        this.name = user.getName();
        this.tel = user.getTel();
        this.accessToken = user.getAccessToken();
    }

    //==============================================================================================
    // GSONを使用するもの
    //==============================================================================================
    public String toJson() {
        // Serializes a plain copy because Gson reflects over fields. Example: new
        // User("e","p","n","t").toJson() gives
        // {"id":1,"email":"e","password":"p","name":"n","tel":"t"}, and the password travels in
        // the clear JSON.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(new User(this), User.class);
    }
}
