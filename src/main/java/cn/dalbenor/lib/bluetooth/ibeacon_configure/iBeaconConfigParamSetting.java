/*
 * Holds one app-wide set of beacon settings, from which iBeaconConfigParamList builds its entries,
 * and persists it in shared preferences. sharedInstance creates the object on its first call and
 * returns the same one afterwards. loadFromCache and saveToCache move every field to and from the
 * store under the field's own name.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import android.content.Context;
import android.content.SharedPreferences;

public class iBeaconConfigParamSetting
{
    private static iBeaconConfigParamSetting _instance = null;

    public String _tagName = "JWTAG";
    public String _uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    /**
     * These are inclusive ranges: iBeaconConfigParamList makes one entry for each major from
     * _majorMin to _majorMax, paired with each minor from _minorMin to _minorMax.
     */
    public long _majorMin = 0;
    public long _majorMax = 0;
    public long _minorMin = 0;
    public long _minorMax = 0;
    public int _txPower = 0;
    public int _interval = 1000;
    public boolean _useBuzzer = true;
    public boolean _useLed = true;

    public static iBeaconConfigParamSetting sharedInstance() {
        if (_instance == null) {
            _instance = new iBeaconConfigParamSetting();
        }
        return _instance;
    }

    /**
     * Reads the app's private "BEACON_PARAM_SETTING" preferences. Keys must match saveToCache, and
     * a missing key takes the default given here.
     */
    public void loadFromCache(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("BEACON_PARAM_SETTING", Context.MODE_PRIVATE);
        try {
            _tagName = preferences.getString("_tagName", "DALBENOR");
            _uuid = preferences.getString("_uuid", "E2C56DB5DFFB48D2B060D0F5A71096E0");
            _majorMin = preferences.getLong("_majorMin", 0);
            _majorMax = preferences.getLong("_majorMax", 0);
            _minorMin = preferences.getLong("_minorMin", 0);
            _minorMax = preferences.getLong("_minorMax", 0);
            _txPower = preferences.getInt("_txPower", 0);
            _interval = preferences.getInt("_interval", 1000);
            _useBuzzer = preferences.getBoolean("_useBuzzer", true);
            _useLed = preferences.getBoolean("_useLed", true);
        } catch (Exception e) {
            // Reached when a stored value has a different type from the one the getter expects.
            // All stored settings are erased, while fields read before the failure keep their
            // loaded values.
            preferences.edit().clear().commit();
        }
    }

    public void saveToCache(Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("BEACON_PARAM_SETTING", Context.MODE_PRIVATE).edit();
        editor.putString("_tagName", _tagName);
        editor.putString("_uuid", _uuid);
        editor.putLong("_majorMin", _majorMin);
        editor.putLong("_majorMax", _majorMax);
        editor.putLong("_minorMin", _minorMin);
        editor.putLong("_minorMax", _minorMax);
        editor.putInt("_txPower", _txPower);
        editor.putInt("_interval", _interval);
        editor.putBoolean("_useBuzzer", _useBuzzer);
        editor.putBoolean("_useLed", _useLed);
        // commit writes synchronously, so the values are stored by the time this returns.
        editor.commit();
    }

}
