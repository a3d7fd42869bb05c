/*
 * Empty interface for a data source connection; it declares no methods.
 */
package rennovel.dbgen.db;

public interface DataConnection {
}
