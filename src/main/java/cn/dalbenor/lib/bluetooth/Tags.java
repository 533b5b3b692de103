/*
 * Wraps an insertion-ordered map from MAC to Tag behind synchronized methods, so getAll lists tags
 * in the order they were first added, and re-putting a MAC keeps its place.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 以 MAC 为键的 Tag 集合，线程安全；getAll 返回副本，供定时器线程遍历。
 */
class Tags
{
    private final LinkedHashMap<String, Tag> _tags = new LinkedHashMap<>();

    synchronized ArrayList<Tag> getAll()
    {
        return new ArrayList<>(_tags.values());
    }

    synchronized Tag get(String mac)
    {
        return _tags.get(mac);
    }

    /**
     * The look-up and the insert happen under one lock, so two callers asking for the same new MAC
     * get the same Tag.
     */
    synchronized Tag get_createNewInstanceIfNotExist(String mac)
    {
        Tag tag = _tags.get(mac);
        if (tag == null)
        {
            tag = new Tag(mac);
            _tags.put(mac, tag);
        }
        return tag;
    }

    synchronized void add_or_update(Tag tag)
    {
        _tags.put(tag._mac, tag);
    }

    synchronized Tag remove(String mac)
    {
        return _tags.remove(mac);
    }
}
