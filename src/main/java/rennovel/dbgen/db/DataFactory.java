/*
 * Empty generic interface tying a factory to its row type T; no methods.
 */
package rennovel.dbgen.db;

public interface DataFactory<T> {
}
