/*
 * Callback that receives each location fix in both WGS-84 and GCJ-02 form.
 */
package cn.dalbenor.lib;

import android.location.Location;

public interface OnGPSEventHandler
{
    void onLocationChanged(Location locationWgs84, Location locationGcj02);
}
