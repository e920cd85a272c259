// Stand-in for the Realm Java API: which file a Realm opens (name in the directory given to
// Realm.init), its schema version, its module's classes and its migration.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class RealmConfiguration {
    private final File file;
    private final long schemaVersion;
    private final Object module;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        file = new File(builder.directory, builder.name);
        schemaVersion = builder.schemaVersion;
        module = builder.module;
        migration = builder.migration;
    }

    File getFile() {
        return file;
    }

    String getPath() {
        return file.getAbsolutePath();
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    List<Class<?>> getClasses() {
        return Arrays.asList(module.getClass().getAnnotation(RealmModule.class).classes());
    }

    public static class Builder {
        private final File directory = Realm.defaultDirectory();
        private String name = "default.realm";
        private long schemaVersion;
        /**
         * Stays null unless modules() is called, and getClasses() then fails, whereas Realm falls
         * back to its default module of all model classes.
         */
        private Object module;
        private RealmMigration migration;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * Takes one module only, unlike Realm's modules(), which also accepts further modules as
         * varargs.
         */
        public Builder modules(Object module) {
            this.module = module;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
