/*
 * Contract for a store of location records. Records can be read whole or in batches, inserted
 * under a size limit, and deleted or reset one, several or all at a time.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationStore {
    List getAll();
    List takeBatch(Integer limit);
    LocationRecord takeNext();
    /**
     * The caller passes maxRecordsToPersist; Settings defaults it to -1.
     */
    boolean insert(JSONObject data, int maxRecordsToPersist);
    boolean deleteRecord(LocationRecord record);
    void deleteRecords(List records);
    boolean deleteAll();
    void deleteByStatus(int status);
    boolean resetRecord(LocationRecord record);
    boolean resetRecords(List records);
    boolean resetAll();
    int count();
    void close();
}
