// Stand-in for the host platform's Algo API: join(ds).on(a,b)...select(left[], right[]).finish(), an inner join.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    /** Adds a key pair; every pair must match (numbers by value, null matches null). */
    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** Select items as in DataSet.select; names are kept as given, even when both sides share one. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        Expr[] le = items(leftItems, lm), re = items(rightItems, rm);
        Field[] fields = new Field[le.length + re.length];
        for (int i = 0; i < fields.length; i++) {
            Expr e = i < le.length ? le[i] : re[i - le.length];
            fields[i] = new Field(e.name, e.type);
        }
        int[] lk = indexes(leftKeys, lm), rk = indexes(rightKeys, rm);
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : MemDataSet.take(right)) {
            index.computeIfAbsent(key(r, rk), k -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : MemDataSet.take(left)) {
            for (Object[] r : index.getOrDefault(key(l, lk), Collections.emptyList())) {
                out.add(Expr.evalAll(le, l, re, r));
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static Expr[] items(String[] items, RowMeta meta) {
        String[] names = items == null ? meta.getFieldNames() : items;
        Expr[] es = new Expr[names.length];
        for (int i = 0; i < names.length; i++) {
            es[i] = Expr.item(names[i], meta);
        }
        return es;
    }

    private static int[] indexes(List<String> names, RowMeta meta) {
        int[] idx = new int[names.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.requireIndex(names.get(i));
        }
        return idx;
    }

    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            key.add(Values.key(row[i]));
        }
        return key;
    }
}
