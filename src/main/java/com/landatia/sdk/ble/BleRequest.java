package com.landatia.sdk.ble;

/**
 * One queued GATT request: what it is, for which device, and the caller's remark.
 */
public class BleRequest {
    public String type;
    public String address;
    public String remark;
}
