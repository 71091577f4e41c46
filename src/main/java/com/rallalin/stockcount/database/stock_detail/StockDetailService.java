/*
 * Declares the operations on counted lines of a stock count: insert, update, list by count id, and
 * delete by barcode, by barcode within one count, or by count id.
 */
package com.rallalin.stockcount.database.stock_detail;

import com.rallalin.stockcount.model.CountDetail;

import java.util.List;

public interface StockDetailService {

    void insertCount(CountDetail countDetail);

    void updateCount(CountDetail countDetail);

    List<CountDetail> getCountByCountID(final Integer id);

    CountDetail deleteCountDetailByBarcode(String barcode);

    CountDetail deleteCountDetailByBarcode(String barcode, String count_id);

    CountDetail deleteCountDetailByCountId(String count_id);

}
