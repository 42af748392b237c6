/*
 * Maps file names to files in the app's private files directory through the Android Context, so
 * stores such as ContactInfoStore can read and write files behind the IFileSystem interface.
 */
package to.talk.jalebi.store;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import to.talk.jalebi.contracts.store.IFileSystem;

public class FileSystem implements IFileSystem {
    private Context mContext;

    public FileSystem(Context context){
        mContext = context;
    }

    @Override
    public FileOutputStream openFileOutput(String name) throws FileNotFoundException {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        return mContext.openFileOutput(name, Context.MODE_PRIVATE);
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return mContext.openFileInput(name);
    }

    @Override
    public File getFile(String name) {
        return new File(mContext.getFilesDir(), name);
    }
}
