package com.draronex.model;

import com.draronex.dblite.OBDModel;

import java.util.List;

/**
 * Trouble codes read from the car and the DTC database records found for them.
 */
public class FaultCodeModel {
    public Integer count;
    public List<String> codes;
    public List<OBDModel> records;

    public FaultCodeModel(Integer count, List<String> codes, List<OBDModel> records) {
        this.count = count;
        this.codes = codes;
        this.records = records;
    }
}
