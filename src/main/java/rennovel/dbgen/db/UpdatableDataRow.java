/*
 * Row interface that adds no members of its own to DataRow.
 */
package rennovel.dbgen.db;

public interface UpdatableDataRow extends DataRow {
}
