// Stand-in for the host platform's SQL access: runs the SQL on the stand-in's H2 store, in the
// operation's transaction.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.host.Store;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        synchronized (Store.get()) {
            try (PreparedStatement ps = Store.get().connection().prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    String[] names = new String[md.getColumnCount()];
                    DataType[] types = new DataType[names.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = md.getColumnLabel(i + 1).toLowerCase();
                        types[i] = dataType(md.getColumnType(i + 1));
                    }
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[names.length];
                        for (int i = 0; i < names.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                    return new MemDataSet(new RowMeta(names, types), rows);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        synchronized (Store.get()) {
            try (PreparedStatement ps = Store.get().connection().prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
    }

    /** New ids for rows of the table, from the id sequence that the store's saving uses too. */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
        }
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return DataType.LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return DataType.IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: return DataType.BigDecimalType;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DataType.DoubleType;
            case Types.BOOLEAN: case Types.BIT: return DataType.BooleanType;
            case Types.DATE: case Types.TIMESTAMP: return DataType.TimestampType;
            default: return DataType.StringType;
        }
    }


    public static int update(DBRoute route, String sql, Object[] params) {
        synchronized (Store.get()) {
            try (PreparedStatement ps = Store.get().connection().prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
    }


    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }
}
