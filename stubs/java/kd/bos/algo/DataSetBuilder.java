// Stand-in for the host platform's Algo API: builds a DataSet row by row, converting values to the column types.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        int n = meta.getFieldCount();
        if (values.length != n) {
            throw new IllegalArgumentException(values.length + " values for " + n + " columns " + meta);
        }
        Object[] row = new Object[n];
        for (int i = 0; i < n; i++) {
            row[i] = meta.getFieldDataType(i).convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
