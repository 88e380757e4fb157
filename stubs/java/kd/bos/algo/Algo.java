// Stand-in for the host platform's Algo API: the entry point that makes DataSets from inputs and builders.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.DbInput;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of every input in turn, with the columns of the first input. */
    public DataSet createDataSet(Input... inputs) {
        List<Object[]> rows = new ArrayList<>();
        RowMeta meta = null;
        for (Input in : inputs) {
            DataSet ds = read(in);
            if (meta == null) {
                meta = ds.getRowMeta();
            }
            rows.addAll(MemDataSet.take(ds));
        }
        return new MemDataSet(meta == null ? new RowMeta(new Field[0]) : meta, rows);
    }

    /** Runs a DbInput and gives its rows with the input's column names and types (by name, else by position). */
    private DataSet read(Input in) {
        if (!(in instanceof DbInput)) {
            throw new UnsupportedOperationException("Input " + in.getClass().getName() + " (" + algoKey + ")");
        }
        DbInput db = (DbInput) in;
        try (DataSet src = DB.queryDataSet(db.getAlgoKey(), DBRoute.of(db.getRouteKey()), db.getSql(), db.getParams())) {
            RowMeta sm = src.getRowMeta();
            RowMeta tm = db.getRowMeta() == null ? sm : db.getRowMeta();
            int n = tm.getFieldCount();
            int[] map = new int[n];
            for (int i = 0; i < n; i++) {
                map[i] = sm.getFieldIndex(tm.getField(i).getName());
                if (map[i] < 0) {
                    if (i >= sm.getFieldCount()) {
                        throw new IllegalArgumentException("Query gives " + sm + ", wanted " + tm + ": " + db.getSql());
                    }
                    map[i] = i;
                }
            }
            List<Object[]> rows = new ArrayList<>();
            for (Row r : src) {
                Object[] v = new Object[n];
                for (int i = 0; i < n; i++) {
                    v[i] = tm.getFieldDataType(i).convert(r.get(map[i]));
                }
                rows.add(v);
            }
            return new MemDataSet(tm, rows);
        }
    }
}
