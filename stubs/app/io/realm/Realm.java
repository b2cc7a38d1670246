/*
 * Stand-in for Realm (io.realm): the real engine is a native library built for Android devices only.
 * It keeps the objects of each class by their @PrimaryKey field and saves them all as JSON in the
 * app's files directory when a transaction ends; Realm.init reads that file back.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm defaultInstance = new Realm();
    private static final Gson gson = new Gson();

    private final Map<Class<?>, Map<Object, RealmObject>> tables = new LinkedHashMap<>();
    private File file;

    /**
     * Points the default instance at this app's files and reads what was saved there.
     */
    public static void init(Context context) {
        defaultInstance.file = new File(context.getFilesDir(), "default.realm.json");
        defaultInstance.load();
    }

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Unlike Realm, which cancels the write and undoes its changes when the transaction throws,
     * this stub keeps any changes already made in memory and only skips saving them to the file.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        save();
    }

    /**
     * Realm throws IllegalStateException when this is called outside a write transaction. This
     * stub has no such check and stores the copy at once, though the copy reaches the file only
     * when a later transaction ends.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        @SuppressWarnings("unchecked")
        E stored = (E) gson.fromJson(gson.toJsonTree(object), object.getClass());
        table(object.getClass()).put(primaryKey(stored), stored);
        return stored;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        for (RealmObject object : table(clazz).values()) {
            objects.add(clazz.cast(object));
        }
        return new RealmQuery<>(objects);
    }

    void remove(RealmObject object) {
        table(object.getClass()).values().remove(object);
    }

    private Map<Object, RealmObject> table(Class<?> clazz) {
        Map<Object, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return RealmQuery.fieldValue(object, field.getName());
            }
        }
        throw new IllegalArgumentException(object.getClass() + " has no @PrimaryKey field");
    }

    private void load() {
        tables.clear();
        if (!file.exists()) {
            return;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(json).getAsJsonObject().entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    RealmObject object = (RealmObject) gson.fromJson(element, clazz);
                    table(clazz).put(primaryKey(object), object);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private void save() {
        JsonObject json = new JsonObject();
        for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : tables.entrySet()) {
            JsonArray objects = new JsonArray();
            for (RealmObject object : table.getValue().values()) {
                objects.add(gson.toJsonTree(object));
            }
            json.add(table.getKey().getName(), objects);
        }
        try {
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
