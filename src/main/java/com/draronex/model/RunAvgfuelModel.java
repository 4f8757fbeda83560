/*
 * A serializable bag of public, mutable fields that holds one drive's fuel-consumption state. It
 * keeps speed, temperature and rpm maxima, timestamps, running distance and fuel totals, averaging
 * counters, and air-fuel and intake inputs. There is no logic here, so whoever fills the fields
 * decides their meaning and units.
 */
package com.draronex.model;

import com.draronex.obd.MatchAvgOilCmd;

import java.io.Serializable;

public class RunAvgfuelModel implements Serializable {

    public float speedMax;
    public float coolant;
    public float rpmMax;
    public float temperatureMax;
    public long startTime;
    public long stopTime;
    public long stopSpTime;
    public boolean isShowDialog = false;
    public boolean isStop = false;
    public boolean isSupplement = false;


    public float run_avgfuel; //平均油耗
    public float tempSpeed;   //当前速度
    public int count;         //次数
    public float totalDistance = 0.0f;  //累计里程
    public float totalfuelCons;  //累计油耗
    public float coefficientFuelOil;  //系数

    public float avgCount; //平均每次采样秒数
    public float speedAll; //平均速度
    public float speedCount; //平均速度次数

    public float displace; //排量
    public float rev; //转速

    public float x034;      //空燃比
    public float x010;      //进气流量
    public float x00B;      //进气压力
    public float switch2;   //2号模板喷油系数
    public float switch5;   //5号模板喷油系数
    public float switch3;   //3号模板喷油系数
    public float switch4;   //4号模板喷油系数

    public long idling;

    /**
     * Because the class is Serializable, this non-transient field must also be serializable
     * whenever it is non-null, or serializing the whole model throws.
     */
    public MatchAvgOilCmd.AvgOilCMD avgOilCMD;
    public long runTime;
    public long lastTime;
    public float speed;
    public float battery;

    public boolean isIdling = false; //是否怠速

    public float runInstant;
}
