/*
 * Stand-in for Realm's RealmMigrationNeededException (io.realm.exceptions), written from the app's
 * calls: thrown when a stored schema does not match the one in use.
 */
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    private final String path;

    public RealmMigrationNeededException(String path, String detailMessage) {
        super(detailMessage);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
