/*
 * Stand-in for Realm's RealmQuery (io.realm): filters the stored objects of one class.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class RealmQuery<E> {

    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    /**
     * Keeps the objects whose field equals value; numbers match by value whatever their boxed type.
     */
    public RealmQuery<E> equalTo(String fieldName, Object value) {
        for (Iterator<E> iterator = objects.iterator(); iterator.hasNext(); ) {
            Object fieldValue = fieldValue(iterator.next(), fieldName);
            boolean equal = fieldValue instanceof Number && value instanceof Number
                    ? ((Number) fieldValue).doubleValue() == ((Number) value).doubleValue()
                    : fieldValue == null ? value == null : fieldValue.equals(value);
            if (!equal) {
                iterator.remove();
            }
        }
        return this;
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * Unlike Realm's RealmResults, which stay live and follow later changes, this stub answers a
     * list fixed at this moment.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    static Object fieldValue(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + fieldName + " in " + object.getClass(), e);
        }
    }
}
