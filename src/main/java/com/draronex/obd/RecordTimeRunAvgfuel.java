/*
 * Turns one OBD sampling tick into running fuel and distance figures. Each call after the first
 * reads coolant, rpm, an injection coefficient from the template that MatchAvgOilCmd picks, the
 * 0x34 ratio and the 0x0D speed. calcAve then folds them into two accumulators: the global
 * MainApplication.runAvgfuel model and the trip model held by TravelMgr. Do also appends a
 * ChartInfo per tick, starts or ends a trip through TravelMgr, and keeps a 200-tick history of
 * snapshots in MainApplication.mAvgDatas. The first call only stamps times and returns early.
 * avgDivisor is per-instance state that calcAve can change.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.BluetoothStateBroadcastReceive;
import com.draronex.manager.TravelMgr;
import com.draronex.model.BaseModel;
import com.draronex.model.ChartInfo;
import com.draronex.model.OilLogModel;
import com.draronex.model.RunAvgfuelModel;
import com.draronex.model.TaskModel;
import com.draronex.msg.BluetoothMessage;
import com.draronex.utils.LogUtil;
import com.ralmezo.ad10.BluetoothHelper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/***
 *  <p>
 *  每秒记录保存路程,油量，公里
 */
public class RecordTimeRunAvgfuel extends BaseIOBD {
    /**
     * Result holder passed in by the caller. Do resets its code to 0 on every call and getBase
     * hands it back.
     */
    private BaseModel<Object> mBase;
    /**
     * Divides fuel per km in calcAve. It starts at 1.002222 and switches to 1.302222 once a
     * displacement of 1.5 is read. Nothing sets it back on this instance.
     */
    private float avgDivisor = 1.002222f;

    public RecordTimeRunAvgfuel(BaseModel<Object> base) {
        this.mBase = base;
    }

    @Override
    public Object Do(TaskModel taskModel, Object caller) {
        // Serialises ticks on this instance, so the read-modify-write of the shared model's fields
        // and of BluetoothMessage.index is not interleaved between calls on the same object.
        synchronized (this) {

            if (mBase != null)
                mBase.code = 0;

            OilLogModel oilLogModel = new OilLogModel();
            // This is the global model itself, not a copy, so every field written below is visible
            // application-wide.
            RunAvgfuelModel current = MainApplication.runAvgfuel;
            // A normal tick always takes fresh readings. matchOilCoeff and calcAve reuse cached
            // values and avgCount only when this flag is true.
            current.isSupplement = false;

            oilLogModel.index = BluetoothMessage.index++;
            // Set once, on the first tick. calcAve subtracts it to get the running time used by
            // the idle corrections.
            if (current.startTime == 0) {
                current.startTime = System.currentTimeMillis();
            }
            oilLogModel.startTime = current.startTime;
            // Captured before lastTime is overwritten, so calcAve can measure the gap since the
            // previous tick.
            long preTime = current.lastTime;
            oilLogModel.LastTime = preTime;

            MatchAvgOilCmd matchAvgOilCmd = new MatchAvgOilCmd();
            // The chosen template decides how matchOilCoeff derives the coefficient. Zero makes
            // calcAve skip all accumulation.
            MatchAvgOilCmd.AvgOilCMD avgOilCMD = matchAvgOilCmd.cmdSwitch();
            current.avgOilCMD = avgOilCMD;
            oilLogModel.type = avgOilCMD.ordinal();

            oilLogModel.streamsCount = MainApplication.keyStreams == null ? 0 : MainApplication.keyStreams.size();

            // On the first tick there is no previous time to measure an interval from. The method
            // stamps lastTime and returns caller rather than the model.
            if (preTime == 0) {  // 首次只记录时间
                current.lastTime = System.currentTimeMillis();
                return caller;
            }

            long currTime = System.currentTimeMillis();
            float reg_coolant = Coolant.getValueFloat();
            try {
                current.coolant = reg_coolant;
            } catch (Exception e) {
            }

            //转速
            float reg_rpm = 0;
            // reg_rpm holds the getRpm() result. An empty or unparsable value leaves it at 0.
            try {
                reg_rpm = Float.parseFloat(ObdNewManager.getInstance().getRpm());
            } catch (Exception e) {
            }

            oilLogModel.rev = reg_rpm;
            current.rev = reg_rpm;

            //喷油系数
            float reg_advance = matchOilCoeff(current, avgOilCMD, taskModel, reg_rpm, oilLogModel);
            oilLogModel.coeff = reg_advance;

            //空燃比
            float reg_ratio = runBleCmd((byte) 0x34, 1f);
            current.x034 = reg_ratio;
            oilLogModel.x34 = reg_ratio;

            //车速
            float reg_speed = runBleCmd((byte) 0x0D, 0.0f);
            // reg_speed holds the 0x0D reading with default 0. calcAve treats a value above 0 as
            // driving.
            oilLogModel.speed = reg_speed;
            current.speed = reg_speed;

            //保存数据
            current.lastTime = currTime;

            // current.lastTime is already updated, but preTime still carries the previous tick.
            calcAve(preTime, current, currTime, reg_advance, reg_ratio, reg_speed, avgOilCMD, taskModel, oilLogModel);
            // current.idling is the timestamp, in milliseconds, at which the last idle period
            // began or was last credited.
            oilLogModel.daishu = current.idling; //  代数

            //用于后台开始行程时保存数据
            if (TravelMgr.Companion.getAve() == null) {
                TravelMgr.Companion.setAve(new RunAvgfuelModel());
                TravelMgr.Companion.getAve().lastTime = System.currentTimeMillis();
            }
            RunAvgfuelModel ave = TravelMgr.Companion.getAve();

            // A copy-on-write list lets readers iterate the chart points while this tick appends.
            if (TravelMgr.Companion.getChartInfos() == null) {
                TravelMgr.Companion.setChartInfos(new CopyOnWriteArrayList<ChartInfo>());
            }
            ChartInfo info = new ChartInfo();
            info.totalfuelCons = current.totalfuelCons;
            info.totalDistance = current.totalDistance;
            info.speed = current.speed;
            // Trip seconds including this tick's gap. ave.lastTime still holds the previous tick
            // here. For example, runTime 60000 ms plus a 1000 ms gap gives 61.
            info.drivingTime = (TravelMgr.Companion.getAve().runTime + (currTime - ave.lastTime)) / 1000;

            info.avefuelCons = current.run_avgfuel;
            info.rev = current.rev;
            info.currFuelCons = current.runInstant;
            TravelMgr.Companion.getChartInfos().add(info);
            LogUtil.d("RecordTimeRunAvgfuel", "Do: 个数 :" + TravelMgr.Companion.getChartInfos().size());

            {
                // ave is the same object getAve returns, so these updates are made before calcAve
                // runs on it and use the pre-update lastTime.
                TravelMgr.Companion.getAve().runTime = TravelMgr.Companion.getAve().runTime
                        + (currTime - ave.lastTime);
                TravelMgr.Companion.getAve().speedAll = ave.speedAll + reg_speed;
                TravelMgr.Companion.getAve().speedCount = ave.speedCount + 1;
            }

            calcAve(ave.lastTime, ave, currTime, reg_advance, reg_ratio, reg_speed, avgOilCMD, taskModel, oilLogModel);

            // Set here too because calcAve advances lastTime only in its moving branch. On idle,
            // stopped or Zero ticks this still moves the trip clock forward.
            ave.lastTime = currTime;
            ave.rev = reg_rpm;
            ave.coolant = reg_coolant;
            ave.temperatureMax = Math.max(ave.temperatureMax, reg_coolant);
            ave.speedMax = Math.max(ave.speedMax, reg_speed);
            ave.rpmMax = Math.max(ave.rpmMax, reg_rpm);

            // A trip begins only when none is being recorded, the car is moving and the trip model
            // already holds more than 0.01 km.
            if (!TravelMgr.Companion.getRecording() && reg_speed > 0 && ave.totalDistance > 0.01f) {   // 开始
                TravelMgr.Companion.getIns().beginTravel();
            }

            // While the receiver's isEndTravel flag is false, endTravel(false) is called on every
            // tick.
            if (!BluetoothStateBroadcastReceive.isEndTravel) {// 结束
                TravelMgr.Companion.getIns().endTravel(false);
            }

            // mAvgDatas keeps the last 200 ticks and must hold at least 200 slots. It is filled by
            // index until count reaches 200. After that the oldest entry is dropped: at count 200,
            // slot 0 is lost and this tick goes to slot 199. Each slot holds a copy of the model as
            // it stands at that tick.
            RunAvgfuelModel tick = new Gson().fromJson(new Gson().toJson(current), RunAvgfuelModel.class);
            // current.count is the next free slot until 200. For example, count 57 writes slot 57.
            if (current.count >= 200) {
                RunAvgfuelModel[] fuel = new RunAvgfuelModel[200];
                System.arraycopy(MainApplication.mAvgDatas, 1, fuel, 0, 199);
                fuel[199] = tick;
                MainApplication.mAvgDatas = fuel;
            } else {
                MainApplication.mAvgDatas[current.count] = tick;
            }

            // avgCount is average seconds per tick. For example, drivingTime 120 over count 60
            // gives 2. calcAve uses it as the interval when isSupplement is set.
            current.count++;
            current.avgCount = info.drivingTime / (current.count);

            // After the first tick the shared model itself is returned as the result.
            return current;
        }
    }

    // 保存制定的数据到全局参数里
    private void calcAve(
            long preTime, RunAvgfuelModel arg, long currTime, float advance,
            float ratio, float speed, MatchAvgOilCmd.AvgOilCMD avgOilCMD, TaskModel taskModel, OilLogModel oilLogModel) {

        // Updates one accumulator from one tick. ratio receives the 0x34 value and speed the 0x0D
        // value. With the Zero command nothing is touched, not even the cap of 30 at the end.
        if (avgOilCMD == MatchAvgOilCmd.AvgOilCMD.Zero) return;

        // Fuel and distance are accumulated only while moving. Zero speed falls through to the
        // idle or engine-off cases.
        if (speed > 0) { // 车速大于0 才计算
            long e = System.currentTimeMillis();
            // Leaving a stop adds the stopped span to stopSpTime, so later elapsed-time figures
            // exclude engine-off time.
            if (arg.isStop) { // 开始运行
                arg.isStop = false;
                arg.stopSpTime += e - arg.stopTime;
            }
            // Ending an idle period credits it once: whole idle seconds per running minute, times
            // 0.1. For example, 30 s of idling after 10 minutes of running adds 30/10*0.1 = 0.3.
            // enerTime/1000 is long division, so partial seconds are dropped.
            if (arg.isIdling && arg.totalDistance > 0) { // 结束怠速时补加怠速油耗
                long totalTime = currTime - arg.startTime - arg.stopSpTime;
                float min = (totalTime / 1000f) / 60f;
                long enerTime = e - arg.idling;
                float genshu = enerTime / 1000;
                float temp = genshu / min;
                float gen = temp * 0.1f;
                arg.run_avgfuel += gen;
                arg.isIdling = false;
            }

            // Interval length in seconds: the tick gap normally, or the averaged tick length when
            // supplementing. caijiShijian is that interval in hours.
            float temp = 0;
            if (arg.isSupplement) {
                temp = MainApplication.runAvgfuel.avgCount;
            } else
                temp = (currTime - preTime) / 1000.f;

            float caijiShijian = temp / 3600.0f;

            // Kilometres covered in the interval. For example, 1 s at 36 km/h gives 1/3600*36 =
            // 0.01 km.
            float speed_km_h = caijiShijian * speed;
            // Instantaneous rate from the coefficient and ratio. For example, advance 10 and ratio
            // 1 give 10/(14.64*0.725)*3.6, about 3.39.
            float conNow = (advance / (14.64f * ratio * 0.725f)) * 3.6f;// 升/小时
            oilLogModel.CoefficientFuelOil = conNow;
            // 平均油耗
            float conAve = (arg.coefficientFuelOil + conNow) / 2;// 升/小时

            float con = conAve * caijiShijian * 1.0f;
            arg.coefficientFuelOil = conNow;// 为计算下一次的平均油耗做准备

            // 累计油耗
            float temp2 = arg.totalfuelCons;
            // The log keeps the total before and after this interval.
            oilLogModel.currCons = temp2;

            float valCons = temp2 + con;
            oilLogModel.TotalfuelCons = valCons;

            // 累计里程数
            float dis = arg.totalDistance;
            oilLogModel.currentDistance = dis;
            dis += speed_km_h;
            oilLogModel.totalDistance = dis;

            // While the receiver has pending runs, one is consumed per moving tick, and this
            // interval's fuel and distance are counted twice.
            if (BluetoothStateBroadcastReceive.runNumCount > 0) {
                BluetoothStateBroadcastReceive.runNumCount--;
                valCons += con; // 将两筆数据 一起保存
                dis += speed_km_h;
            }

            arg.totalfuelCons = valCons;
            arg.totalDistance = dis;
            arg.lastTime = currTime;

            // The average is computed only past 0.001 km, which avoids dividing by a near-zero
            // distance.
            if (dis > 0.001f) {
                {
                    float displace = getCarDisplace(taskModel);
                    // Floats are compared with a tolerance. Only a displacement of 1.5 changes
                    // avgDivisor.
                    if (Math.abs(displace - 1.5f) < 0.00001d) {
                        avgDivisor = 1.302222f;
                    }
                }
                float temp3 = valCons / dis;// 每公里油耗
                // Fuel per km divided by avgDivisor, times 100. For example, 0.08 per km with avgDivisor
                // 1.002222 gives about 7.98.
                float avg = (temp3 / avgDivisor * 100);
                oilLogModel.run_avgfuel = avg;
                arg.run_avgfuel = avg;
                // When arg is the global model, this also overwrites the trip's average. The later
                // pass on the trip model replaces it only if that model has passed 0.001 km.
                if (TravelMgr.Companion.getAve() != null) {
                    TravelMgr.Companion.getAve().run_avgfuel = avg;
                }
                oilLogModel.speed = speed;
                arg.totalDistance = dis;

                // Per-100-km figure for this interval. For example, 3.39 L/h over 1 s (about
                // 0.00094 L) across 0.01 km gives about 9.42. It is 0 when the distance is
                // effectively zero.
                if (Math.abs(speed_km_h) < 0.00001d) {  // 距离太小
                    arg.runInstant = 0f;
                } else
                    arg.runInstant = conNow * caijiShijian * 1.0f / speed_km_h * 100.0f;
            }
        } else if (arg.rev > 0) { // 怠速
            long e = System.currentTimeMillis();
            if (arg.isStop) { // 开始运行
                arg.isStop = false;
                arg.stopSpTime += e - arg.stopTime;
            }
            // Only the first idle tick stamps the start. Later ticks keep measuring from it.
            if (!arg.isIdling) { // 开始怠速
                arg.idling = e;
                arg.isIdling = true;
            }
            // 怠速秒数达到运行分钟数时增加0.1
            long totalTime = e - arg.startTime - arg.stopSpTime;
            long min = totalTime / 1000 / 60;
            long enerTime = e - arg.idling;
            long genshu = enerTime / 1000;
            // Each time the idle seconds since the last credit reach the running minutes, 0.1 is
            // added and the clock restarts. After 5 minutes of running that is every 5 idle
            // seconds. At 0 minutes it is every tick.
            if (genshu >= min) {
                if (arg.run_avgfuel + 0.1f >= 30f) {
                    arg.run_avgfuel = 30f;
                } else {
                    arg.run_avgfuel += 0.1;
                }
                arg.idling = e;
            }

        } else if (!arg.isStop) { // 熄火
            arg.isStop = true;
            arg.stopTime = System.currentTimeMillis();
        }

        // All paths except Zero keep the average at or below 30.
        if (arg.run_avgfuel > 30) {
            arg.run_avgfuel = 30f;
        }

    }

    // 匹配运行速度及喷油系数
    private float matchOilCoeff(RunAvgfuelModel current, MatchAvgOilCmd.AvgOilCMD cmd, TaskModel taskModel, float rpm, OilLogModel oilLogModel) {
        // When isSupplement is set, the value cached on the model is returned and no reading is
        // taken. Otherwise the fresh reading is stored on the model. rpm here is the getRpm()
        // value.
        if (cmd == MatchAvgOilCmd.AvgOilCMD.ONE) {
            // Template ONE uses the raw 0x10 reading, defaulting to 1 when unavailable, and needs
            // neither displacement nor 0x0B.
            if (current.isSupplement) {
                return current.x010;
            }
            float advance = switch1();
            current.x010 = advance;
            oilLogModel.x10 = advance;
            return advance;
        }


        // 模板参数1
        float temp1 = 0.0f;
        // The 0x0B reading is taken only for TWO and Four, whose formulas use it. Other templates
        // get 1.0, or the cached value when supplementing.
        if (current.isSupplement) {
            temp1 = current.x00B;

        } else if (cmd == MatchAvgOilCmd.AvgOilCMD.TWO || cmd == MatchAvgOilCmd.AvgOilCMD.Four) {
            temp1 = runBleCmd((byte) 0x0B, 1f);
            current.x00B = temp1;
        } else {
            temp1 = 1.0f;
        }

        float displace = -1;// 排量
        if (current.isSupplement) {
            displace = current.displace;
        } else {
            displace = getCarDisplace(taskModel);
            current.displace = displace;
        }

        oilLogModel.displacement = displace;

        // 模板参数2
        float advance;
        // Template mapping: TWO uses switch4, Three uses switch5, Four uses switch3 and Five uses
        // switch2. Each result is cached on the model for supplement ticks.
        if (cmd == MatchAvgOilCmd.AvgOilCMD.TWO) { //4号模板
            if (current.isSupplement) {
                advance = current.switch4;
            } else {
                advance = switch4(displace, temp1, rpm, oilLogModel);
                current.switch4 = advance;
            }
            return advance;
        } else if (cmd == MatchAvgOilCmd.AvgOilCMD.Three) { //5号模板算法
            if (current.isSupplement) {
                advance = current.switch5;
            } else {
                advance = switch5(displace, rpm, oilLogModel);
                current.switch5 = advance;
            }
            return advance;
        } else if (cmd == MatchAvgOilCmd.AvgOilCMD.Four) { //3号
            if (current.isSupplement) {
                advance = current.switch3;
            } else {
                advance = switch3(displace, temp1, rpm, oilLogModel);
                current.switch3 = advance;
            }
            return advance;
        } else if (cmd == MatchAvgOilCmd.AvgOilCMD.Five) { //2号模板
            if (current.isSupplement) {
                advance = current.switch2;
            } else {
                advance = switch2(displace, rpm, oilLogModel);
                current.switch2 = advance;
            }

            return advance;
        }

        // Any other template, including Zero, yields 0.
        return 0.0f;
    }

    /**
     * 获取车辆排量
     */
    private float getCarDisplace(TaskModel taskModel) {
        // 2.0 remains when there is no parameter, no "displace" key or an empty value, or when any
        // step throws. A non-JSONObject parameter fails the cast and is caught.
        float displace = 2.0f; // 默认排量
        try {
            if (taskModel != null && taskModel.parameter != null) {
                JSONObject jsonObject = (JSONObject) taskModel.parameter;
                if (jsonObject.has("displace")) {
                    String displaceStr = jsonObject.getString("displace");
                    if (!TextUtils.isEmpty(displaceStr)) {
                        // The class also keeps '(' and ')'. "1.5L" becomes 1.5, but "(1.5)" stays
                        // unparsable and leaves 2.0.
                        String regEx = "[^(0-9).]"; // 去掉非数字和小数点的所有字符
                        Pattern p = Pattern.compile(regEx);
                        Matcher m = p.matcher(displaceStr);
                        String displ = m.replaceAll("");
                        displace = Float.parseFloat(displ);
                    }
                }
            }
        } catch (Exception e) {
        }
        return displace;
    }

    @Override
    public BaseModel<Object> getBase() {
        return this.mBase;
    }

    // 获取模板算法1
    private float switch1() {
        // Defaults to 1 when disconnected or when 0x10 is absent from keyStreams.
        float x10 = runBleCmd((byte) 0x10, 1f);
        return x10;
    }

    // 获取模板算法2
    private float switch2(float displace, float X0C, OilLogModel oilLogModel) {
        // Example: displacement 2.0, a 0x43 reading of 50 and X0C of 1200 give
        // 2.0*1.184*50/100*1200/120 = 11.84.
        float X43 = runBleCmd((byte) 0x43, 1f);
        oilLogModel.x43 = X43;
        float switch2 = ((displace * 1.184f) * X43 / 100) * X0C / 120;
        return switch2;
    }

    // 获取模板算法3
    private float switch3(float displace, float X0B, float X0C, OilLogModel oilLogModel) {
        // Defaults to 0. A zero reading is treated as 100, which gives a load factor of 0.85.
        float X04 = runBleCmd((byte) 0x04);
        oilLogModel.x04 = X04;

        if (Math.abs(X04) < 0.00001F)
            X04 = 100.0f;
        float X0F = runBleCmd((byte) 0x0F);
        oilLogModel.x0f = X0F;
        // The 0x0B value over the 0x0F reading plus 273.15, times 29/8.3145, times rpm/60 and half
        // the displacement.
        float switch3 = ((X0B / (X0F + 273.15f)) * 29f / 8.3145f) * X0C / 60f * displace / 2f;
        // The load factor is 0.75 up to 50, then (75 + X04*0.1)/100. For example, 80 gives 0.83.
        if (X04 <= 50) {
            return switch3 * 0.75f;
        }
        return switch3 * ((75 + (X04 * 0.10f)) / 100);

    }

    // 获取模板算法4
    private float switch4(float displace, float X0B, float X0C, OilLogModel oilLogModel) {
        // 0 when unavailable, so the temperature term falls back to 273.15 after the addition
        // below.
        float XIntakeAir = runIntakeAir((byte) 0x68);
        oilLogModel.x68 = XIntakeAir;

        // 进气实际温度
        XIntakeAir += 273.15f;

        float switch4b = XIntakeAir;
        float X04 = runBleCmd((byte) 0x04);
        oilLogModel.x04 = X04;

        boolean isX04Zero = Math.abs(X04) < 0.00001F;
        if (isX04Zero)
            X04 = 100.0f;

        // Presence in keyStreams decides the factors. Without 0x04, or with a zero 0x04 reading,
        // the load factor is 1.0. Without 0x0C, X0C is replaced by 1.
        boolean hasRpm = MainApplication.keyStreams != null && MainApplication.keyStreams.contains(toIids((byte) 0x0C).toLowerCase());
        boolean isSensor = MainApplication.keyStreams != null && MainApplication.keyStreams.contains(toIids((byte) 0x04).toLowerCase());

        float switch4c;
        if (isSensor) {
            if (X04 <= 50) {
                switch4c = 0.75f;
            } else
                switch4c = (75 + (X04 * 0.10f)) / 100;
        } else {
            switch4c = 0.75f;
        }

        if (!isSensor || isX04Zero)
            switch4c = 1.0f;

        float switch4e;
        if (hasRpm) {
            switch4e = X0C;
        } else switch4e = 1.0f;

        // Same form as switch3, but uses the intake-air temperature and the presence-based factors
        // above.
        float switch4 = (X0B / switch4b * 29 / 8.3145f) * switch4e / 60f * displace / 2f * switch4c;
        return switch4;
    }

    // 获取模板算法5
    private float switch5(float displace, float X0C, OilLogModel oilLogModel) {
        float XIntakeAir = runIntakeAir((byte) 0x68);
        oilLogModel.x68 = XIntakeAir;

        // Converted the same way as in switch4, so an unavailable reading also becomes 273.15.
        XIntakeAir += 273.15f;
        float switch5c;

        // Unlike switch4, this reads 0x0B itself, with default 1.
        float X0B = runBleCmd((byte) 0x0B, 1f);
        float switch5b = X0B;

        float X04 = runBleCmd((byte) 0x04);
        oilLogModel.x04 = X04;

        // Unlike switch4, a zero reading is not reset to a factor of 1.0. With 0x04 present, zero
        // gives 100 and so 0.85.
        if (Math.abs(X04) < 0.00001F)
            X04 = 100.0f;
        boolean hasRpm = MainApplication.keyStreams != null && MainApplication.keyStreams.contains(toIids((byte) 0x0C).toLowerCase());

        boolean isSensor = MainApplication.keyStreams != null && (MainApplication.keyStreams.contains(toIids((byte) 0x04).toLowerCase()));

        if (isSensor) {
            if (X04 <= 50) {
                switch5c = 0.75f;
            } else
                switch5c = (75 + (X04 * 0.10f)) / 100;
        } else {
            switch5c = 0.75f;
        }

        float switch5e;
        if (hasRpm) {
            switch5e = X0C;
        } else switch5e = 1.0f;

        float switch5;

        switch5 = (switch5b / XIntakeAir * 29 / 8.3145f) * switch5e / 60f * displace / 2f * switch5c;

        return switch5;
    }

    /**
     * Returns the default when disconnected or when the pid's stream id is absent from keyStreams.
     * Otherwise it queries the value.
     */
    private float runBleCmd(byte pid, float defaultValue) {
        if (!BluetoothHelper.getInstance().isConnect()) {
            return defaultValue;
        }

        String command = isExistCMD(pid);

        if (command != null)
            return runBleCmd(command, pid, defaultValue);
        return defaultValue;
    }

    /**
     * Returns the toIids string only if its lowercase form is listed in keyStreams, and null
     * otherwise.
     */
    private String isExistCMD(byte pid) {
        String sf = toIids(pid);
        boolean isExist = MainApplication.keyStreams != null && MainApplication.keyStreams.contains(sf.toLowerCase());
        return isExist ? sf : null;
    }

    private float runBleCmd(String cmd, byte pid, float defaultValue) {
        return runBleCmd(cmd, pid, defaultValue, "", "");
    }

    /**
     * A null or unparsable response leaves the default untouched.
     */
    private float runBleCmd(String cmd, byte pid, float defaultValue, String caliber, String symbol) {
        String value = ObdNewManager.getInstance().queryFlowItem(ObdNewManager.ObdItem.convertString2Iids(cmd), null);
        if (null != value) {
            try {
                defaultValue = Float.parseFloat(value);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }


    // 默认值为0
    private float runBleCmd(byte pid) {
        return runBleCmd(pid, 0.0f);
    }

    //进气温度
    private float runIntakeAir(byte pid) {
        if (!BluetoothHelper.getInstance().isConnect()) {
            return 0.0f;
        }

        String command = isExistCMD(pid);

        if (command == null)
            return 0.0f;

        String value = ObdNewManager.getInstance().getInAirTemperature();
        if (TextUtils.isEmpty(value))
            return 0.0f;
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
        }
        return 0.0f;
    }

}
