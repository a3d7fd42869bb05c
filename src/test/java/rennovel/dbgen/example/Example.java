/*
 * Builds a fresh embedded Firebird database file, creates and fills the PERSON table through plain
 * JDBC, then runs the library's row, factory and statement classes: filtered and ordered queries,
 * a row limit, insert, update, delete, rollback and change counts, printing each result. The
 * helpers openDatabase, makeTable, newPerson and readPerson also serve the JUnit tests, so
 * changing their data changes those tests' expectations. Calls must come in order: open the
 * database, make the table, then use the factory it returns.
 */
package rennovel.dbgen.example;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.firebirdsql.management.FBManager;

import rennovel.dbgen.rdb.RdbConnection;
import rennovel.dbgen.rdb.RdbStmtBase;

// Runs each job of the library once on an embedded Firebird database under target/.
public class Example {

// Creates the database file anew and connects to it
    public static RdbConnection openDatabase(String sFile) throws Exception {
        // A relative name resolves against the working directory, so "target/example.fdb" lands
        // under target when run from the project root.
        String sPath = new File(sFile).getAbsolutePath();
        FBManager manager = new FBManager("EMBEDDED");
        // Forced creation replaces an existing file, so each run starts empty and the create table
        // below finds no leftover PERSON.
        manager.setForceCreate(true);
        manager.start();
        manager.createDatabase(sPath, "SYSDBA", "");
        manager.stop();
        Properties props = new Properties();
        props.setProperty("user", "SYSDBA");
        props.setProperty("password", "");
        props.setProperty("charSet", "UTF-8");
        return new RdbConnection(DriverManager.getConnection("jdbc:firebird:embedded:" + sPath, props));
    }

// Makes the table PERSON with four rows
    public static PersonFactory makeTable(RdbConnection conn) throws SQLException {
        // Column order matches PersonRow's field indices, ID = 0 to BORN = 6, and only ID is a
        // primary key, as getFieldKeyType reports.
        conn.getJdbcConnection().createStatement().execute("create table PERSON (ID integer primary key, NAME varchar(40),"
                + " AGE integer, BIG bigint, SCORE double precision, ACTIVE boolean, BORN timestamp)");
        PreparedStatement stmt = conn.getJdbcConnection().prepareStatement("insert into PERSON values (?, ?, ?, ?, ?, ?, ?)");
        // These rows drive the expected results: O'Brien holds a quote, BIG values such as
        // 5000000000 exceed the int range, and ACTIVE splits ids 1, 3 from 2, 4.
        Object[][] rows = {
            {1, "O'Brien", 30, 5000000000L, 2.5, true, Timestamp.valueOf("2020-01-02 03:04:05.678")},
            {2, "Smith", 40, 7L, 3.75, false, Timestamp.valueOf("2021-06-07 08:09:10.111")},
            {3, "Jones", 25, 9000000000L, 1.25, true, Timestamp.valueOf("2019-12-31 23:59:59.999")},
            {4, "Brown", 35, 12L, 4.5, false, Timestamp.valueOf("2022-02-02 00:00:00.000")}};
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                // JDBC parameters are 1-based, so array slot i fills parameter i + 1.
                stmt.setObject(i + 1, row[i]);
            }
            stmt.executeUpdate();
        }
        stmt.close();
        return new PersonFactory(conn);
    }

// A new row from the factory, its fields set in column order
    public static PersonRow newPerson(PersonFactory factory, Object... values) {
        PersonRow row = factory.newRow();
        // Values go by field index; fewer than seven leave the rest null, and more than seven
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) {
            row.setFieldValue(i, values[i]);
        }
        return row;
    }

    public static PersonRow readPerson(PersonFactory factory, int iId) {
        PersonStmt stmt = factory.newStmt();
        stmt.addWhere(PersonRow.ID, iId);
        // Takes the first row only; with no row of that id, next() throws NoSuchElementException
        // by the Iterator contract.
        return stmt.execute().iterator().next();
    }

    public static void main(String[] args) throws Exception {
        RdbConnection conn = openDatabase("target/example.fdb");
        PersonFactory factory = makeTable(conn);

        PersonStmt stmt = factory.newStmt();
        // Ages 30, 40 and 35 pass; direction 1 sorts descending, giving Smith, O'Brien, Brown.
        stmt.addWhere(PersonRow.AGE, 30, ">=");
        stmt.addOrderBy(PersonRow.NAME, 1);
        System.out.println("1. query age >= 30 by name desc: " + stmt.execute());

        stmt = factory.newStmt();
        // Ids 1 and 3 are active, so the count is 2.
        stmt.addWhere(PersonRow.ACTIVE, true);
        System.out.println("2. count of active: " + stmt.execute().size());

        stmt = factory.newStmt();
        stmt.addFirstClause(2);
        // Ascending birth order is 3 (2019) then 1 (2020), so those two print.
        stmt.addOrderBy(PersonRow.BORN);
        System.out.println("3. first 2 by birth: " + stmt.execute());

        PersonRow row = newPerson(factory, 5, "Green", 50, 3L, 0.5, true, Timestamp.valueOf("2018-03-04 05:06:07.089"));
        row.save();
        System.out.println("4. inserted, read back: " + readPerson(factory, 5));

        row = readPerson(factory, 2);
        row.setFieldValue(PersonRow.AGE, 41);
        row.save();
        System.out.println("5. updated age, read back: " + readPerson(factory, 2));

        // Five rows after the insert, minus id 4, leaves 4.
        readPerson(factory, 4).delete();
        System.out.println("6. deleted 4, rows left: " + factory.newStmt().execute().size());

        row = readPerson(factory, 1);
        row.setFieldValue(PersonRow.NAME, "Nobody");
        row.rollback();
        System.out.println("7. changed name and rolled back: " + row);

        // A new row counts all seven fields as changed; the read row then shows 1 and true.
        System.out.print("8. changes: new row " + factory.newRow().getNumOfChangedFields());
        row.setFieldValue(PersonRow.SCORE, 9.0);
        System.out.println(", read row with one change " + row.getNumOfChangedFields() + " " + row.hasObjectChanged());

        System.out.print("9. statistics:");
        RdbStmtBase.printStats();
        conn.getJdbcConnection().close();
    }
}
