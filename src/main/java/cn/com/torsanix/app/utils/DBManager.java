package cn.com.torsanix.app.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * 省市区数据库: table place(Id, Name, ParentId, Deep), filled from assets/place.csv when the
 * database is first created. Deep 0 is the one top row (Id 0), 1 the provinces (ParentId 0),
 * 2 their cities, 3 the cities' districts.
 */
public class DBManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "place.db";
    private static final int DB_VERSION = 1;
    private static final String DATA_FILE = "place.csv";

    private final Context context;

    public DBManager(Context context) {
        // The application context is kept, so the helper does not hold an activity alive.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.context = context.getApplicationContext();
    }

    /** The opened database; the caller closes it. */
    public SQLiteDatabase getDatabase() {
        return getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE place (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL, "
                + "ParentId INTEGER NOT NULL, Deep INTEGER NOT NULL)");
        SQLiteStatement insert = db.compileStatement(
                "INSERT INTO place (Id, Name, ParentId, Deep) VALUES (?, ?, ?, ?)");
        // Lines "Id,Name,ParentId,Deep" after a header line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(DATA_FILE), StandardCharsets.UTF_8))) {
            // The header line is skipped. An empty file leaves the table empty.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Fields are split on every comma, so a name must hold none. A short line or a
                // non-numeric field throws, and the table is not created.
                String[] fields = line.split(",");
                insert.bindLong(1, Long.parseLong(fields[0].trim()));
                insert.bindString(2, fields[1].trim());
                insert.bindLong(3, Long.parseLong(fields[2].trim()));
                insert.bindLong(4, Long.parseLong(fields[3].trim()));
                // Id is the primary key, so a repeated Id throws and aborts the creation.
                insert.executeInsert();
            }
        } catch (IOException e) {
            // Creation runs in a transaction: failing here leaves no half-filled table behind.
            throw new SQLException("读取 " + DATA_FILE + " 失败", e);
        } finally {
            // The statement is closed on every path, including a thrown parse error.
            insert.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no rows. The table is rebuilt entirely from the asset.
        db.execSQL("DROP TABLE IF EXISTS place");
        onCreate(db);
    }
}
