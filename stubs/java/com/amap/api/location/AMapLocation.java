// Stand-in for AMap location (com.amap.api.location): a fix with the city it lies in, or an error.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";
    private String city = "";
    private String cityCode = "";
    private String adCode = "";
    private String address = "";

    AMapLocation(Location fix, String city, String province, String adCode, String cityCode) {
        super(fix);
        this.city = city;
        this.adCode = adCode;
        this.cityCode = cityCode;
        // The address is only province and city, or the city alone; AMap's also names district and
        // street.
        this.address = province.equals(city) ? city : province + city;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getAddress() {
        return address;
    }
}
