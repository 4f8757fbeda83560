/*
 * Looks up OBD protocol names by numeric index and indices by name, both from one fixed table of
 * ten entries filled once when the class loads. The two lookups are inverses for names in the
 * table; any other input falls back to an empty string or to 0.
 */
package com.draronex.common;

import java.util.HashMap;
import java.util.Map;

public class ObdProtocol {

    private static final HashMap<Integer, String> mProtocols = new HashMap<>();

    static {
        mProtocols.put(Integer.valueOf(0), "unknow");
        mProtocols.put(Integer.valueOf(1), "ISO15765-4 STD 500K");
        mProtocols.put(Integer.valueOf(2), "ISO15765-4 STD 250K");
        mProtocols.put(Integer.valueOf(3), "ISO15765-4 EXT 500K");
        mProtocols.put(Integer.valueOf(4), "ISO15765-4 EXT 250K");
        mProtocols.put(Integer.valueOf(5), "ISO14230-4");
        mProtocols.put(Integer.valueOf(6), "ISO14230-4 FAST");
        mProtocols.put(Integer.valueOf(7), "ISO9141-2");
        mProtocols.put(Integer.valueOf(8), "SAE J1850 VPW");
        mProtocols.put(Integer.valueOf(9), "SEA J1850 PWM");
    }

    public ObdProtocol() {
    }

    public static String getProtocolByIndex(int index) {
        // Indices outside 0 to 9 return an empty string, not null.
        return mProtocols.containsKey(index) ? mProtocols.get(index) : "";
    }

    /**
     * Scans the table for an exact, case-sensitive match. An unmatched or null name returns 0,
     * which is also the index of the first entry, so callers cannot tell it apart from a real
     * match on that entry.
     */
    public static int getProtocolByName(String name) {
        for (Map.Entry<Integer, String> entry : mProtocols.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey().intValue();
            }
        }
        return 0;
    }
}
