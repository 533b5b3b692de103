/*
 * Tracks a set of buttons by MAC address and turns the callbacks it receives as an
 * OnTagEventHandler into calls on one CheckoutCounterButtonEventHandler. The paired MACs are kept
 * in default SharedPreferences as one semicolon-joined string. init must run first: it sets the
 * context that loading and saving use and registers this object through BT.listenTagEvent. The
 * working mode chosen by the setWorkingMode_ methods decides what a scan event does. In Pairing
 * mode, a strong-signal advertiser named DEV_NAME_PAIRING is added to the paired list; in search
 * mode, two lists of seen MACs are kept by advertised name; any other mode ignores scan events.
 * Connection and data callbacks are passed on only for paired MACs, whatever the mode.
 */
package cn.dalbenor.lib.checkout_counter_button;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;

public final class CheckoutCounterButton implements OnTagEventHandler {
    /**
     * Unknown is the mode after init; onTagScanEvent acts only in Pairing and the search mode, so
     * scans in Unknown or KeepConnection_ListenButtonEvent are dropped.
     */
    enum WorkingMode {
        Unknown,
        Pairing,
        KeepConnection_ListenButtonEvent,
        SearchButtonWhichAreWaitingPairingOrAreWaitingForConnection
    }

    CheckoutCounterButtonEventHandler _eventHandler;
    Context _context;
    WorkingMode _workingMode = WorkingMode.Unknown;

    /**
     * Public and mutable; the comparison is strict, so a reading of -55 pairs while exactly -60
     * does not.
     */
    public int RSSI_THRESHOLD_FOR_PAIRING = -60;

    /**
     * Only this list is persisted, and the connect and data callbacks are filtered by it; loading
     * and pairing both keep duplicates out.
     */
    ArrayList<String> _myPairedButtonsMacs = new ArrayList<String>();
    /**
     * These two lists are filled and emptied only by scan events in search mode; no method here
     * clears them when the mode changes.
     */
    ArrayList<String> _scannedButtonsMacs_waitingForPairing = new ArrayList<String>();
    ArrayList<String> _scannedButtonsMacs_waitingForConnection = new ArrayList<String>();

    final String KEY_BUTTON_MAC_LIST = "KEY_BUTTON_MAC_LIST";

    final String DEV_NAME_PAIRING = "JWCCB-P";
    final String DEV_NAME_WORKING = "JWCCB-W";

    /**
     * Copies element by element, so a caller changing the returned list leaves the internal one
     * untouched.
     */
    public ArrayList<String> get_scannedButtonsMacs_waitingForPairing(){
        ArrayList<String> clone = new ArrayList<String>();
        for(String mac : _scannedButtonsMacs_waitingForPairing){
            clone.add(mac);
        }
        return clone;
    }
    public ArrayList<String> get_scannedButtonsMacs_waitingForConnection(){
        ArrayList<String> clone = new ArrayList<String>();
        for(String mac : _scannedButtonsMacs_waitingForConnection){
            clone.add(mac);
        }
        return clone;
    }

    final String DATA_LEFT_BUTTON_CLICK = "LBC";
    final String DATA_RIGHT_BUTTON_CLICK = "RBC";
    final String DATA_ALERT = "Alert=";
    /**
     * Payload is "Alert=" followed by exactly seven chars in parameter order, each int cast to one
     * char that keeps only its low 16 bits; e.g. color_r 255 becomes char 255 and -1 becomes char
     * 65535.
     */
    public void callButton(String deviceMac,
                           int color_r, int color_g, int color_b,
                           int whiteLight_brightness,
                           int flickerFrequency_hz,
                           int durationTime_s,
                           int volume_percent) {
        BT.appendDataToSend(deviceMac,
                DATA_ALERT + (char)color_r + (char)color_g + (char)color_b + (char)whiteLight_brightness + (char)flickerFrequency_hz + (char)durationTime_s + (char)volume_percent);
    }
    /**
     * Sends the same prefix with a single char 0 instead of the seven-value block.
     */
    public void callButton_cancel(String deviceMac) {
        BT.appendDataToSend(deviceMac, DATA_ALERT + (char)0);
    }

    public void init(Activity context, CheckoutCounterButtonEventHandler eventHandler)
    {
        ConvertEx.KEY = "YOUR_CONVERTEX_KEY";
        _context = context;
        _eventHandler = eventHandler;
        // Loaded before registering for tag events, so the paired-MAC filters in the callbacks
        // already see the saved list.
        loadButtonMacList();

        BT.init(context,-1,60000);
        BT.listenTagEvent(this, true);

        // Scan events are ignored until one of the setWorkingMode_ methods is called.
        _workingMode = WorkingMode.Unknown;
    }

    /**
     * Adds only the pairing-name filter; a DEV_NAME_WORKING filter added by another mode is not
     * removed here.
     */
    public void setWorkingMode_pair()
    {
        _workingMode = WorkingMode.Pairing;

        BT.addScanFilter_tagNameEqual(DEV_NAME_PAIRING);
        BT.setScanWindowAndInterval(60000,0);
        BT.setScanTimeLength(-1);
        BT.forceScanNow();
    }

    public void setWorkingMode_keepConnection_listenButtonEvent()
    {
        _workingMode = WorkingMode.KeepConnection_ListenButtonEvent;
        BT.setScanTimeLength(0);
        BT.removeScanFilter_tagNameEqual(DEV_NAME_PAIRING);
        BT.addScanFilter_tagNameEqual(DEV_NAME_WORKING);
        BT.appendScanTimeLength(5*60*1000);

        // Each MAC saved so far is passed to setNeedConnect; buttons paired after this call are
        // included only if this method is called again.
        for (String mac : _myPairedButtonsMacs) {
            BT.setNeedConnect(mac, true);
        }
    }

    public void setWorkingMode_searchButtonsWhichAreWaitingForPairingOrWaitingForConnection()
    {
        _workingMode = WorkingMode.SearchButtonWhichAreWaitingPairingOrAreWaitingForConnection;

        // Scan length is set to 0 before the filters and timeout are changed, then to -1 once they
        // are in place.
        BT.setScanTimeLength(0);
        BT.addScanFilter_tagNameEqual(DEV_NAME_WORKING);
        BT.addScanFilter_tagNameEqual(DEV_NAME_PAIRING);
        BT.setTagBeaconNotScannedTimeoutTimeLength(30000);
        BT.setScanTimeLength(-1);
    }

    /**
     * The list is saved and the handler notified even when mac was not in the paired list.
     */
    public void unpair(String mac){
        BT.setNeedConnect(mac, false);
        _myPairedButtonsMacs.remove(mac);
        saveButtonMacList();
        if(_eventHandler!=null){
            _eventHandler.onDeviceUnpaired(mac);
        }
    }

    void loadButtonMacList()
    {
        // Clearing first lets repeated loads replace the list instead of appending to it.
        _myPairedButtonsMacs.clear();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
        String buttonMacList = preferences.getString(KEY_BUTTON_MAC_LIST, "");
        // An empty stored string splits into one empty element, which is skipped; e.g. "A;;B;A"
        // loads as [A, B].
        String[] buttonMacs = buttonMacList.split(";");
        for (String buttonMac : buttonMacs) {
            if(buttonMac==null || buttonMac.isEmpty()){
                continue;
            }
            if(!_myPairedButtonsMacs.contains(buttonMac)){
                _myPairedButtonsMacs.add(buttonMac);
            }
        }
    }

    void saveButtonMacList()
    {
        // Joins with ";" and trims the last separator: [A, B] gives "A;B;" then "A;B", and an
        // empty list stores "".
        String buttonMacList = "";
        for (String buttonMac : _myPairedButtonsMacs) {
            buttonMacList += buttonMac + ";";
        }
        // Drop the trailing separator
        if (!buttonMacList.isEmpty()) {
            buttonMacList = buttonMacList.substring(0, buttonMacList.length() - 1);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_BUTTON_MAC_LIST, buttonMacList);
        // apply() writes to disk asynchronously, so a later load in the same process still reads
        // the in-memory value.
        editor.apply();
    }

    @Override
    public void onTagScanEvent(TagScanEvent e) {
        // Only scanned (not lost) events count, and each MAC is added and reported once; later
        // sightings of a paired MAC change nothing.
        if(_workingMode == WorkingMode.Pairing){
            if(!e.isScanned)
                return;
            if(e.tag.getRssiNew() > RSSI_THRESHOLD_FOR_PAIRING &&
                    e.tag.getDeviceAdvertisingName().equalsIgnoreCase(DEV_NAME_PAIRING))
            {
                if(_myPairedButtonsMacs.contains(e.tagMac)==false){
                    _myPairedButtonsMacs.add(e.tagMac);
                    saveButtonMacList();
                    if(_eventHandler!=null){
                        _eventHandler.onDevicePaired(e.tagMac);
                    }
                }
            }
        }
        else if(_workingMode == WorkingMode.SearchButtonWhichAreWaitingPairingOrAreWaitingForConnection){
            boolean needCallEventHandler = false;
            String deviceName = e.tag.getDeviceAdvertisingName();
            // A seen MAC is added once to the list matching its advertised name; a lost one is
            // removed, and that removal notifies the handler even if the MAC was never listed.
            // Other names change nothing.
            if(e.isScanned){
                if(deviceName.equalsIgnoreCase(DEV_NAME_PAIRING)){
                    if(_scannedButtonsMacs_waitingForPairing.contains(e.tagMac)==false) {
                        _scannedButtonsMacs_waitingForPairing.add(e.tagMac);
                        needCallEventHandler = true;
                    }
                }
                else if(deviceName.equalsIgnoreCase(DEV_NAME_WORKING)){
                    if(_scannedButtonsMacs_waitingForConnection.contains(e.tagMac)==false) {
                        _scannedButtonsMacs_waitingForConnection.add(e.tagMac);
                        needCallEventHandler = true;
                    }
                }
            }
            else{
                if(deviceName.equalsIgnoreCase(DEV_NAME_PAIRING)){
                    _scannedButtonsMacs_waitingForPairing.remove(e.tagMac);
                    needCallEventHandler = true;
                }
                else if(deviceName.equalsIgnoreCase(DEV_NAME_WORKING)){
                    _scannedButtonsMacs_waitingForConnection.remove(e.tagMac);
                    needCallEventHandler = true;
                }
            }
            if(needCallEventHandler) {
                if (_eventHandler != null) {
                    _eventHandler.onButtonListUpdated_WhichAreWaitingForPairingOrConnecting();
                }
            }
        }
    }

    @Override
    public void onTagConnectStatusChanged(String deviceMac, TagConnectStatus oldStatus, TagConnectStatus newStatus)
    {
        // Only Connected and Disconnected are forwarded; other statuses for paired MACs are
        // dropped.
        if(_eventHandler==null || _myPairedButtonsMacs.contains(deviceMac)==false)
            return;

        if(newStatus == TagConnectStatus.Connected){
            _eventHandler.onDeviceConnected(deviceMac);
        }
        else if(newStatus == TagConnectStatus.Disconnected){
            _eventHandler.onDeviceDisconnected(deviceMac);
        }
    }

    @Override
    public void onTagData(String deviceMac, byte[] data, String dataStr) {
        if(dataStr==null || _eventHandler==null || _myPairedButtonsMacs.contains(deviceMac)==false)
            return;

        // Payloads are matched whole and case-insensitively, so "lbc" counts but "LBC1" is
        // ignored.
        if(dataStr.equalsIgnoreCase(DATA_LEFT_BUTTON_CLICK)){
            _eventHandler.onLeftButtonClieked(deviceMac);
        }
        else if(dataStr.equalsIgnoreCase(DATA_RIGHT_BUTTON_CLICK)){
            _eventHandler.onRightButtonClicked(deviceMac);
        }
    }

    /**
     * Required by OnTagEventHandler; sent data and RSSI changes are not used here.
     */
    @Override
    public void onDataSentToTag(String deviceMac,byte[] byteData,String strData) {
    }

    @Override
    public void onTagRssiChanged(String deviceMac, int rssiOld, int rssiNew) {
    }
}
