// Stand-in for the Realm Java API: one class of a realm file's schema, as a migration edits it.
// The stand-in's file format has no required or primary-key flags to change, so these calls only
// check that the field exists, as the real ones do first, and, as Realm does, refuse a required
// state for a RealmList field.
package io.realm;

import java.util.Map;

public class RealmObjectSchema {
    private final String className;
    private final Map<String, String> fields;

    RealmObjectSchema(String className, Map<String, String> fields) {
        this.className = className;
        this.fields = fields;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        checkField(fieldName);
        if (fields.get(fieldName).startsWith("RealmList<"))
            throw new IllegalArgumentException("Cannot modify the required state for RealmList references: " + fieldName);
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        checkField(fieldName);
        return this;
    }

    private void checkField(String fieldName) {
        if (!fields.containsKey(fieldName))
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + className);
    }
}
