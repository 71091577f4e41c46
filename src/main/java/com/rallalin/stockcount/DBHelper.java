package com.rallalin.stockcount;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rallalin.stockcount.database.category.CategoryServiceImpl;
import com.rallalin.stockcount.database.master_data.MasterDataServiceImpl;
import com.rallalin.stockcount.database.stock_detail.StockDetailServiceImpl;
import com.rallalin.stockcount.database.stock_header.StockHeaderServiceImpl;

public class DBHelper {
    private final DBOpenHelper dbOpenHelper;
    private static DBHelper instance;

    /**
     * Creates the shared instance on the first call; later calls return it and ignore their
     * context. Only the application context is kept, so the instance never holds on to the calling
     * activity.
     */
    public static DBHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new DBHelper(ctx);
        }
        return instance;
    }

    /**
     * The single writable connection, opened in the constructor and handed to every service below.
     */
    private SQLiteDatabase db;

    public MasterDataServiceImpl masterDataService;

    public StockHeaderServiceImpl stockHeaderService;

    public StockDetailServiceImpl stockDetailService;

    public CategoryServiceImpl categoryService;

    /**
     * The connection must be open before the services are built, because each one receives this.db
     * when it is constructed; built any earlier, they would all get null. The two setter calls
     * afterwards wire up the services that depend on one another.
     */
    private DBHelper(Context ctx) {
        dbOpenHelper = new DBOpenHelper(ctx.getApplicationContext());
        establishDb();
        masterDataService = new MasterDataServiceImpl(this.db);
        stockHeaderService = new StockHeaderServiceImpl(this.db);
        stockDetailService = new StockDetailServiceImpl(this.db);
        categoryService = new CategoryServiceImpl(this.db);
        stockDetailService.setCategoryService(categoryService);
        stockHeaderService.setStockDetailService(stockDetailService);
    }

    /**
     * The database file name; changing it would open a new, empty database instead of the existing
     * one.
     */
    private static final String DBNAME = "iReapCount";
    /**
     * SQLiteOpenHelper compares this with the version stored on disk, so raising it makes existing
     * installs run onUpgrade with the old and new numbers.
     */
    private static final int DBVERSION = 7;

    /**
     * Creates or upgrades the schema when the connection is first opened. The CREATE statements
     * below describe the full current schema, so a fresh install gets every column at once and
     * goes through onCreate rather than onUpgrade.
     */
    public class DBOpenHelper extends SQLiteOpenHelper {

        private static final String DB_CREATE_MASTER_DATA = "CREATE TABLE master_data (id INTEGER PRIMARY KEY AUTOINCREMENT, barcode TEXT NOT NULL, product TEXT,uom TEXT,price REAL NOT NULL DEFAULT 0)";

        /**
         * price and cost default to 0, so inserts that leave them out still satisfy NOT NULL.
         */
        private static final String DB_CREATE_COUNT_DETAIL = "CREATE TABLE stock_detail (id INTEGER PRIMARY KEY AUTOINCREMENT, count_id INTEGER NOT NULL, barcode TEXT NOT NULL, quantity REAL NOT NULL, product TEXT,uom TEXT,price REAL NOT NULL DEFAULT 0, cost REAL NOT NULL DEFAULT 0, category_id INTEGER )";

        private static final String DB_CREATE_COUNT_HEADER = "CREATE TABLE stock_header (id INTEGER PRIMARY KEY AUTOINCREMENT, docnum TEXT NOT NULL,date TEXT NOT NULL,inspector TEXT NOT NULL,location TEXT NOT NULL)";

        private static final String DB_CREATE_CATEGORY = "CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL )";

        public DBOpenHelper(Context context) {
            super(context, DBNAME, null, DBVERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failing statement is logged, and the statements after it are skipped.
            try {
                db.execSQL(DB_CREATE_COUNT_HEADER);
                db.execSQL(DB_CREATE_COUNT_DETAIL);
                db.execSQL(DB_CREATE_MASTER_DATA);
                db.execSQL(DB_CREATE_CATEGORY);
            } catch (SQLException e) {
                Log.e(DBHelper.class.getName(), "Failed executing create db query", e);
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each block runs once the target version reaches its number, and each change is
            // guarded by a check of the live schema, so a table that already has the column or
            // type is left alone. With DBVERSION at 7, every block runs on every upgrade.
            try {
                Log.d(getClass().getSimpleName(), "On UPGRADE, oldVersion: "+oldVersion+", newVersion: "+newVersion);
                if (newVersion >= 2) {
                    if (!isFieldExist(db, "master_data", "uom")) {
                        Log.d(getClass().getName(), "Creating field uom on master_data table");
                        db.execSQL("ALTER TABLE " + "master_data" + " ADD COLUMN " + "uom" + " TEXT");
                        Log.d(getClass().getName(), "Column created successfully");
                    }
                    if (!isFieldExist(db, "stock_detail", "uom")) {
                        Log.d(getClass().getName(), "Creating field uom on stock_detail table");
                        db.execSQL("ALTER TABLE " + "stock_detail" + " ADD COLUMN " + "uom" + " TEXT");
                        Log.d(getClass().getName(), "Column created successfully");
                    }
                }
                if (newVersion >= 3) {
                    if (!isFieldExist(db, "master_data", "price")) {
                        Log.d(getClass().getName(), "Creating field price on master_data table");
                        db.execSQL("ALTER TABLE " + "master_data" + " ADD COLUMN " + "price" + " REAL NOT NULL DEFAULT 0");
                        Log.d(getClass().getName(), "Column created successfully");
                    }
                    if (!isFieldExist(db, "stock_detail", "price")) {
                        Log.d(getClass().getName(), "Creating field price on stock_detail table");
                        db.execSQL("ALTER TABLE " + "stock_detail" + " ADD COLUMN " + "price" + " REAL NOT NULL DEFAULT 0");
                        Log.d(getClass().getName(), "Column created successfully");
                    }
                }
                if (newVersion >= 4) {
                    // Removes any leftover tmp table first, because the rename below fails if a
                    // table named tmp already exists.
                    db.execSQL("DROP TABLE IF EXISTS tmp");
                    // rebuild stock_detail when quantity is not stored as REAL
                    if (!isFieldCorrectType(db, "stock_detail", "quantity", "REAL")) {
                        // SQLite can't change a column's type in place, so the old table is
                        // renamed, the current stock_detail is created, and the seven old columns
                        // are copied across. cost and category_id take their defaults, 0 and null.
                        // For example, a quantity column declared INTEGER fails the REAL check and
                        // triggers this copy.
                        db.execSQL("Alter TABLE stock_detail RENAME to tmp");
                        db.execSQL(DB_CREATE_COUNT_DETAIL);
                        db.execSQL("INSERT INTO stock_detail(id, count_id, barcode, quantity, product, uom, price) SELECT id, count_id, barcode, quantity, product, uom, price FROM tmp");
                    }
                }
                if (newVersion >= 5) {
                    if (!isFieldExist(db, "stock_detail", "cost")) {
                        Log.d(getClass().getName(), "Creating field cost on stock_detail table");
                        db.execSQL("ALTER TABLE " + "stock_detail" + " ADD COLUMN " + "cost" + " REAL NOT NULL DEFAULT 0");
                        Log.d(getClass().getName(), "Column created successfully");
                    }
                }
                if (newVersion >= 6) {
                    if (!isFieldExist(db, "stock_detail", "category_id")) {
                        Log.d(getClass().getName(), "Creating field category_id on stock_detail table");
                        db.execSQL("ALTER TABLE " + "stock_detail" + " ADD COLUMN " + "category_id" + " INTEGER");
                        Log.d(getClass().getName(), "Column created successfully");
                    }
                    Log.d(getClass().getName(), "Check category table");
                    // sqlite_master lists every table, so a matching row means category already
                    // exists; CREATE runs only when the count is 0.
                    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='category'", null);
                    int count = cursor.getCount();
                    Log.d(getClass().getName(), count + " row(s) retrieved");
                    if (count > 0) {
                        // table category exists
                        Log.d(getClass().getName(), "category table exists, skip creation of category table");
                    } else {
                        // table category not found
                        Log.d(getClass().getName(), "category table not found, create it");
                        db.execSQL(DB_CREATE_CATEGORY);
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                Log.e(DBHelper.class.getName(), "Failed executing drop table sql command", e);
            }
        }

        /**
         * Checks whether the given table has a column with the given name.
         */
        public boolean isFieldExist(SQLiteDatabase db,String table,String field) {
            Cursor c = null;
            try {
                // table_info returns one row per column; an unknown table returns none, so the
                // loop never runs and the result is false.
                c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
                int rows = c.getCount();
                boolean flag = false;
                c.moveToFirst();
                for (int i = 0; i < rows; i++) {
                    Log.d(getClass().getName(), c.getString(c.getColumnIndex("name")));
                    // The column name must match exactly, including case; the method returns on
                    // the first match, and the finally block still closes the cursor.
                    if (field.equals(c.getString(c.getColumnIndex("name")))) {
                        return true;
                    }
                    c.moveToNext();
                }
                return flag;
            } finally {
                if (c != null) c.close();
            }
        }

        /**
         * Checks whether the given column of the table has the given declared type.
         */
        public boolean isFieldCorrectType(SQLiteDatabase db,String table,String field, String type) {
            Cursor c = null;
            try {
                c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
                int rows = c.getCount();
                boolean flag = false;
                c.moveToFirst();
                for (int i = 0; i < rows; i++) {
                    Log.d(getClass().getName(), c.getString(c.getColumnIndex("type")));
                    String columnName = c.getString(c.getColumnIndex("name"));
                    String columnType = c.getString(c.getColumnIndex("type"));
                    // The declared type text is compared case-sensitively, exactly as written in
                    // CREATE or ALTER, so a column declared real or INTEGER gives false. A missing
                    // column also gives false, so callers can't tell the two cases apart.
                    if (field.equals(columnName)) {
                        if (type.equals(columnType)) return true;
                    }
                    c.moveToNext();
                }
                return flag;
            } finally {
                if (c != null) c.close();
            }
        }

    }

    /**
     * Opens the connection only once. getWritableDatabase is what triggers onCreate or onUpgrade,
     * so all schema work happens here, on the constructor's thread.
     */
    private void establishDb() {
        if (this.db == null) {
            Log.d(this.getClass().getName(), "Retrieving database connection");
            this.db = this.dbOpenHelper.getWritableDatabase();
            Log.d(this.getClass().getName(), "Connected to "+DBNAME +" database");
        }
    }

}
