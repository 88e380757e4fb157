package kd.fi.cal.common.helper;

import kd.bos.db.DB;

/**
 * New primary keys for rows of one table, from the database's id generator.
 */
public class IDGenerator {
    private final String tableName;

    public IDGenerator(String tableName) {
        this.tableName = tableName;
    }

    public long getId() {
        // Each call fetches a single id for tableName from the generator.
        return DB.genLongIds(tableName, 1)[0];
    }
}
