/*
 * Holds one stock-count document's header and its detail lines. getValue maps the header to the
 * insert columns for stock_header. getNextNo derives the next three-digit sequence from the last
 * three characters of docNum, and getTotalQty sums the quantities of the detail lines. Neither id
 * nor selected is written by getValue.
 */
package com.rallalin.stockcount.model;

import android.content.ContentValues;
import android.util.Log;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CountHeader {

    /**
     * Starts as an empty list, so getTotalQty returns 0 before any details are set. Passing null
     * to the setter would make getTotalQty fail on size().
     */
    private List<CountDetail> listCountDetail = new ArrayList<>(); // RELATION
    private String docNum;
    private String countingDate;
    private String loc;
    private String inspector;
    private boolean selected;
    private Integer id;

    public static final String TABLE_NAME = "stock_header";

    public String getDocNum() {
        return docNum;
    }

    public void setDocNum(String docNum) {
        this.docNum = docNum;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCountingDate() {
        return countingDate;
    }

    public void setCountingDate(String countingDate) {
        this.countingDate = countingDate;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getInspector() {
        return inspector;
    }

    public void setInspector(String inspector) {
        this.inspector = inspector;
    }

    public List<CountDetail> getListCountDetail() {
        return listCountDetail;
    }

    public void setListCountDetail(List<CountDetail> listCountDetail) {
        this.listCountDetail = listCountDetail;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The keys docnum, date, location and inspector are the column names. id and selected are left
     * out.
     */
    public ContentValues getValue(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("docnum", this.getDocNum());
        contentValues.put("date", this.getCountingDate());
        contentValues.put("location", this.getLoc());
        contentValues.put("inspector", this.getInspector());
        return contentValues;
    }

    /**
     * Returns "001" for a null or empty docNum. Otherwise docNum must have at least three
     * characters, or substring throws. Example: "INV005" gives tail "005", which becomes 6 and
     * then "006".
     */
    public String getNextNo(){
        if (docNum == null || "".equals(docNum)){
            return "001";
        }else {
            String substring = docNum.substring(docNum.length() - 3, docNum.length());
            Log.v(this.getClass().getName(), "last num: " + substring);
            int intNum = 0;
            try {
                intNum = Integer.parseInt(substring);
            }catch (NumberFormatException e){
                Log.e(this.getClass().getName(), "failed parsing current docnum: " + docNum);
                return null;
            }

            int nextNum = intNum + 1;
            // A tail of "999" gives 1000 and returns null, so the sequence stops at 999.
            if ( nextNum > 999 ) { // max limit
                return null;
            }
            // With both minimum and maximum set to three integer digits, 6 is padded to "006".
            NumberFormat numberFormat = NumberFormat.getIntegerInstance();
            numberFormat.setMaximumIntegerDigits(3);
            numberFormat.setMinimumIntegerDigits(3);
            return numberFormat.format(nextNum);

        }
    }

    /**
     * Adds each detail's quantity in BigDecimal and converts the sum to double only at the end. An
     * empty list gives 0.0.
     */
    public double getTotalQty(){
        BigDecimal bigDecimal = new BigDecimal(0);
        for (int i = 0; i < getListCountDetail().size(); i++) {
            CountDetail countDetail = getListCountDetail().get(i);
            bigDecimal = bigDecimal.add(new BigDecimal(countDetail.getQuantity()));
        }

        return bigDecimal.doubleValue();
    }
}
