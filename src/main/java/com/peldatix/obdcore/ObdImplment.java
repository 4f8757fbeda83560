/*
 * Wraps a native OBD library, loaded when the class initializes, in a Java object that owns one
 * native instance handle. createObd makes the handle and destroyObd releases it. Most other
 * methods first check that the handle is nonzero, and return a default (null, false, 0, -1 or "")
 * when it is not. The expected order is createObd, then changeLanguage and createDevice, then
 * enterSystem to choose a link, then the query calls, ending with exitSystem, destroyDevice and
 * destroyObd. Most instance methods are synchronized on the object, and most take an optional
 * ICallback whose begin and end bracket the work. Firmware progress goes from
 * downloadFirmwareCallback to one static DownloadCallback that all instances share.
 */
package com.peldatix.obdcore;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class ObdImplment
{
	static {
        // Runs once when the class is first initialized, so that the native methods declared below
        // are bound before any of them is called. If the library cannot be loaded, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("obdcore");
    }
	
	/**
	 * Receives firmware progress through downloadFirmwareCallback, which forwards bComplete and
	 * iProgress unchanged.
	 */
	public static interface DownloadCallback{
		public abstract void onProgress(boolean bComplete, int iProgress);
	};
	
	/**
	 * Each method that accepts one calls begin before its work and end after it, including when
	 * there is no native instance, so a caller can show and hide busy state. A null callback is
	 * skipped.
	 */
	public static interface ICallback{
		public abstract void begin();
		public abstract void end();
	};
	
	//type of communication
	public final static int CF_KWP_8X = 0x100;
	public final static int CF_KWP_80 = 0x200;
	public final static int CF_KWP_00 = 0x400;
	/**
	 * Bit union of the two flags above: 0x100 | 0x200 = 0x300.
	 */
	public final static int CF_KWP_XX = (CF_KWP_8X | CF_KWP_80);
	/**
	 * Bit union: 0x100 | 0x400 = 0x500.
	 */
	public final static int CF_KWP_CX = (CF_KWP_8X | CF_KWP_00);
	
	//refresh set flag
	public final static int CF_RF_AUTO	= 0xFF;
	public final static int CF_RF_LOOP	= 0xFE;
	public final static int CF_RF_NONE	= 0xFD;
	public final static int CF_RF_MULT	= 0xFC;
	public final static int CF_RF_HOLD	= 0xFB;
	
	public final static int CF_SF_DUMP		= 0x100;

	public final static int CF_SF_PACK		= 0x800;
	public final static int CF_RF_UNPACK	= 0x1000;
	
	/**
	 * Combined value: 0x800 | 0x1000 = 0x1800.
	 */
	public final static int CF_DEFAULT		= (CF_SF_PACK|CF_RF_UNPACK);
	
	//protocol type
	public final static int PT_ISO9141_ADDR          =   1;  //ISO9141-2 Addressing Mode
	public final static int PT_SAEJ1850_VPW          =   2;  //SAE J1850 PdM(VPW) Mode
	public final static int PT_SAEJ1850_PWM          =   3;  //SAE J1850 PWM Mode
	public final static int PT_ISO14230_FAST         =   4;  //ISO14230-4 (KWP2000) Fast Init Mode
	public final static int PT_ISO14230_ADDR         =   5;  //ISO14230-4 (KWP2000) Addressing Mode
	
	/**
	 * In each CAN protocol value, the high nibble equals OBD_CAN_STD or OBD_CAN_EXT below. For
	 * example, 0x21 & 0xF0 = 0x20.
	 */
	public final static int PT_ISO15765_STD_500K     =   0x10;   //ISO15765 CAN 11bits Id, 500k Bauds
	public final static int PT_ISO15765_STD_250K     =   0x11;   //ISO15765 CAN 11bits Id, 250k Bauds
	public final static int PT_ISO15765_EXT_500K     =   0x20;   //ISO15765 CAN 29bits Id, 500k Bauds
	public final static int PT_ISO15765_EXT_250K     =   0x21;   //ISO15765 CAN 29bits Id, 250k Bauds
	
	//protocol definition
	public final static int OBD_CAN_STD = 0x10;
	public final static int OBD_CAN_EXT = 0x20;
	
	//system type name define
	public final static int OBD_TYPE_UNKNOW = 0;
	/**
	 * Codes 0 to 9 are the values enterSystem returns and the keys of mObdLink. Zero means no link
	 * was established.
	 */
	public final static int OBD_TYPE_CAN11_500K = 1;
	public final static int OBD_TYPE_CAN11_250K = 2;
	public final static int OBD_TYPE_CAN29_500K = 3;
	public final static int OBD_TYPE_CAN29_250K = 4;
	public final static int OBD_TYPE_KWP_ADDR = 5;
	public final static int OBD_TYPE_KWP_FAST = 6;
	public final static int OBD_TYPE_ISO = 7;
	public final static int OBD_TYPE_VPW = 8;
	public final static int OBD_TYPE_PWM = 9;
	/**
	 * Static, so it is shared by every instance; the last setDownloadCallback call wins.
	 */
	private static DownloadCallback mDownloadCallback = null;
	
	/**
	 * Any code outside 1 to 9, including OBD_TYPE_UNKNOW (0) and negative values, falls through
	 * the switch to "unknow".
	 */
	public static String obdTypeName(int iObdType){
		switch(iObdType){
			case OBD_TYPE_CAN11_500K:
				return "CAN11-500K";
			case OBD_TYPE_CAN11_250K:
				return "CAN11-250K";
			case OBD_TYPE_CAN29_500K:
				return "CAN29-500K";
			case OBD_TYPE_CAN29_250K:
				return "CAN29-250K";
			case OBD_TYPE_KWP_ADDR:
				return "KWP-ADDR";
			case OBD_TYPE_KWP_FAST:
				return "KWP-FAST";
			case OBD_TYPE_ISO:
				return "ISO";
			case OBD_TYPE_VPW:
				return "VPW";
			case OBD_TYPE_PWM:
				return "PWM";			
		}
		return "unknow";
	}
	
	/**
	 * Link descriptors are passed verbatim to nativeEnterSystem. mObdLink maps each type code to
	 * one of them, and enterSystem's fallback probe also uses them directly.
	 */
	private final static String LINK_CAN11_500K = "CAN,std,500k,pin:6+14,07df/07e0/07f0,period:0/2/200/80/1000";
	private final static String LINK_CAN11_250K = "CAN,std,250k,pin:6+14,07df/07e0/07f0,period:0/2/200/80/1000";
	private final static String LINK_CAN29_500K = "CAN,ext,500k,pin:6+14,18db33f1/0x18daf100/1fffff00,period:0/2/200/80/1000";
	private final static String LINK_CAN29_250K = "CAN,ext,250k,pin:6+14,18db33f1/0x18daf100/1fffff00,period:0/2/200/80/1000";
	private final static String LINK_KWP_FAST = "KWP,fast,10400bps,pin:7,33/f1/f1,period:0/5/200/200/1000";
	private final static String LINK_KWP_ADDR = "KWP,addr,10400bps,pin:7,33/f1/f1,period:0/5/200/200/1000";
	private final static String LINK_ISO      = "ISO,addr,5bps,pin:7+15,686a/f1/486b,period:0/55/200/200/1000";
	private final static String LINK_VPW      = "VPW,nil,nil,pin:2,686a/f1/486b,period:0/55/200/80/1000";
	private final static String LINK_PWM      = "PWM,nil,nil,pin:2+10,616a/f1/416b,period:0/55/200/80/1000";
	
	/**
	 * Native instance handle. Zero means no instance exists, and most methods test for zero before
	 * touching native code.
	 */
	private long  mObdObject;
	private Context mContext;
	/**
	 * Maps an OBD type code to its link descriptor. The OBD_TYPE_UNKNOW entry is not used by
	 * enterSystem, because that method rejects UNKNOW before the lookup.
	 */
	private Map<Integer, String>  mObdLink;
	
	/**
	 * Does not create the native instance; createObd must be called before any native-backed call
	 * returns real data.
	 */
	public ObdImplment(){
		mObdObject = 0;
		mContext = null;
		mObdLink = new HashMap<Integer, String>();
		mObdLink.put(OBD_TYPE_UNKNOW, "");
		mObdLink.put(OBD_TYPE_CAN11_500K, LINK_CAN11_500K);
		mObdLink.put(OBD_TYPE_CAN11_250K, LINK_CAN11_250K);
		mObdLink.put(OBD_TYPE_CAN29_500K, LINK_CAN29_500K);
		mObdLink.put(OBD_TYPE_CAN29_250K, LINK_CAN29_250K);
		mObdLink.put(OBD_TYPE_KWP_FAST, LINK_KWP_FAST);
		mObdLink.put(OBD_TYPE_KWP_ADDR, LINK_KWP_ADDR);
		mObdLink.put(OBD_TYPE_ISO, LINK_ISO);
		mObdLink.put(OBD_TYPE_VPW, LINK_VPW);
		mObdLink.put(OBD_TYPE_PWM, LINK_PWM);
	}
	/**
	 * Not synchronized. The static native call receives only the context, not the handle, so it
	 * can run before createObd.
	 */
	public void setContext(final Context pContext){
		mContext = pContext;
		nativeSetContext(mContext);
	}
	public Context getContext(){
		return mContext;
	}
	/**
	 * Releases any existing handle first, so a repeated call replaces the earlier instance rather
	 * than overwriting it. Returns false, and leaves mObdObject at 0, when the native side yields
	 * 0.
	 */
	public synchronized boolean createObd(){
		if (0 != mObdObject){
			nativeReleaseInstance(mObdObject);
		}
		
		mObdObject = nativeCreateInstance();
		return (0 != mObdObject);
	}
	public synchronized void destroyObd(){
		if (0 != mObdObject){
			nativeReleaseInstance(mObdObject);
			// Resetting to zero makes later calls short-circuit and makes a second destroyObd do
			// nothing.
			mObdObject = 0;
		}
	}
	/**
	 * Needs a live instance; otherwise it returns false without building anything.
	 */
	public synchronized boolean changeLanguage(final String strLang, final String strMetricSystem, final String strPath){
		if (0 != mObdObject){
			// Joins the three parts with commas. For example, "en", "1" and "/data" give
			// "en,1,/data"; a null argument is joined as the text "null" by string concatenation.
			String config = strLang + "," + strMetricSystem + "," + strPath;
			// The previous native context is freed before the new one is initialized, and the
			// result of the initialization is returned.
			nativeFreeContext(mObdObject);
			return nativeInitContext(mObdObject, config);
		}
		return false;
	}
	public synchronized boolean createDevice(){
		if (0 != mObdObject){
			// A fixed descriptor string, passed unchanged as the device name for native
			// initialization.
			final String strDeviceName = "AD10,ble,period:3000,00:11:22:33:44:55,6E400001-B5A3-F393-E0A9-E50E24DCCA9E,6E400004-B5A3-F393-E0A9-E50E24DCCA9E,6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
			return nativeInitDevice(mObdObject, strDeviceName);
		}
		return false;
	}
	/**
	 * Frees only the device; the instance handle stays valid for createDevice to be called again.
	 */
	public synchronized void destroyDevice(){
		if (0 != mObdObject){
			nativeFreeDevice(mObdObject);
		}
	}
	/**
	 * Returns 0 without an instance. enterSystem treats 0 as an unknown rate and probes both CAN
	 * speeds.
	 */
	public synchronized int getAutoDetectBps(){
		if (0 != mObdObject){
			return nativeAutoDetectBps(mObdObject);
		}
		return 0;
	}
	/**
	 * Returns the type code whose link descriptor the native layer accepted, or OBD_TYPE_UNKNOW.
	 * callback.end runs exactly once on every return path. The object lock is held for the whole
	 * probe, including 5 s of fixed sleeps, so other synchronized calls on this object wait
	 * meanwhile.
	 */
	public synchronized int enterSystem(int iObdType, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		if (0 != mObdObject){
			boolean bResult = false;
			// A known, nonzero requested type is tried first. If it fails, control falls through
			// to the full probe, which may try the same link again.
			if (OBD_TYPE_UNKNOW != iObdType){
				// Guards against codes outside the map, such as 10 or -1, which skip straight to
				// probing.
				if (mObdLink.containsKey(iObdType)){
					bResult = nativeEnterSystem(mObdObject, mObdLink.get(iObdType));
					if (bResult){
						if (null != callback){
							callback.end();
						}
						return iObdType;
					}
				}
			}
			
			// Probe order: CAN at 500k, CAN at 250k, VPW, PWM, KWP fast, KWP addressing, then ISO.
			// Within each CAN speed, 11-bit identifiers are tried before 29-bit.
			int iBaud = nativeAutoDetectBps(mObdObject);
			// With a rate of 0, all four CAN variants are tried, 500k first. A rate of 250000
			// skips this block, and any other rate, such as 125000, skips CAN entirely.
			if ((0 == iBaud) || (500000 == iBaud)){
				bResult = nativeEnterSystem(mObdObject, LINK_CAN11_500K);
				if (bResult){
					if (null != callback){
						callback.end();
					}
					return OBD_TYPE_CAN11_500K;
				}
				
				bResult = nativeEnterSystem(mObdObject, LINK_CAN29_500K);
				if (bResult){
					if (null != callback){
						callback.end();
					}
					return OBD_TYPE_CAN29_500K;
				}
			}
			
			if ((0 == iBaud) || (250000 == iBaud)){
				bResult = nativeEnterSystem(mObdObject, LINK_CAN11_250K);
				if (bResult){
					if (null != callback){
						callback.end();
					}
					return OBD_TYPE_CAN11_250K;
				}
				
				bResult = nativeEnterSystem(mObdObject, LINK_CAN29_250K);
				if (bResult){
					if (null != callback){
						callback.end();
					}
					return OBD_TYPE_CAN29_250K;
				}
			}
			
			// The non-CAN links are tried whatever rate was detected.
			bResult = nativeEnterSystem(mObdObject, LINK_VPW);
			if (bResult){
				if (null != callback){
					callback.end();
				}
				return OBD_TYPE_VPW;
			}
			bResult = nativeEnterSystem(mObdObject, LINK_PWM);
			if (bResult){
				if (null != callback){
					callback.end();
				}
				return OBD_TYPE_PWM;
			}
			bResult = nativeEnterSystem(mObdObject, LINK_KWP_FAST);
			if (bResult){
				if (null != callback){
					callback.end();
				}
				return OBD_TYPE_KWP_FAST;
			}
			// A 1 s pause precedes the KWP addressing attempt. An interrupt is only printed, and
			// probing continues.
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bResult = nativeEnterSystem(mObdObject, LINK_KWP_ADDR);
			if (bResult){
				if (null != callback){
					callback.end();
				}
				return OBD_TYPE_KWP_ADDR;
			}
			// A 4 s pause precedes the ISO attempt, handled the same way as the pause above.
			try {
				Thread.sleep(4000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bResult = nativeEnterSystem(mObdObject, LINK_ISO);
			if (bResult){
				if (null != callback){
					callback.end();
				}
				return OBD_TYPE_ISO;
			}
			
			if (null != callback){
				callback.end();
			}
			return OBD_TYPE_UNKNOW;
		}
		// Reached only when there is no native instance; no link is tried.
		if (null != callback){
			callback.end();
		}
		return OBD_TYPE_UNKNOW;
	}
	/**
	 * The callback runs even without an instance, in which case nothing native is called.
	 */
	public synchronized void exitSystem(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		if (0 != mObdObject){
			nativeExitSystem(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
	}
	/**
	 * Returns null when there is no instance, or whatever null the native call returns.
	 */
	public synchronized int[] getEcuList(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		int[] ecus = null;
		if (0 != mObdObject){
			ecus = nativeGetEcuList(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return ecus;
	}
	/**
	 * False when there is no instance; otherwise the native result for the given id.
	 */
	public synchronized boolean setCurEcuId(final int dwEcuId, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		boolean bResult = false;
		if (0 != mObdObject){
			bResult = nativeSetCurEcuId(mObdObject, dwEcuId);
		}
		if (null != callback){
			callback.end();
		}
		return bResult;
	}
	/**
	 * func and NO are passed to the native call unchanged.
	 */
	public synchronized short[] getPIDs(final byte func, final byte NO, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		short[] PIDs = null;
		if (0 != mObdObject){
			PIDs = nativeGetPIDs(mObdObject, func, NO);
		}
		if (null != callback){
			callback.end();
		}
		return PIDs;
	}
	public synchronized byte[][] getItemIDs(final byte func, final short[] PIDs, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		byte[][] IIDs = null;
		// A null PIDs array short-circuits to null without calling native code.
		if ((0 != mObdObject) && (null != PIDs)){
			IIDs = nativeGetItemIDs(mObdObject, func, PIDs);
		}
		if (null != callback){
			callback.end();
		}
		return IIDs;
	}
	public synchronized byte[][] readValue(final byte func, final short PID, final byte NO, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		byte[][] Values = null;
		if (0 != mObdObject){
			Values = nativeReadValue(mObdObject, func, PID, NO);
		}
		if (null != callback){
			callback.end();
		}
		return Values;
	}
	public synchronized byte[] readStatus(final byte func, final byte NO, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		byte[] Status = null;
		if (0 != mObdObject){
			Status = nativeReadStatus(mObdObject, func, NO);
		}
		if (null != callback){
			callback.end();
		}
		return Status;
	}
	/**
	 * The raw response bytes are returned to the caller as they come from the native call.
	 */
	public synchronized byte[] clearTroubleCode(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		byte[] clearResp = null;
		if (0 != mObdObject){
			clearResp = nativeClearTroubleCode(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return clearResp;
	}
	public synchronized short[] getTroubleCode(final byte[] binResponse, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		short[] DTCCodes = null;
		// A null binResponse yields null without a native call.
		if ((0 != mObdObject) && (null != binResponse)){
			DTCCodes = nativeGetTroubleCode(mObdObject, binResponse);
		}
		if (null != callback){
			callback.end();
		}
		return DTCCodes;
	}
	public synchronized byte[] componetTest(final short TID, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		byte[] ctResponse = null;
		if (0 != mObdObject){
			ctResponse = nativeComponetTest(mObdObject, TID);
		}
		if (null != callback){
			callback.end();
		}
		return ctResponse;
	}
	/**
	 * The static native call needs no instance, so this works before createObd. A null result
	 * becomes "", so callers do not receive null.
	 */
	public synchronized String codeToPCBU(final byte nHighByte, final byte nLowByte, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		String strTroubleCode = nativeCodeToPCBU(nHighByte, nLowByte);
		if (null == strTroubleCode){
			strTroubleCode = "";
		}
		
		if (null != callback){
			callback.end();
		}
		return strTroubleCode;
	}
	public synchronized byte[][] sendReceive(final int flag, final byte[] sendBuffer, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		byte[][] recvBuffer = null;
		// A null sendBuffer returns null without a native call. flag is forwarded as given.
		if ((0 != mObdObject) && (null != sendBuffer)){
			recvBuffer = nativeSendReceive(mObdObject, flag, sendBuffer);
		}
		if (null != callback){
			callback.end();
		}
		return recvBuffer;
	}
	/**
	 * Needs no instance; the static native call classifies the code alone.
	 */
	public synchronized boolean isManufacturerDefined(final short DTC, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		boolean bEnable = nativeIsManufacturerDefined(DTC);
		if (null != callback){
			callback.end();
		}
		return bEnable;
	}
	public synchronized int getProtocol(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		// Stays 0 without an instance. Zero matches none of the PT_ constants, whose lowest value
		// is 1.
		int iProtocol = 0;
		if (0 != mObdObject){
			iProtocol = nativeGetProtocol(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return iProtocol;
	}
	/**
	 * Takes no callback, unlike its neighbours, and reports false when there is no instance.
	 */
	public synchronized boolean isConnected(){
		if (0 != mObdObject){
			return nativeIsConnected(mObdObject);
		}
		return false;
	}
	public synchronized boolean isCanStd(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		boolean bIsCanStd = false;
		if (0 != mObdObject){
			bIsCanStd = nativeIsCanStd(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return bIsCanStd;
	}
	public synchronized boolean isCanExt(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		boolean bIsCanExt = false;
		if (0 != mObdObject){
			bIsCanExt = nativeIsCanExt(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return bIsCanExt;
	}
	public synchronized boolean isCanProt(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		boolean bIsCanProt = false;
		if (0 != mObdObject){
			bIsCanProt = nativeIsCanProt(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return bIsCanProt;
	}
	public synchronized boolean isKwpProt(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		boolean bKwpProt = false;
		if (0 != mObdObject){
			bKwpProt = nativeIsKwpProt(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return bKwpProt;
	}
	public synchronized String getSerialNo(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		String strSerialNo = null;
		if (0 != mObdObject){
			strSerialNo = nativeGetSerialNo(mObdObject);
		}
		// Replaces null, whether from a missing instance or from native code, with "", so callers
		// can use the value directly.
		if (null == strSerialNo){
			strSerialNo = "";
		}
		if (null != callback){
			callback.end();
		}
		
		return strSerialNo;
	}
	public synchronized String getSoftVer(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		String strSoftVer = null;
		if (0 != mObdObject){
			strSoftVer = nativeGetSoftVer(mObdObject);
		}
		// Same null-to-empty rule as getSerialNo.
		if (null == strSoftVer){
			strSoftVer = "";
		}
		if (null != callback){
			callback.end();
		}
		return strSoftVer;
	}
	public synchronized float getVoltage(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		// Reports 0.0 when there is no instance.
		float fVoltage = 0;
		if (0 != mObdObject){
			fVoltage = nativeGetVoltage(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return 	fVoltage;
	}
	public synchronized byte getStatus(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		// Reports 0 when there is no instance.
		byte nStatus = 0;
		if (0 != mObdObject){
			nStatus = nativeGetStatus(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return nStatus;
	}
	public synchronized String[] getValueByPid(final byte func, final short[] pids, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		String[] strValues = null;
		if (0 != mObdObject){
			// The native argument order is pids then func, the reverse of this method's
			// parameters.
			strValues = nativeGetValueByPid(mObdObject, pids, func);
		}
		
		if (null != callback){
			callback.end();
		}
		return strValues;
	}
	public synchronized String[] getValueByIid(final byte func, final byte[][] iids, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		String[] strValues = null;
		if (0 != mObdObject){
			// As with getValueByPid, the arrays come before func in the native call.
			strValues = nativeGetValueByIid(mObdObject, iids, func);
		}
		
		if (null != callback){
			callback.end();
		}
		return strValues;
	}
	public synchronized String[] readTroubleCode(final byte sid, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		String[] strTroubleCodes = null;
		if (0 != mObdObject){
			strTroubleCodes = nativeReadTroubleCode(mObdObject, sid);
		}
		if (null != callback){
			callback.end();
		}
		return strTroubleCodes;
	}
	public synchronized short[] readTroubleCodeBefore(final byte sid, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		// Returns raw codes as a short array, the same element type that isCustomDtc and
		// readTroubleCodeAfter accept.
		short[] DTCCodes = null;
		if (0 != mObdObject){
			DTCCodes = nativeReadTroubleCodeBefore(mObdObject, sid);
		}
		if (null != callback){
			callback.end();
		}
		return DTCCodes;
	}
	/**
	 * Returns true at the first code isManufacturerDefined accepts; null or empty input gives
	 * false. For {a, b} where only b qualifies, two checks run before true. The nested
	 * synchronized call re-enters the lock this thread already holds, and a null callback avoids
	 * extra begin and end calls.
	 */
	public synchronized boolean isCustomDtc(final short[] dtcCode){
		if (null == dtcCode){
			return false;
		}
		for(int i=0; i<dtcCode.length; i++){
			if (isManufacturerDefined(dtcCode[i], null)){
				return true;
			}
		}
		return false;
	}
	public synchronized String[] readTroubleCodeAfter(final byte maker, final short[] dtcCode, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		String[] strTroubleCodes = null;
		if (0 != mObdObject){
			// maker and dtcCode go to native code unchanged; dtcCode is not null-checked here.
			strTroubleCodes = nativeReadTroubleCodeAfter(mObdObject, maker, dtcCode);
		}
		if (null != callback){
			callback.end();
		}
		return strTroubleCodes;
	}
	public synchronized ArrayList<HashMap<String, Object>> queryFlowListItem(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		ArrayList<HashMap<String, Object>> listItem = null;
		if (0 != mObdObject){
			listItem = nativeQueryFlowListItem(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return listItem;
	}
	public synchronized ArrayList<HashMap<String, Object>> queryFreezeListItem(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		ArrayList<HashMap<String, Object>> listItem = null;
		if (0 != mObdObject){
			listItem = nativeQueryFreezeListItem(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return listItem;
	}
	/**
	 * Returns null when there is no instance or no supported ids. It returns an empty list when
	 * neither id below is supported.
	 */
	public synchronized ArrayList<HashMap<String, Object>> queryReadinessListItem(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		if (0 == mObdObject){
			if (null != callback){
				callback.end();
			}
			return null;
		}
		
		short[] supportedIds = nativeQueryReadinessSupported(mObdObject);
		if ((null == supportedIds) || (supportedIds.length <= 0)){
			if (null != callback){
				callback.end();
			}
			return null;
		}
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		// binarySearch requires ascending order. The native array is sorted in place before it is
		// searched.
		Arrays.sort(supportedIds);
		// The cast wraps 0xF401 (62465) to -3071, so the native array must hold the same signed
		// values to match.
		int searchFound = Arrays.binarySearch(supportedIds, (short)0xF401);
		if (searchFound >= 0){
			ArrayList<HashMap<String, Object>> tempListItem = nativeQueryReadinessListItem(mObdObject, (short)0xF401);
			for(HashMap<String, Object> item : tempListItem){
				listItem.add(item);
			}
		}
		// Items for 0xF441, which is -3007 as a short, are appended after any for 0xF401, so the
		// list keeps that order.
		searchFound = Arrays.binarySearch(supportedIds, (short)0xF441);
		if (searchFound >= 0){
			ArrayList<HashMap<String, Object>> tempListItem = nativeQueryReadinessListItem(mObdObject, (short)0xF441);
			for(HashMap<String, Object> item : tempListItem){
				listItem.add(item);
			}
		}
		
		if (null != callback){
			callback.end();
		}
		return listItem;
	}

	/**********************************************************************
	   Function                 : checkUpdateBinFile
	   return value             : -1:Fail
	 ***********************************************************************/
	public synchronized int checkUpdateBinFile(final byte[] fileMd5, final byte[] fileVersion, int iFileSize, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		// Stays -1 without an instance, the same value the header above gives for failure.
		int iResult = -1;
		if (0 != mObdObject){
			iResult =nativeCheckUpdateBinFile(mObdObject, fileMd5, fileVersion, iFileSize);
		}
		if (null != callback){
			callback.end();
		}
		return iResult;
	}
	/**
	 * Writes the static field, so the listener is replaced for every instance. Passing null stops
	 * progress delivery.
	 */
	public synchronized void setDownloadCallback(DownloadCallback callback){
		mDownloadCallback = callback;
	}
	/**
	 * Static and private. It forwards each report to the current listener, and drops the report
	 * when none is set.
	 */
	private static void downloadFirmwareCallback(final boolean bComplete, final int iProgress){
		if (null != mDownloadCallback){
			mDownloadCallback.onProgress(bComplete, iProgress);
		}
	}
	/**********************************************************************
	   Function                 : downloadFirmware
	   return value             : true:downlod finish, false:fail
	 ***********************************************************************/
	public synchronized boolean downloadFirmware(final String strFile, ICallback callback){
		if (null != callback){
			callback.begin();
		}
		// Stays false without an instance; otherwise it carries the native update result for
		// strFile.
		boolean bSuccess = false;
		if (0 != mObdObject){
			bSuccess =nativeUpdateBinFile(mObdObject, strFile);
		}
		if (null != callback){
			callback.end();
		}
		return bSuccess;
	}
	public synchronized byte[] getKwData(ICallback callback){
		if (null != callback){
			callback.begin();
		}
		byte[] kwData = null;
		if (0 != mObdObject){
			// Null when there is no instance.
			kwData =nativeGetkwData(mObdObject);
		}
		if (null != callback){
			callback.end();
		}
		return kwData;
	}
	   
	/**
	 * Every native method is static. Instance-bound calls receive mObdObject explicitly as lObj,
	 * so the handle passed must be nonzero.
	 */
	static private native long nativeCreateInstance();
	static private native void nativeSetContext(final Context pContext);
	static private native boolean nativeInitContext(long lObj, final String config);
	static private native void nativeFreeContext(long lObj);
	static private native void nativeReleaseInstance(long lObj);
	static private native boolean nativeInitDevice(long lObj, final String devName);
	static private native void nativeFreeDevice(long lObj);
	static private native int  nativeAutoDetectBps(long lObj);
	static private native boolean nativeEnterSystem(long lObj, final String linkCfg);
	static private native void nativeExitSystem(long lObj);
	static private native int[] nativeGetEcuList(long lObj);
	static private native boolean nativeSetCurEcuId(long lObj, final int dwEcuId);
	static private native short[] nativeGetPIDs(long lObj, final byte func, final byte NO);
	static private native byte[][] nativeGetItemIDs(long lObj, final byte func, final short[] PIDs);
	static private native byte[][] nativeReadValue(long lObj, final byte func, final short PID, final byte NO);
	static private native byte[] nativeReadStatus(long lObj, final byte func, final byte NO);
	static private native byte[] nativeClearTroubleCode(long lObj);
	static private native short[] nativeGetTroubleCode(long lObj, final byte[] binResponse);
	static private native byte[] nativeComponetTest(long lObj, final short TID);
	/**
	 * Takes no handle; the two bytes are its only input.
	 */
	static private native String nativeCodeToPCBU(final byte nHighByte, final byte nLowByte);
	static private native byte[][] nativeSendReceive(long lObj, final int flag, final byte[] sendBuffer);
	/**
	 * Takes no handle, matching isManufacturerDefined's use without an instance.
	 */
	static private native boolean nativeIsManufacturerDefined(final short DTC);
	static private native int nativeGetProtocol(long lObj);
	static private native boolean nativeIsConnected(long lObj);
	static private native boolean nativeIsCanStd(long lObj);
	static private native boolean nativeIsCanExt(long lObj);
	static private native boolean nativeIsCanProt(long lObj);
	static private native boolean nativeIsKwpProt(long lObj);
	static private native String nativeGetSerialNo(long lObj);
	static private native String nativeGetSoftVer(long lObj);
	static private native float nativeGetVoltage(long lObj);
	static private native byte nativeGetStatus(long lObj);
	static private native String[] nativeGetValueByPid(long lObj, final short[] PIDs, final byte func);
	static private native String[] nativeGetValueByIid(long lObj, final byte[][] IIDs, final byte func);
	static private native String[] nativeReadTroubleCode(long lObj, final byte sid);
	static private native short[] nativeReadTroubleCodeBefore(long lObj, final byte sid);
	static private native String[] nativeReadTroubleCodeAfter(long lObj, final byte maker, final short[] dtcCode);
	static private native ArrayList<HashMap<String, Object>> nativeQueryFlowListItem(long lObj);
	static private native ArrayList<HashMap<String, Object>> nativeQueryFreezeListItem(long lObj);
	/**
	 * Returns the readiness ids that queryReadinessListItem sorts and searches.
	 */
	static private native short[] nativeQueryReadinessSupported(long lObj);
	static private native ArrayList<HashMap<String, Object>> nativeQueryReadinessListItem(long lObj, final short readinessId);
	static private native int nativeCheckUpdateBinFile(long lObj, final byte[] fileMd5, final byte[] fileVersion, final int fileSize);
	static private native boolean nativeUpdateBinFile(long lObj, final String strFile);
	static private native byte[] nativeGetkwData(long lObj);
}
