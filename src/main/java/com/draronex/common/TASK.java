package com.draronex.common;

/**
 * 功能号描述
 */
public enum TASK {
    /**
     * Constant names are matched by TASK.valueOf against incoming cmd strings, so renaming one
     * changes the accepted command.
     */
    coolant,///   水温
    clearCode,//  清除故障码
    battery,//  电压
    rev,//  转速
    vin,//VIN
    queryFlowListItem,//data stream
    readFlowItem,
    engine_load,//engine
    speed,//vehicle speed
    avgfuel,//fuel
    run_distance,//mileage
    ips,
    itemp,//进气温度
    iflow,
    remainl,
    faultcode,
    mil_status,
    fframe,
    smoketest,
    readystate,
    mil_MilOnMileage,
    mil_milOnDuration,
    mil_clearedDuration,
    mil_cleardMileage,
    mil_getengineDuration,
    run_avgfuel,
    RecordTime,
    get_run_avgfuel,
    get_totalDistance,
    getScanCodeList,
    hardware_update,// 固件升级
    initFirmwareUpdate,
    fframe_item,
    forward_V,
    SCAN,
    warncode,
    getScanCodeListBefore,
    getScanCodeListAfter
}
