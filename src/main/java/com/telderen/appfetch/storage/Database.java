/*
 * ORMLite open helper for the file appfetch.db. When the file is first created it makes the
 * Category table and then the App table. A version change does nothing, because only version 1
 * exists.
 */
package com.telderen.appfetch.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.dataModels.Category;

import java.sql.SQLException;

/**
 * The app's database, handed out by OpenHelperManager.getHelper(context, Database.class).
 */
public class Database extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "appfetch.db";
    /**
     * Raising this number makes the open helper call onUpgrade on an existing file; tables are
     * only ever created in onCreate, for a new file.
     */
    private static final int DATABASE_VERSION = 1;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // onCreate cannot declare SQLException, so a failure is wrapped in a RuntimeException
            // and reaches whoever first opened the database, rather than passing silently.
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, App.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // There is only version 1, so there is nothing to upgrade yet.
    }
}
