// Stand-in for the host platform's Algo API: an SQL query as an input of Algo.createDataSet.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DbInput implements Input {
    private final String algoKey;
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
