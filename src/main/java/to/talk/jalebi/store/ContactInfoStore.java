/*
 * Persists contact details in two places. Name and number go into the "contacts" table through
 * IDatabase, keyed by account and contact, while avatars go to files named after the relationship
 * id through IFileSystem. saveContactInfo writes the row and, when present, the avatar; getAvatar
 * and deleteContactInfo work only on the avatar file, and isInfoAvailable checks only the table.
 * Every public method synchronizes on the instance, so file reads and writes from different
 * threads do not interleave.
 */
package to.talk.jalebi.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.ContactInfo;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.store.IContactInfoStore;
import to.talk.jalebi.contracts.store.ICursor;
import to.talk.jalebi.contracts.store.IDatabase;
import to.talk.jalebi.contracts.store.IFileSystem;
import to.talk.jalebi.utils.Utils;

public class ContactInfoStore implements IContactInfoStore {
    private final static String LOGTAG = "TalkTo_ContactInfoStore";
    private static final int JPEG_QUALITY = 100;
    static final String TABLE_NAME = "contacts";
    private IFileSystem mFileSystem;
    private IDatabase mDatabase;

    public ContactInfoStore(IFileSystem fileSystem, IDatabase database) {
        mFileSystem = fileSystem;
        mDatabase = database;
    }

    public enum Column {
        ACCOUNT, CONTACT, SERVICE_TYPE, NAME, NUMBER
    }

    public static String getCreateTableString() {
        // The composite primary key (ACCOUNT, CONTACT) allows one row per account and contact,
        // which is what lets saveContactInfo's replace overwrite an existing row rather than add a
        // second one.
        String table_format = "create table %s (%s text not null, %s text not null, %s text not null, %s text, %s text, primary key (%s, %s))";
        return String.format(table_format, TABLE_NAME, Column.ACCOUNT, Column.CONTACT, Column.SERVICE_TYPE,
                Column.NAME, Column.NUMBER, Column.ACCOUNT, Column.CONTACT);
    }

    @Override
    public synchronized Bitmap getAvatar(String id) {
        // id must be the same string saveContactInfo uses, RelationshipId.toString(), for the file
        // names to match.
        String avatarPath = convertToFilename(id);
        File file = mFileSystem.getFile(avatarPath);
        if (file.exists()) {
            long length = file.length();
            // The whole file is read into one buffer sized from its length; a missing file, an
            // IOException or undecodable bytes all end in a null return.
            byte[] bytes = new byte[(int) length];
            try (FileInputStream fis = mFileSystem.openFileInput(avatarPath)) {
                fis.read(bytes);

                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                Utils.logE(LOGTAG, e);
            }
        }
        return null;
    }

    @Override
    public synchronized void deleteContactInfo(String id) {
        String avatarPath = convertToFilename(id);
        // Only the avatar file is removed; this method does not touch the table row.
        mFileSystem.getFile(avatarPath).delete();
    }

    @Override
    public synchronized void saveContactInfo(ContactInfo contactInfo) {
        Map<String, String> contentValues = new HashMap<String, String>();
        RelationshipId id = contactInfo.getId();
        contentValues.put(Column.ACCOUNT.toString(), id.getMe());
        contentValues.put(Column.CONTACT.toString(), id.getYou());
        contentValues.put(Column.SERVICE_TYPE.toString(), id.getChatServiceType().toString());
        contentValues.put(Column.NAME.toString(), contactInfo.getName());
        contentValues.put(Column.NUMBER.toString(), contactInfo.getNumber());

        mDatabase.replace(TABLE_NAME, contentValues);
        // A null avatar leaves any earlier avatar file for this id in place.
        if (contactInfo.getAvatar() != null) {
            saveAvatar(contactInfo.getAvatar(), contactInfo.getId().toString());
        }
    }

    @Override
    public synchronized boolean isInfoAvailable(String account, String contact) {
        String whereClause = Column.ACCOUNT + "=? and " + Column.CONTACT + "=?";
        String[] params = new String[]{account, contact};
        ICursor cursor = mDatabase.query(TABLE_NAME, null, whereClause, params, null, null, null);
        boolean hasRows = cursor.getCount() > 0;
        cursor.close();
        return hasRows;
    }

    private String convertToFilename(String id) {
        // Slashes are replaced so the id stays a single file name within the files directory, e.g.
        // "me/you" becomes "me#you".
        return id.replaceAll("/", "#");
    }

    private void saveAvatar(Bitmap bitmap, String id) {
        String avatarPath = convertToFilename(id);
        try (FileOutputStream fos = mFileSystem.openFileOutput(avatarPath)) {
            // Re-encodes as JPEG at quality 100, so getAvatar later decodes JPEG whatever format
            // the avatar first had.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
            fos.flush();
        } catch (IOException e) {
            Utils.logE(LOGTAG, e);
        }
    }

}
