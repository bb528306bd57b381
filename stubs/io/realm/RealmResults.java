/*
 * Stand-in for Realm's RealmResults (io.realm), written from the app's calls: the matches of a
 * query, reloaded after each commit on a Looper thread (then its change listeners are told). An
 * async query starts empty and loads on the Looper.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final String sortField;
    private final boolean ascending;
    private final List<RealmChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> items = Collections.emptyList();

    RealmResults(Realm realm, RealmQuery<E> query, String sortField, boolean ascending, boolean async) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.ascending = ascending;
        if (async) {
            realm.post(new Runnable() {
                @Override
                public void run() {
                    if (reload()) {
                        notifyListeners();
                    }
                }
            });
        } else {
            reload();
        }
        realm.track(this);
    }

    /** Runs the query again; false when the Realm is closed. */
    boolean reload() {
        if (realm.isClosed()) {
            return false;
        }
        items = query.evaluate(sortField, ascending);
        return true;
    }

    void notifyListeners() {
        for (RealmChangeListener listener : listeners) {
            listener.onChange();
        }
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        List<E> current = items;
        if (current.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("No results were found.");
        }
        return current.get(0);
    }

    public void addChangeListener(RealmChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(RealmChangeListener listener) {
        listeners.remove(listener);
    }

    public void removeChangeListeners() {
        listeners.clear();
    }
}
