/*
 * Holds six DeviceInfo attributes that SplitXML.SplitDeviceInfo copies. Every field starts empty
 * and stays empty when its attribute is missing.
 */
package com.lannonex.merchantsdk.cbm;

/**
 * Attributes of the RD service's DeviceInfo element.
 */
public class DeviceInfo {
    String dpId = "";
    String rdsId = "";
    String rdsVer = "";
    String dc = "";
    String mi = "";
    String mc = "";
}
