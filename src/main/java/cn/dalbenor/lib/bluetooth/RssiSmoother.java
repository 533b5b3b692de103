/*
 * Smooths RSSI per MAC address. It keeps the latest values for each address, one per weight, and
 * returns their weighted sum with the strongest value weighted first.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RssiSmoother {
    HashMap<String, ArrayList<Integer> > _rssiCache = new HashMap<>();

    boolean _enabled = false;

    float[] _rssiFactors = null;
    void enable(boolean enabled, float[] factors)
    {
        _enabled = enabled;
        _rssiFactors = factors;
    }

    Boolean isEnabled(){return _enabled;}

    /**
     * enable must have set the factors first; a null mac returns the input unchanged. Short
     * histories are padded with the newest value. Example: weights 0.5, 0.3, 0.2 with -60, -70,
     * then -65 sort to -60, -65, -70, giving -63.5, and adding 0.5 then flooring gives -63.
     */
    int smooth(String mac, int newRssi)
    {
        if (mac == null) {
            return newRssi;
        }

        if (!_rssiCache.containsKey(mac)) {
            _rssiCache.put(mac, new ArrayList<>());
        }
        ArrayList<Integer> rssis = _rssiCache.get(mac);
        rssis.add(newRssi);
        //删除太旧的rssi值
        while (rssis.size() > _rssiFactors.length) {
            rssis.remove(0);
        }
        //不足的补全
        while (rssis.size() < _rssiFactors.length) {
            rssis.add(newRssi);
        }

        //降序排列，RSSI值大->小
        ArrayList<Integer> rssis_sorted = (ArrayList<Integer>) rssis.clone();
        Collections.sort(rssis_sorted, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o2.compareTo(o1);
            }
        });

        float sum = 0.0f;
        for ( int i=0; i<rssis_sorted.size(); i++ ) {
            sum += rssis_sorted.get(i) * _rssiFactors[i];
        }

        sum += 0.5f;

        return (int)Math.floor(sum);
    }
}
