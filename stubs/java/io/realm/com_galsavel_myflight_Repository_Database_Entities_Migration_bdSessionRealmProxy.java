// Stand-in for the Realm Java API: the generated proxy of bdSession, with only the members that
// VersionOldSchemaModuleMediator names. The mediator has no callers, so each member throws.
package io.realm;

import android.util.JsonReader;

import com.galsavel.myflight.Repository.Database.Entities.Migration.bdSession;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Every static member throws the UnsupportedOperationException built by unused(). The proxy Realm
 * generates for bdSession instead builds schema and column info, copies, inserts and reads JSON,
 * and here bdSessionColumnInfo holds no column data.
 */
public class com_galsavel_myflight_Repository_Database_Entities_Migration_bdSessionRealmProxy extends bdSession implements RealmObjectProxy {

    static final class bdSessionColumnInfo extends ColumnInfo {
    }

    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        throw unused();
    }

    static bdSessionColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        throw unused();
    }

    static bdSession copyOrUpdate(Realm realm, bdSessionColumnInfo columnInfo, bdSession object, boolean update,
                              Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        throw unused();
    }

    static void insert(Realm realm, bdSession object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insertOrUpdate(Realm realm, bdSession object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static bdSession createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw unused();
    }

    static bdSession createUsingJsonStream(Realm realm, JsonReader reader) {
        throw unused();
    }

    static bdSession createDetachedCopy(bdSession object, int currentDepth, int maxDepth,
                                   Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        throw unused();
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("The generated mediator is not used by the stand-in store");
    }
}
