package com.draronex.model;

/**
 * What one RecordTimeRunAvgfuel tick read and computed, for the fuel log.
 */
public class OilLogModel {
    public int index;
    public long startTime;
    public long LastTime;
    public int type;          //油耗模板
    public int streamsCount;  //数据流个数
    public float rev;         //转速
    public float coeff;       //喷油系数
    public float x34;
    public float speed;       //车速
    public long daishu;       //怠速
    public float x10;
    public float displacement;//排量
    public float x43;
    public float x04;
    public float x0f;
    public float x68;
    public float CoefficientFuelOil; //升/小时
    public float currCons;
    public float TotalfuelCons;
    public float currentDistance;
    public float totalDistance;
    public float run_avgfuel;
}
