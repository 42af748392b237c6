/*
 * Contract for opening named files for reading or writing, and for getting a File handle by name;
 * opening throws FileNotFoundException.
 */
package to.talk.jalebi.contracts.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public interface IFileSystem {

	FileOutputStream openFileOutput(String name) throws FileNotFoundException;

	FileInputStream openFileInput(String name) throws FileNotFoundException;

	File getFile(String name);

}
