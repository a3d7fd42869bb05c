/*
 * Wraps a JDBC Connection as a DataConnection, with one flag telling statement code whether long
 * values are written quoted in SQL text, e.g. BIG > '100' instead of BIG > 100.
 */
package rennovel.dbgen.rdb;

import java.sql.Connection;

import rennovel.dbgen.db.DataConnection;

public class RdbConnection implements DataConnection {

    Connection jdbcConnection;
    boolean bDBHandlesLongAsString = false; // quote long values in where clauses

    public RdbConnection(Connection newConnection) {
        jdbcConnection = newConnection;
    }

    public Connection getJdbcConnection() {
        return jdbcConnection;
    }

    public boolean getDBHandlesLongAsString() {
        return bDBHandlesLongAsString;
    }

    public void setDBHandlesLongAsString(boolean bValue) {
        bDBHandlesLongAsString = bValue;
    }
}
