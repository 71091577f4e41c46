/*
 * Reads and writes stock count headers in the stock_header SQLite table through a database handle
 * passed to the constructor. Inserts take their columns from the header itself and write the new
 * row id back into it. The list queries return headers highest id first, and one of them also
 * fills each header's detail lines through a detail service that must be set beforehand. Lookups
 * and deletes go by document number, and every query closes its cursor in a finally block, even
 * when mapping a row throws.
 */
package com.rallalin.stockcount.database.stock_header;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.stockcount.database.stock_detail.StockDetailServiceImpl;
import com.rallalin.stockcount.model.CountHeader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StockHeaderServiceImpl implements StockHeaderService {

    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SQLiteDatabase db;
    /**
     * Set by setStockDetailService, not by the constructor; getCountHeaderLine dereferences it for
     * every row, so it must be set before that method is called on a non-empty table.
     */
    public StockDetailServiceImpl stockDetailService;

    public StockHeaderServiceImpl(SQLiteDatabase db) {
        this.db = db;
    }

    public void setStockDetailService(StockDetailServiceImpl stockDetailService) {
        this.stockDetailService = stockDetailService;
    }

    @Override
    public void insertCountHeader(CountHeader item) {
        ContentValues value = item.getValue();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so a failed
        // insert leaves the item with id -1; the long row id is narrowed to int.
        int lastInsert = (int) db.insert("stock_header", null, value);
        item.setId(lastInsert);
    }

    @Override
    public List<CountHeader> getCountHeader() {
        List<CountHeader> countHeaderList = new ArrayList<>();
        Cursor cursor = null;

        try {
            String query = "SELECT id as id," +
                    "docnum as docnum," +
                    "date as date, " +
                    "inspector as inspector, " +
                    "location as location " +
                    "FROM stock_header order by id desc ";
            // Rows come back highest id first, and the loop runs exactly getCount times, so an
            // empty table gives an empty list without reading from the cursor.
            cursor = db.rawQuery(query, null);
            int rows = cursor.getCount();
            Log.d(getClass().getName(), rows + " row(s) retrieved");
            cursor.moveToFirst();
            for (int i = 0; i < rows; i++) {
                CountHeader countHeader = new CountHeader();
                countHeader.setId(cursor.getInt(cursor.getColumnIndex("id")));
                countHeader.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                countHeader.setCountingDate(cursor.getString(cursor.getColumnIndex("date")));
                countHeader.setInspector(cursor.getString(cursor.getColumnIndex("inspector")));
                countHeader.setLoc(cursor.getString(cursor.getColumnIndex("location")));

                countHeaderList.add(countHeader);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return countHeaderList;
    }

    @Override
    public List<CountHeader> getCountHeaderLine() {
        List<CountHeader> countHeaderList = new ArrayList<>();
        Cursor cursor = null;

        try {
            String query = "SELECT id as id," +
                    "docnum as docnum," +
                    "date as date, " +
                    "inspector as inspector, " +
                    "location as location " +
                    "FROM stock_header order by id desc ";
            cursor = db.rawQuery(query, null);
            int rows = cursor.getCount();
            Log.d(getClass().getName(), rows + " row(s) retrieved");
            cursor.moveToFirst();
            for (int i = 0; i < rows; i++) {
                CountHeader countHeader = new CountHeader();
                countHeader.setId(cursor.getInt(cursor.getColumnIndex("id")));
                countHeader.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                countHeader.setCountingDate(cursor.getString(cursor.getColumnIndex("date")));
                countHeader.setInspector(cursor.getString(cursor.getColumnIndex("inspector")));
                countHeader.setLoc(cursor.getString(cursor.getColumnIndex("location")));

                // The detail service is called once per header row, so 20 headers mean 20 detail
                // lookups on top of the single header select.
                countHeader.setListCountDetail(stockDetailService.getCountByCountID(countHeader.getId()));
                countHeaderList.add(countHeader);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return countHeaderList;
    }

    @Override
    public CountHeader getCountHeaderByDocNum(String docCode) {
        CountHeader countHeader = new CountHeader();
        Cursor cursor = null;

        try {
            String query = "SELECT id as id," +
                    "docnum as docnum," +
                    "date as date, " +
                    "inspector as inspector, " +
                    "location as location " +
                    "FROM stock_header where docnum = ?";

            // String.valueOf turns a null docCode into the text "null", so it is matched against
            // that string rather than bound as SQL NULL.
            cursor = db.rawQuery(query, new String[]{String.valueOf(docCode)});
            // No matching document number gives null rather than an empty header; if several rows
            // share the number, only the first one read is returned.
            if (cursor.getCount() <= 0) {
                return null;
            }
            cursor.moveToFirst();
            countHeader.setId(cursor.getInt(cursor.getColumnIndex("id")));
            countHeader.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
            countHeader.setCountingDate(cursor.getString(cursor.getColumnIndex("date")));
            countHeader.setInspector(cursor.getString(cursor.getColumnIndex("inspector")));
            countHeader.setLoc(cursor.getString(cursor.getColumnIndex("location")));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return countHeader;
    }

    @Override
    public CountHeader deleteCountHeaderByDocNum(String docNum) {
        CountHeader countHeader = new CountHeader();
        Cursor cursor = null;

        try {
            String query = "DELETE FROM stock_header where docnum = ?";

            // The delete goes through rawQuery with a bound argument; only stock_header rows are
            // touched here, and nothing is passed to the detail service.
            cursor = db.rawQuery(query, new String[]{String.valueOf(docNum)});

            // the statement only runs once the cursor is moved
            cursor.moveToFirst();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The returned header is the one freshly constructed at the start of the method; no field
        // of the deleted row is read into it.
        return countHeader;
    }

}
