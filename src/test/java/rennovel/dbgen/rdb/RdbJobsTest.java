/*
 * JUnit tests that run the library's jobs against a fresh embedded Firebird database for each
 * test: setUp recreates the file and the four PERSON rows through Example, and tearDown closes the
 * connection. Helpers collect ids from a statement, optionally ordered by ID so that lists compare
 * exactly. Others list a row's values, or read and write a column with plain JDBC to see or change
 * the database behind the library's back. Tests cover where and order by forms, the first clause,
 * insert, changed-field update, delete by original key, rollback, change counts, result set
 * counting and DataException cases.
 */
package rennovel.dbgen.rdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rennovel.dbgen.db.DataException;
import rennovel.dbgen.example.Example;
import rennovel.dbgen.example.PersonFactory;
import rennovel.dbgen.example.PersonRow;
import rennovel.dbgen.example.PersonStmt;

class RdbJobsTest {

    RdbConnection conn;
    PersonFactory factory;

    @BeforeEach
    void setUp() throws Exception {
        // Same file each time; forced creation wipes the previous test's changes.
        conn = Example.openDatabase("target/test.fdb");
        factory = Example.makeTable(conn);
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.getJdbcConnection().close();
    }

    /**
     * The consumer adds clauses to a fresh statement; ids come back in the order the query yields
     * them.
     */
    List<Integer> ids(Consumer<PersonStmt> where) {
        PersonStmt stmt = factory.newStmt();
        where.accept(stmt);
        return ids(stmt);
    }

    List<Integer> ids(PersonStmt stmt) {
        List<Integer> result = new ArrayList<>();
        for (PersonRow row : stmt.execute()) {
            // The cast holds because ID is an integer column, which reads back as Integer.
            result.add((Integer) row.getFieldValue(PersonRow.ID));
        }
        return result;
    }

    List<Integer> ordered(Consumer<PersonStmt> where) {
        return ids(stmt -> {
            where.accept(stmt);
            // Added after the caller's clauses, so multi-row results compare as fixed lists.
            stmt.addOrderBy(PersonRow.ID);
        });
    }

    List<Object> values(PersonRow row) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < row.getNumFields(); i++) {
            result.add(row.getFieldValue(i));
        }
        return result;
    }

    // a column's value in the database, read past the library
    Object stored(String sColumn, int iId) throws Exception {
        // The column name is joined into the SQL text, so callers pass only PERSON's own column
        // names.
        PreparedStatement stmt = conn.getJdbcConnection().prepareStatement("select " + sColumn + " from PERSON where ID = ?");
        stmt.setInt(1, iId);
        ResultSet rset = stmt.executeQuery();
        // null when no row has the id, e.g. after a delete.
        Object value = rset.next() ? rset.getObject(1) : null;
        stmt.close();
        return value;
    }

    void storeDirectly(String sColumn, Object value, int iId) throws Exception {
        PreparedStatement stmt = conn.getJdbcConnection().prepareStatement("update PERSON set " + sColumn + " = ? where ID = ?");
        stmt.setObject(1, value);
        stmt.setInt(2, iId);
        stmt.executeUpdate();
        stmt.close();
    }

    @Test
    void queryBuildsRowsFilteredAndOrdered() {
        PersonStmt stmt = factory.newStmt();
        stmt.addWhere(PersonRow.ACTIVE, true);
        stmt.addOrderBy(PersonRow.AGE, 1);
        Iterator<PersonRow> it = stmt.execute().iterator();
        PersonRow row = it.next();
        // Active rows with direction 1 come as age 30 then 25, so 1 means descending; all seven
        // fields return with their Java types, including the long 5000000000 and the millisecond
        // timestamp.
        assertEquals(Arrays.asList(1, "O'Brien", 30, 5000000000L, 2.5, true, Timestamp.valueOf("2020-01-02 03:04:05.678")),
                values(row));
        assertEquals(3, it.next().getFieldValue(PersonRow.ID));
        assertFalse(it.hasNext());
    }

    @Test
    void whereAndOrderByForms() {
        Timestamp born = Timestamp.valueOf("2020-01-02 03:04:05.678");
        // Matching a name that holds a quote.
        assertEquals(List.of(1), ids(s -> s.addWhere(PersonRow.NAME, "O'Brien")));
        assertEquals(List.of(2), ids(s -> s.addWhere(PersonRow.NAME, "S%", "like")));
        // A string value with an operator: ages 40 and 35 exceed "30", giving ids 2 and 4.
        assertEquals(List.of(2, 4), ordered(s -> s.addWhere(PersonRow.AGE, "30", ">")));
        assertEquals(List.of(1), ids(s -> s.addWhere(PersonRow.BORN, "2020-01-02 03:04:05.678", "=")));
        assertEquals(List.of(2), ids(s -> s.addWhereWithUnquotedValue(PersonRow.AGE, "40", "=")));
        assertEquals(List.of(3), ids(s -> s.addWhere(PersonRow.AGE, 25)));
        assertEquals(List.of(1, 3), ordered(s -> s.addWhere(PersonRow.AGE, 30, "<=")));
        // The float 2.5 equals the double 2.5, since 2.5 is exact in binary.
        assertEquals(List.of(1), ids(s -> s.addWhere(PersonRow.SCORE, 2.5f)));
        // Scores 3.75 and 4.5 exceed 3.0.
        assertEquals(List.of(2, 4), ordered(s -> s.addWhere(PersonRow.SCORE, 3.0, ">")));
        assertEquals(List.of(2, 4), ordered(s -> s.addWhere(PersonRow.ACTIVE, false)));
        assertEquals(List.of(1), ids(s -> s.addWhere(PersonRow.BORN, born)));
        assertEquals(List.of(2, 4), ordered(s -> s.addWhere(PersonRow.BORN, born, ">")));
        assertEquals(List.of(1, 3), ordered(s -> s.addWhere("ACTIVE", true)));
        assertEquals(List.of(1), ids(s -> s.addWhere("BORN", born)));
        // Two where calls combine with and: inactive ids 2, 4 and age 35 leave only 4.
        assertEquals(List.of(4), ids(s -> {
            s.addWhere(PersonRow.ACTIVE, false);
            s.addWhere(PersonRow.AGE, 35);
        }));
        PersonStmt stmt = factory.newStmt();
        // Added before the flag is set, so it stays unquoted while the later clause is quoted; the
        // flag is read as each clause is added, not at build time.
        stmt.addWhere(PersonRow.BIG, 9000000000L);
        conn.setDBHandlesLongAsString(true);
        stmt.addWhere(PersonRow.BIG, 100L, ">");
        assertTrue(stmt.buildQuery().endsWith(" where BIG=9000000000 and BIG > '100'"));
        assertEquals(List.of(3), ids(stmt));
        // Ascending by name: Brown 4, Jones 3, O'Brien 1, Smith 2.
        assertEquals(List.of(4, 3, 1, 2), ids(s -> s.addOrderBy(PersonRow.NAME)));
        // Direction 0 sorts ascending by age: 25, 30, 35, 40.
        assertEquals(List.of(3, 1, 4, 2), ids(s -> s.addOrderBy(PersonRow.AGE, 0)));
    }

    @Test
    void countUsesTheWhereClause() {
        PersonStmt stmt = factory.newStmt();
        stmt.addWhere(PersonRow.SCORE, 2.0, ">");
        // Scores 2.5, 3.75 and 4.5 exceed 2.0; 1.25 does not.
        assertEquals(3, stmt.execute().size());
    }

    @Test
    void firstClauseLimitsRows() {
        // With ORDER BY ID the limit keeps 1 and 2, so it applies after sorting.
        assertEquals(List.of(1, 2), ordered(s -> s.addFirstClause(2)));
        PersonStmt stmt = factory.newStmt();
        stmt.addFirstClause(2);
        assertEquals(2, stmt.execute().size());
    }

    @Test
    void saveInsertsNewRow() {
        Object[] values = {5, "Green", 50, 3L, 0.5, true, Timestamp.valueOf("2018-03-04 05:06:07.089")};
        PersonRow row = Example.newPerson(factory, values);
        row.save();
        assertEquals(Arrays.asList(values), values(Example.readPerson(factory, 5)));
        // After the insert the row counts as unchanged.
        assertFalse(row.hasObjectChanged());
    }

    @Test
    void saveUpdatesOnlyChangedFields() throws Exception {
        PersonRow row = Example.readPerson(factory, 2);
        // Changed behind the row's back; save writes only the changed AGE, so Smyth survives.
        storeDirectly("NAME", "Smyth", 2);
        row.setFieldValue(PersonRow.AGE, 41);
        row.save();
        assertEquals(41, stored("AGE", 2));
        assertEquals("Smyth", stored("NAME", 2));
        // Row 3 untouched shows the update hit only id 2.
        assertEquals(25, stored("AGE", 3));

        // No field changed since the last save, so the second save writes nothing and 99 stays.
        storeDirectly("AGE", 99, 2);
        row.save();
        assertEquals(99, stored("AGE", 2));
    }

    @Test
    void deleteRemovesReadRowOnly() {
        Example.readPerson(factory, 4).delete();
        assertEquals(List.of(1, 2, 3), ordered(s -> { }));

        // A factory row with ID 1 that was never read deletes nothing, so the three remaining rows
        // stay.
        PersonRow row = factory.newRow();
        row.setFieldValue(PersonRow.ID, 1);
        row.delete();
        assertEquals(3, factory.newStmt().execute().size());
    }

    @Test
    void updateAndDeleteFindRowByOriginalKey() throws Exception {
        PersonRow row = Example.readPerson(factory, 2);
        // Saving a changed key updates the row found by the original key 2, moving Smith to 20.
        row.setFieldValue(PersonRow.ID, 20);
        row.save();
        assertEquals(List.of(1, 3, 4, 20), ordered(s -> { }));
        assertEquals("Smith", stored("NAME", 20));

        row = Example.readPerson(factory, 3);
        // Delete goes by the original key 3, not the new value 1, so row 1 stays.
        row.setFieldValue(PersonRow.ID, 1);
        row.delete();
        assertEquals(List.of(1, 4, 20), ordered(s -> { }));
    }

    @Test
    void rollbackRestoresReadValues() {
        PersonRow row = Example.readPerson(factory, 1);
        row.setFieldValue(PersonRow.NAME, "Nobody");
        row.setFieldValue(PersonRow.AGE, 1);
        row.rollback();
        assertEquals("O'Brien", row.getFieldValue(PersonRow.NAME));
        assertEquals(30, row.getFieldValue(PersonRow.AGE));
        assertFalse(row.hasObjectChanged());
    }

    @Test
    void changeTracking() {
        PersonRow row = factory.newRow();
        // A new row counts all seven fields as changed.
        assertTrue(row.hasObjectChanged());
        assertEquals(7, row.getNumOfChangedFields());

        row = Example.readPerson(factory, 3);
        assertFalse(row.hasObjectChanged());
        assertEquals(0, row.getNumOfChangedFields());
        row.setFieldValue(PersonRow.SCORE, 9.0);
        assertTrue(row.hasObjectChanged());
        assertEquals(1, row.getNumOfChangedFields());
    }

    @Test
    void printStatsCountsOpenResultSets() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            // The counters are static and shared across tests, so only the difference from the
            // starting value is checked.
            int iOpen = RdbStmtBase.iterResultSetCounter;
            Iterator<PersonRow> it = factory.newStmt().execute().iterator();
            RdbStmtBase.printStats();
            while (it.hasNext()) {
                it.next();
            }
            RdbStmtBase.printStats();
            // While the iterator is open the count is one higher, and it drops back once the rows
            // are used up.
            assertEquals(" counter : " + RdbStmtBase.iterCounter + " resultset : " + (iOpen + 1) + System.lineSeparator()
                    + " counter : " + RdbStmtBase.iterCounter + " resultset : " + iOpen + System.lineSeparator(), buffer.toString());
            it = factory.newStmt().execute().iterator();
            it.next();
            ((AutoCloseable) it).close();
            assertFalse(it.hasNext());
            assertEquals(iOpen, RdbStmtBase.iterResultSetCounter);
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void errorsThrowDataException() {
        // A bare string value for an int field throws, unlike the form with an operator.
        assertThrows(DataException.class, () -> factory.newStmt().addWhere(PersonRow.AGE, "30"));

        PersonRow row = factory.newRow();
        row.setFieldValue(PersonRow.ID, 1);
        // Inserting a second row with ID 1 fails as a DataException, and the row stays marked new.
        assertThrows(DataException.class, row::save);
        assertTrue(row.isNewData());
    }
}
