/*
 * A product master record that the univocity parser fills from CSV columns ProductName, Barcode,
 * UoM and SellingPrice. getValue turns it into the insert columns for master_data. It extends
 * CountDetail, so it can be used wherever a detail line is expected.
 */
package com.rallalin.stockcount.model;

import android.content.ContentValues;

import com.univocity.parsers.annotations.Parsed;

public class MasterData extends CountDetail {

    @Parsed(field = "ProductName")
    private String productName;

    @Parsed(field = "Barcode")
    private String barCode;

    @Parsed(field = "UoM")
    private String uom;

    /**
     * An empty SellingPrice cell reads as 0, and objects built without parsing also start at 0.0,
     * so unboxing in getPrice does not meet null.
     */
    @Parsed(field = "SellingPrice", defaultNullRead = "0")
    private Double price = 0.0;

    /**
     * Stays null until setId runs. getId unboxes it, so calling getId first throws.
     */
    private Integer id;

    public static final String TABLE_NAME = "master_data";


    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * id is not written, only the four product columns.
     */
    public ContentValues getValue(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("product", this.getProductName());
        contentValues.put("barcode", this.getBarCode());
        contentValues.put("uom", this.getUom());
        contentValues.put("price", this.getPrice());
        return contentValues;
    }

    @Override
    public String toString() {
        // String.valueOf prints missing fields as "null". Price is left out of this text.
        return String.format("Barcode : %s , ProductName : %s, UoM : %s " , String.valueOf(getBarCode()) , String.valueOf(getProductName()), String.valueOf(getUom()));
    }
}
