package com.draronex.common;

import com.peldatix.obdbluetooth.LogSpecial;
import com.peldatix.obdcore.ObdImplment;
import com.peldatix.obdcore.ObdNewManager;

/**
 * Records the OBD session into LogSpecial's log (for feedback): protocol, VIN, trouble codes and
 * data stream, with every core call marked.
 */
public class ObdRecorder {

    /**
     * Does nothing while another recording runs. remark says why the recording was made.
     */
    public void startRecord(String remark) {
        final LogSpecial log = LogSpecial.getInstance();
        if (!log.isEndRecording()) {
            return;
        }
        log.beginRecordLogCmd();
        log.writeLog("【Remark】", remark);
        String protocol = ObdImplment.obdTypeName(ObdNewManager.getInstance().getObdTypeCurrent());
        log.setProtocol(protocol);
        log.writeLog("【Protocol】", protocol);
        // The core is read again off this thread; the recording ends when that pass is done.
        log.submitLog(() -> {
            ObdNewManager manager = ObdNewManager.getInstance();
            String vin = manager.readVin(log.getICallback());
            log.setVin(vin);
            log.writeLog("【VIN】", vin);
            for (byte mode : new byte[]{0x03, 0x07, 0x0A}) {
                log.writeLog("【TroubbleCode】", String.format("%02X ", mode)
                        + manager.readTroubleCodeAmount(mode, log.getICallback()).second);
            }
            StringBuilder builder = new StringBuilder();
            for (ObdNewManager.ObdDataItems item : manager.queryFlowListItem(log.getICallback())) {
                builder.append(item.text).append("\r\n");
            }
            log.writeLog("【DataStream】", builder.toString());
            log.endRecordLogCmd();
        });
    }
}
