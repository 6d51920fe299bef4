/*
 * Mutable holder for one capture's results and device settings: raw and encoded images with
 * dimensions, ISO templates including one per attempt, PID and HMAC strings, session key,
 * certificates, quality scores and flags. Every accessor stores or returns the field as is,
 * without validation or copying, so arrays and the Bitmap are shared with the caller. The USB
 * manager, USB device and capture timeout are static, so one value applies to every instance until
 * replaced. Several values have two independent fields, and setting one never updates the other.
 */
package com.lannonex.merchantsdk.cbm;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Fields start at null, empty or -1 to mark them unset; those declared without an initializer
 * start at 0, false or null instead.
 */
public class BiometricComponent {
    /**
     * Held only for callers through getmContext and setmContext; no method here uses it.
     */
    Context context;
    /**
     * Exposed as getByRawImageData; separate from raw, which getRaw returns.
     */
    private byte[] rawImageData = null;
    /**
     * -1 marks an unset dimension; read through getiImageHeight and getiImageWidth, independent of
     * height and width declared further down.
     */
    private int imageHeight = -1;
    private int imageWidth = -1;
    private String isoTemplateString = null;
    private String pidData = null;
    private String hmacData = null;
    private String sessionKey = null;
    private String timeStamp = null;
    private String certExpiryDate = null;
    private String serialNumber = null;
    private byte[] uidaiCert = null;
    private Bitmap bitmapImage = null;
    private String isoImage = null;
    private byte[] wsqImage = null;
    private byte[] isoTemplate;
    /**
     * One template slot per attempt, numbered 1 to 4; captureAttempt is a separate counter and
     * selects none of them here.
     */
    private byte[] isoTemplateAttempt1 = null;
    private byte[] isoTemplateAttempt2 = null;
    private byte[] isoTemplateAttempt3 = null;
    private byte[] isoTemplateAttempt4 = null;
    /**
     * Package-private strings that start empty, each with a plain getter and setter.
     */
    String dpId = "";
    String rdsId = "";
    String rdsVer = "";
    String dc = "";
    String mi = "";
    String mc = "";


    public String getDpId() {
        return dpId;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getRdsId() {
        return rdsId;
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }


    public String getRdsVer() {
        return rdsVer;
    }

    public void setRdsVer(String rdsVer) {
        this.rdsVer = rdsVer;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getMi() {
        return mi;
    }

    public void setMi(String mi) {
        this.mi = mi;
    }

    public String getMc() {
        return mc;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }

    public Context getmContext() {
        return context;
    }

    public void setmContext(Context mContext) {
        this.context = mContext;
    }



    public byte[] getByRawImageData() {
        return rawImageData;
    }

    public void setByRawImageData(byte[] byRawImageData) {
        this.rawImageData = byRawImageData;
    }

    public int getiImageHeight() {
        return imageHeight;
    }

    public void setiImageHeight(int iImageHeight) {
        this.imageHeight = iImageHeight;
    }

    public int getiImageWidth() {
        return imageWidth;
    }

    public void setiImageWidth(int iImageWidth) {
        this.imageWidth = iImageWidth;
    }

    public String getStrISOTemplate() {
        return isoTemplateString;
    }

    public void setStrISOTemplate(String strISOTemplate) {
        this.isoTemplateString = strISOTemplate;
    }
    /**
     * Static, so setmManager and setmDevice replace the value for every instance; the instance
     * field device is unrelated to mDevice.
     */
    public static UsbManager mManager;
    public static UsbDevice mDevice;
    /**
     * These start at 0 or null, unlike the -1 defaults above; getHeight and getWidth read height
     * and width, not imageHeight and imageWidth.
     */
    private byte[] raw;
    private int height;
    private int width;
    /**
     * Read by getImageQuality, while getImagequality reads imageQualityScore; the two accessor
     * names differ only in the case of one letter.
     */
    private int imageQuality;
    private int captureAttempt;
    private boolean twoFactorAuthRequired;

    public static UsbManager getmManager() {
        return mManager;
    }

    public static void setmManager(UsbManager mManager) {
        BiometricComponent.mManager = mManager;
    }

    public static UsbDevice getmDevice() {
        return mDevice;
    }

    public static void setmDevice(UsbDevice mDevice) {
        BiometricComponent.mDevice = mDevice;
    }

    public String getPIDData() {
        return pidData;
    }

    public void setPIDData(String pidData) {
        this.pidData = pidData;
    }

    public String getHMacData() {
        return hmacData;
    }

    public void setHMacData(String hmacData) {
        this.hmacData = hmacData;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCertExpiryDate() {
        return certExpiryDate;
    }

    public void setCertExpiryDate(String certExpiryDate) {
        this.certExpiryDate = certExpiryDate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public byte[] getUidaiCert() {
        return uidaiCert;
    }

    public void setUidaiCert(byte[] uidaiCert) {
        this.uidaiCert = uidaiCert;
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
    }

    public String getISOImage() {
        return isoImage;
    }

    public void setISOImage(String ISOImage) {
        this.isoImage = ISOImage;
    }

    public byte[] getWsqImage() {
        return wsqImage;
    }

    public void setWsqImage(byte[] wsqImage) {
        this.wsqImage = wsqImage;
    }

    public byte[] getIsoTemplate() {
        return isoTemplate;
    }

    public void setIsoTemplate(byte[] isoTemplate) {
        this.isoTemplate = isoTemplate;
    }

    public byte[] getIsoTemplateAttempt1() {
        return isoTemplateAttempt1;
    }

    public void setIsoTemplateAttempt1(byte[] isoTemplateAttempt1) {
        this.isoTemplateAttempt1 = isoTemplateAttempt1;
    }

    public byte[] getIsoTemplateAttempt2() {
        return isoTemplateAttempt2;
    }

    public void setIsoTemplateAttempt2(byte[] isoTemplateAttempt2) {
        this.isoTemplateAttempt2 = isoTemplateAttempt2;
    }

    public byte[] getIsoTemplateAttempt3() {
        return isoTemplateAttempt3;
    }

    public void setIsoTemplateAttempt3(byte[] isoTemplateAttempt3) {
        this.isoTemplateAttempt3 = isoTemplateAttempt3;
    }

    public byte[] getIsoTemplateAttempt4() {
        return isoTemplateAttempt4;
    }

    public void setIsoTemplateAttempt4(byte[] isoTemplateAttempt4) {
        this.isoTemplateAttempt4 = isoTemplateAttempt4;
    }

    public byte[] getRaw() {
        return raw;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getImageQuality() {
        return imageQuality;
    }

    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality;
    }

    /**
     * Static accessor for captureTimeOut, declared below; a value set here applies to every
     * instance.
     */
    public static int getCaptureTimeOut() {
        return captureTimeOut;
    }

    public static void setCaptureTimeOut(int captureTimeOut) {
        BiometricComponent.captureTimeOut = captureTimeOut;
    }

    public static int captureTimeOut;


    /**
     * Per-instance device, kept apart from the static mDevice.
     */
    UsbDevice device = null;
    byte []authCertificate = null;

    public UsbDevice getDevice() {
        return device;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    public byte[] getAuthCertificate() {
        return authCertificate;
    }

    public void setAuthCertificate(byte[] authCertificate) {
        this.authCertificate = authCertificate;
    }

    /**
     * Starts false; isUIDAIEncryptionRequired reports it and nothing here reads it otherwise.
     */
    private boolean uidaiEncryptionRequired = false;
    public boolean isUIDAIEncryptionRequired()
    {
        return this.uidaiEncryptionRequired;
    }

    public void setUIDAIEncryptionRequired(boolean isCheckedUIDAIEncryption) {
        this.uidaiEncryptionRequired = isCheckedUIDAIEncryption;
    }
    byte[] liveTemplate = null;

    public byte[] getLiveTemplate() {
        return liveTemplate;
    }

    public void setLiveTemplate(byte[] liveTemplate) {
        this.liveTemplate = liveTemplate;
    }

    /**
     * Returns a fixed action string, the same on every call, without reading any field.
     */
    public static String getActionUsbPermission() {
        return "com.Precision.Component.FP.BiomSDK.USB_PERMISSION";
    }
    /**
     * Stays -1 until setImagequality is called.
     */
    int imageQualityScore = -1;

    public int getImagequality() {
        return imageQualityScore;
    }

    public void setImagequality(int imagequality) {
        this.imageQualityScore = imagequality;
    }

    public boolean is2FArequired() {
        return twoFactorAuthRequired;
    }

    public void setIs2FArequired(boolean is2FArequired) {
        this.twoFactorAuthRequired = is2FArequired;
    }

    public int getCaptureAttempt() {
        return captureAttempt;
    }

    public void setCaptureAttempt(int captureAttempt) {
        this.captureAttempt = captureAttempt;
    }

    /**
     * All three start at -1 to mark unset; their accessors are named NFIQ, Logstatus and
     * TemplateTrimingCount, so search by those names too.
     */
    private int nfiq = -1;
    private int logStatus = -1;
    private int templateTrimmingCount = -1;

    public int getNFIQ() {
        return nfiq;
    }

    public void setNFIQ(int nfiq) {
        this.nfiq = nfiq;
    }

    public int getLogstatus() {
        return logStatus;
    }

    public void setLogstatus(int logstatus) {
        this.logStatus = logstatus;
    }

    public int getTemplateTrimingCount() {
        return templateTrimmingCount;
    }

    public void setTemplateTrimingCount(int tempTrimingCount) {
        this.templateTrimmingCount = tempTrimingCount;
    }


}
