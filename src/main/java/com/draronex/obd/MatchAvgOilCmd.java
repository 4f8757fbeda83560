package com.draronex.obd;

import com.draronex.ad10.MainApplication;

/**
 * 匹配油耗模板: picks the fuel formula RecordTimeRunAvgfuel uses from the data streams the car
 * offers.
 */
public class MatchAvgOilCmd {

    /**
     * ONE is template 1, TWO template 4, Three template 5, Four template 3, Five template 2; Zero
     * computes nothing. The ordinal is the type the fuel log records.
     */
    public enum AvgOilCMD {Zero, ONE, TWO, Three, Four, Five}

    public AvgOilCMD cmdSwitch() {
        // 1号模板: mass air flow (0x10).
        if (has(0x10)) return AvgOilCMD.ONE;
        // 4号 / 5号模板: manifold pressure (0x0B) with intake temperature (0x68); template 4 with a
        // load reading (0x04), template 5 with its fixed factor otherwise.
        if (has(0x0B) && has(0x68)) return has(0x04) ? AvgOilCMD.TWO : AvgOilCMD.Three;
        // 3号模板: manifold pressure, intake temperature 0x0F and load.
        if (has(0x0B) && has(0x0F) && has(0x04)) return AvgOilCMD.Four;
        // 2号模板: absolute load (0x43).
        if (has(0x43)) return AvgOilCMD.Five;
        return AvgOilCMD.Zero;
    }

    private boolean has(int pid) {
        return MainApplication.keyStreams != null
                && MainApplication.keyStreams.contains(BaseIOBD.toIids((byte) pid).toLowerCase());
    }
}
