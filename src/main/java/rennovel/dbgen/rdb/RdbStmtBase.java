/*
 * Builds a select query from a prototype row and from clauses that callers add, then runs it
 * lazily as a collection of rows. setFactory must run first, because it stores the factory and
 * creates the prototype row. The addWhere and addOrderBy helpers use that row's metadata to turn
 * column numbers into SQL names, and buildQuery uses its select header. The where text, the order
 * by text and the list of bound values build up on the statement object. execute() wraps them in a
 * collection: its size() runs a count query, and its iterator runs the full query and turns each
 * result row into a new row object through the factory. Iterators close their statement and result
 * set at the end of the rows, on an error, or when a caller closes them, and two static counters
 * track them.
 */
package rennovel.dbgen.rdb;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import rennovel.dbgen.db.DataConnection;
import rennovel.dbgen.db.DataException;
import rennovel.dbgen.db.DataFactory;
import rennovel.dbgen.db.DataRow;
import rennovel.dbgen.db.DataStmtBase;
import rennovel.dbgen.util.Utils;

/**
 * Holds the clause state for one query. The add methods only append, so the where and order by
 * text grow with each call and nothing in this class resets them.
 */
public abstract class RdbStmtBase<T extends RdbRowBase>  implements DataStmtBase<T>  {

    public final boolean debug = true;
    /**
     * Set through setFactory. getDataConnection, getJdbcConnection and every field metadata lookup
     * dereference it or the prototype row it creates, so they fail before setFactory has run.
     */
    public RdbFactoryBase<T> factory;

    public RdbStmtBase() {
    }

    public DataConnection getDataConnection() {
        return factory.getRdbConnection();
    }

    public DataFactory<T> getDataFactory() {
        return factory;
    }

    public RdbFactoryBase<T> getRdbFactory() {
        return factory;
    }

    /**
     * Every query, the count query included, runs on the JDBC connection reached through the
     * factory's RdbConnection.
     */
    public Connection getJdbcConnection() {
        return getRdbFactory().getRdbConnection().getJdbcConnection();
    }

    /**
     * Also creates a fresh prototype row from the new factory, so the metadata getters always
     * reflect the factory set last.
     */
    public void setFactory(RdbFactoryBase<T> newFactory) {
        factory = newFactory;
        delegatedResultSet = factory.newRow();
    }

    /**
     * Empty until the first addWhere call. Afterwards it starts with " where " and joins
     * conditions with " and ", e.g. addWhere("a=1") then addWhere("b=2") gives " where a=1 and
     * b=2".
     */
    String sWhere = "";
    /**
     * Built the same way as sWhere, e.g. " order by a, b desc".
     */
    String sOrderBy = "";

    String sParameters = "";
    /**
     * Only addWhere(int, String, String) on a non-string column adds to this list; every other
     * overload writes its value straight into the SQL text.
     */
    List<Object> whereValues = new ArrayList<>(); // values of the where clause's ? placeholders, in order

    protected int iNumRows = 0; // count off the number of rows in the request
    protected int iCurrentRow = 0; // current row

    protected T delegatedResultSet = null; // row we are using as a prototype our result set options

    /**
     * These metadata getters forward to the prototype row, so they reflect whatever that row
     * reports for the factory set last.
     */
    public String getSelectFields() {
        return delegatedResultSet.getSelectFields();
    }

    public String getSelectTables() {
        return delegatedResultSet.getSelectTables();
    }

    public String getSelectHeader() {
        return delegatedResultSet.getSelectHeader();
    }

    public String getTableName() {
        return delegatedResultSet.getTableName();
    }

    public int getNumFields() {
        return delegatedResultSet.getNumFields();
    }

    public DataRow.FieldKeyType getFieldKeyType(int iFieldNum) {
        return delegatedResultSet.getFieldKeyType(iFieldNum);
    }

    public DataRow.FieldDataType getFieldDataType(int iFieldNum) {
        return delegatedResultSet.getFieldDataType(iFieldNum);
    }

    public String getFieldName(int iFieldNum) {
        return delegatedResultSet.getFieldName(iFieldNum);
    }

    public String getFieldSqlName(int iFieldNum) {
        return delegatedResultSet.getFieldSqlName(iFieldNum);
    }

    /**
     * Every condition is ANDed with the earlier ones. An OR can only appear inside the text passed
     * in.
     */
    public void addWhere(String sValue) {
        if (sWhere.length() == 0) {
            sWhere = " where ";
        } else {
            sWhere = sWhere + " and ";
        }
        sWhere = sWhere + sValue;
    }

    /**
     * Only string columns are accepted; any other type throws DataException naming the column and
     * the value. The value goes through Utils.CheckForQuotes and Utils.Quote and is written into
     * the SQL, not bound.
     */
    public void addWhere(int iColumn, String sValue) {
        String sNewWhere;
        if (getFieldDataType(iColumn) != DataRow.FieldDataType.FDATATYPE_String) {
            throw new DataException("Invalid Select where clause " + getFieldName(iColumn) + " " + sValue);
        }

        String sNewValue = Utils.CheckForQuotes(sValue);

        sNewWhere = getFieldSqlName(iColumn) + " = " + Utils.Quote(sNewValue);
        addWhere(sNewWhere);
    }

    /**
     * String columns get the value written into the SQL after quote handling. Other columns get a
     * ? placeholder, and the raw string is queued in whereValues, so placeholders and values stay
     * in call order.
     */
    public void addWhere(int iColumn, String sValue, String sOperator) {
        URLEncoder.encode(" " + sOperator + " ");

        String sNewWhere;
        if (getFieldDataType(iColumn) == DataRow.FieldDataType.FDATATYPE_String) {
            String sNewValue = Utils.CheckForQuotes(sValue);
            sNewWhere = getFieldSqlName(iColumn) + ' ' + sOperator + ' ' + Utils.Quote(sNewValue);
        } else {
            whereValues.add(sValue);
            sNewWhere = getFieldSqlName(iColumn) + ' ' + sOperator + " ?";
        }
        addWhere(sNewWhere);
    }

    /**
     * Writes the value with no quotes around it. String columns pass through Utils.CheckForQuotes;
     * other columns are URL-encoded, e.g. "10" stays "10" and "a b" becomes "a+b".
     */
    public void addWhereWithUnquotedValue(int iColumn, String sValue, String sOperator) {
        String sNewWhere;
        if (getFieldDataType(iColumn) == DataRow.FieldDataType.FDATATYPE_String) {
            String sNewValue = Utils.CheckForQuotes(sValue);
            sNewWhere = getFieldSqlName(iColumn) + " " + sOperator + " " + sNewValue;
        } else {
            String sNewValue = URLEncoder.encode(sValue);
            sNewWhere = getFieldSqlName(iColumn) + " " + sOperator + " " + sNewValue;
        }
        addWhere(sNewWhere);
    }

    /**
     * For a column whose SQL name is age, the value 30 gives "age=30". The operator overloads put
     * a space on each side of the operator, e.g. "age > 30".
     */
    public void addWhere(int iColumn, int iValue) {
        String sNewWhere = getFieldSqlName(iColumn) + "=" + Integer.toString(iValue);
        addWhere(sNewWhere);
    }

    public void addWhere(int iColumn, int iValue, String operator) {
        String sNewWhere = getFieldSqlName(iColumn) + " " + operator + " " + Integer.toString(iValue);
        addWhere(sNewWhere);
    }

    /**
     * Writes the literal true or false, as Boolean.toString gives it.
     */
    public void addWhere(int iColumn, boolean bValue) {
        String sNewWhere = getFieldSqlName(iColumn) + "=" + Boolean.toString(bValue);
        addWhere(sNewWhere);
    }

    public void addWhere(int iColumn, boolean bValue, String operator) {
        String sNewWhere = getFieldSqlName(iColumn) + " " + operator + " " + Boolean.toString(bValue);
        addWhere(sNewWhere);
    }

    /**
     * Float.toString and Double.toString can give exponent form, e.g. 1.0E10, which goes into the
     * SQL as is.
     */
    public void addWhere(int iColumn, float value) {
        String sNewWhere = getFieldSqlName(iColumn) + "=" + Float.toString(value);
        addWhere(sNewWhere);
    }

    public void addWhere(int iColumn, float value, String operator) {
        String sNewWhere = getFieldSqlName(iColumn) + " " + operator + " " + Float.toString(value);
        addWhere(sNewWhere);
    }

    public void addWhere(int iColumn, double value) {
        String sNewWhere = getFieldSqlName(iColumn) + "=" + Double.toString(value);
        addWhere(sNewWhere);
    }

    public void addWhere(int iColumn, double value, String operator) {
        String sNewWhere = getFieldSqlName(iColumn) + " " + operator + " " + Double.toString(value);
        addWhere(sNewWhere);
    }

    /**
     * When the connection reports that it handles longs as strings, the value is wrapped in single
     * quotes, e.g. 42 becomes '42'; otherwise it is written bare.
     */
    public void addWhere(int iColumn, long lValue) {
        String sNewWhere;
        String sValue = Long.toString(lValue);
        if (factory.getRdbConnection().getDBHandlesLongAsString()) {
            sValue = "'" + sValue + "'";
        }
        sNewWhere = getFieldSqlName(iColumn) + "=" + sValue;
        addWhere(sNewWhere);
    }

    /**
     * Quotes the value under the same rule as the overload above.
     */
    public void addWhere(int iColumn, long lValue, String sOperator) {
        String sNewWhere;
        String sValue = Long.toString(lValue);
        if (factory.getRdbConnection().getDBHandlesLongAsString()) {
            sValue = "'" + sValue + "'";
        }
        sNewWhere = getFieldSqlName(iColumn) + " " + sOperator + " " + sValue;
        addWhere(sNewWhere);
    }

    /**
     * Takes column SQL text instead of a column number, so no metadata lookup takes place.
     */
    public void addWhere(String sColumn, boolean bValue) {
        addWhere(sColumn + "=" + Boolean.toString(bValue));
    }

    /**
     * The date is formatted by RdbRowBase.dateTimeToSQLString and written into the SQL.
     */
    public void addWhere(String sColumn, Date oValue) {
        addWhere(sColumn + " = " + RdbRowBase.dateTimeToSQLString(oValue));
    }

    public void addWhere(int iColumn, Date oValue, String sOperator) {
        String sNewWhere = getFieldSqlName(iColumn) + " " + sOperator + " " + RdbRowBase.dateTimeToSQLString(oValue);
        addWhere(sNewWhere);
    }

    public void addWhere(int iColumn, Date oValue) {
        addWhere(iColumn, oValue, "=");
    }

//////////////////////////////////////////////////////////
// Helper wrapper routines for constructing the order by clause
/////////////////////////////////////////////////////////
    public void addOrderBy(String sNewValue) {
        // The first call opens the clause with " order by "; later calls add ", ", so rows sort by
        // keys in the order they were added.
        if (sOrderBy == "") {
            sOrderBy = " order by ";
        } else {
            sOrderBy = sOrderBy + ", ";
        }
        sOrderBy = sOrderBy + sNewValue;
    }

    public void addOrderBy(int iColumn) {
        String sNewOrderBy;
        sNewOrderBy = getFieldSqlName(iColumn);
        addOrderBy(sNewOrderBy);
    }

    /**
     * A direction of 0 adds asc and 1 adds desc. Any other value adds nothing, which leaves the
     * database's default order.
     */
    public void addOrderBy(int iColumn, int iDirection) {
        String sNewOrderBy;
        sNewOrderBy = getFieldSqlName(iColumn);
        if (iDirection == 0) {
            sNewOrderBy = sNewOrderBy + " asc";
        } else if (iDirection == 1) {
            sNewOrderBy = sNewOrderBy + " desc";
        }

        addOrderBy(sNewOrderBy);
    }

    /**
     * -1 means no limit. Any other value adds a "first n" clause to the query and caps the result
     * of size().
     */
    int firstSize = -1;

    public void addFirstClause(int newSize) {
        this.firstSize = newSize;
    }

/////////////////////////////////////////////////////////
// Utility routines for constructing query
////////////////////////////////////////////////////////
    public String buildQueryHeader() {
        // With firstSize 10 this returns "select first 10 ".
        String sQuery = "select ";
        if (firstSize != -1) {
            sQuery = sQuery + "first " + Integer.toString(firstSize) + " ";
        }
        return sQuery;
    }

    /**
     * Joins the header, the prototype's select header, the where text and the order by text, in
     * that order. The ? marks in the where text must match whereValues in count and order, because
     * the caller binds that list.
     */
    public String buildQuery() {
        String sQuery = buildQueryHeader();

        sQuery = sQuery + delegatedResultSet.getSelectHeader();

        if (sWhere != "") {
            sQuery = sQuery + sWhere;
        }
        if (sOrderBy != "") {
            sQuery = sQuery + sOrderBy;
        }

        return sQuery;

    }

    String sCurrentLine;

// Runs a query with its where values bound; the statement closes with the result set, or here when the query fails
    ResultSet executeQuery(String sQuery, List<Object> values) throws SQLException {
        // setObject binds by position starting at 1, which matches the order of the ? marks in
        // sQuery.
        PreparedStatement stmt = getJdbcConnection().prepareStatement(sQuery);
        try {
            for (int i = 0; i < values.size(); i++) {
                stmt.setObject(i + 1, values.get(i));
            }
            // With closeOnCompletion set, closing the returned result set also closes this
            // statement.
            stmt.closeOnCompletion();
            return stmt.executeQuery();
        } catch (SQLException e) {
            // No result set exists on failure, so the statement has to be closed here.
            stmt.close();
            throw e;
        }
    }

// Closes an iterator that an error ends, so that its statement and result set are not left open
    static void closeQuietly(AutoCloseable iterator) {
        // Errors from close are dropped so that the exception that ended the iterator is the one
        // that propagates.
        try {
            iterator.close();
        } catch (Exception e) {
        }
    }

    /////////////////////////////////////////////////////////
// execute the query to the data and assembe the list
/////////////////////////////////////////////////////////
    public Collection<T> execute()  {
        // Returns a lazy collection. No SQL runs until size() or iterator() is called, and each
        // call to iterator() runs the select again.
        return new RdbStmtResultSet(sWhere);
    }

    /**
     * Creates a new row object for each result row. Rows derived from RdbUpdatableRowBase also
     * mark themselves as stored inside setFromResultSet.
     */
    protected T buildObjectFromRow(ResultSet row) throws Exception {
        T obj = factory.newRow();
        obj.setFromResultSet(row);
        return obj;
    }

///////////////////////////////////////////////////////////
// Simple inner class for creating DataSet list object

    class RdbStmtResultSet extends AbstractCollection<T> {

        /**
         * Keeps the clause with a leading space; size() puts it into the count query.
         */
        public RdbStmtResultSet(String newWhereClause) {
            whereClause = " " + newWhereClause;
        }
        String whereClause = "";
        /**
         * Copied when the collection is created, so later addWhere calls do not change the values
         * its count query binds.
         */
        List<Object> whereArgs = new ArrayList<>(whereValues);
        /**
         * -1 until size() has run its count query. The count is then cached for the life of the
         * collection.
         */
        int resultSize = -1;

        public int size() {

            if (resultSize == -1) {
                // For tables "person" and where text " where age=30", this asks the database only
                // for the count, not for the rows.
                String stmtsql = "select count(*) from " + delegatedResultSet.getSelectTables() + " " + whereClause;
                try (ResultSet rset = executeQuery(stmtsql, whereArgs)) {
                    rset.next();
                    resultSize = rset.getInt(1);
                    // Capped by the first clause so that it matches what the iterator returns,
                    // e.g. 500 matches with firstSize 10 give 10.
                    if (firstSize != -1) {
                        resultSize = Math.min(resultSize, firstSize);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures become an Error, which a catch of Exception does not catch.
                    throw new Error(e.getMessage());
                }
            }
            return resultSize;
        }

        public Iterator<T> iterator() {
            // Each iterator runs its own select and holds its own result set.
            return new RdbStmtIterator(whereClause);
        }

        public boolean contains(Object o) {
            return false;

        }
    }

//////////////////////////////////////////////////////////
/// Iterator that reads one row ahead so hasNext() needs no driver support
//////////////////////////////////////////////////////////
    class RdbStmtIterator implements Iterator<T>, AutoCloseable {

        /**
         * Positioned on the row that the next call to next() will return; null once closed.
         */
        ResultSet rset = null;
        /**
         * Set when the read-ahead finds no row, on close and on error. hasNext() reads only this
         * flag.
         */
        boolean noMoreData = false;

        /**
         * Runs the query and reads the first row at once. An empty result closes the statement
         * right away, so an iterator over no rows holds nothing open.
         */
        RdbStmtIterator() {
            // iterCounter drops only in finalize, and iterResultSetCounter only in close.
            iterCounter++;
            iterResultSetCounter++;
            try {
                rset = executeQuery(buildQuery(), whereValues);
                if (rset.next() == false) {
                    close();
                    noMoreData = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                closeQuietly(this);
                throw new RuntimeException(e.getMessage());
            }
        }

        /**
         * Follows the same steps as the constructor above.
         */
        RdbStmtIterator(String whereClause) {
            iterCounter++;
            iterResultSetCounter++;
            try {
                rset = executeQuery(buildQuery(), whereValues);
                if (rset.next() == false) {
                    close();
                    noMoreData = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                closeQuietly(this);
                throw new RuntimeException(e.getMessage());
            }
        }

        /**
         * Answers from the read-ahead state, so the driver is not called.
         */
        public boolean hasNext() {
            if (noMoreData) {
                return false;
            }
            return true;
        }

        /**
         * Builds the object from the current row and then advances. If that step finds no row, the
         * iterator closes before it returns the last object, e.g. a one-row result closes during
         * the first next().
         */
        public T next() {
            try {
                if (noMoreData) {
                    throw new NoSuchElementException("After last state in select");
                }
                T nextRow = buildObjectFromRow(rset);
                if (rset.next() == false) {
                    close();
                    noMoreData = true;
                }
                return nextRow;
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(this);
                throw new RuntimeException(e.getMessage());
            }

        }

        public void remove() {
            throw new UnsupportedOperationException("remove not supported by StateIterator");
        }

        // public, so that a caller who stops before the last row can close the iterator through AutoCloseable
        public void close() throws SQLException {
            // Setting the flag first makes hasNext() return false even if one of the close calls
            // below throws.
            noMoreData = true;
            if (rset != null) {
                // The null check makes a second close() a no-op, so the counter goes down once per
                // result set.
                iterResultSetCounter--;
                // The statement is fetched while the result set is still open. JDBC's getStatement
                // throws on a closed result set.
                Statement stmt = rset.getStatement();
                if (stmt != null) {
                    stmt.close();
                }
                rset.close();
                rset = null;
            }
        }

        /**
         * Runs when the garbage collector reclaims an iterator. It closes an iterator that was
         * left open and drops any error, since nothing up the stack could handle it.
         */
        protected void finalize() {
            iterCounter--;
            if (noMoreData == false) {
                try {
                    close();
                } catch (Exception e) {
                }
                noMoreData = true;
            }
        }
    }

//////////////////////////////////////////////////////////
/// Iterator relying on the driver's isBeforeFirst(), isLast() and isAfterLast()
//////////////////////////////////////////////////////////
    class XRdbStmtIterator implements Iterator<T>, AutoCloseable {

        /**
         * Starts before the first row, and each next() moves the cursor forward before reading.
         */
        ResultSet rset = null;
        boolean noMoreData = false;

        /**
         * isBeforeFirst is false for an empty result, so the iterator closes at once.
         */
        XRdbStmtIterator() {
            iterCounter++;
            iterResultSetCounter++;
            try {
                rset = executeQuery(buildQuery(), whereValues);
                if (rset.isBeforeFirst() == false) {
                    close();
                    noMoreData = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                closeQuietly(this);
                throw new RuntimeException(e.getMessage());
            }
        }

        XRdbStmtIterator(String whereClause) {
            iterCounter++;
            iterResultSetCounter++;
            try {
                rset = executeQuery(buildQuery(), whereValues);
                if (rset.isBeforeFirst() == false) {
                    close();
                    noMoreData = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                closeQuietly(this);
                throw new RuntimeException(e.getMessage());
            }
        }

        /**
         * Reads the cursor position. On the last row or past it, this closes the iterator and
         * returns false, e.g. for two rows the calls go true, next, true, next, false.
         */
        public boolean hasNext() {
            try {
                if (noMoreData) {
                    return false;
                }
                if (rset.isLast()) {
                    close();
                    noMoreData = true;
                } else if (rset.isAfterLast()) {
                    close();
                    noMoreData = true;
                }
                if (noMoreData == false) {
                    return true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
            return false;
        }

        /**
         * Advances and then builds the object, the reverse of RdbStmtIterator's read-ahead order.
         */
        public T next() {
            try {
                if (noMoreData) {
                    throw new NoSuchElementException("After last state in select");
                }
                if (rset.isAfterLast()) {
                    close();
                    noMoreData = true;
                    throw new NoSuchElementException("After last state in select");
                } else {
                    rset.next();
                }
                return buildObjectFromRow(rset);
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(this);
                throw new RuntimeException(e.getMessage());
            }

        }

        public void remove() {
            throw new UnsupportedOperationException("remove not supported by StateIterator");
        }

        // public, so that a caller who stops before the last row can close the iterator through AutoCloseable
        public void close() throws SQLException {
            // Here the result set closes before its statement, the reverse of
            // RdbStmtIterator.close.
            noMoreData = true;
            if (rset != null) {
                iterResultSetCounter--;
                Statement stmt = rset.getStatement();
                rset.close();
                if (stmt != null) {
                    stmt.close();
                }
                rset = null;
            }
        }

        /**
         * Same cleanup as RdbStmtIterator.finalize.
         */
        protected void finalize() {
            iterCounter--;
            if (noMoreData == false) {
                try {
                    close();
                } catch (Exception e) {
                }
                noMoreData = true;
            }
        }
    }
    /**
     * Shared by every statement and both iterator classes: iterators created minus iterators
     * finalized, and result sets opened minus result sets closed.
     */
    static int iterCounter = 0;
    static int iterResultSetCounter = 0;

    /**
     * A line such as " counter : 3 resultset : 1" means three iterators have not been finalized
     * and one still holds a result set.
     */
    public static void printStats() {
        System.out.println(" counter : " + iterCounter + " resultset : " + iterResultSetCounter);
    }
}
