/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package rennovel.dbgen.db;

public class DataException extends RuntimeException {

    public DataException(String sMessage) {
        super(sMessage);
    }
}
