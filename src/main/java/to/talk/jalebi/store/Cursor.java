/*
 * Adapts an Android database cursor to the ICursor interface by passing each call straight to the
 * wrapped cursor, so store code can depend on ICursor instead of Android types.
 */
package to.talk.jalebi.store;

import to.talk.jalebi.contracts.store.ICursor;

public class Cursor implements ICursor {
    private android.database.Cursor mCursor;

    public Cursor(android.database.Cursor cursor) {
        mCursor = cursor;
    }

    @Override
    public boolean moveToNext() {
        return mCursor.moveToNext();
    }

    @Override
    public String getString(int pos) {
        return mCursor.getString(pos);
    }


    @Override
    public void close() {
        mCursor.close();

    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    /**
     * The boolean result of the wrapped moveToFirst is not returned to the caller.
     */
    @Override
    public void moveToFirst() {
        mCursor.moveToFirst();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return mCursor.getColumnIndex(columnName);
    }

}
