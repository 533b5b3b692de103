/*
 * An iBeacon match rule made of an optional UUID and inclusive major and minor ranges, where -1
 * switches off each bound on its own. match tests a tag against the rule, and equals lets
 * identical rules be found.
 */
package cn.dalbenor.lib.bluetooth;

public class iBeaconFilter
{
    public String _uuid;

    //需要保证Max > Min，否则没法做比较，这个有调用人自己保证
    public long _majorMin;
    public long _majorMax;
    public long _minorMin;
    public long _minorMax;

    //这几项，只要有一项不设置，就将其当作没用这个过滤条件
    public iBeaconFilter()
    {
        // A null UUID accepts any tag UUID.
        _uuid = null;
        //需要保证Max > Min，否则没法做比较，这个有调用人自己保证
        _majorMin = -1;
        // With every bound at -1, a new filter matches any non-null tag.
        _majorMax = -1;
        _minorMin = -1;
        _minorMax = -1;
    }

    //复制构造函数
    public iBeaconFilter(iBeaconFilter src)
    {
        // Copies field by field; a null src throws NullPointerException.
        _uuid = src._uuid;
        _majorMin = src._majorMin;
        _majorMax = src._majorMax;
        _minorMin = src._minorMin;
        _minorMax = src._minorMax;
    }

    //判断目标tag实例是否符合过滤条件
    public boolean match(Tag tag)
    {
        if (tag == null)
        {
            return false;
        }

        //比较uuid
        if (_uuid != null)
        {
            if (!UUIDHelper.equalUUID(tag._uuid, _uuid))
            {
                return false;
            }
        }

        //比较major
        if (_majorMin != -1 && tag._major < _majorMin)
        {
            return false;
        }

        // Bounds are inclusive and checked one at a time: with majorMin 10 and majorMax -1, major
        // 5 fails the check above while 500 passes both.
        if (_majorMax != -1 && tag._major > _majorMax)
        {
            return false;
        }

        //比较minor
        if (_minorMin != -1 && tag._minor < _minorMin)
        {
            return false;
        }

        // Minor uses the same inclusive, independently optional bounds as major.
        if (_minorMax != -1 && tag._minor > _minorMax)
        {
            return false;
        }

        // Reached only when every bound that is set has held.
        return true;
    }

    //我们需要能直接比较过滤条件是否相等，因为我们要处理过滤条件的添加问题，如果相同过滤条件就不再重复添加了
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        iBeaconFilter rhs = (iBeaconFilter) obj;

        //UUID忽略大小写比较

        String thisUUID = UUIDHelper.formatShort(_uuid);
        String thatUUID = UUIDHelper.formatShort(rhs._uuid);
        // Both UUIDs go through formatShort and are compared ignoring case, so filters whose UUIDs
        // differ only in letter case are equal.
        if (!(thisUUID.equalsIgnoreCase(thatUUID)))
        {
            return false;
        }

        // Numeric bounds must match exactly, including the -1 of unset bounds.
        if (this._majorMin == rhs._majorMin &&
                this._majorMax == rhs._majorMax &&
                this._minorMin == rhs._minorMin &&
                this._minorMax == rhs._minorMax)
        {
            return true;
        }

        return false;
    }
}
