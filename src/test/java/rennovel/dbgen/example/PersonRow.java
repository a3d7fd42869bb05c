/*
 * Row class for PERSON, kept as two parallel seven-slot arrays: the current values and a snapshot
 * of original values. Field indices 0 to 6 address the names, types and both arrays alike, and
 * each SQL name is the display name upper-cased. setOriginalFields copies the current values into
 * the snapshot, and restoreFromOriginalFieldValues copies them back.
 */
package rennovel.dbgen.example;

import java.util.Arrays;

import rennovel.dbgen.db.DataRow;
import rennovel.dbgen.rdb.RdbUpdatableRowBase;

// The caller's row class for the table PERSON, as a generator writes it.
public class PersonRow extends RdbUpdatableRowBase {

    /**
     * Must stay in step with FIELD_NAMES, FIELD_TYPES and the table's column order, since
     * setFromResultSet puts column i + 1 into field i.
     */
    public static final int ID = 0, NAME = 1, AGE = 2, BIG = 3, SCORE = 4, ACTIVE = 5, BORN = 6;

    static final String[] FIELD_NAMES = {"Id", "Name", "Age", "Big", "Score", "Active", "Born"};
    static final DataRow.FieldDataType[] FIELD_TYPES = {DataRow.FieldDataType.FDATATYPE_Int,
        DataRow.FieldDataType.FDATATYPE_String, DataRow.FieldDataType.FDATATYPE_Int, DataRow.FieldDataType.FDATATYPE_Long,
        DataRow.FieldDataType.FDATATYPE_Double, DataRow.FieldDataType.FDATATYPE_Boolean, DataRow.FieldDataType.FDATATYPE_Date};

    Object[] values = new Object[7];
    Object[] originalValues = new Object[7];

    public String getTableName() {
        return "PERSON";
    }

    public int getNumFields() {
        return 7;
    }

    public DataRow.FieldKeyType getFieldKeyType(int iFieldNum) {
        // Only ID is a key; every other index, even one out of range, reports normal.
        return iFieldNum == ID ? DataRow.FieldKeyType.FTYPE_PrimaryKey : DataRow.FieldKeyType.FTYPE_Normal;
    }

    public DataRow.FieldDataType getFieldDataType(int iFieldNum) {
        return FIELD_TYPES[iFieldNum];
    }

    public String getFieldName(int iFieldNum) {
        return FIELD_NAMES[iFieldNum];
    }

    public String getFieldSqlName(int iFieldNum) {
        // E.g. "Born" gives "BORN", matching the unquoted column name in the create statement.
        return FIELD_NAMES[iFieldNum].toUpperCase();
    }

    public Object getFieldValue(int iFieldNum) {
        return values[iFieldNum];
    }

    public void setFieldValue(int iFieldNum, Object oValue) {
        values[iFieldNum] = oValue;
    }

    public void setOriginalFields() {
        // Shallow copy: later setFieldValue calls leave the snapshot alone, though the value
        // objects themselves are shared.
        originalValues = values.clone();
    }

    public Object getOriginalFieldValue(int iFieldNum) {
        return originalValues[iFieldNum];
    }

    public String getOriginalFieldValueAsString(int iFieldNum) {
        // A null original gives the text "null" through String.valueOf.
        return String.valueOf(originalValues[iFieldNum]);
    }

    public void restoreFromOriginalFieldValues() {
        // Copies rather than shares, so edits after a restore leave the originals intact.
        values = originalValues.clone();
    }

    public String toString() {
        return Arrays.toString(values);
    }
}
