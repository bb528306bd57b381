/*
 * Stand-in for Realm's RealmQuery (io.realm), written from the app's calls. Conditions in a row
 * must all hold; or() starts another alternative (so AND binds tighter than OR), and
 * beginGroup()/endGroup() bracket a sub-query that counts as one condition.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean holds(RealmObject object);
    }

    /** A group: alternatives, each a list of conditions that must all hold. */
    private static final class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        @Override
        public boolean holds(RealmObject object) {
            for (List<Condition> alternative : alternatives) {
                boolean all = true;
                for (Condition condition : alternative) {
                    if (!condition.holds(object)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    /**
     * Field names are looked up only when objects are tested, so a misspelt or missing field goes
     * unnoticed while nothing of the class is stored, unlike Realm, which throws as soon as the
     * condition is added.
     */
    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("No matching beginGroup() for endGroup()");
        }
        return add(groups.pop());
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> equalTo(final String fieldName, final String value) {
        return add(new Condition() {
            @Override
            public boolean holds(RealmObject object) {
                Object stored = object.fieldValue(fieldName);
                return value == null ? stored == null : value.equals(stored);
            }
        });
    }

    public RealmQuery<E> equalTo(final String fieldName, final boolean value) {
        return add(new Condition() {
            @Override
            public boolean holds(RealmObject object) {
                return Boolean.valueOf(value).equals(object.fieldValue(fieldName));
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, long value) {
        return compare(fieldName, value, 0, 0);
    }

    public RealmQuery<E> contains(final String fieldName, final String value) {
        return add(new Condition() {
            @Override
            public boolean holds(RealmObject object) {
                Object stored = object.fieldValue(fieldName);
                return stored != null && value != null && ((String) stored).contains(value);
            }
        });
    }

    public RealmQuery<E> between(String fieldName, double from, double to) {
        return compare(fieldName, from, 0, 1).compare(fieldName, to, -1, 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return compare(fieldName, value, 1, 1);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return compare(fieldName, value, 1, 1);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return compare(fieldName, value, 0, 1);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return compare(fieldName, value, -1, 0);
    }

    /** Holds where the stored number compares to value with a sign from min to max. */
    private RealmQuery<E> compare(final String fieldName, final Number value, final int min, final int max) {
        return add(new Condition() {
            @Override
            public boolean holds(RealmObject object) {
                Object stored = object.fieldValue(fieldName);
                if (!(stored instanceof Number)) {
                    return false;
                }
                int sign = Integer.signum(compareNumbers((Number) stored, value));
                return sign >= min && sign <= max;
            }
        });
    }

    static int compareNumbers(Number a, Number b) {
        if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, true, false);
    }

    /**
     * The query runs later on this instance's Looper thread, not on a background thread as in
     * Realm.
     */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(realm, this, null, true, true);
    }

    public RealmResults<E> findAllSorted(String fieldName, boolean sortAscending) {
        return new RealmResults<>(realm, this, fieldName, sortAscending, false);
    }

    public RealmResults<E> findAllSortedAsync(String fieldName, boolean sortAscending) {
        return new RealmResults<>(realm, this, fieldName, sortAscending, true);
    }

    /** The first match, or null. */
    public E findFirst() {
        List<E> found = evaluate(null, true);
        return found.isEmpty() ? null : found.get(0);
    }

    List<E> evaluate(final String sortField, boolean ascending) {
        realm.checkIfValid();
        Group root = groups.getLast();
        List<E> found = new ArrayList<>();
        for (E object : realm.all(clazz)) {
            if (root.holds(object)) {
                found.add(object);
            }
        }
        if (sortField != null) {
            Comparator<E> order = new Comparator<E>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(E a, E b) {
                    Object x = a.fieldValue(sortField);
                    Object y = b.fieldValue(sortField);
                    if (x == null || y == null) {
                        return x == null ? (y == null ? 0 : -1) : 1;
                    }
                    if (x instanceof Number) {
                        return compareNumbers((Number) x, (Number) y);
                    }
                    return ((Comparable<Object>) x).compareTo(y);
                }
            };
            Collections.sort(found, ascending ? order : Collections.reverseOrder(order));
        }
        return found;
    }
}
