/*
 * Empty generic interface for a statement over rows of type T; no methods.
 */
package rennovel.dbgen.db;

public interface DataStmtBase<T> {
}
