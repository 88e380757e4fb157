// Stand-in for the host platform's Algo API: groupBy(...).sum(..).max(..).finish(); groups keep first-seen order.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> aggKinds = new ArrayList<>();
    private final List<String> aggFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** Sum by value; null only when every value is null; Long for integer columns, else BigDecimal. */
    public GroupbyDataSet sum(String field) {
        aggKinds.add("sum");
        aggFields.add(field);
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggKinds.add("max");
        aggFields.add(field);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int nk = keys.length, na = aggFields.size();
        int[] ki = new int[nk], ai = new int[na];
        Field[] fields = new Field[nk + na];
        for (int i = 0; i < nk; i++) {
            ki[i] = meta.requireIndex(keys[i]);
            fields[i] = meta.getField(ki[i]);
        }
        for (int j = 0; j < na; j++) {
            ai[j] = meta.requireIndex(aggFields.get(j));
            Field f = meta.getField(ai[j]);
            DataType t = !"sum".equals(aggKinds.get(j)) ? f.getDataType()
                : f.getDataType().isIntegral() ? DataType.LongType : DataType.BigDecimalType;
            fields[nk + j] = new Field(f.getName(), t);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : MemDataSet.take(source)) {
            List<Object> key = new ArrayList<>(nk);
            for (int k : ki) {
                key.add(Values.key(r[k]));
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[nk + na];
                for (int i = 0; i < nk; i++) {
                    out[i] = r[ki[i]];
                }
                groups.put(key, out);
            }
            for (int j = 0; j < na; j++) {
                Object v = r[ai[j]], cur = out[nk + j];
                if (v == null) {
                    continue;
                }
                if ("sum".equals(aggKinds.get(j))) {
                    out[nk + j] = cur == null ? Values.toDecimal(v) : ((BigDecimal) cur).add(Values.toDecimal(v));
                } else if (cur == null || Values.compare(v, cur) > 0) {
                    out[nk + j] = v;
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(groups.values());
        for (int j = 0; j < na; j++) {
            if ("sum".equals(aggKinds.get(j)) && fields[nk + j].getDataType() == DataType.LongType) {
                for (Object[] r : rows) {
                    r[nk + j] = Values.toLong(r[nk + j]);
                }
            }
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }
}
