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

    List<MasterData> getMasterData();

    /**
     * maxResult 0 means no limit, and offset is the number of rows skipped.
     */
    List<MasterData> getMasterData(int maxResult, int offset, String keyword);

    int getTotalMasterdata();

    int getTotalMasterdataWithFilter(String keyword);
}
