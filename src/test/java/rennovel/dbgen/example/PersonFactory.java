package rennovel.dbgen.example;

import rennovel.dbgen.rdb.RdbConnection;
import rennovel.dbgen.rdb.RdbFactoryBase;

// The caller's factory class for the table PERSON, as a generator writes it.
public class PersonFactory extends RdbFactoryBase<PersonRow> {

    public PersonFactory(RdbConnection newConnection) {
        super(newConnection);
    }

    protected PersonRow createRow() {
        return new PersonRow();
    }

    public PersonStmt newStmt() {
        return new PersonStmt(this);
    }
}
