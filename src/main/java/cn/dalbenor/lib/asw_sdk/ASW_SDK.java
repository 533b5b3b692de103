/*
 * Turns the bluetooth module's tag events into a one-device SDK. While registering, it keeps the
 * first "ASnore-W" tag whose scan meets the RSSI threshold. It then connects to that tag, queues
 * vibrate, stop, power-off and version commands for it, and forwards that tag's connection, RSSI
 * and data events to subscribed handlers. initModule must run first, and a registration must
 * happen before startWork or any command; until then those calls return false. _status and
 * _registerDeviceMac are the state these steps share.
 */
package cn.dalbenor.lib.asw_sdk;

import android.app.Activity;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;

//管理SDK功能及状态机
//引入蓝牙模块，以获取到连接事件
public class ASW_SDK implements OnTagEventHandler
{

	/**
	 * A scanned tag registers only if its RSSI is at least this value; with -50, a tag seen at -45
	 * registers and one at -60 is ignored.
	 */
	int _registerDeviceRssiThrehold = -50;
	//已注册的设备
	//已设计为仅考虑一个设备
	String _registerDeviceMac = null;

	//状态机
	StatusMachine _status = StatusMachine.None;

	/**
	 * Subscribers for SDK events; listenModuleEvent keeps duplicate objects out, and every
	 * callback below walks this list in the order handlers were added.
	 */
	ArrayList<OnASWSDKEventHandler> _ASWSDKEventHandlers = new ArrayList<OnASWSDKEventHandler>();

	public void initModule(Activity mainActivity)
	{
		//每1秒读取一次已连接设备的RSSI；4秒没扫描到设备即超时
		BT.init(mainActivity, 1000, 4000);
		BT.addScanFilter_tagNameEqual("ASnore-W");
		// Subscribes this object so the onTag methods below receive scan, connection, RSSI and
		// data events; any earlier registered MAC is kept.
		BT.listenTagEvent(this, true);
		_status = StatusMachine.None;
	}
	
	//设置和取得注册设备的信号强度阈值
	public void set_registerDeviceRssiThrehold(int rssiThrehold){
		_registerDeviceRssiThrehold = rssiThrehold;
	}
	public int get_registerDeviceRssiThrehold(){
		return _registerDeviceRssiThrehold;
	}

	//接受外部监听设备SDK事件
	public void listenModuleEvent(OnASWSDKEventHandler handler, boolean b){
		if(handler==null){return;}

		if(b==true){
			//添加监听，但不能重复添加一个handler-object两次
			for(OnASWSDKEventHandler h:_ASWSDKEventHandlers){
				// Identity comparison, so two distinct handler objects that are equal by equals()
				// are both kept.
				if(h==handler){
					return;
				}
			}
			_ASWSDKEventHandlers.add(handler);
		}
		else {
			//移除监听，如handler-object不存在于添加列表中
			//则直接返回（即不出错）
			_ASWSDKEventHandlers.remove(handler);
		}
	}

	//启动注册设备，如之前已注册，则覆盖旧注册
	public void startRegisterDevice(){
		// Clearing the MAC first makes startWork and every command fail until a new tag is found,
		// and stops forwarding events from the old one.
		_registerDeviceMac = null;
		BT.setScanTimeLength(1000*60*10); //10分钟
		_status = StatusMachine.Registering;
	}
	public void stopRegisterDevice(){
		// Also called from onTagScanEvent, so registration ends at the first matching tag.
		BT.setScanTimeLength(0); //停止扫描
		_status = StatusMachine.None;
	}

	//启动设备工作，即连接设备
	public boolean startWork(){
		if(_registerDeviceMac==null){//无注册设备
			return false;
		}

		// Only marks the tag for connection; the result comes back later through
		// onTagConnectStatusChanged.
		BT.setNeedConnect(_registerDeviceMac, true);
		_status = StatusMachine.Working;

		return true;
	}
	//停止设备工作，即停止连接
	public void stopWork(){
		if(_registerDeviceMac!=null){
			BT.setNeedConnect(_registerDeviceMac, false);
		}
		
		_status = StatusMachine.None;
	}

	//开始震动
	public boolean startVibrate(int power, int lengthOfContinuesTime, int lengthOfInterval){
		//已无注册设备，或设备当前为未连接状态
		if(isDeviceConnected()==false){
			return false;
		}

		//协议：震动功率 +  持续时间 + 间隔时间
		int powerHigh = power / 256;
		int powerLow = power % 256;

		int durationHigh = lengthOfContinuesTime / 256;
		int durationLow = lengthOfContinuesTime % 256;

		int intervalHigh = lengthOfInterval / 256;
		int intervalLow = lengthOfInterval % 256;

		// Six-byte frame, each value split into high byte then low byte; power 300 gives 1 and 44,
		// duration 1000 gives 3 and 232.
		byte[] cmd = new byte[] {(byte)powerHigh, (byte)powerLow, (byte)durationHigh, (byte)durationLow, (byte)intervalHigh, (byte)intervalLow};
		// Queued, not sent at once, so it keeps its order with other pending payloads.
		BT.appendDataToSend(_registerDeviceMac, cmd);

		return true;
	}
	//停止震动
	public boolean stopVibrate(){
		//已无注册设备，或设备当前为未连接状态
		if(isDeviceConnected()==false){
			return false;
		}

		// Same layout as the startVibrate frame, with power, duration and interval all 0.
		byte[] cmd = new byte[] {0, 0, 0, 0, 0, 0};
		BT.appendDataToSend(_registerDeviceMac, cmd);

		return true;
	}

	//关闭设备
	public boolean turnOffDeivce(){
		//已无注册设备，或设备当前为未连接状态
		if(isDeviceConnected()==false){
			return false;
		}

		byte[] cmd = new byte[] {0};
		BT.appendDataToSend(_registerDeviceMac, cmd);

		return true;
	}
	
	//从设备取得固件版本号
	public boolean getDeviceFirmwareVersion(){
		//已无注册设备，或设备当前为未连接状态
		if(isDeviceConnected()==false){
			return false;
		}
		
		//"Ver=?"
		byte[] data = new byte[] {86, 101, 114, 61, 63};
		
		// The reply arrives later through onTagData as a string beginning with "Ver=".
		BT.appendDataToSend(_registerDeviceMac, data);

		return true;
	}

	//当前设备是否已连接
	public boolean isDeviceConnected(){
		//无注册设备
		if(_registerDeviceMac==null){
			return false;
		}
		// A registered MAC is not enough: the tag must also be known to the BT module and report
		// Connected.
		Tag tag = BT.getTag(_registerDeviceMac);
		if(tag!=null && tag.getConnectStatus()==TagConnectStatus.Connected){
			return true;
		}
		return false;
	}

	@Override
	public void onTagScanEvent(TagScanEvent event){
		//如果在注册期，并且有搜索到设备，并且设备信号强度大于阈值，则触发已注册事件
		if(_status==StatusMachine.Registering && event.isScanned==true){
			Tag tag = event.tag;
			if(tag.getRssiNew()>=_registerDeviceRssiThrehold){
				_registerDeviceMac = event.tagMac;
				stopRegisterDevice(); //注册完成后，停止注册状态
				for(OnASWSDKEventHandler h:_ASWSDKEventHandlers){
					// Status is already None here, so a handler can call startWork straight away.
					h.onDeviceRegistered(_registerDeviceMac);
				}
			}
		}
	}

	@Override
	public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus){
		//只转发当前设备的连接状态
		if(tagMac.equalsIgnoreCase(_registerDeviceMac)==false){
			// Also taken when nothing is registered, since equalsIgnoreCase(null) returns false.
			return;
		}
		// Only Connected and Disconnected are forwarded; other statuses produce no callback.
		for(OnASWSDKEventHandler h:_ASWSDKEventHandlers){
			if(newStatus == TagConnectStatus.Connected){
				h.onDeviceConnected(_registerDeviceMac);
			}else if(newStatus == TagConnectStatus.Disconnected){
				h.onDeviceDisconnected(_registerDeviceMac);
			}
		}
	}

	@Override
	public void onTagData(String tagMac, byte[] value,
			String stringOfReceivedData) {
		//如果是当前设备的数据，则根据 string 内容向外分发事件
		if(tagMac.equalsIgnoreCase(_registerDeviceMac)==false){
			return;
		}

		//先判断是什么命令
		if(stringOfReceivedData.equals("V")){
			for(OnASWSDKEventHandler h:_ASWSDKEventHandlers){
				h.onDeviceVibrating(_registerDeviceMac);
			}
		}
		else if(stringOfReceivedData.equals("O")){
			//设备关机，不再需要连接
			BT.setNeedConnect(_registerDeviceMac, false);
			// The tag is unmarked for connection before handlers are told it is turning off.
			for(OnASWSDKEventHandler h:_ASWSDKEventHandlers){
				h.onDeviceTurningOff(_registerDeviceMac);
			}
		}
		else if(stringOfReceivedData.startsWith("Ver=")){
			// Drops the four-character prefix, so "Ver=1.2" yields "1.2".
			String version = stringOfReceivedData.substring(4);
			for(OnASWSDKEventHandler h:_ASWSDKEventHandlers){
				h.onDeviceFirmwareVersion(_registerDeviceMac, version);
			}
		}
	}

	/**
	 * Notifications of sent data are ignored.
	 */
	@Override
	public void onDataSentToTag(String tagMac, byte[] dataSentToDevice,
			String stringOfSentData) {
		
	}

	@Override
	public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi) {
		//只转发当前设备的信号强度
		if(tagMac.equalsIgnoreCase(_registerDeviceMac)==false){
			return;
		}
		for(OnASWSDKEventHandler h:_ASWSDKEventHandlers){
			h.onDeviceRssiChanged(_registerDeviceMac, newRssi);
		}
	}

}
