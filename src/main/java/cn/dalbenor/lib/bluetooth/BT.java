package cn.dalbenor.lib.bluetooth;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/***
 * BT 为蓝牙模块的静态入口，负责管理扫描、连接、断开、标签、过滤等功能，
 * 调用均转发给内部的 BTClass 单例。
 **/
public class BT {

	/**
	 * Helper - 计算相对距离
	 */
	public static double calculateDistance(int txPower, float standardDeviation,
			int rssiSensored) {
		
		// Both values are made positive so the exponent is path loss above the reference power.
		txPower = Math.abs(txPower);
		rssiSensored = Math.abs(rssiSensored);
		
		// Example: txPower -59, rssi -69, factor 2 gives 10^(10/20) ≈ 3.16. Equal values give 1.
		return Math.pow(10, (rssiSensored - txPower) / (10.0f * standardDeviation));
		
	}
	/**
	 * Helper - 把绝对RSSI，转为分格等信号强度（0 - 5）
	 */
	public static int calculateSignalGrid(int rssiMinimumAbs,
			float rssiRangeMaximumAbs, int rssiSensored) {
		// Inputs are absolute values. At rssiMinimumAbs the fraction is 0 (grid 5), and at
		// rssiRangeMaximumAbs it is 1 (grid 0). Example: min 50, max 100, rssi 75 gives fraction
		// 0.5, and Math.round(2.5) = 3.
		float fraction = (float)(rssiSensored - rssiMinimumAbs) / (rssiRangeMaximumAbs - rssiMinimumAbs);
		int grid = Math.round(5 * (1 - fraction));
		// Readings outside the min to max range are clamped into 0..5.
		if(grid < 0){
			grid = 0;
		}
		else if(grid > 5){
			grid = 5;
		}
		return grid;
	}
	
	public static void clearSendingBuffer(){
		// Drops pending data for every tag, not just one.
		BTSendingTaskMgr.sharedInstance().clearAllTasks();
	}
	public static Context getContext(){
		// Unlike most methods here there is no null check, so init must have run first.
		return _bt._mainActivity;
	}
	
	static volatile BTClass _bt ;
	/**
	 * 終端设备（Bluetooth Tag）模块的单例，尝试启动。
	 * 蓝牙使用前须优先启动本例。
	 * @param mainActivity	宿主 activity
	 * @param timeIntervalForReadingTagRssi_byMS	读取已连接 Tag 的 RSSI 的时间间隔（毫秒）
	 * @param tagBeaconNotScannedTimeoutTimeLength_ms	Tag 未被扫描到的超时时长（毫秒）
	 * @return	初始化结果；已初始化过则返回 true
	 * 
	 */
	public static boolean init(Activity mainActivity, int timeIntervalForReadingTagRssi_byMS, int tagBeaconNotScannedTimeoutTimeLength_ms)
	{
		// Only the first call builds the module. Later calls ignore their new timeout argument;
		// they retry a failed start, and after a successful one return true.
		if(_bt==null){
			_bt = new BTClass();
			// Assigned before BTClass.init so the timeout is already set while it starts up.
			_bt._tag_beacon_notScanned_timeout_ms = tagBeaconNotScannedTimeoutTimeLength_ms;
		}
		return _bt.init(mainActivity, timeIntervalForReadingTagRssi_byMS);
	}
	
	//### << OPERATION >> ###
	/**
	 * 设置是否单纯扫描，是否无连接，是否无数据交流，并且即使只扫描，也要不间隔地进行。
	 */
	public static void setOnlyScanMode(boolean b){
		// No null check: init must have run first.
		_bt._doOnlyScan_noConnect_noSendData_noReadTagRssi_noScanInterval = b;
	}
	
	public static void setScanFilter_rssi(int rssi){
		if (_bt != null) {
			_bt.setScanFilter_rssi(rssi);
		}
	}
	
	/**
	 * 設定 Tag 多久未被掃描到即視為超時的時長。
	 * 
	 * @param milliSeconds  超時的時長。單位為毫秒。
	 */
	public static void setTagBeaconNotScannedTimeoutTimeLength(
			int milliSeconds) {
		if (_bt != null) {
			_bt._tag_beacon_notScanned_timeout_ms = milliSeconds;
		}
	}

	/**
	 * 加入要掃描等於特定名字的 BLE Tag 之過濾篩選項。 
	 * 若想掃描到多個名字的 Tag。請多次呼叫本方法。
	 * 
	 * @param tagName  BLE Tag 的名字
	 */
	public static void addScanFilter_tagNameEqual(String tagName) {
		if (_bt != null) {
			_bt.addScanFilter_tagNameEqual(tagName);
		}
	}

	/**
	 * 加入要掃描符合 iBeacon 的過濾篩選項。 
	 * 若想掃描到多個廣播號碼。請多次呼叫本方法。
	 * 
	 * @param iBeaconFilter  iBeacon 過濾篩選項
	 */
	public static void addScanFilter_beaconFilter(
			iBeaconFilter iBeaconFilter) {
		if (_bt != null) {
			_bt.addScanFilter_iBeaconFilter(iBeaconFilter);
		}
	}

	/**
	 * 清除所有 iBeacon 過濾選項。
	 */
	public static void clearBeaconScanFilter() {
		if (_bt != null) {
			_bt.clearIBeaconScanFilter();
		}
	}

	/**
	 * 清除原本加入要掃描等於特定名字的 BLE Tag 之過濾篩選項。
	 * @param tagName  BLE Tag 的名字
	 */
	public static void removeScanFilter_tagNameEqual(String tagName) {
		if (_bt != null) {
			_bt.removeScanFilter_tagNameEqual(tagName);
		}
	}

	/**
	 * 刪除特定要掃描符合 iBeacon 的過濾篩選項。 
	 * 
	 * @param iBeaconFilter  欲移除的 iBeaconFilter
	 */
	public static void removeScanFilter_beaconFilter(
			iBeaconFilter iBeaconFilter) {
		if (_bt != null) {
			_bt.removeScanFilter_beaconFilter(iBeaconFilter);
		}
	}
	

	/**
	 * 中斷連接特定 BLE Tag 一次。
	 * 
	 * @param tagMac  BLE Tag 的識別碼
	 */
	public static void doDisconnectTagOnce(String tagMac) {
		if (_bt != null) {
			_bt.disconnectTag(tagMac);
		}
	}

	/**
	 * 取得目前 BLE 模組中，單一 BLE Tag (iBeacon) 的相關資訊。
	 * <br/>
	 * 比如：可取得 iBeacon 接收的 信號強度 或 是否在連接中。
	 * 
	 * @param tagMac  iBeacon 識別號碼
	 * @return  返回此 Tag，如果無此號碼或模組未啟動，則返回空值
	 */
	public static Tag getTag(String tagMac) {
		if (_bt != null) {
			return _bt.getTag(tagMac);
		}

		return null;
	}
	
	/**
	 * 取得需要連接但目前未連接的 Tag 列表
	 * @return 需要連接但目前未連接的 Tag 列表
	 */
	public static ArrayList<Tag> getTagsWhoNeedConnectButDisconnectedNow()
	{
		if(_bt!= null){
			return _bt.getTagsWhoNeedConnectButDisconnectedNow();
		}
		
		// Returns a fresh empty list before init, never null.
		return new ArrayList<Tag>();
	}
	
	/**
	 * 存入事件的監聽器，以用來監聽 BLE 模組事件
	 * 
	 * @param onTagEventHandler  事件處理器，監聽標籤事件
	 * @param listen  是否監聽
	 */
	public static void listenTagEvent(OnTagEventHandler onTagEventHandler,
			boolean listen) {
		if (_bt != null) {
			_bt.listenTagEvent(onTagEventHandler, listen);
		}
	}

	/**
	 * 目前手機藍芽裝置是否已開啟
	 * 
	 * @return  是否藍芽已開啟
	 */
	public static boolean isBluetoothEnabled() {
		if(_bt != null){
			return _bt.isBluetoothEnabled();
		}
		return false;
	}

	/**
	 * 確認某Tag是否已連接。
	 * 
	 * @param tagMac Tag識別碼
	 * @return  是否在連接狀態
	 */
	public static boolean isTagConnected(String tagMac) {
		// An unknown tag, or a module that is not started, counts as not connected, because
		// getTagConnectStatus reports Disconnected.
		return (TagConnectStatus.Connected == BT.getTagConnectStatus(tagMac));
	}

	/**
	 * Tag 事件的訂閱者
	 * 
	 * @return 事件訂閱者列表
	 */
	static List<OnTagEventHandler> getTagEventHandlers() {
		if (_bt != null) {
			return _bt.getTagEventHandlers();
		}

		return new ArrayList<OnTagEventHandler>();
	}

	/**
	 * 直接將資料發送給預定的 Tag
	 * 
	 * @param tagMac Tag識別碼
	 * @param data  byte到Tag 的資料
	 * @return 是否發送成功
	 */
	static boolean sendBytesToTag(String tagMac, byte[] data) {
		if (_bt != null) {
			return _bt.sendBytesToTag(tagMac, data);
		}

		return false;
	}

	/**
	 * 直接將字串資料發送給預定的 Tag
	 * 
	 * @param tagMac Tag識別碼
	 * @param data  String到Tag 的資料
	 * @return 是否發送成功
	 */
	static boolean sendStringToTag(String tagMac, String data) {
		if (_bt != null) {
			return _bt.sendStringToTag(tagMac, data);
		}

		return false;
	}
	
	/**
	 * 排入byte資料發送給預定的 Tag佇列。這裡新增的資料會被循序發送。
	 * @param tagMac  Tag識別碼
	 * @param data  byte到Tag 的資料
	 */
	public static void appendDataToSend(String tagMac, byte[] data) {
		// Goes to the queue manager rather than _bt, so data can be queued even before init.
		BTSendingTaskMgr.sharedInstance().addTask(tagMac, data);
	}
	
	/**
	 * 排入字串資料發送給預定的 Tag佇列。這裡新增的資料會被循序發送。
	 * @param tagMac Tag識別碼
	 * @param data  字串到Tag 的資料
	 */
	public static void appendDataToSend(String tagMac, String data) {
		BTSendingTaskMgr.sharedInstance().addTask(tagMac, data);
	}

	/**
	 * 設定某Tag是否需要連接。
	 * @param tagMac Tag識別碼
	 * @param b  是否需要連接
	 */
	public static void setNeedConnect(String tagMac, boolean b) {
		if (_bt != null) {
			_bt.setNeedConnect(tagMac, b);
		}
	}

	/**
	 * 取得某Tag的連接狀態
	 * TagConnectStatus: Connected - 代表已連接; Connecting; Disconnected.
	 * 
	 * @param tagMac Tag識別碼
	 * @return TagConnectStatus 連接狀態；無此 Tag 時為 Disconnected
	 */
	public static TagConnectStatus getTagConnectStatus(String tagMac) {
		// getTag returns null both for an unknown MAC and before init. Both map to Disconnected.
		Tag tag = BT.getTag(tagMac);
		if(tag == null){
			return TagConnectStatus.Disconnected;
		}
		else{
			return tag.getConnectStatus();
		}
		
	}

	/**
	 * 設定自動取得的Tag，其預設的顯示名字。
	 * @param defaultDisplayName  (自動取得的) Tag 預設的顯示名字。
	 */
	public static void setTagDefaultDisplayName(String defaultDisplayName) {
		if (_bt != null) {
			_bt.setTagDefaultDisplayName(defaultDisplayName);
		}
	}

	/**
	 * 取得自動取得的 Tag，其預設的顯示名字。
	 * 
	 * @return 預設的顯示名字；模組未啟動時為空字串
	 */
	public static String getTagDefaultDisplayName() {
		if (_bt != null) {
			return _bt.getTagDefaultDisplayName();
		}

		return "";
	}

	/**
	 * 移除特定 Tag。
	 * 
	 * @param tagMac 該 Tag MAC / iBeacon
	 */
	public static void removeTag(String tagMac) {
		if (_bt != null) {
			_bt.removeTag(tagMac);
		}
	}

	/**
	 * 開啟/關閉 RSSI 平滑化的處理。
	 * 
	 * @param turnOn  是否開啟
	 * @param args  平滑化參數
	 */
	public static void enableRssiSmoother(boolean turnOn, float[] args) {
		if (_bt != null) {
			_bt.enableRssiSmoother(turnOn, args);
		}
	}
	
	/**
	 * 設定讀取所有已連接 Tag 的 RSSI 的時間間隔。
	 *  
	 * @param milliSeconds  單位為毫秒
	 */
	public static void setTimeIntervalForReadingAllConnectedTagRssi(int milliSeconds){
		if (_bt != null) {
			_bt.setTimeIntervalForReadingAllConnectedTagRssi(milliSeconds);
		}
	} 


	/**
	 * 查詢目前 RSSI 是否為平滑後的 RSSI
	 * @return  是否進行平滑化
	 */
	public static boolean isRssiSmootherEnabled() {
		if (_bt != null && _bt._rssiSmoother != null) {
			return _bt._rssiSmoother.isEnabled();
		}

		return false;
	}

	/**
	 * Force system scan bluetooth tags immediately.
	 */
	public static void forceScanNow() {
		if (_bt != null) {
			_bt.forceScanNow();
		}
	}

	/**
	 * Set time length of bluetooth scanning time length.
	 * 
	 * @param milliSeconds  time length set to next scan. Unit is milliSeconds.
	 */
	public static void setScanTimeLength(long milliSeconds){
		// No null check: calling before init throws. ASW_SDK passes 0 here to stop scanning.
		_bt.setTimeLengthToScan(milliSeconds);
	}
	
	/**
	 * No null check: init must have run first.
	 */
	public static void appendScanTimeLength(long milliSeconds){
		_bt.appendTimeLengthToScan(milliSeconds);
	}
	
	/**
	 * set scan window and scan interval
	 * @param windowValue		scan window
	 * @param intervalValue 	scan interval
	 */
	public static void setScanWindowAndInterval(long windowValue, long intervalValue){
		if(_bt != null){
			_bt.setScanWindowAndInterval(windowValue, intervalValue);
		}
		
	}
	public static long getScanWindow_ms(){
		if(_bt != null){
			return _bt.getScanWindow_ms();
		}
		
		// -1 means the module is not started, not a real window length.
		return -1;
	}
	public static long getScanInterval_ms(){
		if(_bt != null){
			return _bt.getScanInterval_ms();
		}
		
		return -1;
	}
	
}
