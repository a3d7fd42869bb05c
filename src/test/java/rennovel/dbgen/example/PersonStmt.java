package rennovel.dbgen.example;

import rennovel.dbgen.rdb.RdbStmtBase;

// The caller's statement class for the table PERSON, as a generator writes it.
public class PersonStmt extends RdbStmtBase<PersonRow> {

    public PersonStmt(PersonFactory newFactory) {
        setFactory(newFactory);
    }
}
