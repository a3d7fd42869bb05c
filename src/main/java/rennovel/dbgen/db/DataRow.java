/*
 * Row interface holding two enums: the part a field plays in keys, and the kind of value it holds.
 */
package rennovel.dbgen.db;

public interface DataRow {

    public enum FieldKeyType {
        FTYPE_Normal, FTYPE_PrimaryKey, FTYPE_RowID
    }

    public enum FieldDataType {
        FDATATYPE_String, FDATATYPE_Int, FDATATYPE_Long, FDATATYPE_Float, FDATATYPE_Double, FDATATYPE_Boolean, FDATATYPE_Date
    }
}
