// Stand-in for the Realm Java API: the classes of a realm file and their fields (name -> type).
package io.realm;

import io.realm.internal.ColumnInfo;

import java.util.Map;

public class RealmSchema {
    private final Map<String, Map<String, String>> classes;

    RealmSchema(Map<String, Map<String, String>> classes) {
        this.classes = classes;
    }

    /**
     * Null when the file has no class of that name.
     */
    public RealmObjectSchema get(String className) {
        Map<String, String> fields = classes.get(className);
        return fields == null ? null : new RealmObjectSchema(className, fields);
    }

    /**
     * Named only by the generated mediator, which has no callers.
     */
    ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        throw new UnsupportedOperationException("Column info belongs to the generated mediator, unused here");
    }
}
