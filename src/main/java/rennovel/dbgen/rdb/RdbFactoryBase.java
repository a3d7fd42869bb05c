package rennovel.dbgen.rdb;

import rennovel.dbgen.db.DataFactory;

public abstract class RdbFactoryBase<T extends RdbRowBase> implements DataFactory<T> {

    RdbConnection rdbConnection;

    public RdbFactoryBase(RdbConnection newConnection) {
        rdbConnection = newConnection;
    }

    public RdbConnection getRdbConnection() {
        return rdbConnection;
    }

// Creates an empty row of the table; the generated factory supplies it.
    protected abstract T createRow();

// A new row of the table, handed this factory's connection
    public T newRow() {
        T row = createRow();
        row.rdbConnection = rdbConnection;
        return row;
    }
}
