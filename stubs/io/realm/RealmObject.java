/*
 * Stand-in for Realm's RealmObject (io.realm), written from the app's calls and those of the
 * checked-in io.realm.AirmapDownloadInfoRealmProxy. A model object is managed once a Realm has
 * created or copied it; a class with a generated proxy keeps its values in a table row instead.
 */
package io.realm;

import io.realm.internal.Row;

import java.lang.reflect.Field;

public abstract class RealmObject {

    protected Realm realm;
    protected Row row;
    boolean removed;

    public boolean isValid() {
        if (row != null) {
            return row.isAttached() && !realm.isClosed();
        }
        return realm != null && !removed;
    }

    public void removeFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object malformed: missing Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm.remove(this);
    }

    /** The stored value of the named field, as queries and sorting read it. */
    Object fieldValue(String fieldName) {
        if (row != null) {
            long column = row.getTable().getColumnIndex(fieldName);
            if (column >= 0) {
                return row.getValue(column);
            }
        } else {
            Field field = field(getClass(), fieldName);
            if (field != null) {
                try {
                    return field.get(this);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
    }

    static Field field(Class<?> type, String fieldName) {
        for (Class<?> c = type; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
