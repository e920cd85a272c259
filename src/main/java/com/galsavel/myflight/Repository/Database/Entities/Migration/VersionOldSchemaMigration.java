package com.galsavel.myflight.Repository.Database.Entities.Migration;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

/**
 * Realm migration for the old schema; oldVersion and newVersion are ignored, so every run applies
 * the same steps regardless of the stored version.
 */
public class VersionOldSchemaMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // Each schema.get call returns null if the class is absent, and the chained calls below
        // would then throw.
        RealmObjectSchema bdPuntoSchema = schema.get("bdPunto");
        RealmObjectSchema bdStringSchema = schema.get("bdString");
        RealmObjectSchema bdSessionSchema = schema.get("bdSession");
        // setRequired on a String field makes it non-nullable, so existing null values must be
        // handled before this step succeeds.
        bdPuntoSchema
                .setRequired("tiempo", true)
                .setRequired("mAlturas", true)
                .setRequired("mSensores", true);
        bdStringSchema
                .setRequired("name", true);
        // addPrimaryKey fails if id values are already duplicated or id is already a primary key.
        // The lists puntos, tramasBL and userGPS have no required state to change: Realm refuses
        // it for RealmList fields.
        bdSessionSchema
                .addPrimaryKey("id")
                .setRequired("fecha", true)
                .setRequired("duration", true)
                .setRequired("nombre", true);
    }

    /**
     * Realm compares migrations when the same configuration is opened again; a constant hash keeps
     * this consistent with equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Any two instances count as equal, matching the constant hashCode above.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof VersionOldSchemaMigration);
    }
}
