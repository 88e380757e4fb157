// Stand-in for the host platform's Algo API: the columns of a DataSet, looked up by name case-insensitively.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        if (types != null && types.length != names.length) {
            throw new IllegalArgumentException(names.length + " names but " + types.length + " types");
        }
        Field[] f = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            f[i] = new Field(names[i], types == null ? null : types[i]);
        }
        return f;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The position of a field (first one of that name, any case), or -1 when there is none. */
    public int getFieldIndex(String name) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    public Field getField(int i) {
        return fields[i];
    }

    /** Throws IllegalArgumentException when there is no such field. */
    public Field getField(String name) {
        return fields[requireIndex(name)];
    }

    public DataType getFieldDataType(int i) {
        return fields[i].getDataType();
    }

    public DataType getFieldDataType(String name) {
        return getField(name).getDataType();
    }

    int requireIndex(String name) {
        int i = getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("No field '" + name + "' in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
