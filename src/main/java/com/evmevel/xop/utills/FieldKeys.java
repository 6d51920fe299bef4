/*
 * Key names used to look up demographic, address and endpoint values. Every field is a non-final
 * static, so any code can reassign a key and every later lookup sees the change.
 */
package com.evmevel.xop.utills;

public class FieldKeys {
    public static String uidKey = "UID";
    public static String landmarkKey = "LANDMARK";
    public static String subDistrictKey = "SUBDISTRICT";
    public static  String qrCodeKey = "QRcode";
    public static  String stateKey = "STATE";
    public static  String genderKey = "GENDER";
    public static  String environmentKey = "ENVIRONMENT";
    public static  String careOfKey = "CAREOF";
    public static  String otpUrlKey = "OTPURL";
    public static  String houseKey = "HOUSE";
    public static  String postCodeKey = "POSTCODE";
    public static  String authUrlKey = "AUTHURL";
    public static  String blankKey = "";
    public static  String demoUrlKey = "DEMOURL";
    public static  String districtKey = "DISTRICT";
    public static  String postOfficeKey = "POSTOFFICE";
    public static  String streetKey = "STREET";
    public static  String locationKey = "LOCATION";
    public static  String nameKey = "NAME";
    public static  String villageKey = "VILLAGE";
    public static  String dobYearKey = "DOBYEAR";

    /**
     * Left unassigned, so it is null; calling a method such as equals on it throws
     * NullPointerException.
     */
    public static  String unsetKey;
    public static  String dobKey = "";
    public static  String emptyValueC = "";
}
