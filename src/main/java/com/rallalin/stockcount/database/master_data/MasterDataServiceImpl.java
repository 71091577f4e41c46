/*
 * Reads and writes rows of the master_data table through one SQLiteDatabase, handed in by the
 * constructor and shared by every method. The lookups by barcode or id and the full listing select
 * only barcode, product, uom and price. The keyword-filtered, paged query selects every column and
 * passes its cursor to a private parser that also fills the id. The count methods build the same
 * keyword filter as the paged query, so a caller can size its pages from them. Every query closes
 * its cursor in a finally block, even when reading throws.
 */
package com.rallalin.stockcount.database.master_data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.stockcount.model.MasterData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MasterDataServiceImpl implements MasterDataService {

    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SQLiteDatabase db;

    public MasterDataServiceImpl(SQLiteDatabase sqLiteDatabase){
        this.db = sqLiteDatabase;
    }

    /**
     * Writes the row id from SQLiteDatabase.insert back into the object and returns it; insert
     * yields -1 when the row could not be added, so the object's id is then -1.
     */
    @Override
    public long insertMasterData(MasterData masterdata) {
        ContentValues values = masterdata.getValue();
        long id = db.insert("master_data", null, values);
        masterdata.setId((int) id);
        return id;
    }

    /**
     * A null where clause removes every row of master_data.
     */
    @Override
    public void deleteMasterData() {
        db.delete("master_data", null, null);
    }

    @Override
    public MasterData getMasterData(String barcode) {
        MasterData masterdata = null;
        Cursor cursor = null;

        try {
            String sql = "SELECT barcode as barcode,product as product, uom, price FROM master_data where barcode = ?";
            String[] selection = { String.valueOf(barcode) };
            cursor = db.rawQuery(sql, selection);

            int resultCounts = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < resultCounts; i++) {
                masterdata = new MasterData();
                masterdata.setBarCode(cursor.getString(cursor.getColumnIndex("barcode")));
                masterdata.setProductName(cursor.getString(cursor.getColumnIndex("product")));
                masterdata.setUom(cursor.getString(cursor.getColumnIndex("uom")));
                masterdata.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return masterdata;
    }

    @Override
    public MasterData getMasterData(int id) {
        MasterData masterdata = null;
        Cursor cursor = null;

        try {
            String sql = "SELECT barcode as barcode,product as product, uom, price FROM master_data where id = ?";
            String[] selection = { String.valueOf(id) };
            cursor = db.rawQuery(sql, selection);

            int resultCounts = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < resultCounts; i++) {
                masterdata = new MasterData();
                masterdata.setBarCode(cursor.getString(cursor.getColumnIndex("barcode")));
                masterdata.setProductName(cursor.getString(cursor.getColumnIndex("product")));
                masterdata.setUom(cursor.getString(cursor.getColumnIndex("uom")));
                masterdata.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return masterdata;
    }

    @Override
    public List<MasterData> getMasterData() {
        List<MasterData> datas = new ArrayList<>();
        Cursor cursor = null;

        try {
            String sql = "SELECT barcode as barcode,product as product, uom, price FROM master_data";
            cursor = db.rawQuery(sql, null);

            int resultCounts = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < resultCounts; i++) {
                MasterData masterdata = new MasterData();
                masterdata.setBarCode(cursor.getString(cursor.getColumnIndex("barcode")));
                masterdata.setProductName(cursor.getString(cursor.getColumnIndex("product")));
                masterdata.setUom(cursor.getString(cursor.getColumnIndex("uom")));
                masterdata.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
                datas.add(masterdata);
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return datas;
    }

    @Override
    public List<MasterData> getMasterData(int maxResult,int offset, String keyword) {
        List<MasterData> masterdatas = new ArrayList<>();

        Cursor cursor = null;
        try {
            List<String> args = new ArrayList<>();
            // (1=1) lets the keyword condition be appended with AND whether or not it is used.
            String where = "(1=1) ";

            // A null or blank keyword adds no filter. Otherwise both placeholders get the same
            // pattern, so keyword 12 becomes %12% and matches any product or barcode containing
            // 12.
            if(keyword != null && !keyword.trim().isEmpty()) {
                where += " AND (product like ? or barcode like ?) ";
                args.add("%"+keyword+"%");
                args.add("%"+keyword+"%");
            }

            String limit ="";
            // The limit arguments are added after the keyword arguments because the placeholders
            // appear in that order. For example, maxResult 20 and offset 40 return rows 41 to 60.
            if(maxResult != 0) {
                limit += " limit ? offset ?";
                args.add(String.valueOf(maxResult));
                args.add(String.valueOf(offset));
            }

            // SELECT * is needed here because the parser reads the id column, which the other
            // lookups do not select.
            String sql = "SELECT * FROM master_data WHERE " + where + limit;
            // rawQuery takes a String array; with no keyword and maxResult 0 the array is empty
            // and the query has no placeholders.
            String[] argsArray = new String[args.size()];
            for(int i = 0; i < args.size(); i++){
                argsArray[i] = args.get(i);
            }

            cursor = db.rawQuery(sql, argsArray);

            // The finally block still closes the cursor if the query or the parsing throws.
            masterdatas.addAll(parsingToMasterDataListFromCursor(cursor));
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return masterdatas;
    }

    @Override
    public int getTotalMasterdata() {
        int result = 0;
        Cursor cursor = null;

        try {
            // count(*) returns one row even for an empty table, which then reads 0; result also
            // stays 0 if no row comes back.
            String sql = "SELECT count(*) as num FROM master_data";
            cursor = db.rawQuery(sql, null);

            int resultCounts = cursor.getCount();

            if (resultCounts > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("num"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public int getTotalMasterdataWithFilter(String keyword) {
        int result = 0;
        Cursor cursor = null;

        try {
            List<String> args = new ArrayList<>();
            String where = "(1=1) ";

            if(keyword != null && !keyword.trim().isEmpty()) {
                where += " AND (product like ? or barcode like ?) ";
                args.add("%"+keyword+"%");
                args.add("%"+keyword+"%");
            }

            String sql = "SELECT count(*) as num FROM master_data WHERE " + where;
            String[] argsArray = new String[args.size()];
            for(int i = 0; i < args.size(); i++){
                argsArray[i] = args.get(i);
            }

            cursor = db.rawQuery(sql, argsArray);

            int resultCounts = cursor.getCount();

            if (resultCounts > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("num"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }



    /**
     * Moves to the first row and reads resultCounts rows in order, filling the id as well as the
     * four product columns, then closes the cursor. With zero rows the loop does not run and an
     * empty list is returned.
     */
    private List<MasterData> parsingToMasterDataListFromCursor(Cursor cursor){
        List<MasterData> masterdatas = new ArrayList<>();

        int resultCounts = cursor.getCount();
        Log.d(getClass().getName(), resultCounts + " row(s) retrieved");

        cursor.moveToFirst();

        for (int i = 0; i < resultCounts; i++) {
            MasterData masterdata = new MasterData();
            masterdata.setId(cursor.getInt(cursor.getColumnIndex("id")));
            masterdata.setBarCode(cursor.getString(cursor.getColumnIndex("barcode")));
            masterdata.setProductName(cursor.getString(cursor.getColumnIndex("product")));
            masterdata.setUom(cursor.getString(cursor.getColumnIndex("uom")));
            masterdata.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
            masterdatas.add(masterdata);
            cursor.moveToNext();
        }
        cursor.close();

        return masterdatas;
    }
}
