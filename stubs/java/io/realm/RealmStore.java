// Stand-in for the Realm Java API: the stand-in's file format and its reflection over entities.
// A realm file is self-contained: a magic line, the schema version, every class with its fields
// (name and type), then every object of every class field by field. A RealmList is saved as the
// positions of its elements among the objects of the element class.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class RealmStore {
    private static final String MAGIC = "realm stand-in store 1";
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();

    private RealmStore() {
    }

    /**
     * The stored fields of an entity (not static, not transient), sorted by name.
     */
    static Field[] fields(Class<?> clazz) {
        Field[] fields = FIELDS.get(clazz);
        if (fields == null) {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // A field marked @Ignore is still stored here, unlike Realm, which leaves such
                    // fields out of the schema.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        field.setAccessible(true);
                        list.add(field);
                    }
                }
            }
            Collections.sort(list, new Comparator<Field>() {
                @Override
                public int compare(Field a, Field b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            fields = list.toArray(new Field[0]);
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz))
            if (field.getName().equals(name))
                return field;
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz))
            if (field.isAnnotationPresent(PrimaryKey.class))
                return field;
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot read " + field, e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot write " + field, e);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Cannot create " + clazz.getSimpleName(), e);
        }
    }

    private static Class<?> elementClass(Field field) {
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    private static String type(Field field) {
        return field.getType() == RealmList.class
                ? "RealmList<" + elementClass(field).getSimpleName() + ">"
                : field.getType().getSimpleName();
    }

    /**
     * Class name -> (field name -> type) of a configuration's classes.
     */
    static Map<String, Map<String, String>> schema(List<Class<?>> classes) {
        Map<String, Map<String, String>> schema = new LinkedHashMap<>();
        for (Class<?> clazz : classes) {
            Map<String, String> fields = new TreeMap<>();
            for (Field field : fields(clazz))
                fields.put(field.getName(), type(field));
            schema.put(clazz.getSimpleName(), fields);
        }
        return schema;
    }

    /**
     * The bytes of a file, or null when it is missing or empty.
     */
    static byte[] read(File file) {
        if (!file.exists() || file.length() == 0)
            return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            throw new RealmException("Cannot read " + file, e);
        }
    }

    static void write(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new RealmException("Cannot write " + file, e);
        }
    }

    /**
     * Checks a file's bytes against a configuration, as opening does: no data gives a new empty
     * file; a higher file version is refused; a lower one needs the configuration's migration; the
     * classes and fields must then match. Returns the bytes to use (rewritten after a migration).
     */
    static byte[] open(byte[] data, RealmConfiguration configuration) {
        long version = configuration.getSchemaVersion();
        if (data == null)
            return save(emptyTables(configuration), version);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        long fileVersion = readVersion(in, configuration);
        Map<String, Map<String, String>> fileSchema = readSchema(in, configuration);
        if (fileVersion > version)
            throw new IllegalArgumentException("The schema version " + version + " of the configuration is lower than "
                    + fileVersion + ", the version of " + configuration.getPath());
        if (fileVersion < version) {
            if (configuration.getMigration() == null)
                throw new RealmMigrationNeededException("Migration is required from schema version " + fileVersion
                        + " to " + version + " for " + configuration.getPath());
            configuration.getMigration().migrate(new DynamicRealm(new RealmSchema(fileSchema)), fileVersion, version);
        }
        // Compares only field names and type names, since the format records nothing else; Realm's
        // check also covers required, primary-key and index settings.
        if (!fileSchema.equals(schema(configuration.getClasses())))
            throw new RealmMigrationNeededException("Migration is required: the classes of " + configuration.getPath()
                    + " are " + fileSchema + ", the configuration's are " + schema(configuration.getClasses()));
        return fileVersion == version ? data : save(load(data, configuration, null), version);
    }

    static Map<Class<?>, List<RealmObject>> emptyTables(RealmConfiguration configuration) {
        Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        for (Class<?> clazz : configuration.getClasses())
            tables.put(clazz, new ArrayList<RealmObject>());
        return tables;
    }

    private static long readVersion(DataInputStream in, RealmConfiguration configuration) {
        try {
            if (!MAGIC.equals(in.readUTF()))
                throw new IOException("bad header");
            return in.readLong();
        } catch (IOException e) {
            throw new RealmException("Not a readable realm file: " + configuration.getPath(), e);
        }
    }

    private static Map<String, Map<String, String>> readSchema(DataInputStream in, RealmConfiguration configuration) {
        try {
            Map<String, Map<String, String>> schema = new LinkedHashMap<>();
            for (int classes = in.readInt(); classes > 0; classes--) {
                String name = in.readUTF();
                Map<String, String> fields = new TreeMap<>();
                for (int n = in.readInt(); n > 0; n--)
                    fields.put(in.readUTF(), in.readUTF());
                schema.put(name, fields);
            }
            return schema;
        } catch (IOException e) {
            throw new RealmException("Not a readable realm file: " + configuration.getPath(), e);
        }
    }

    /**
     * Reads the objects of bytes already checked by open(); each belongs to the given Realm.
     */
    static Map<Class<?>, List<RealmObject>> load(byte[] data, RealmConfiguration configuration, Realm owner) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        readVersion(in, configuration);
        Map<Class<?>, List<RealmObject>> tables = emptyTables(configuration);
        Map<String, Class<?>> byName = new LinkedHashMap<>();
        for (Class<?> clazz : tables.keySet())
            byName.put(clazz.getSimpleName(), clazz);
        List<Object[]> links = new ArrayList<>();
        try {
            List<Class<?>> order = new ArrayList<>();
            for (String name : readSchema(in, configuration).keySet())
                order.add(byName.get(name));
            for (Class<?> clazz : order) {
                List<RealmObject> table = tables.get(clazz);
                for (int n = in.readInt(); n > 0; n--) {
                    RealmObject object = (RealmObject) newInstance(clazz);
                    object.realm = owner;
                    for (Field field : fields(clazz)) {
                        Object value = readValue(in, field);
                        if (value instanceof int[])
                            links.add(new Object[]{object, field, value});
                        else
                            set(field, object, value);
                    }
                    table.add(object);
                }
            }
        } catch (IOException e) {
            throw new RealmException("Damaged realm file: " + configuration.getPath(), e);
        }
        for (Object[] link : links) {
            Field field = (Field) link[1];
            List<RealmObject> targets = tables.get(elementClass(field));
            RealmList<RealmObject> list = new RealmList<>();
            for (int position : (int[]) link[2])
                list.add(targets.get(position));
            set(field, link[0], list);
        }
        return tables;
    }

    /**
     * Writes the tables as file bytes. Objects reached through a stored RealmList but not stored
     * yet are stored first, as adding to a managed list does.
     */
    static byte[] save(Map<Class<?>, List<RealmObject>> tables, long version) {
        Map<Object, Integer> positions = new IdentityHashMap<>();
        Deque<RealmObject> pending = new ArrayDeque<>();
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                positions.put(object, positions.size());
                pending.add(object);
            }
        }
        while (!pending.isEmpty()) {
            RealmObject object = pending.poll();
            for (Field field : fields(object.getClass())) {
                if (field.getType() != RealmList.class || get(field, object) == null)
                    continue;
                for (Object element : (RealmList<?>) get(field, object)) {
                    if (positions.containsKey(element))
                        continue;
                    List<RealmObject> table = tables.get(element.getClass());
                    if (table == null)
                        throw new IllegalArgumentException(element.getClass().getSimpleName() + " is not part of the schema");
                    // The element instance itself becomes the stored object, whereas Realm, when
                    // an unmanaged object is added to a managed list, stores a managed copy and
                    // leaves the original unmanaged.
                    RealmObject added = (RealmObject) element;
                    added.realm = object.realm;
                    positions.put(added, 0);
                    table.add(added);
                    pending.add(added);
                }
            }
        }
        for (List<RealmObject> table : tables.values())
            for (int i = 0; i < table.size(); i++)
                positions.put(table.get(i), i);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(MAGIC);
            out.writeLong(version);
            out.writeInt(tables.size());
            for (Class<?> clazz : tables.keySet()) {
                out.writeUTF(clazz.getSimpleName());
                out.writeInt(fields(clazz).length);
                for (Field field : fields(clazz)) {
                    out.writeUTF(field.getName());
                    out.writeUTF(type(field));
                }
            }
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                out.writeInt(table.getValue().size());
                for (RealmObject object : table.getValue())
                    for (Field field : fields(table.getKey()))
                        writeValue(out, field, get(field, object), positions);
            }
            out.flush();
        } catch (IOException e) {
            throw new RealmException("Cannot encode the realm", e);
        }
        return bytes.toByteArray();
    }

    private static void writeValue(DataOutputStream out, Field field, Object value, Map<Object, Integer> positions)
            throws IOException {
        Class<?> type = field.getType();
        if (type == int.class) {
            out.writeInt((Integer) value);
        } else if (type == long.class) {
            out.writeLong((Long) value);
        } else if (type == float.class) {
            out.writeFloat((Float) value);
        } else if (type == double.class) {
            out.writeDouble((Double) value);
        } else {
            out.writeBoolean(value != null);
            if (value == null)
                return;
            if (type == String.class) {
                byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
                out.writeInt(text.length);
                out.write(text);
            } else if (type == Date.class) {
                out.writeLong(((Date) value).getTime());
            } else if (type == RealmList.class) {
                out.writeInt(((RealmList<?>) value).size());
                for (Object element : (RealmList<?>) value)
                    out.writeInt(positions.get(element));
            } else {
                // Fields of type boolean, byte, short, boxed numbers, byte[] and single-object
                // links all reach this throw, though Realm stores each of these types.
                throw new IllegalArgumentException("Field type not supported by the store: " + field);
            }
        }
    }

    /**
     * A RealmList is returned as the int[] positions of its elements, linked once all are read.
     */
    private static Object readValue(DataInputStream in, Field field) throws IOException {
        Class<?> type = field.getType();
        if (type == int.class)
            return in.readInt();
        if (type == long.class)
            return in.readLong();
        if (type == float.class)
            return in.readFloat();
        if (type == double.class)
            return in.readDouble();
        if (!in.readBoolean())
            return null;
        if (type == String.class) {
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            return new String(text, StandardCharsets.UTF_8);
        }
        if (type == Date.class)
            return new Date(in.readLong());
        int[] positions = new int[in.readInt()];
        for (int i = 0; i < positions.length; i++)
            positions[i] = in.readInt();
        return positions;
    }
}
