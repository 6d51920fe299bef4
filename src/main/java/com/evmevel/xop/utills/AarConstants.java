/*
 * Shared constants for biometric capture and authentication: installed package names and store
 * paths for capture services, two-character codes for auth and KYC modes and for scanner types,
 * capture intent actions, and error codes with their descriptions. Some members are final, and
 * others are plain mutable statics shared by every caller in the process, so an assignment
 * anywhere is seen by all later readers.
 */
package com.evmevel.xop.utills;

public class AarConstants {

    /**
     * Package names used to address capture-service apps installed on the device; each pairs with
     * a store path constant further down.
     */
    public static final String MantraPackage = "com.mantra.rdservice";

    public static final String MORPHOL1Package = "";

    public static final String STARTEK_PACKAGE = "com.acpl.registersdk";

    public static final String SECUGEN_PACKAGE = "com.secugen.rdservice";

    public static final String PINELABS_PACKAGE = "com.pax.aratek.register.device";

    public static final String IRITECH_PACKAGE = "com.iritech.rdservice";

    public static final String Mantra_L1_Package = "com.mantra.mfs110.rdservice";

    public static final String MORPHOPackage = "com.scl.rdservice";

    public static final String Precisionpackage = "com.precision.pb510.rdservice";

    public static final String ACPL_L1_STARTEK_PACKAGE = "com.acpl.registersdk_l1";

    public static final String Biomatiques_PACKAGE = "com.biomatiques.rdservice.iris";

    public static final String Marc11_L1_Package = "com.mantra.marc11.rdservice";

    public static final String Mantra_MIS100V2_RDService_PACKAGE = "com.mantra.mis100v2.rdservice";

    public static final String PRECISION_L1_Package = "in.co.precisionit.innaitaadhaar";


    /**
     * Store listing addresses; each ends with the id of the matching package name above, and two
     * also carry a language parameter.
     */
    public static final String IRI_SHIELD_PATH = "https://play.google.com/store/apps/details?id=com.iritech.rdservice";

    public static final String MANTRA_PATH = "https://play.google.com/store/apps/details?id=com.mantra.rdservice";

    public static final String SECUGEN_PATH = "https://play.google.com/store/apps/details?id=com.secugen.rdservice";

    public static final String STARTEK_PATH = "https://play.google.com/store/apps/details?id=com.acpl.registersdk";

    public static final String STARTEK_L1_PATH = "https://play.google.com/store/apps/details?id=com.acpl.registersdk_l1";

    public static final String MORPHORDServicePATH = "https://play.google.com/store/apps/details?id=com.scl.rdservice";

    public static final String MORPHOL1RDServicePATH = "https://play.google.com/store/apps/details?id=com.idemia.l1rdservice";

    public static final String PRECISION_PATH = "https://play.google.com/store/apps/details?id=com.precision.pb510.rdservice";

    public static final String PRECISIONL1RDServicePATH = "https://play.google.com/store/apps/details?id=in.co.precisionit.innaitaadhaar&hl=en";

    public static final String MARCL1RDServicePATH = "https://play.google.com/store/apps/details?id=com.mantra.marc11.rdservice&hl=en";

    public static final String MANTRA_L1_RDService_PATH = "https://play.google.com/store/apps/details?id=com.mantra.mfs110.rdservice";

    public static final String MANTRA_MIS100V2_RDService_PATH = "https://play.google.com/store/apps/details?id=com.mantra.mis100v2.rdservice";

    /**
     * Codes are unique only inside their own group: "02" is both an OTP auth code and a scanner
     * code, so the meaning depends on which field holds it.
     */
    public static final String AUTH_OTP = "02";
    public static final String AUTH_IRIS = "03";
    public static final String AUTH_FACE = "22";
    public static final String AUTH_FP = "24";
    public static final String KYC_OTP = "05";
    public static final String KYC_IRIS = "06";
    public static final String KYC_FACE = "23";
    public static final String KYC_FP = "25";

    /**
     * "07" and "08" here match two scanner codes below, so a demographics code cannot be told
     * apart from a scanner code by value alone.
     */
    public static final String DEMOGRAPHICS_DATA = "07";
    public static final String DEMOGRAPHICS_QR = "08";
    /**
     * Scanner codes run from "00" to "13", one per device type.
     */
    public static final String MANTRA_SCANNER = "01";
    public static final String STARTEK_SCANNER = "02";
    public static final String SECUGEN_SCANNER = "03";
    public static final String MANTRA_L1_SCANNER = "04";
    public static final String PRECISION_SCANNER = "05";
    public static final String MORPHO_SCANNER = "06";
    public static final String STARTEK_L1_SCANNER = "07";
    public static final String PINELABS_SCANNER = "08";
    public static final String IriShield = "09";
    public static final String Mantra_MIS_100_V2_Iris = "10";
    public static final String MORPHOL1SCANNER = "11";
    public static final String PRECISON_L1_SCANNER = "12";
    public static final String MARC11_L1_SCANNER = "13";
    public static final String Samsung_iris = "00";

    /**
     * Intent actions for starting capture by modality: fingerprint, iris and face.
     */
    public static final String actionBIORDCapture="in.gov.uidai.rdservice.fp.CAPTURE";
    public static final String actionIRISRDCapture="in.gov.uidai.rdservice.iris.CAPTURE";
    public static final String actionFaceRDCapture="in.gov.uidai.rdservice.face.CAPTURE";

    /**
     * Not final: these environment and version values, and the fields below that are also not
     * final, can be reassigned at runtime, and the change is global.
     */
    public static String env = "02";

    public static String version="2.5";

    public static String pfr="";
    public static String rc="";
    public static String lr="";
    public static String deviceid = "Public";

    public static String AUTHURL_Value ="";
    public static String OTPURL_Value ="";
    public static String DEMOURL_Value ="";
    public static String UIDAI_CERT_URL ="";
    public static String ENvironmentval ="";

    /**
     * Service type codes that separate plain OTP authentication from OTP-based KYC.
     */
    public static String Servicetypeforotpauth = "09";
    public static String Servicetypeforotpkyc = "10";

    public static String shrc = "";
    public static String KYCURL_Value="";
    public static  String consentsMethod = "getconsents";
    public static  String SamsungIrisKey="";
    /**
     * Error codes; each has a description constant in the next group under a matching name.
     */
    public static final String Error_for_NetworkConnection = "INVALID_ID_003";
    public static final String Error_for_Invalid_Slk = "INVALID_ID_004";
    public static final String Error_for_invalid_id = "INVALID_ID_002";
    public static final String Error_for_back_button_by_the_user = "APP_BTN_CLICK_001";
    public static final String Error_for_cancel = "APP_BTN_CLICK_002";


    public static final String ErrorDesc_for_invalid_slk = "SLK is Required";
    public static final String Errordesc_for__invalid_id = "Provided invalid aadhaar no/virtual id.";
    public static final String Errordesc_for_NetworkConnection = "Please check your network settings and try again";
    public static final String Errordesc_for_back_button_by_the_user = "The user pressed the back button";
    public static final String Errordesc_for_cancel_button_by_the_user = "The transaction has been canceled by the user";
    public static String SDK_VERSION = "1.2.3";

    /**
     * The private constructor keeps the class from being instantiated; it is used only through its
     * static members.
     */
    private AarConstants() {
    }

}
