/*
 * Stand-in for the Baidu location SDK's BDLocation: one fix as this project's LocationClient
 * stand-in reports it (a type, the coordinates and the address parts). The type values are this
 * stand-in's own; callers only compare them with the constants below.
 */
package com.baidu.location;

public class BDLocation {

    /** A fix obtained from GPS. */
    public static final int TypeGpsLocation = 1;
    /** A fix obtained from the network. */
    public static final int TypeNetWorkLocation = 2;
    /** No fix could be had (the stand-in's failure type, used by LocationClient). */
    static final int TYPE_NO_FIX = 0;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String province;
    private final String city;
    private final String district;
    private final String street;

    BDLocation(int locType, double latitude, double longitude,
               String province, String city, String district, String street) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }
}
