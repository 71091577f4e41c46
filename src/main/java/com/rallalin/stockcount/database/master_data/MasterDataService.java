package com.rallalin.stockcount.database.master_data;

import com.rallalin.stockcount.model.MasterData;

import java.util.List;

public interface MasterDataService {

    /**
     * Returns the new row id, which is also written back onto the passed object.
     */
    long insertMasterData(MasterData masterdata);

    void deleteMasterData();

    MasterData getMasterData(String barcode);

    MasterData getMasterData(int id);

    List<MasterData> getMasterDataActivity();

    /**
     * maxResult 0 means no limit, and page is the row offset.
     */
    List<MasterData> getMasterData(int maxResult, int page, String keyword);

    int getTotalMasterdata();

    int getTotalMasterdataWithFilter(String keyword);
}
