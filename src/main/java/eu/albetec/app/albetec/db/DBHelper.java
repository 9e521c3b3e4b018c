/*
 * Manages the SQLite database that holds devices and their commands; commands link to a device
 * through device_id. saveDevice inserts or updates a device and rewrites its whole command set.
 * getDeviceById loads a device together with its commands, ordered by order_number. The methods
 * that return a Cursor leave it open, so the caller must close it.
 */
package eu.albetec.app.albetec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when the
     * stored version is lower than this value.
     */
    private static int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "albetec.db";

    public static final String DB_TABLE_DEVICES = "devices";
    public static final String DB_TABLE_COMMANDS = "commands";

    private static final String TAG = "DBHelper";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate(SQLiteDatabase db)");

        String sql = "CREATE TABLE " + DB_TABLE_DEVICES
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " name varchar(30), "
                + " model varchar(30), "
                + " phone varchar(30), "
                + " pin varchar(10) "
                + ");";
        db.execSQL(sql);

        // The commands table has no column for Command.command, so that string is never persisted
        // or read back.
        sql = "CREATE TABLE " + DB_TABLE_COMMANDS
                + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " device_id INTEGER,"
                + " order_number INTEGER, "
                + " label varchar(30), "
                + " message varchar(30), "
                + " enabled INTEGER, "
                + " FOREIGN KEY(device_id) REFERENCES " + DB_TABLE_DEVICES + "(_id)"
                + ");";
        // deleteDevice removes a device's commands itself before removing the device row, rather
        // than relying on this foreign key.
        db.execSQL(sql);
    }

    /**
     * Only version 1 of the database is known; any other old version is rejected.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != 1) { // prima versione. _id INTEGER PRIMARY KEY AUTOINCREMENT
            throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * The result includes _id, and the cursor stays open for the caller to iterate and close.
     */
    public Cursor getDevices() {
        SQLiteDatabase db = this.getReadableDatabase();

        return db.rawQuery("select _id, name, model, phone, pin from "+DB_TABLE_DEVICES, null );
    }

    public Device getDeviceById(long deviceId) {
        Device device = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery("SELECT _id, name, model, phone, pin FROM "+DBHelper.DB_TABLE_DEVICES+" WHERE _id = ?",
                new String[]{deviceId + ""});
        // When no row matches, moveToFirst is false, so device stays null, no commands are queried
        // and null is returned.
        if (cursor != null && cursor.moveToFirst()) {
            device = new Device();
            device._id = cursor.getLong(cursor.getColumnIndex("_id"));
            device.name = cursor.getString(cursor.getColumnIndex("name"));
            device.model = cursor.getString(cursor.getColumnIndex("model"));
            device.phone = cursor.getString(cursor.getColumnIndex("phone"));
            device.pin = cursor.getString(cursor.getColumnIndex("pin"));
            cursor.close();
        }

        if (device!=null) {
            // Ordering by order_number puts the lowest order in commands[0]. With three stored
            // rows, indices 0 to 2 are filled and 3 to 9 stay null.
            cursor = db.rawQuery("SELECT _id, device_id, order_number, label, message, enabled FROM " + DBHelper.DB_TABLE_COMMANDS
                    + " WHERE device_id = ? order by order_number", new String[]{device._id + ""});
            if (cursor != null && cursor.moveToFirst()) {
                int i = 0;
                do {
                    // The four-argument constructor is used because no command string is stored.
                    // Only an enabled value of exactly 1 maps to true.
                    device.commands[i++] = new Command(
                            cursor.getInt(cursor.getColumnIndex("order_number")),
                            cursor.getString(cursor.getColumnIndex("label")),
                            cursor.getString(cursor.getColumnIndex("message")),
                            cursor.getInt(cursor.getColumnIndex("enabled")) == 1 ? true : false);
                } while (cursor.moveToNext());
                cursor.close();
            }
            // The logged length is the array's fixed capacity of 10, not the number of rows
            // loaded.
            Log.d(TAG, "getDeviceById device.commands.length:"+device.commands.length);
        }

        return device;
    }

    /**
     * Returns only rows with enabled = 1, matching the 1/0 encoding that saveDevice writes. The
     * caller must close the cursor.
     */
    public Cursor getActiveCommandsByDeviceId(long deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, device_id, order_number, label, message, enabled FROM " + DBHelper.DB_TABLE_COMMANDS
                + " WHERE device_id = ? And enabled = 1 order by order_number", new String[]{deviceId + ""});

        return cursor;
    }

    /**
     * Performs the same device lookup as getDeviceById, but leaves all ten command slots null.
     */
    public Device getDeviceByIdWithoutCommands(long deviceId) {
        Device device = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery("SELECT _id, name, model, phone, pin FROM "+DBHelper.DB_TABLE_DEVICES+" WHERE _id = ?",
                new String[]{deviceId + ""});
        if (cursor != null && cursor.moveToFirst()) {
            device = new Device();
            device._id = cursor.getLong(cursor.getColumnIndex("_id"));
            device.name = cursor.getString(cursor.getColumnIndex("name"));
            device.model = cursor.getString(cursor.getColumnIndex("model"));
            device.phone = cursor.getString(cursor.getColumnIndex("phone"));
            device.pin = cursor.getString(cursor.getColumnIndex("pin"));
            cursor.close();
        }

        return device;
    }

    /**
     * A negative devId creates a new device; any other value updates that row. Each entry of
     * commands must be non-null because its fields are read directly.
     */
    public long saveDevice(long devId, String name, String model, String pin, String phone, Command[] commands) {
        long id = devId;

        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("model", model);
        contentValues.put("pin", pin);
        contentValues.put("phone", phone);

        // For example, devId -1 inserts a row and returns its new rowid, such as 5 (or -1 if
        // insert fails). Passing devId 5 updates row 5 and returns 5.
        if (devId < 0) {
            id = db.insert(DB_TABLE_DEVICES, null, contentValues);
        } else {
            db.update(DB_TABLE_DEVICES, contentValues, "_id = ?", new String[]{id + ""});
            // Deleting every command before the loop re-inserts them replaces the set instead of
            // merging it, so commands left out of the array disappear.
            db.delete(DB_TABLE_COMMANDS, "device_id = ?", new String[]{id + ""});
        }

        for (int i = 0; i < commands.length; i++) {
            contentValues = new ContentValues();
            final Command command = commands[i];
            contentValues.put("device_id", id);
            contentValues.put("order_number", command.order);
            contentValues.put("label", command.label);
            contentValues.put("message", command.message);
            // Booleans are stored as 1 or 0.
            contentValues.put("enabled", command.isEnabled ? 1 : 0);
            db.insert(DB_TABLE_COMMANDS, null, contentValues);
        }

        return id;
    }

    /**
     * Commands go first so that no command row is left pointing at a deleted device. The method
     * returns true however many rows were removed.
     */
    public boolean deleteDevice(long devId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(DB_TABLE_COMMANDS, "device_id = ?", new String[]{devId + ""});
        db.delete(DB_TABLE_DEVICES, "_id = ?", new String[]{devId + ""});
        return true;
    }

}
