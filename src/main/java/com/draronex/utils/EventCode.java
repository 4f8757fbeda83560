/*
 * Named integer codes for events carried through EventBusUtils, in three ranges. 1000–1036 covers
 * Bluetooth connect, log upload, VCI update, scanning, back-key handling, payment, network state,
 * user info and task pages. 2000–2007 covers calendar, course dialog and user-info upload flows.
 * 10000–10006 covers the diagnosis data stream, key input, payment result and list sync. Two codes
 * sharing a value could not be told apart, so a new code needs an unused number.
 */
package com.draronex.utils;

/**
 * EventBus数据通信code常量
 *
 */
public class EventCode {
    
    /**
     * This range runs from 1000 to 1036 with no gaps, so the next free value here is 1037.
     */
    public static final int EVENT_CONNECT_BLE = 1000;//蓝牙连接
    public static final int EVENT_UPLOAD_LOG = 1001;//上传app日志
    public static final int EVENT_VCI_UPDATA_SUCCESS = 1002;//Vci下载后的升级成功
    public static final int EVENT_VCI_UPDATA_VERSION = 1003;//Vci开始升级
    public static final int EVENT_SCAN_CODE_RESULT = 1004;//返回扫描结果
    public static final int EVENT_UPDATA_DIAGNOSIS_SHOW = 1005;
    public static final int EVENT_ONSURE = 1006;//H5确认
    public static final int EVENT_INTERCEPT_KEYBACK = 1007;//拦截手机返回键
    public static final int EVENT_RELEASE_KEYBACK = 1008;//释放手机返回键拦截
    public static final int EVENT_ONKEY_BACK = 1009;//手机返回键onKeyBack
    public static final int EVENT_CHECK_PERMISSIONS = 1010;//判断权限
    public static final int EVENT_WEIXPAY_START = 1011;//开始调起微信支付
    /**
     * 1012–1014 split one payment outcome into success, failure and cancel codes, while 10004
     * carries a single result event.
     */
    public static final int EVENT_WEIXSUCCESS = 1012;//微信ok
    public static final int EVENT_WEIXFAIL = 1013;//微信fail 
    public static final int EVENT_WEIXCANCLE = 1014;//微信cancle
    public static final int EVENT_ORDER_PAY_SUCCESS = 1015;//订单支付成功
    public static final int EVENT_SCAN_CODE_FINISH = 1016;//二维码扫描完成
    public static final int EVENT_DOWN_APK_FINISH = 1017;//apk下载完成进行安装
    public static final int EVENT_QQCORE = 1018;//错误qqcore
    public static final int EVENT_WEIXCORE = 1019;//错误wxerror
    public static final int EVENT_NET_CONNECT_SUCCESS = 1020;//连接网络成功
    public static final int EVENT_NET_CONNECT_FAIL = 1021;//连接网络失败
    public static final int EVENT_REFRESH_ADDRESS_INFO = 1022;//用户信息-修改地址
    public static final int EVENT_REFRESH_USER_INFO = 1023;//用户信息-更新
    public static final int EVENT_REFRESH_LEVEL_INFO = 1024;//用户信息-更新年级、单元信息
    public static final int EVENT_GAME_AGAIN = 1025;//结课游戏重新开始
    public static final int EVENT_POST_DATA = 1026;//学习页面头部更新作业
    public static final int EVENT_TASK_NEXT = 1027;//页面下一页
    public static final int EVENT_POST_TASK_DATA = 1028;//提交任务数据
    public static final int EVENT_REFRUSH_TASK_DATA = 1029;//刷新任务数据
    public static final int EVENT_TASK_RECORDING = 1030;//录音中
    public static final int EVENT_TASK_INVISIBLE_POST = 1031;//任务页面invisible提交数据
    public static final int EVENT_TASK_PLAY_AUDIO = 1032;//任务页面播放检测录音
    public static final int EVENT_TASK_POST_ERRMSG = 1033;
    public static final int EVENT_TASK_PROHIBIT_MOVE = 1034;//禁止滑动
    public static final int EVENT_BUBBLE_ERROR_LOG = 1035;//乐聊气泡加载时的错误日志
    public static final int EVENT_H5_ERROR_LOG = 1036;//h5加载时的错误日志

    /**
     * This group skips 2002, so that value is currently free.
     */
    public static final int EVENT_REFRESH_CALENDAR_READ_POINT = 2000;//日历刷新阅读打点
    public static final int EVENT_SHOW_TRIAL_COURSE_DIALOG = 2001;//试听课点击弹框
    public static final int EVENT_SUMBIT_USER_INFO = 2003;//上传用户信息到cc
    public static final int EVENT_SUMBIT_USER_INFO_RESPONSE_SUCCESS = 2004;//上传用户信息到cc成功回调
    public static final int EVENT_SUMBIT_USER_INFO_RESPONSE_FAIL = 2005;//上传用户信息到cc失败回调
    public static final int EVENT_SHOW_START_DIALOG= 2006;//进入学习页面预热弹框
    public static final int EVENT_SUMBIT_USER_STUDY_PACKAGE_WORK = 2007;//学霸课程领取作业


    /**
     * The diagnosis codes start at 10000, well clear of the lower ranges.
     */
    public static final int EVENT_DIAGNOSIS_PROGRESS = 10000;//数据流更新

    public static final int EVENT_DIAGNOSIS_PROGRESS_DIALOG_DISMISS = 10001;//数据流加载dialog
    public static final int EVENT_DIAGNOSIS_ONBACKDOWN =  10002;//退出数据流
    public static final int EVENT_INPUT_KEY = 10003;//被输入的按键类型
    public static final int EVENT_WEIXPAY_RESULT = 10004;//微信支付结果
    /**
     * 10005 and 10006 share a comment but are told apart by value: progress versus completion of
     * the same sync.
     */
    public static final int EVENT_SYNC_TRAVEL_PROGRESS = 10005;//同步行驶名单
    public static final int EVENT_SYNC_TRAVEL_COMPLETE = 10006;//同步行驶名单


}
