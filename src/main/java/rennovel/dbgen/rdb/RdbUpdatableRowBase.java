/*
 * Adds saving to a row by keeping the field values last read or saved and comparing them with the
 * current ones. A new row is inserted with every field. A stored row is updated with only its
 * changed fields, located by the original values of its primary key and row id fields. Reading a
 * row from a result set or saving it records the current values as the originals and marks the row
 * as stored, and rollback() puts the originals back. The key where clause lives in sWhere and is
 * rebuilt before each update or delete.
 */
package rennovel.dbgen.rdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import rennovel.dbgen.db.DataException;
import rennovel.dbgen.db.DataRow;
import rennovel.dbgen.db.UpdatableDataRow;

public abstract class RdbUpdatableRowBase extends RdbRowBase implements UpdatableDataRow {

    static final boolean debug = false;
    /**
     * True for a row built in memory. It is cleared after a successful save or after the row is
     * read from a result set, and while it is true every field counts as changed.
     */
    protected boolean newDataFlg = true;

    public boolean isNewData() {
        return newDataFlg;
    }

    public void setNewData(boolean aFlg) {
        newDataFlg = aFlg;
    }

    public abstract String getTableName();

    public abstract String getFieldSqlName(int iFieldNum);

    public abstract void setOriginalFields();

    public abstract Object getOriginalFieldValue(int iFieldNum);

    public abstract String getOriginalFieldValueAsString(int iFieldNum);

    String sFields = "";
    String sWhere = "";
    String sUpdateType = "";
    String sParameter = "";

// Return true if the the field has changed since setOriginalFields() was last called
    public boolean hasFieldChanged(int i) {

        Object obj = getFieldValue(i);
        Object origObj = getOriginalFieldValue(i);
        if (!areFieldsEqual(obj, origObj)) {
            return true;
        }
        return false;
    }

    /**
     * A new row counts as changed even when no field was set, so save() still inserts it.
     */
    public boolean hasObjectChanged() {

        if (newDataFlg) {
            return true;
        }
        int maxFields = getNumFields();
        for (int i = 0; i < maxFields; i++) {
            if (hasFieldChanged(i)) {
                return true;
            }
        }
        return false;
    }

// number of fields that an update/insert would write
    public int getNumOfChangedFields() {
        // For a new row every field counts, matching the insert, which writes every column.
        if (newDataFlg) {
            return getNumFields();
        }

        int count = 0;
        int iMaxFields = getNumFields();
        for (int i = 0; i < iMaxFields; i++) {
            if (hasFieldChanged(i)) {
                count++;
            }
        }

        return count;

    }

    public void changingColumn(int columnNum) {
    }

/// insert or update this object into the database.
    public void save() {
        // Only a changed row is written, and SQL errors become DataException.
        try {
            if (hasObjectChanged()) {
                if (newDataFlg) {
                    performInsert();
                } else {
                    performUpdate();
                }
                // Recording the saved values as originals means a second save() with no edits
                // writes nothing.
                postSave();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DataException(e.getMessage());
        }
    }

// Marks the row as saved: stores the original field values and clears the new-data flag.
    void postSave() {
        // Runs before the flag is cleared, so a new row, which always counts as changed, has its
        // values stored as originals.
        if (hasObjectChanged()) {
            setOriginalFields();
        }
        if (isNewData()) {
            setNewData(false);
        }

    }

// Marks the row as committed: stores the original field values and clears the new-data flag.
    void postCommit() {
        if (hasObjectChanged()) {
            setOriginalFields();
        }
        if (isNewData()) {
            setNewData(false);
        }
    }

// A row read from the database is stored data: not new, its values kept as the original ones.
    public void setFromResultSet(ResultSet row) throws SQLException {
        super.setFromResultSet(row);
        // The freshly read values become the originals, so the row starts out unchanged and not
        // new.
        postCommit();
    }

    /**
     * Restores the fields only; the new-data flag keeps its current value.
     */
    public void rollback() {
        restoreFromOriginalFieldValues();
    }

    public abstract void restoreFromOriginalFieldValues();

    /**
     * Cache of placeholders, holding 15 to start with, i.e. 29 characters.
     */
    String paramString = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

    // Returns a comma separated list of numParams placeholders, growing the cached string as needed
    String getParamString(int numParams) {
        // n placeholders need 2n-1 characters, e.g. 3 give "?,?,?". The string doubles while it is
        // not longer than that, e.g. 15 fields give size 29, which equals the length, so it grows
        // to 59 characters before the cut.
        int size = (numParams * 2) - 1;

        while (size >= paramString.length()) {
            paramString += "," + paramString;
        }

        return paramString.substring(0, size);
    }

    void performInsert() throws SQLException {
        int maxFields = getNumFields();
        // The insert names no columns, so field order must match the table's column order and
        // every column gets a value.
        String sqlStmt = "insert into " + getTableName() + " values ( " + getParamString(maxFields) + ")";
        try (PreparedStatement stmt = getJdbcConnection().prepareStatement(sqlStmt)) {
            int fieldChangeCount = 0;

            for (int i = 0; i < maxFields; i++) {

                Object obj = getFieldValue(i);

                fieldChangeCount++;
                stmt.setObject(fieldChangeCount, obj);

            }

            stmt.executeUpdate();
        }
    }

// Hook called for row id fields before an update; does nothing here.
    void incrementRowIdField(int iFieldNum) {
    }

    /**
     * Builds "update t set a=?,b=? where k=?" with one ? per changed field, then binds the changed
     * values in field order, followed by the key values. save() calls it only when some field
     * differs, so the set list is not empty.
     */
    void performUpdate() throws SQLException {

        int maxFields = getNumFields();
        int fieldChangeCount = 0;
        DataRow.FieldKeyType iType;
        String setFields = "";

        for (int i = 0; i < maxFields; i++) {

            iType = getFieldKeyType(i);
            if (iType == DataRow.FieldKeyType.FTYPE_RowID) {
                // The hook runs before the change check, so a change it makes to the row id field
                // is picked up by hasFieldChanged just below.
                incrementRowIdField(i);
            }

            if (hasFieldChanged(i)) {
                if (fieldChangeCount != 0) {
                    setFields = setFields.concat(",");
                }
                fieldChangeCount++;
                setFields = setFields + getFieldSqlName(i) + "=?";
            }
        }

        buildWhereClause();

        // buildWhereClause leaves out the " where " prefix, so it is added here. With no key
        // fields there is no where clause at all.
        if (sWhere.length() > 0) {
            sWhere = " where " + sWhere;
        }

        String sqlStmt = "update " + getTableName() + " set " + setFields + sWhere;

        try (PreparedStatement stmt = getJdbcConnection().prepareStatement(sqlStmt)) {

            fieldChangeCount = 0;

            for (int i = 0; i < maxFields; i++) {
                if (hasFieldChanged(i)) {
                    Object obj = getFieldValue(i);
                    fieldChangeCount++;
                    stmt.setObject(fieldChangeCount, obj);
                }
            }

            // Key values continue from the last set value, e.g. two changed fields put the first
            // key at index 3.
            fillWhereClauseValues(stmt, fieldChangeCount);

            stmt.executeUpdate();
        }
    }

    public void delete() {
        try {
            // A row that was never saved has nothing stored, so no SQL runs.
            if (newDataFlg) {
                return;
            }

            buildWhereClause();

            if (sWhere.length() > 0) {
                sWhere = " where " + sWhere;
            }

            String deleteStmt = "delete from " + getTableName() + ' ' + sWhere;

            try (PreparedStatement stmt = getJdbcConnection().prepareStatement(deleteStmt)) {

                // There are no set values, so key values start at index 1.
                fillWhereClauseValues(stmt, 0);

                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            throw new DataException(e.getMessage());
        }
    }

    /**
     * Joins one "name=?" per primary key or row id field in field order, e.g. "id=? and rev=?".
     * The order must match fillWhereClauseValues.
     */
    void buildWhereClause() {
        DataRow.FieldKeyType iType;

        int maxFields = getNumFields();

        sWhere = "";
        for (int i = 0; i < maxFields; i++) {
            iType = getFieldKeyType(i);
            if ((iType == DataRow.FieldKeyType.FTYPE_PrimaryKey) || (iType == DataRow.FieldKeyType.FTYPE_RowID)) {
                if (sWhere.length() != 0) {
                    sWhere = sWhere.concat(" and ");
                }

                sWhere = sWhere.concat(getFieldSqlName(i)) + "=?";
            }
        }
    }

    /**
     * Binds the original key values rather than the current ones, so an edited key still finds the
     * stored row. It also clears sWhere, which the caller has already used to build its SQL.
     */
    void fillWhereClauseValues(PreparedStatement stmt, int lastValue) throws SQLException {
        DataRow.FieldKeyType iType;

        int iMaxFields = getNumFields();

        sWhere = "";
        for (int i = 0; i < iMaxFields; i++) {
            iType = getFieldKeyType(i);
            if ((iType == DataRow.FieldKeyType.FTYPE_PrimaryKey) || (iType == DataRow.FieldKeyType.FTYPE_RowID)) {
                Object obj = getOriginalFieldValue(i);
                stmt.setObject(++lastValue, obj);
            }
        }
    }
}
