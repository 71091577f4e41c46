/*
 * Declares the operations for storing, listing, looking up and deleting stock count headers, the
 * last two keyed by document number.
 */
package com.rallalin.stockcount.database.stock_header;

import com.rallalin.stockcount.model.CountHeader;

import java.util.List;

public interface StockHeaderService {
    void insertCountHeader(CountHeader item);
    List<CountHeader> getCountHeader();
    List<CountHeader> getCountHeaderLine();
    CountHeader getCountHeaderByDocNum(String item);
    CountHeader deleteCountHeaderByDocNum(String docNum);
}
