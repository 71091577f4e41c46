/*
 * Stores and reads the counted lines of stock counts in the stock_detail table, using an
 * SQLiteDatabase given to the constructor and a category service set separately. Inserts write the
 * generated row id back into the object, and updates match on that id. Reading a count turns each
 * row into a CountDetail and looks up its category by category_id through the category service, so
 * setCategoryService must be called before any read. The delete methods return a new empty
 * CountDetail rather than the removed row.
 */
package com.rallalin.stockcount.database.stock_detail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.stockcount.database.category.CategoryServiceImpl;
import com.rallalin.stockcount.model.CountDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StockDetailServiceImpl implements StockDetailService {

    public SQLiteDatabase db;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public CategoryServiceImpl categoryService;

    public StockDetailServiceImpl(SQLiteDatabase sqLiteDatabase){
        this.db = sqLiteDatabase;
    }

    /**
     * Must be called before getCountByCountID; the parser calls categoryService for every row, so
     * with rows present a null service throws NullPointerException.
     */
    public void setCategoryService(CategoryServiceImpl categoryService) {
        this.categoryService = categoryService;
    }

    @Override
    public void insertCount(CountDetail countDetail) {
        ContentValues value = countDetail.getValue();
        long id = db.insert("stock_detail", null, value);
        countDetail.setId((int)id);
    }

    @Override
    public void updateCount(CountDetail countDetail) {
        ContentValues value = countDetail.getValue();
        int numRows = db.update("stock_detail", value, "id=?", new String[] { String.valueOf(countDetail.getId()) });
        Log.v(getClass().getName(), "num of row affected: " + numRows);
    }

    @Override
    public List<CountDetail> getCountByCountID(Integer id) {
        Cursor cursor = null;
        List<CountDetail> countdetails = new ArrayList<>();

        try {
            String sql = "SELECT * FROM stock_detail where count_id = ?";
            cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });

            countdetails.addAll(parsingToStockDetailListFromCursor(cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return countdetails;
    }

    @Override
    public CountDetail deleteCountDetailByBarcode(String barcode) {
        CountDetail count = new CountDetail();
        Cursor cursor = null;

        try {
            String sql = "DELETE FROM stock_detail where barcode = ?";
            cursor = db.rawQuery(sql, new String[] { String.valueOf(barcode) });
            // rawQuery only prepares the statement; moving the cursor makes it run, so without
            // this call no row would be deleted.
            cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The returned object is a new empty CountDetail, not the deleted row.
        return count;
    }

    /**
     * Deletes the barcode's lines of one count only; the barcode may be counted in other counts too.
     */
    @Override
    public CountDetail deleteCountDetailByBarcode(String barcode, String count_id) {
        // SQLiteDatabase.delete runs at once, so unlike the other two deletes no cursor step is
        // needed.
        db.delete("stock_detail", "barcode = ? and count_id = ?", new String[] { barcode, count_id });
        return new CountDetail();
    }

    @Override
    public CountDetail deleteCountDetailByCountId(String id) {
        CountDetail count = new CountDetail();
        Cursor cursor = null;

        try {
            String sql = "DELETE FROM stock_detail where count_id = ?";
            cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
            cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Reads only the first row and returns null if there is none, making the same category lookup
     * as the list parser.
     */
    private CountDetail parsingToStockDetailFromCursor(Cursor cursor){
        CountDetail countdetails = null;
        int resultCounts = cursor.getCount();
        Log.d(getClass().getName(), resultCounts + " row(s) retrieved countdetail");

        if(resultCounts > 0) {
            cursor.moveToFirst();
            countdetails = new CountDetail();
            countdetails.setId(cursor.getInt(cursor.getColumnIndex("id")));
            countdetails.setCount_id(cursor.getInt(cursor.getColumnIndex("count_id")));
            countdetails.setBarCode(cursor.getString(cursor.getColumnIndex("barcode")));
            countdetails.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
            countdetails.setProductName(cursor.getString(cursor.getColumnIndex("product")));
            countdetails.setUom(cursor.getString(cursor.getColumnIndex("uom")));
            countdetails.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
            countdetails.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
            countdetails.setCategory(categoryService.getCategory(cursor.getInt(cursor.getColumnIndex("category_id"))));
        }

        return countdetails;
    }

    /**
     * Reads resultCounts rows in order, each with one category lookup by category_id, and closes
     * the cursor before returning.
     */
    private List<CountDetail> parsingToStockDetailListFromCursor(Cursor cursor){
        List<CountDetail> countdetails = new ArrayList<>();

        int resultCounts = cursor.getCount();
        Log.d(getClass().getName(), resultCounts + " row(s) retrieved");

        cursor.moveToFirst();
        for (int i = 0; i < resultCounts; i++) {
            CountDetail countdetail = new CountDetail();
            countdetail.setId(cursor.getInt(cursor.getColumnIndex("id")));
            countdetail.setCount_id(cursor.getInt(cursor.getColumnIndex("count_id")));
            countdetail.setBarCode(cursor.getString(cursor.getColumnIndex("barcode")));
            countdetail.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
            countdetail.setProductName(cursor.getString(cursor.getColumnIndex("product")));
            countdetail.setUom(cursor.getString(cursor.getColumnIndex("uom")));
            countdetail.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
            countdetail.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
            countdetail.setCategory(categoryService.getCategory(cursor.getInt(cursor.getColumnIndex("category_id"))));
            countdetails.add(countdetail);
            cursor.moveToNext();
        }
        cursor.close();

        return countdetails;
    }
}
