/*
 * Static helpers for a stock-count Android app: a one-button alert dialog, three CSV exporters and
 * two number formatters for display. Each exporter first builds its target File in the app's
 * external cache directory and returns it untouched when there is no data. Otherwise it opens a
 * FileOutputStream, wraps it in a univocity CsvWriter with fixed headers, writes one row per
 * CountDetail, and closes the writer and the stream in finally. Failures are logged and shown as a
 * Toast rather than thrown, so callers get the File back whether or not writing succeeded.
 */
package com.rallalin.stockcount.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.stockcount.R;
import com.rallalin.stockcount.model.CountDetail;
import com.rallalin.stockcount.model.CountHeader;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.List;

public class Utils {

    /**
     * The OK button has a null listener, so tapping it only dismisses the dialog; nothing is
     * reported back to the caller.
     */
    public static void alert(Context context, String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.ok, null);
        alert.create().show();
    }

    /**
     * Inspector and location must be non-null because length() is called on them. For example,
     * fileName "count", inspector "Alpha" and location "Warehouse" give "count-Alp-War.csv", while
     * shorter values are used whole.
     */
    public static File exportCSV(Context context,String fileName,List<CountDetail> data,String inspector,String location,boolean enableCost) {

        // only the first three characters go into the file name; rows keep the full values
        String inspectorCode = inspector;
        if(inspector.length() >= 3){
            inspectorCode = inspector.substring(0,3);
        }
        String locationCode = location;
        if(location.length() >= 3){
            locationCode = location.substring(0,3);
        }


        // File(File, String) treats a null parent as no parent, so if getExternalCacheDir()
        // returns null the name resolves on its own. An existing file with the same name is
        // overwritten once the stream opens.
        File outFile = new File(context.getExternalCacheDir(),fileName + '-' +inspectorCode +'-'+ locationCode +".csv");


        // No file is created for null or empty data, so the returned File may not exist or may
        // still hold an earlier export with the same name.
        if (data == null || data.isEmpty()) {
            return outFile;
        }

        CsvWriter writer = null;
        FileOutputStream fos = null;
        try {
            Log.v(context.getClass().getName(), outFile.getAbsolutePath());
            outFile.setReadable(true,false);
            fos = new FileOutputStream(outFile);


            CsvWriterSettings setting = new CsvWriterSettings();
            // Null fields are written as empty cells, and rows are kept even if every value in
            // them is empty.
            setting.setNullValue("");
            setting.setSkipEmptyLines(false);
            // The header count must match the row width chosen below: eight columns with cost and
            // seven without.
            if(enableCost){
                setting.setHeaders("Barcode", "ProductName", "Inspector", "Location", "Quantity", "UoM", "SellingPrice", "Cost");
            }else{
                setting.setHeaders("Barcode", "ProductName", "Inspector", "Location", "Quantity", "UoM", "SellingPrice");
            }

            // Unlike the stock-list export, no charset is passed here, so the encoding is whatever
            // this CsvWriter constructor uses.
            writer = new CsvWriter(fos,setting);
            writer.writeHeaders();

            for (int i = 0; i < data.size(); i++) {
                if(enableCost){
                    writer.writeRow(data.get(i).getBarCode(), data.get(i).getProductName(), inspector, location, data.get(i).getQuantity(), data.get(i).getUom(), data.get(i).getPrice(),data.get(i).getCost());
                }else{
                    writer.writeRow(data.get(i).getBarCode(), data.get(i).getProductName(), inspector, location, data.get(i).getQuantity(), data.get(i).getUom(), data.get(i).getPrice());
                }

            }

            // Pushes buffered rows into the stream before finally closes it.
            writer.flush();
        } catch (Exception err) {
            // Any exception ends up here, and rows written before it stay in the file that is
            // still returned.
            Log.e(context.getClass().getName(), "ah elah", err);
            Toast.makeText(context, "Failed preparing file" + err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (Exception ex) {
                    Log.e(context.getClass().getName(), "error", ex);
                }
            // The stream is closed separately so it is released even when the writer was never
            // created.
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(context.getClass().getName(), "error", e);
                }
        }
        return outFile;
    }

    /**
     * Writes one product-catalog row per detail into a fixed "master_data.csv", so each call
     * replaces the previous file.
     */
    public static File exportCSVtoIREAPMasterData(Context context, List<CountHeader> countHeaders,List<CountDetail> data) {

        File outFile = new File(context.getExternalCacheDir(),"master_data.csv");
        if (data == null || data.isEmpty()) {
            return outFile;
        }

        CsvWriter writer = null;
        FileOutputStream fos = null;
        try {
            Log.v(context.getClass().getName(), outFile.getAbsolutePath());
            outFile.setReadable(true,false);
            fos = new FileOutputStream(outFile);


            CsvWriterSettings setting = new CsvWriterSettings();
            setting.setNullValue("");
            setting.setSkipEmptyLines(false);
            setting.setHeaders("Category","ItemCode", "Description", "UnitOfMeasure", "NormalPrice","PromoPrice","WholesalePrice","WholesalePromoPrice","Cost","Tax","NonStock" ,"Unsellable", "Note");


            writer = new CsvWriter(fos,setting);
            writer.writeHeaders();

            for (int i = 0; i < data.size(); i++) {
                // Falls back to the localized uncategory label when getCategory() returns null.
                String category = context.getString(R.string.uncategory);
                if(data.get(i).getCategory()!=null){
                    category = data.get(i).getCategory().getName();
                }
                // The thirteen values follow the thirteen headers in order. Price fills
                // NormalPrice, zeros fill PromoPrice, WholesalePrice, WholesalePromoPrice and Tax,
                // and false fills NonStock and Unsellable.
                writer.writeRow(category, data.get(i).getBarCode(), data.get(i).getProductName(), data.get(i).getUom(), data.get(i).getPrice(),0,0,0,data.get(i).getCost(),0,false,false,"");
            }
            writer.flush();
        } catch (Exception err) {
            Log.e(context.getClass().getName(), "ah elah", err);
            Toast.makeText(context, "Failed preparing file" + err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (Exception ex) {
                    Log.e(context.getClass().getName(), "error", ex);
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(context.getClass().getName(), "error", e);
                }
        }
        return outFile;
    }

    public static File exportCSVtoIREAPStockList(Context context, List<CountHeader> countHeaders,List<CountDetail> data,int index) {

        // The index keeps files apart: index 2 gives "stocklist_2.csv", and reusing an index
        // overwrites that file.
        File outFile = new File(context.getExternalCacheDir(),"stocklist_"+index+".csv");
        if (data == null || data.isEmpty()) {
            return outFile;
        }

        CsvWriter writer = null;
        FileOutputStream fos = null;
        try {
            Log.v(context.getClass().getName(), outFile.getAbsolutePath());
            outFile.setReadable(true,false);
            fos = new FileOutputStream(outFile);


            CsvWriterSettings setting = new CsvWriterSettings();
            setting.setNullValue("");
            setting.setSkipEmptyLines(false);
            setting.setHeaders("ItemCode", "Quantity", "Cost");


            // UTF-8 is set explicitly for this export.
            writer = new CsvWriter(fos, StandardCharsets.UTF_8,setting);
            writer.writeHeaders();

            for (int i = 0; i < data.size(); i++) {
                writer.writeRow(data.get(i).getBarCode(), data.get(i).getQuantity(), data.get(i).getCost());
            }
            writer.flush();
        } catch (Exception err) {
            Log.e(context.getClass().getName(), "ah elah", err);
            Toast.makeText(context, "Failed preparing file" + err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (Exception ex) {
                    Log.e(context.getClass().getName(), "error", ex);
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(context.getClass().getName(), "error", e);
                }
        }
        return outFile;
    }

    /**
     * Shows exactly as many fraction digits as the value's decimal string has. For 12.345,
     * String.valueOf gives "12.345", intPart is 12, and decPart is 0.345, whose string "0.345" has
     * length 5, so 3 digits are used. For 12.0, decPart compares equal to zero, so no digits are
     * used and the result is "12".
     */
    public static String doubleToFormatView(double value){
        BigDecimal bigDec = new BigDecimal(String.valueOf(value));
        int intPart = bigDec.intValue();
        BigDecimal decPart = bigDec.subtract(new BigDecimal(intPart));
        // Stays 0 when the value is whole, which gives integer output.
        Long decimalPlaces = 0L;

        try {
            if(decPart.compareTo(new BigDecimal(0)) != 0 ) {
                // The length minus 2 drops the leading "0." of the fractional part's string form;
                // abs() keeps a minus sign out of the count.
                decimalPlaces = Long.parseLong(String.valueOf(String.valueOf(decPart.abs()).length() - 2));
            }

        }catch (ClassCastException ex){
            Log.e(Utils.class.getName(),"casting error");
        }
        catch (NumberFormatException ex){
            Log.e(Utils.class.getName(),"parse error");
        }
        // A DecimalFormat built with no pattern follows the device locale for grouping and decimal
        // symbols, so 1234.5 shows as "1,234.5" under US English. Min and max digits are set
        // equal, which fixes the fraction width.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(decimalPlaces.intValue());
        df.setMinimumFractionDigits(decimalPlaces.intValue());
        return df.format(value);
    }

    /**
     * An int has no fractional part, so decPart is zero and decimalPlaces stays 0; the result is
     * the value with locale grouping, for example 1234 becomes "1,234" under US English.
     */
    public static String intToFormatView(int value){
        BigDecimal bigDec = new BigDecimal(String.valueOf(value));
        int intPart = bigDec.intValue();
        BigDecimal decPart = bigDec.subtract(new BigDecimal(intPart));
        Long decimalPlaces = 0L;

        try {
            if(decPart.compareTo(new BigDecimal(0)) != 0 ) {
                decimalPlaces = Long.parseLong(String.valueOf(String.valueOf(decPart).length() - 2));
            }

        }catch (ClassCastException ex){
            Log.e(Utils.class.getName(),"casting error");
        }
        catch (NumberFormatException ex){
            Log.e(Utils.class.getName(),"parse error");
        }
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(decimalPlaces.intValue());
        df.setMinimumFractionDigits(decimalPlaces.intValue());
        return df.format(value);
    }


}
