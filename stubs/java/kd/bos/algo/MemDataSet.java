// Stand-in for the host platform's Algo API: the in-memory DataSet every other part of the stand-in builds.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.meta = rowMeta;
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    /** The rows not read yet; the DataSet is used up afterwards. */
    static List<Object[]> take(DataSet ds) {
        if (ds instanceof MemDataSet) {
            MemDataSet m = (MemDataSet) ds;
            List<Object[]> out = new ArrayList<>(m.rows.subList(m.pos, m.rows.size()));
            m.pos = m.rows.size();
            return out;
        }
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take(this)) {
            if (Values.truth(e.eval(r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        Expr e = Expr.parse(expr, meta);
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(alias, e.type);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take(this)) {
            Object[] v = Arrays.copyOf(r, fields.length);
            v[fields.length - 1] = e.eval(r);
            out.add(v);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet select(String... items) {
        Expr[] es = new Expr[items.length];
        Field[] fields = new Field[items.length];
        for (int i = 0; i < items.length; i++) {
            es[i] = Expr.item(items[i], meta);
            fields[i] = new Field(es[i].name, es[i].type);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take(this)) {
            out.add(Expr.evalAll(es, r, null, null));
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = take(this);
        for (DataSet o : others) {
            if (o.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of " + meta + " with " + o.getRowMeta()
                    + ": the column counts differ");
            }
            out.addAll(take(o));
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String spec : fields) {
            for (String part : spec.split(",")) {
                String[] w = part.trim().split("\\s+");
                int i = meta.requireIndex(w[0]);
                boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
                Comparator<Object[]> c = (a, b) -> {
                    Object x = a[i], y = b[i];
                    int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Values.compare(x, y);
                    return desc ? -r : r;
                };
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        List<Object[]> out = take(this);
        if (cmp != null) {
            out.sort(cmp);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public String toString() {
        return "MemDataSet" + meta + " rows left: " + (rows.size() - pos);
    }
}
