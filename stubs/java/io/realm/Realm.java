// Stand-in for the Realm Java API: a small working object store over the app's entity classes.
// Each realm file holds its schema and all objects (see RealmStore). Opened files are shared per
// path: the committed bytes are loaded from disk on the first open and dropped when the last
// instance closes. Instances are cached per thread and path with a reference count; each works on
// its own copy of the committed data, taken when first needed, again when another instance has
// committed since (outside a write), and at the start of every write. A commit saves the copy and
// writes the file. Writes to one file wait for each other (a lock per file).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

public class Realm extends BaseRealm {
    private static final String TAG = "Realm";

    private static File defaultDirectory;
    private static RealmConfiguration defaultConfiguration;

    /** Opened files by path. Guards every Shared field too. */
    private static final Map<String, Shared> opened = new HashMap<>();

    private static final ThreadLocal<Map<String, Realm>> threadInstances = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };

    /** Async transactions run one after the other, in the order they were asked for. */
    private static final ExecutorService asyncWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "realm-async-transactions");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final class Shared {
        byte[] data;
        long version;
        int instances;
        final ReentrantLock writeLock = new ReentrantLock();
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private final RealmConfiguration configuration;
    private final Shared shared;
    private final Map<String, Realm> threadCache;
    private Map<Class<?>, List<RealmObject>> tables;
    private long tablesVersion;
    private boolean inTransaction;
    private boolean closed;
    private int references = 1;

    private Realm(RealmConfiguration configuration, Shared shared, Map<String, Realm> threadCache) {
        this.configuration = configuration;
        this.shared = shared;
        this.threadCache = threadCache;
    }

    public static void init(Context context) {
        defaultDirectory = context.getFilesDir();
    }

    static File defaultDirectory() {
        if (defaultDirectory == null)
            throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        return defaultDirectory;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null)
            throw new IllegalStateException("Call Realm.init(Context) and Realm.setDefaultConfiguration() first");
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.getPath();
        Map<String, Realm> instances = threadInstances.get();
        Realm realm = instances.get(path);
        if (realm != null) {
            // another configuration of an open file must still fit the file's schema
            if (realm.configuration != configuration)
                synchronized (opened) {
                    RealmStore.open(realm.shared.data, configuration);
                }
            realm.references++;
            return realm;
        }
        synchronized (opened) {
            Shared shared = opened.get(path);
            byte[] data = shared != null ? shared.data : RealmStore.read(configuration.getFile());
            byte[] checked = RealmStore.open(data, configuration);
            if (checked != data)
                RealmStore.write(configuration.getFile(), checked);
            if (shared == null) {
                shared = new Shared();
                opened.put(path, shared);
            } else if (checked != data) {
                shared.version++;
            }
            shared.data = checked;
            shared.instances++;
            realm = new Realm(configuration, shared, instances);
        }
        instances.put(path, realm);
        return realm;
    }

    /**
     * Rewrites the file from its contents. Refused (false) while any instance of it is open.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        synchronized (opened) {
            if (opened.containsKey(configuration.getPath()))
                return false;
            byte[] data = RealmStore.read(configuration.getFile());
            if (data == null)
                return false;
            data = RealmStore.open(data, configuration);
            RealmStore.write(configuration.getFile(),
                    RealmStore.save(RealmStore.load(data, configuration, null), configuration.getSchemaVersion()));
            return true;
        }
    }

    public void close() {
        if (closed || --references > 0)
            return;
        if (inTransaction)
            cancelTransaction();
        closed = true;
        tables = null;
        threadCache.remove(configuration.getPath());
        synchronized (opened) {
            if (--shared.instances == 0)
                opened.remove(configuration.getPath());
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * This instance's copy of the data, refreshed outside a write when another instance committed.
     */
    private Map<Class<?>, List<RealmObject>> tables() {
        if (closed)
            throw new IllegalStateException("This Realm instance has already been closed");
        byte[] data = null;
        synchronized (opened) {
            if (tables == null || (!inTransaction && tablesVersion != shared.version)) {
                data = shared.data;
                tablesVersion = shared.version;
            }
        }
        if (data != null)
            tables = RealmStore.load(data, configuration, this);
        return tables;
    }

    List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables().get(clazz);
        if (table == null)
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        return table;
    }

    RealmSchema getSchema() {
        return new RealmSchema(RealmStore.schema(configuration.getClasses()));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        table(clazz);
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        if (inTransaction)
            throw new IllegalStateException("The Realm is already in a write transaction");
        shared.writeLock.lock();
        inTransaction = true;
        tables = null;
        tables();
    }

    public void commitTransaction() {
        checkInTransaction();
        byte[] data = RealmStore.save(tables, configuration.getSchemaVersion());
        RealmStore.write(configuration.getFile(), data);
        synchronized (opened) {
            shared.data = data;
            tablesVersion = ++shared.version;
        }
        inTransaction = false;
        shared.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /**
     * Drops this instance's changes; the next read takes the committed data again.
     */
    public void cancelTransaction() {
        inTransaction = false;
        tables = null;
        shared.writeLock.unlock();
    }

    private void checkInTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("Changing a Realm is only possible in a write transaction");
    }

    /**
     * Runs the transaction in a write and commits it; rolls it back and rethrows if it throws.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (inTransaction)
                cancelTransaction();
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * Runs the transaction on the background writer with its own instance of this file. The
     * callbacks are posted to the calling thread's Looper (run on the writer if it has none).
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        // Without a Looper, this stub runs the callbacks on the writer thread. Realm instead
        // refuses callbacks on a thread without a Looper. This stub also returns nothing, where
        // Realm returns a RealmAsyncTask.
        final Looper looper = Looper.myLooper();
        asyncWriter.execute(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                Realm realm = null;
                try {
                    realm = getInstance(configuration);
                    realm.executeTransaction(transaction);
                } catch (Throwable e) {
                    failure = e;
                } finally {
                    if (realm != null)
                        realm.close();
                }
                final Throwable error = failure;
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        if (error == null && onSuccess != null)
                            onSuccess.onSuccess();
                        else if (error != null && onError != null)
                            onError.onError(error);
                        else if (error != null)
                            Log.w(TAG, "Async transaction failed", error);
                    }
                };
                if (looper != null)
                    new Handler(looper).post(callback);
                else
                    callback.run();
            }
        });
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        // This stub accepts a class with a primary key here, unlike Realm, which refuses it and
        // requires createObject(Class, Object).
        E object = RealmStore.newInstance(clazz);
        store((RealmObject) object);
        return object;
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (primaryKey == null)
            throw new IllegalStateException(clazz.getSimpleName() + " has no primary key");
        if (find(clazz, primaryKey, primaryKeyValue) != null)
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKeyValue);
        E object = RealmStore.newInstance(clazz);
        RealmStore.set(primaryKey, object, primaryKeyValue);
        store((RealmObject) object);
        return object;
    }

    /**
     * Stores a copy of the object and of everything its lists reach. A copy with an existing
     * primary key is refused.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        return (E) copy((RealmObject) object, false, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /**
     * As copyToRealm, but an object with an existing primary key overwrites the stored one.
     */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        copy((RealmObject) object, true, new IdentityHashMap<RealmObject, RealmObject>());
    }

    public void deleteAll() {
        checkInTransaction();
        for (List<RealmObject> table : tables().values())
            table.clear();
    }

    /**
     * Writes the committed data to a new file.
     */
    public void writeCopyTo(File destination) {
        if (destination.exists())
            throw new IllegalArgumentException("The destination file already exists: " + destination);
        byte[] data;
        synchronized (opened) {
            data = shared.data;
        }
        RealmStore.write(destination, data);
    }

    /**
     * Removes the object and every list link to it.
     */
    void delete(RealmObject object) {
        checkInTransaction();
        table(object.getClass()).remove(object);
        for (List<RealmObject> table : tables().values()) {
            for (RealmObject owner : table) {
                for (Field field : RealmStore.fields(owner.getClass())) {
                    if (field.getType() == RealmList.class && RealmStore.get(field, owner) != null)
                        while (((RealmList<?>) RealmStore.get(field, owner)).remove(object)) ;
                }
            }
        }
        object.realm = null;
    }

    private void store(RealmObject object) {
        object.realm = this;
        table(object.getClass()).add(object);
    }

    private RealmObject find(Class<?> clazz, Field primaryKey, Object value) {
        for (RealmObject object : table(clazz)) {
            Object key = RealmStore.get(primaryKey, object);
            if (key == null ? value == null : key.equals(value))
                return object;
        }
        return null;
    }

    private RealmObject copy(RealmObject source, boolean update, Map<RealmObject, RealmObject> copies) {
        if (source.realm == this)
            return source;
        RealmObject target = copies.get(source);
        if (target != null)
            return target;
        Class<?> clazz = source.getClass();
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (primaryKey != null) {
            Object key = RealmStore.get(primaryKey, source);
            target = find(clazz, primaryKey, key);
            if (target != null && !update)
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key);
        }
        if (target == null) {
            target = (RealmObject) RealmStore.newInstance(clazz);
            store(target);
        }
        copies.put(source, target);
        for (Field field : RealmStore.fields(clazz)) {
            Object value = RealmStore.get(field, source);
            if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (Object element : (RealmList<?>) value)
                    list.add(copy((RealmObject) element, update, copies));
                value = list;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            RealmStore.set(field, target, value);
        }
        return target;
    }
}
