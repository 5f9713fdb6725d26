/*
 * Stand-in for Realm's Java API (io.realm.Realm): an in-memory object store for this project's
 * build and tests, since the native Realm database cannot run here.
 */
package io.realm;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A handle on the current in-memory store. Objects are kept in insertion order; write
 * transactions are serialised by the store's lock, and are not rolled back.
 */
public class Realm {

    private static List<RealmObject> currentObjects;
    private static RealmSchema currentSchema;
    private static ReentrantLock currentLock;
    private static RealmConfiguration defaultConfiguration;

    final List<RealmObject> objects;
    private final RealmSchema schema;
    private final ReentrantLock writeLock;
    private final RealmConfiguration configuration;
    private boolean closed;

    /**
     * Work run inside one write transaction.
     */
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(List<RealmObject> objects, RealmSchema schema, ReentrantLock writeLock,
            RealmConfiguration configuration) {
        this.objects = objects;
        this.schema = schema;
        this.writeLock = writeLock;
        this.configuration = configuration;
    }

    /**
     * Starts a new, empty store; called once per application start.
     */
    public static synchronized void init(Context context) {
        currentObjects = new CopyOnWriteArrayList<>();
        currentSchema = new RealmSchema();
        currentLock = new ReentrantLock();
    }

    /**
     * Used by later getDefaultInstance calls; a new in-memory store is always at the configured
     * schema version, so its migration never has older data to run on (as Realm does for a new
     * file).
     */
    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        return new Realm(currentObjects, currentSchema, currentLock, defaultConfiguration);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Instantiates the class through its no-arg constructor and adds the object to the store.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            schema.add(clazz.getSimpleName());
            objects.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /**
     * Removes every stored object of the class.
     */
    public void delete(Class<? extends RealmObject> clazz) {
        objects.removeIf(object -> object.getClass() == clazz);
    }

    /**
     * Waits for any other writer; as in Realm, fails on the UI thread unless the configuration
     * allows writes there.
     */
    public void beginTransaction() {
        checkOpen();
        if (configuration != null && !configuration.allowWritesOnUiThread
                && Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException(
                    "Running transactions on the UI thread has been disabled.");
        }
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /**
     * Ends this handle: as in Realm, it can be neither queried nor written any more; the store
     * keeps its objects for the other handles.
     */
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    /**
     * Removes the given objects from the current store (for RealmList, which has no Realm of its
     * own).
     */
    static synchronized void deleteFromCurrent(List<?> list) {
        currentObjects.removeAll(list);
    }
}
