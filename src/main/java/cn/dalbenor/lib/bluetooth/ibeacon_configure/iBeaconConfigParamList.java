/*
 * Expands one iBeaconConfigParamSetting into per-beacon parameters, one for each major/minor pair,
 * and walks them with a cursor. Callers read the current entry and step forward or back. The move
 * methods change the cursor only when the target index exists.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import java.util.ArrayList;

public class iBeaconConfigParamList
{
    private ArrayList<iBeaconConfigParam> _beaconConfigParams = new ArrayList<>();
    private int _indexToGetParam = 0;

    /**
     * Major is the outer loop, so majors 1-2 with minors 0-1 give (1,0), (1,1), (2,0), (2,1). A
     * max below its min yields an empty list. The cursor is not reset here, so it can end up past
     * a shorter new list.
     */
    public void update(iBeaconConfigParamSetting setting)
    {
        _beaconConfigParams.clear();
        for (long major = setting._majorMin; major <= setting._majorMax; major++)
        {
            for (long minor = setting._minorMin; minor <= setting._minorMax; minor++)
            {
                iBeaconConfigParam param = new iBeaconConfigParam();
                param._tagName = setting._tagName;
                param._uuid = setting._uuid;
                param._major = major;
                param._minor = minor;
                param._interval = setting._interval;
                param._txPower = setting._txPower;
                param._useBuzzer = setting._useBuzzer;
                param._useLed = setting._useLed;
                _beaconConfigParams.add(param);
            }
        }
    }

    public iBeaconConfigParam getCurrentParam()
    {
        // Returns null when the list is empty or the cursor is out of range.
        if (_indexToGetParam >= 0 && _indexToGetParam < _beaconConfigParams.size())
        {
            return _beaconConfigParams.get(_indexToGetParam);
        }
        else
        {
            return null;
        }
    }

    public boolean haveNext()
    {
        if (_indexToGetParam >= 0 && _indexToGetParam < _beaconConfigParams.size() - 1)
        {
            return true;
        }
        return false;
    }
    public boolean havePrev()
    {
        if (_indexToGetParam > 0 && _indexToGetParam < _beaconConfigParams.size())
        {
            return true;
        }
        return false;
    }
    public boolean moveCursorToNext()
    {
        if (haveNext())
        {
            _indexToGetParam++;
            return true;
        }
        return false;
    }
    public boolean moveCursorToPrev()
    {
        if (havePrev())
        {
            _indexToGetParam--;
            return true;
        }
        return false;
    }

    public void resetCursor()
    {
        _indexToGetParam = 0;
    }
}
