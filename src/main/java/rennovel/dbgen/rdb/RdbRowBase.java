/*
 * Base for table rows over JDBC: a subclass describes each field by index (name, SQL name, data
 * type, key role, value), and this class turns that description into SQL text. getSelectHeader
 * joins the column list with the table name. setFromResultSet fills fields in the same index
 * order, so a result set built from that header reads back column by column. The connection field
 * stays null until a factory's newRow sets it.
 */
package rennovel.dbgen.rdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import rennovel.dbgen.db.DataRow;

public abstract class RdbRowBase implements DataRow {

    RdbConnection rdbConnection; // handed on by RdbFactoryBase.newRow()

    public abstract String getTableName();

    public abstract int getNumFields();

    public abstract DataRow.FieldKeyType getFieldKeyType(int iFieldNum);

    public abstract DataRow.FieldDataType getFieldDataType(int iFieldNum);

    public abstract String getFieldName(int iFieldNum);

    public abstract String getFieldSqlName(int iFieldNum);

    public abstract Object getFieldValue(int iFieldNum);

    public abstract void setFieldValue(int iFieldNum, Object oValue);

    public Connection getJdbcConnection() {
        // Throws NullPointerException for a row whose connection was never set, as with a row not
        // made by newRow.
        return rdbConnection.getJdbcConnection();
    }

//////////////////////////////////////////////////////////
// What follows "select [first n] " for this row's table
//////////////////////////////////////////////////////////
    public String getSelectFields() {
        // Comma list of SQL names in field order, e.g. fields ID, NAME give "ID, NAME"; zero
        // fields give an empty string.
        String sFields = "";
        for (int i = 0; i < getNumFields(); i++) {
            if (i != 0) {
                sFields = sFields + ", ";
            }
            sFields = sFields + getFieldSqlName(i);
        }
        return sFields;
    }

    public String getSelectTables() {
        return getTableName();
    }

    public String getSelectHeader() {
        return getSelectFields() + " from " + getSelectTables();
    }

// Reads the fields in the order of getSelectFields()
    public void setFromResultSet(ResultSet row) throws SQLException {
        for (int i = 0; i < getNumFields(); i++) {
            // JDBC columns are 1-based, so field i reads column i + 1; this holds only while the
            // result set's columns follow getSelectFields.
            setFieldValue(i, row.getObject(i + 1));
        }
    }

    public boolean areFieldsEqual(Object obj, Object origObj) {
        // Null-safe: two nulls count as equal, a null and a value do not.
        return Objects.equals(obj, origObj);
    }

// Quoted timestamp literal, to the millisecond
    public static String dateTimeToSQLString(Date oValue) {
        // Formats in the JVM's default time zone, e.g. 2020-01-02 03:04:05.678 becomes '2020-01-02
        // 03:04:05.678' with the quotes.
        return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(oValue) + "'";
    }
}
