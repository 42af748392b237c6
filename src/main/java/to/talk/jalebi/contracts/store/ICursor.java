/*
 * Minimal row cursor: find columns by name, read strings, step through rows, close.
 */
package to.talk.jalebi.contracts.store;

public interface ICursor {

	int getColumnIndex(String columnName);

	String getString(int columnIndex);

	int getCount();

	boolean moveToNext();

	void moveToFirst();

	void close();
}
