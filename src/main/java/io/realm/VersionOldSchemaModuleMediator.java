/*
 * Routes each operation Realm asks of this schema module to the proxy class of one of four model
 * classes: bdUserGPS, bdPunto, bdString and bdSession. The operations cover schema and column
 * info, instance creation, copy, insert, JSON import and detached copies. Each method first works
 * out the model class, either from its Class argument or from the object itself, taking the
 * superclass when the object is a RealmObjectProxy. It then walks an equals chain over the four
 * classes and calls the matching static method of that class's proxy. A class outside the chain
 * ends in the exception built by getMissingProxyClassException. The only state is the
 * MODEL_CLASSES set, which is built once and cannot be changed.
 */
package io.realm;

import android.util.JsonReader;

import com.galsavel.myflight.Repository.Database.Entities.Migration.bdPunto;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdSession;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdString;
import com.galsavel.myflight.Repository.Database.Entities.Migration.bdUserGPS;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks this class as a Realm schema module whose model classes are the four listed in
 * MODEL_CLASSES.
 */
@RealmModule
class VersionOldSchemaModuleMediator extends RealmProxyMediator {

    /**
     * Fixed set of the four model classes this module serves, returned as it stands by
     * getModelClasses.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // An initial capacity of 4 with the default load factor of 0.75 gives a resize threshold
        // of 3, so the fourth add resizes the table once; this happens only in the static
        // initializer.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(4);
        modelClasses.add(bdUserGPS.class);
        modelClasses.add(bdPunto.class);
        modelClasses.add(bdString.class);
        modelClasses.add(bdSession.class);
        // Wrapping the set makes add or remove calls through getModelClasses throw
        // UnsupportedOperationException, so the set always holds exactly these four classes.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a new map on every call, pairing each model class with the schema its proxy expects,
     * so a caller can change the returned map without affecting later calls.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Same sizing as the set above: capacity 4, threshold 3, so the fourth put triggers one
        // resize.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(4);
        infoMap.put(bdUserGPS.class, com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(bdPunto.class, com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(bdString.class, com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(bdSession.class, com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Matching uses exact Class equality, so a subclass of a model class matches no branch and
     * reaches the exception at the end.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo osSchemaInfo) {
        checkClass(clazz);

        // Example: for bdPunto.class the first test fails and the second calls the bdPunto proxy's
        // createColumnInfo with the same osSchemaInfo.
        if (clazz.equals(bdUserGPS.class)) {
            return com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(bdPunto.class)) {
            return com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(bdString.class)) {
            return com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.createColumnInfo(osSchemaInfo);
        } else if (clazz.equals(bdSession.class)) {
            return com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.createColumnInfo(osSchemaInfo);
        }
        // Reached only when checkClass returns normally and the class is none of the four.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Returns a fixed literal for each model class, equal to its simple name; for example,
     * bdSession.class gives "bdSession".
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // The branch order matches the other dispatch methods, so adding a model class means
        // adding a branch to each chain in this class.
        if (clazz.equals(bdUserGPS.class)) {
            return "bdUserGPS";
        } else if (clazz.equals(bdPunto.class)) {
            return "bdPunto";
        } else if (clazz.equals(bdString.class)) {
            return "bdString";
        } else if (clazz.equals(bdSession.class)) {
            return "bdSession";
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Fills the shared object context with the realm, row, column info, default-value flag and
     * excluded fields, and then builds the proxy with its no-argument constructor.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz,
                                                Object baseRealm,
                                                Row row,
                                                ColumnInfo columnInfo,
                                                boolean acceptDefaultValue,
                                                List<String> excludeFields) {
        // The context object comes from BaseRealm.objectContext and is shared rather than passed
        // to the proxy constructor, which is why it must be set first and cleared afterwards.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // The class check runs after the context is filled, so if it throws, the finally block
            // still clears the context.
            checkClass(clazz);

            if (clazz.equals(bdUserGPS.class)) {
                return clazz.cast(new com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy());
            } else if (clazz.equals(bdPunto.class)) {
                return clazz.cast(new com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy());
            } else if (clazz.equals(bdString.class)) {
                return clazz.cast(new com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy());
            } else if (clazz.equals(bdSession.class)) {
                return clazz.cast(new com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy());
            }
            throw getMissingProxyClassException(clazz);
        } finally {
            // Clearing in finally means the context holds these values only while this call runs,
            // whether it returns a proxy or throws.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set rather than a copy; every call returns the same
     * instance.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Works out the model class from the object, not from a Class argument, and then calls the
     * proxy's copyOrUpdate with that class's column info from the realm's schema; update, cache
     * and flags are passed through unchanged.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update,
                                                 Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy)
                ? (Class<E>) obj.getClass().getSuperclass()
                : (Class<E>) obj.getClass();

        // Example: for a bdUserGPS proxy instance, getSuperclass() yields bdUserGPS.class, so this
        // branch runs and the schema's column info is cast to the bdUserGPS proxy's column info
        // type.
        if (clazz.equals(bdUserGPS.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.copyOrUpdate(realm, (com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.bdUserGPSColumnInfo) realm.getSchema().getColumnInfo(bdUserGPS.class), (bdUserGPS) obj, update, cache, flags));
        } else if (clazz.equals(bdPunto.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.copyOrUpdate(realm, (com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.bdPuntoColumnInfo) realm.getSchema().getColumnInfo(bdPunto.class), (bdPunto) obj, update, cache, flags));
        } else if (clazz.equals(bdString.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.copyOrUpdate(realm, (com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.bdStringColumnInfo) realm.getSchema().getColumnInfo(bdString.class), (bdString) obj, update, cache, flags));
        } else if (clazz.equals(bdSession.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.copyOrUpdate(realm, (com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.bdSessionColumnInfo) realm.getSchema().getColumnInfo(bdSession.class), (bdSession) obj, update, cache, flags));
        }
        // No checkClass call is made here, so a class outside the four is reported only by this
        // exception.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Inserts one object and records results in the caller's cache, which the proxy insert
     * receives as it stands.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // A proxy's own class is a subclass of the model class, so its superclass is used; an
        // unmanaged model object already has the model class itself.
        @SuppressWarnings("unchecked") Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy)
                ? object.getClass().getSuperclass()
                : object.getClass());

        if (clazz.equals(bdUserGPS.class)) {
            com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.insert(realm, (bdUserGPS) object, cache);
        } else if (clazz.equals(bdPunto.class)) {
            com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.insert(realm, (bdPunto) object, cache);
        } else if (clazz.equals(bdString.class)) {
            com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.insert(realm, (bdString) object, cache);
        } else if (clazz.equals(bdSession.class)) {
            com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.insert(realm, (bdSession) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a collection whose elements are all routed by the class of the first element, so the
     * collection must hold one model class only.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache, sized to the collection, is shared by the first element's insert and the
        // remaining elements, so all inserts in this call record into the same map.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips everything: no insert is made and no exception is thrown.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy)
                    ? object.getClass().getSuperclass()
                    : object.getClass());

            // The first element is inserted on its own because it was already taken from the
            // iterator to learn the class.
            if (clazz.equals(bdUserGPS.class)) {
                com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.insert(realm, (bdUserGPS) object, cache);
            } else if (clazz.equals(bdPunto.class)) {
                com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.insert(realm, (bdPunto) object, cache);
            } else if (clazz.equals(bdString.class)) {
                com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.insert(realm, (bdString) object, cache);
            } else if (clazz.equals(bdSession.class)) {
                com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.insert(realm, (bdSession) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Example: for three bdString objects, the first goes through the single-object insert
            // above, and the iterator, now past it, hands the other two to the bdString proxy's
            // iterator-based insert.
            if (iterator.hasNext()) {
                // re-use the clazz from the first element and avoid reflection for the other elements
                if (clazz.equals(bdUserGPS.class)) {
                    com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(bdPunto.class)) {
                    com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(bdString.class)) {
                    com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(bdSession.class)) {
                    com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same routing as the single-object insert, but calls each proxy's insertOrUpdate with the
     * caller's cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // The class is resolved the same way as in insert: the superclass for a proxy instance,
        // the object's own class otherwise.
        @SuppressWarnings("unchecked") Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((obj instanceof RealmObjectProxy)
                ? obj.getClass().getSuperclass()
                : obj.getClass());

        if (clazz.equals(bdUserGPS.class)) {
            com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.insertOrUpdate(realm, (bdUserGPS) obj, cache);
        } else if (clazz.equals(bdPunto.class)) {
            com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.insertOrUpdate(realm, (bdPunto) obj, cache);
        } else if (clazz.equals(bdString.class)) {
            com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.insertOrUpdate(realm, (bdString) obj, cache);
        } else if (clazz.equals(bdSession.class)) {
            com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.insertOrUpdate(realm, (bdSession) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Same as the collection insert, but calls insertOrUpdate: the class of the first element
     * decides the routing for every element, and an empty collection does nothing.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // The first element is handled alone, and then the advanced iterator passes the remaining
        // elements to that class's proxy in one call.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy)
                    ? object.getClass().getSuperclass()
                    : object.getClass());

            if (clazz.equals(bdUserGPS.class)) {
                com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.insertOrUpdate(realm, (bdUserGPS) object, cache);
            } else if (clazz.equals(bdPunto.class)) {
                com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.insertOrUpdate(realm, (bdPunto) object, cache);
            } else if (clazz.equals(bdString.class)) {
                com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.insertOrUpdate(realm, (bdString) object, cache);
            } else if (clazz.equals(bdSession.class)) {
                com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.insertOrUpdate(realm, (bdSession) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Runs only when at least two elements were given; a one-element collection ends after
            // the single call above.
            if (iterator.hasNext()) {
                // re-use the clazz from the first element and avoid reflection for the other elements
                if (clazz.equals(bdUserGPS.class)) {
                    com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(bdPunto.class)) {
                    com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(bdString.class)) {
                    com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(bdSession.class)) {
                    com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Builds or updates an object of the given class from a JSONObject by calling that class's
     * proxy; the update flag is passed through, and JSONException from the proxy reaches the
     * caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm,
                                                                  JSONObject json, boolean update)
        throws JSONException {
        // The class comes from the caller here, so it is checked before routing instead of being
        // taken from an object.
        checkClass(clazz);

        if (clazz.equals(bdUserGPS.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(bdPunto.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(bdString.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(bdSession.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Creates an object of the given class by reading from an Android JsonReader through that
     * class's proxy; IOException from reading reaches the caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm,
                                                          JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(bdUserGPS.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(bdPunto.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(bdString.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(bdSession.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.createUsingJsonStream(realm, reader));
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Expects realmObject to be a proxy instance, since its model class is taken as the superclass
     * with no instanceof test, unlike copyOrUpdate and insert.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth,
                                                       Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // Each proxy receives a current depth of 0 along with maxDepth and the caller's cache, so
        // the copy starts at depth 0 and goes down at most maxDepth levels.
        if (clazz.equals(bdUserGPS.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdUserGPSRealmProxy.createDetachedCopy((bdUserGPS) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(bdPunto.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy.createDetachedCopy((bdPunto) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(bdString.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdStringRealmProxy.createDetachedCopy((bdString) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(bdSession.class)) {
            return clazz.cast(com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy.createDetachedCopy((bdSession) realmObject, 0, maxDepth, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Returns the constant true on every call; it holds no state and takes no input.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
