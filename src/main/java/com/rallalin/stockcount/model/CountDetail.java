package com.rallalin.stockcount.model;

import android.content.ContentValues;

/**
 * One counted line of a count header, stored in stock_detail and tied to the header through
 * count_id. MasterData extends it for product rows.
 */
public class CountDetail {

    private int id;
    private int count_id;
    private String barCode;
    private String productName;
    private String uom;
    private double quantity;
    private double price;
    private double cost;
    private Category category;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCount_id(int count_id) {
        this.count_id = count_id;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Column map for the detail table. The id is not written, and a line without a category
     * stores NULL as category_id.
     */
    public ContentValues getValue(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("count_id", this.count_id);
        contentValues.put("barcode", this.getBarCode());
        contentValues.put("quantity", this.getQuantity());
        contentValues.put("product", this.getProductName());
        contentValues.put("uom", this.getUom());
        contentValues.put("price", this.getPrice());
        contentValues.put("cost", this.getCost());
        contentValues.put("category_id", this.getCategory() == null ? null : this.getCategory().getId());
        return contentValues;
    }
}
