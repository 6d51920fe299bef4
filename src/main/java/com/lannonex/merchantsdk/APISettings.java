/*
 * Holds the endpoint settings for a merchant payment SDK as one shared object, reached through
 * getApiSettings. Callers set two bases, baseUrl and saleBaseUrl. Each public getter then builds
 * its URL at call time by joining one base with either a literal path or an adjustable path field,
 * so a later base change shows up in every later call. updateUrlsForDistributorMode swaps five
 * adjustable paths for their hp variants.
 */
package com.lannonex.merchantsdk;

public class APISettings {

    /**
     * Created eagerly when the class loads, so getApiSettings never returns null unless
     * setApiSettings is given null.
     */
    private static APISettings instance = new APISettings();
    //Please Note: The Base Url should have a trailing '/' at the end
    private String baseUrl;
    private String saleBaseUrl;
    private String loginUrl,paymentOptUrl=baseUrl+"/merapp/secure/getPaymentOpts/",returnUrl=baseUrl+"/pg/api/responseToApp";
    private String formActionPath = "pg/api/sale";
    private String saleUrl=saleBaseUrl+"/pg/api/sale";
    private String generateQrPath="pg/api/generateQR";
    private String commandPath="pg/api/command";
    private String bankDetailsIp=baseUrl+"merapp/secure/getBanks";
    private String pgAdviceIp= saleBaseUrl+"/pg/api/genericpgresponse";
    private String aadhaarPaymentIp=saleBaseUrl+"/merapp/secure/aadhaarPayment";
    private String aadhaarCertificateIp=baseUrl+"/merapp/secure/getAadhaarCertificate";
    private String cardPresentIp=saleBaseUrl+"/pg/api/cardpresent";
    private String serChargesPath="pg/api/getSerCharges";
    private String sendInvoiceUrl=saleBaseUrl+"pg/portal/pay/paymentInvoiceService";
    private String paymentOptionsImagesPath=saleBaseUrl+"images/paymentopt/";
    /**
     * No getter reads the URL fields set up in the initializers above; each getter concatenates
     * the current base with its own path.
     */
    public String getPaymentoptionsImagesPath() {
        return saleBaseUrl+"/images/paymentopt/";
    }
    private String invoiceServiceUrl=saleBaseUrl+"pg/portal/pay/paymentInvoiceService";

    public String getInvoiceService() {
        return saleBaseUrl+"pg/portal/pay/paymentInvoiceService";
    }

    public void setPaymentoptionsImagesPath(String paymentoptionsImagesPath) {
        this.paymentOptionsImagesPath = paymentoptionsImagesPath;
    }

    public String getSendInvoice() {
        return saleBaseUrl+"pg/portal/pay/paymentInvoiceService";
    }

    public String getCardpresent() {
        return saleBaseUrl+"pg/api/cardpresent";
    }
    /**
     * Reads serChargesPath, so the result changes once distributor mode is switched on.
     */
    public String getGetSerCharges() {
        return saleBaseUrl+serChargesPath;
    }

    public void setCardpresent(String cardpresent) {
        this.cardPresentIp = cardpresent;
    }

    public String getAadhaarCertificateIP() {
        return baseUrl+"merapp/secure/getAadhaarCertificate";
    }

    public void setAadhaarCertificateIP(String aadhaarCertificateIp) {
        this.aadhaarCertificateIp = aadhaarCertificateIp;
    }

    public String getAadhaarPaymentIp() {
        return saleBaseUrl+"merapp/secure/aadhaarPayment";
    }

    public void setAadhaarPaymentIp(String aadhaarPaymentIp) {
        this.aadhaarPaymentIp = aadhaarPaymentIp;
    }

    public String getPgAdvice() {
        return saleBaseUrl+"pg/api/genericpgresponse";
    }

    public void setPgAdvice(String pgAdviceIp) {
        this.pgAdviceIp = pgAdviceIp;
    }

    public String getBankDetailsIP() {
        return baseUrl+"merapp/secure/getBanks";
    }

    public void setBankDetailsIP(String bankDetailsIP) {
        this.bankDetailsIp = bankDetailsIP;
    }

    /**
     * With saleBaseUrl "B/", this returns "B/pg/api/command", and "B/pg/api/hp/command" after
     * updateUrlsForDistributorMode.
     */
    public String getCheckPaymentStatus() {
        return saleBaseUrl+ commandPath;
    }

public String getSaleBaseUrl() {
    return saleBaseUrl;
}

    public void setSaleBaseUrl(String saleBaseUrl) {
        this.saleBaseUrl = saleBaseUrl;
    }

    /**
     * Every caller that goes through this accessor shares one object, so a base URL set in one
     * place is seen everywhere.
     */
    public static APISettings getApiSettings() {
        return instance;
    }

    /**
     * Replaces the shared object for all later callers; those already holding the old reference
     * keep it.
     */
    public static void setApiSettings(APISettings apiSettings) {
        APISettings.instance = apiSettings;
    }
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * An explicit login URL takes precedence; otherwise the path starts with '/', so a base ending
     * in '/' gives a doubled slash.
     */
    public String getLoginUrl() {
        return loginUrl != null ? loginUrl : baseUrl +"/merapp/login/";
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getPaymentOptUrl() {
        return baseUrl+"merapp/secure/getPaymentOpts/";
    }

    public void setPaymentOptUrl(String paymentOptUrl) {
        this.paymentOptUrl = paymentOptUrl;
    }

    public String getReturnUrl() {
        return saleBaseUrl+"pg/api/appResponse";
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    /**
     * Sale form target, built from formActionPath; with saleBaseUrl "B/" it is "B/pg/api/sale" by
     * default.
     */
    public String getFormActionUrl() {
        return saleBaseUrl+ formActionPath;
    }
    public String getGenerateQr() {
        return saleBaseUrl+ generateQrPath;
    }
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    /**
     * Starts with '/', unlike the other adjustable paths, so the result depends on how saleBaseUrl
     * ends.
     */
    private String credentialsPath = "/pg/api/cardpresent";

    public String getCredentials() {
        return saleBaseUrl + credentialsPath;
    }
    private String updateResponsePath = "/pg/api/genericpgresponse";

    public String getUpdateResponse() {
        return saleBaseUrl + updateResponsePath;
    }

    /**
     * Changes only the five path fields behind getGenerateQr, getGetSerCharges, getFormActionUrl,
     * getCheckPaymentStatus and getCredentials; getters with literal paths are unaffected. No
     * method sets these paths back, so the switch lasts as long as this object.
     */
    public void updateUrlsForDistributorMode() {
        this.generateQrPath = "pg/api/hp/generateQR";
        this.serChargesPath = "pg/api/hp/getSerCharges";
        this.formActionPath = "pg/api/hp/sale";
        this.commandPath = "pg/api/hp/command";
        this.credentialsPath = "/pg/api/hp/cardpresent";
    }
}
