/*
 * Opens one SQLite database through OrmLite and creates the history table when the database file
 * is first made. getInst builds a single instance on the application context, and getDao creates
 * the history DAO on first use and reuses it after that. countOf and clearTable take any mapped
 * class and log SQL errors instead of throwing them.
 */
package rims.swocwl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import rims.swocwl.models.HistoryDao;

/**
 * The local database; it holds the send history.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "swocwl.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper sInst = null;

    private Dao<HistoryDao, Long> mDao = null;

    public static synchronized DatabaseHelper getInst(Context context) {
        if (sInst == null) {
            sInst = new DatabaseHelper(context.getApplicationContext());
        }
        return sInst;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // IfNotExists makes this harmless when the table is already there.
            TableUtils.createTableIfNotExists(connectionSource, HistoryDao.class);
        } catch (SQLException e) {
            // Wrapped because onCreate cannot throw SQLException; the failure surfaces when the
            // database is opened.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized so two threads can't both create the DAO.
     */
    public synchronized Dao<HistoryDao, Long> getDao() throws SQLException {
        if (mDao == null) {
            mDao = getDao(HistoryDao.class);
        }
        return mDao;
    }

    /**
     * @return the number of rows, or -1 when the table can't be read
     */
    public long countOf(Class<?> clazz) {
        try {
            return getDao(clazz).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void clearTable(Class<?> clazz) {
        try {
            // Deletes every row but keeps the table.
            TableUtils.clearTable(getConnectionSource(), clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
