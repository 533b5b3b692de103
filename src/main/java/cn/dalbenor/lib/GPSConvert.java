/*
 * Shifts an Android Location from WGS-84 to GCJ-02 coordinates. wgs84ToGcj02 copies the input and
 * returns the copy unchanged when the point is outside a latitude/longitude box. Otherwise it asks
 * transformLat and transformLon for offsets measured from the point (105, 35) and converts them to
 * degrees using the ellipsoid constants A and EE.
 */
package cn.dalbenor.lib;

import android.location.Location;

/**
 * WGS-84 到 GCJ-02（国测局坐标）的转换，使用公开的偏移算法（Krasovsky 1940 椭球）。
 */
public class GPSConvert
{
    /**
     * Semi-major axis of the Krasovsky 1940 ellipsoid in metres; EE below is its squared
     * eccentricity, and together they scale the raw offsets into degrees.
     */
    static final double A = 6378245.0;
    static final double EE = 0.00669342162296594323;

    /**
     * 返回新的 Location，原对象不变；中国境外的坐标不偏移。
     */
    public static Location wgs84ToGcj02(Location wgs84)
    {
        if (wgs84 == null)
            return null;

        // The copy constructor carries over every field, such as time, accuracy and provider, so
        // only latitude and longitude differ in the result.
        Location gcj02 = new Location(wgs84);
        double lat = wgs84.getLatitude();
        double lon = wgs84.getLongitude();
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271)
            return gcj02;

        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Latitude is divided by the meridian radius of curvature A(1-EE)/(1-EE·sin²φ)^1.5,
        // longitude by the prime-vertical radius A/√(1-EE·sin²φ) times cos φ, each scaled by
        // π/180.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);

        gcj02.setLatitude(lat + dLat);
        gcj02.setLongitude(lon + dLon);
        return gcj02;
    }

    static double transformLat(double x, double y)
    {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    static double transformLon(double x, double y)
    {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
