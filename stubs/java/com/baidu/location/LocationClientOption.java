/*
 * Stand-in for the Baidu location SDK's LocationClientOption: holds the settings the screens
 * give a LocationClient. The stand-in client keeps them but its fixes do not depend on them.
 */
package com.baidu.location;

public class LocationClientOption {

    private boolean cacheDisabled;
    private String addrType;
    private String coorType;
    private String prodName;
    private int scanSpan;
    private boolean openGps;
    private int priority;

    public void disableCache(boolean disable) {
        this.cacheDisabled = disable;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
