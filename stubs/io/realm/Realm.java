/*
 * Stand-in for Realm's Realm (io.realm), written from the app's calls: a small in-memory database.
 * Each configured path holds its model objects for the life of the process; one write at a time,
 * cancelled writes are undone, and after each commit the open instances on Looper threads reload
 * their results and tell their change listeners. A model class with a generated proxy in io.realm
 * (<Class>RealmProxy) is stored in a table through that proxy.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps every Realm's objects in memory for the life of the process and writes no file, unlike
 * Realm, which keeps each configured Realm in a file on disk. No call here checks which thread
 * uses an instance, whereas Realm throws when an instance is used from a thread other than the one
 * that opened it.
 */
public final class Realm implements Closeable {

    /** What one stored Realm holds. */
    static final class Store {
        final String path;
        final ReentrantLock writeLock = new ReentrantLock();
        final Map<Class<?>, List<RealmObject>> objects = new ConcurrentHashMap<>();
        final Map<String, Table> tables = Collections.synchronizedMap(new HashMap<String, Table>());
        final Map<Class<?>, ColumnInfo> columnInfos = new ConcurrentHashMap<>();
        final Set<Realm> open = Collections.newSetFromMap(new ConcurrentHashMap<Realm, Boolean>());
        /** The instance whose write is in progress. */
        volatile Realm writer;

        Store(String path) {
            this.path = path;
        }

        List<RealmObject> list(Class<?> type) {
            List<RealmObject> list = objects.get(type);
            if (list == null) {
                objects.put(type, list = new CopyOnWriteArrayList<>());
            }
            return list;
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, Class<?>> PROXIES = new ConcurrentHashMap<>();

    public interface Transaction {
        void execute(Realm realm);

        class Callback {
            public void onSuccess() {
            }

            public void onError(Exception e) {
            }
        }
    }

    private final RealmConfiguration configuration;
    private final Store store;
    private final Handler handler;
    private final List<WeakReference<RealmResults<?>>> results = new CopyOnWriteArrayList<>();
    private final List<Object> added = new ArrayList<>();
    private final List<Object> removed = new ArrayList<>();
    private boolean inTransaction;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
        store.open.add(this);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Store store;
        synchronized (STORES) {
            store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new Store(configuration.getPath());
                STORES.put(configuration.getPath(), store);
            }
        }
        // Each call builds a new instance, while Realm hands back the same reference-counted
        // instance to repeated calls on one thread.
        return new Realm(configuration, store);
    }

    public String getPath() {
        return configuration.getPath();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        store.open.remove(this);
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    /** Brings this instance's results up to date and tells their listeners. */
    public void refresh() {
        checkIfValid();
        for (WeakReference<RealmResults<?>> reference : results) {
            RealmResults<?> result = reference.get();
            if (result == null) {
                results.remove(reference);
            } else if (result.reload()) {
                result.notifyListeners();
            }
        }
    }

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        store.writeLock.lock();
        inTransaction = true;
        store.writer = this;
    }

    public void commitTransaction() {
        endTransaction();
        for (final Realm realm : store.open) {
            if (realm.handler != null) {
                realm.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!realm.closed) {
                            realm.refresh();
                        }
                    }
                });
            }
        }
    }

    /** Undoes the objects added and removed since beginTransaction. */
    public void cancelTransaction() {
        for (Object object : added) {
            if (object instanceof Row) {
                ((Row) object).getTable().remove((Row) object);
            } else {
                store.list(object.getClass()).remove(object);
                ((RealmObject) object).removed = true;
            }
        }
        for (Object object : removed) {
            if (object instanceof Row) {
                ((Row) object).getTable().restore((Row) object);
            } else {
                store.list(object.getClass()).add((RealmObject) object);
                ((RealmObject) object).removed = false;
            }
        }
        endTransaction();
    }

    private void endTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Not in a transaction.");
        }
        added.clear();
        removed.clear();
        inTransaction = false;
        store.writer = null;
        store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /** Runs the write, then reports to the callback on this thread's Looper (at once without one). */
    public void executeTransaction(Transaction transaction, final Transaction.Callback callback) {
        // The write runs on the calling thread and is finished before this method returns, unlike
        // Realm, which runs it on a background thread and reports to the callback later.
        Exception failure = null;
        try {
            executeTransaction(transaction);
        } catch (RuntimeException e) {
            failure = e;
        }
        if (callback == null) {
            return;
        }
        final Exception error = failure;
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        };
        if (handler != null) {
            handler.post(report);
        } else {
            report.run();
        }
    }

    private void checkInTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        if (proxyClass(clazz) != null) {
            Row row = table(clazz).addEmptyRow();
            added.add(row);
            return (E) proxy(clazz, row);
        }
        // A class without a generated proxy is built here by reflection, while Realm accepts only
        // model classes it has generated a proxy for and throws for any other.
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getType() == RealmList.class) {
                        field.setAccessible(true);
                        field.set(object, new RealmList<>());
                    }
                }
            }
            adopt(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz, e);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (object.realm != null && object.realm.store == store && object.isValid()) {
            return object;
        }
        Class<?> model = modelClass(object.getClass());
        for (Class<?> c = model; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    String key = field.getName();
                    Object value = object.fieldValue(key);
                    for (RealmObject stored : all(model.asSubclass(RealmObject.class))) {
                        if (value == null ? stored.fieldValue(key) == null : value.equals(stored.fieldValue(key))) {
                            throw new IllegalArgumentException("Primary key constraint broken. Value already exists: " + value);
                        }
                    }
                }
            }
        }
        Class<?> proxy = proxyClass(model);
        if (proxy != null) {
            try {
                return (E) proxy.getMethod("copyOrUpdate", Realm.class, model, boolean.class, Map.class)
                        .invoke(null, this, object, false, new HashMap<RealmObject, RealmObjectProxy>());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // For a class without a proxy, the object passed in becomes the stored object, along with
        // the objects it links to, whereas Realm stores a copy, returns that copy and leaves the
        // argument unmanaged.
        adopt(object);
        return object;
    }

    /** Makes an object, and the objects it links to, part of this Realm. */
    private void adopt(RealmObject object) {
        if (object == null || (object.realm != null && object.realm.store == store && !object.removed)) {
            return;
        }
        object.realm = this;
        object.removed = false;
        store.list(object.getClass()).add(object);
        added.add(object);
        try {
            for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if (value instanceof RealmObject) {
                        adopt((RealmObject) value);
                    } else if (value instanceof RealmList) {
                        for (Object item : (RealmList<?>) value) {
                            adopt((RealmObject) item);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the object within the write in progress on this thread, whichever instance runs it. */
    void remove(RealmObject object) {
        Realm writer = store.writer;
        if (writer != this && writer != null && store.writeLock.isHeldByCurrentThread()) {
            writer.remove(object);
            return;
        }
        checkInTransaction();
        if (object.row != null) {
            object.row.getTable().remove(object.row);
            removed.add(object.row);
        } else if (store.list(object.getClass()).remove(object)) {
            object.removed = true;
            removed.add(object);
        }
    }

    /** Every stored object of the class, as this instance sees it. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> all(Class<E> clazz) {
        List<E> all = new ArrayList<>();
        if (proxyClass(clazz) != null) {
            for (Row row : table(clazz).getRows()) {
                all.add((E) proxy(clazz, row));
            }
        } else {
            for (RealmObject object : store.list(clazz)) {
                all.add((E) object);
            }
        }
        return all;
    }

    void track(RealmResults<?> result) {
        results.add(new WeakReference<RealmResults<?>>(result));
    }

    void post(Runnable runnable) {
        if (handler == null) {
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async queries need a Handler to send results of your query");
        }
        handler.post(runnable);
    }

    private static Class<?> modelClass(Class<?> type) {
        return RealmObjectProxy.class.isAssignableFrom(type) ? type.getSuperclass() : type;
    }

    private static Class<?> proxyClass(Class<?> model) {
        Class<?> proxy = PROXIES.get(model);
        if (proxy == null) {
            try {
                proxy = Class.forName("io.realm." + model.getSimpleName() + "RealmProxy", true, model.getClassLoader());
            } catch (ClassNotFoundException e) {
                proxy = Void.class;
            }
            PROXIES.put(model, proxy);
        }
        return proxy == Void.class ? null : proxy;
    }

    private Table table(Class<?> model) {
        columnInfo(model);
        try {
            return store.tables.get((String) proxyClass(model).getMethod("getTableName").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the class's table through its proxy when absent, then checks it. */
    private ColumnInfo columnInfo(Class<?> model) {
        ColumnInfo info = store.columnInfos.get(model);
        if (info == null) {
            ImplicitTransaction transaction = new ImplicitTransaction(store.path, store.tables);
            Class<?> proxy = proxyClass(model);
            try {
                proxy.getMethod("initTable", ImplicitTransaction.class).invoke(null, transaction);
                info = (ColumnInfo) proxy.getMethod("validateTable", ImplicitTransaction.class).invoke(null, transaction);
            } catch (java.lang.reflect.InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            store.columnInfos.put(model, info);
        }
        return info;
    }

    private RealmObject proxy(Class<?> model, Row row) {
        try {
            Constructor<?> constructor = proxyClass(model).getDeclaredConstructor(ColumnInfo.class);
            constructor.setAccessible(true);
            RealmObject object = (RealmObject) constructor.newInstance(columnInfo(model));
            object.realm = this;
            object.row = row;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
