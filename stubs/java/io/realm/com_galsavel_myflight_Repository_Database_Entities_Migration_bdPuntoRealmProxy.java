// Stand-in for the Realm Java API: the generated proxy of bdPunto, with only the members that
// VersionOldSchemaModuleMediator names. The mediator has no callers, so each member throws.
package io.realm;

import android.util.JsonReader;

import com.galsavel.myflight.Repository.Database.Entities.Migration.bdPunto;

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
 * generates for bdPunto instead builds schema and column info, copies, inserts and reads JSON, and
 * here bdPuntoColumnInfo holds no column data.
 */
public class com_galsavel_myflight_Repository_Database_Entities_Migration_bdPuntoRealmProxy extends bdPunto implements RealmObjectProxy {

    static final class bdPuntoColumnInfo extends ColumnInfo {
    }

    static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        throw unused();
    }

    static bdPuntoColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        throw unused();
    }

    static bdPunto copyOrUpdate(Realm realm, bdPuntoColumnInfo columnInfo, bdPunto object, boolean update,
                              Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        throw unused();
    }

    static void insert(Realm realm, bdPunto object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insertOrUpdate(Realm realm, bdPunto object, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw unused();
    }

    static bdPunto createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw unused();
    }

    static bdPunto createUsingJsonStream(Realm realm, JsonReader reader) {
        throw unused();
    }

    static bdPunto createDetachedCopy(bdPunto object, int currentDepth, int maxDepth,
                                   Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        throw unused();
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("The generated mediator is not used by the stand-in store");
    }
}
