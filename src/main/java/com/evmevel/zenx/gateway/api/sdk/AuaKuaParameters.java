/*
 * Holds a request's parameters as private String fields, written through upper-case setters and
 * read through getters that each turn null into an empty string, plus a static decoder whose key
 * comes from its caller. Nothing validates or converts values, so format checks fall to callers.
 * An unset field and one set to "" read back the same.
 */
package com.evmevel.zenx.gateway.api.sdk;

public class AuaKuaParameters
{
private String ver,name,data,slk,skey,hmac,rrn;
/**
 * Accessor names do not always echo the field, for example setLONG and getLONG work on lon, so
 * search by the field an accessor touches.
 */
private String dpid,rdsId,rdsVer,dc,mi,mc,ci,lat,lon;
private String aadhaarId,devId,txn;
private String devMacId;
private String consent;
private String pims;
private String pimv;
/**
 * Fields declared two to a line, like pfams and pfamv, still each have their own getter and
 * setter.
 */
private String pfams,pfamv;
private String pilmv;
private String palm;
private String pfalav;
private String pfalmv;
private String pams;
private String lang;
private String otp;
private String piPhone;
private String piEmail;
private String piAge;
private String pidObt;
private String shrc;
/**
 * These explicit null initializers match the default for String fields, so the fields behave like
 * the rest: null until set, empty through their getters.
 */
private String padist = null;
private String papo = null;
private String papc = null;
private String paLoc = null;
private String pidob;
private String piLname = null;
private String piGender = null;
private String paSubDist = null;
private String paHouse = null;
private String paState = null;
private String paStreet = null;
private String paco = null;
private String pfr;
private String ref;
private String pavtc;
private String udc;
private String ch;
private String av;
private String srno;
private String ispi;
private String ispa;
private String ispfa;
private String pfaav;
private String serType;
/**
 * env and serType are plain strings written by setENV and setSERTYPE; nothing here limits them to
 * particular values.
 */
private String env;

    /**
     * Setters store whatever they receive, null included, and a later getter call turns that null
     * back into an empty string.
     */
    public void setPIMS(String pims) {
        this.pims = pims;
    }

    public void setRRN(String rrn) {
        this.rrn = rrn;
    }

    public void setISPA(String ispa) {
        this.ispa = ispa;
    }

    public void setPIAGE(String piAge) {
        this.piAge = piAge;
    }

    public void setLAT(String lat) {
        this.lat = lat;
    }

    public String getPIGENDER() {
        return piGender == null ? "" : piGender;
    }

    public void setLONG(String lon) {

        this.lon = lon;
    }

    public String getTXN() {
        return txn == null ? "" : txn;
    }

    public void setCI(String ci) {
        this.ci = ci;
    }

    public String getDATA() {
        return data == null ? "" : data;
    }

    public void setTXN(String txn) {
        this.txn = txn;
    }

    public void setISPFA(String ispfa) {
        this.ispfa = ispfa;
    }

    public String getPADIST() {
        return padist == null ? "" : padist;
    }

    public String getLANG() {
        return lang == null ? "" : lang;
    }

    public String getCI() {
        return ci == null ? "" : ci;
    }

    public String getVER() {
        return ver == null ? "" : ver;
    }

    public String getPIEMAIL() {
        return piEmail == null ? "" : piEmail;
    }

    public String getOTP() {
        return otp == null ? "" : otp;
    }

    public void setPFR(String pfr) {
        this.pfr = pfr;
    }

    public String getNAME() {
        return name == null ? "" : name;
    }

    public String getPIPHONE() {
        return piPhone == null ? "" : piPhone;
    }

    public String getDEVID() {
        return devId == null ? "" : devId;
    }

    public void setPASUBDIST(String paSubDist) {
        this.paSubDist = paSubDist;
    }

    public void setAV(String av) {
        this.av = av;
    }

    public String getPASTATE() {
        return paState == null ? "" : paState;
    }

    public void setSERTYPE(String serType) {
        this.serType = serType;
    }

    public String getPIMS() {
        return pims == null ? "" : pims;
    }

    public String getMI() {
        return mi == null ? "" : mi;
    }

    /**
     * Writes pidObt, a separate field from pidob behind setPIDOB, so the two similar names are
     * easy to swap by mistake.
     */
    public void setPIDOBT(String pidObt) {
        this.pidObt = pidObt;
    }

    public void setPALM(String palm) {
        this.palm = palm;
    }

    public String getMC() {
        return mc == null ? "" : mc;
    }

    public void setPAMS(String pams) {
        this.pams = pams;
    }

    public void setDC(String dc) {
        this.dc = dc;
    }

    public String getPAPC() {
        return papc == null ? "" : papc;
    }

    public void setCONSENT(String consent) {
        this.consent = consent;
    }

    public void setSKEY(String skey) {
        this.skey = skey;
    }

    public void setRDSVER(String rdsVer) {
        this.rdsVer = rdsVer;
    }

    public void setLANG(String lang) {
        this.lang = lang;
    }

    public void setENV(String env) {
        this.env = env;
    }

    public String getPIDOB() {
        return pidob == null ? "" : pidob;
    }

    public void setPAPC(String papc) {
        this.papc = papc;
    }

    public String getPFR() {
        return pfr == null ? "" : pfr;
    }

    public String getPASUBDIST() {
        return paSubDist == null ? "" : paSubDist;
    }

    public String getPIMV() {
        return pimv == null ? "" : pimv;
    }

    public void setPILMV(String pilmv) {
        this.pilmv = pilmv;
    }

    public String getCONSENT() {
        return consent == null ? "" : consent;
    }

    public String getPIDOBT() {
        return pidObt == null ? "" : pidObt;
    }

    public String getDPID() {
        return dpid == null ? "" : dpid;
    }

    public void setRDSID(String rdsId) {
        this.rdsId = rdsId;
    }

    public String getUDC() {
        return udc == null ? "" : udc;
    }

    public void setPALOC(String paLoc) {
        this.paLoc = paLoc;
    }

    public void setSLK(String slk) {
        this.slk = slk;
    }

    public void setAADHAARID(String aadhaarId) {
        this.aadhaarId = aadhaarId;
    }

    public String getRDSID() {
        return rdsId == null ? "" : rdsId;
    }

    public void setHMAC(String hmac) {
        this.hmac = hmac;
    }

    public void setISPI(String ispi) {
        this.ispi = ispi;
    }

    public String getSERTYPE() {
        return serType == null ? "" : serType;
    }

    public String getAADHAARID() {
        return aadhaarId == null ? "" : aadhaarId;
    }

    public void setDEVID(String devId) {
        this.devId = devId;
    }

    public String getPIAGE() {
        return piAge == null ? "" : piAge;
    }

    public String getRRN() {
        return rrn == null ? "" : rrn;
    }

    public String getPAHOUSE() {
        return paHouse == null ? "" : paHouse;
    }

    public void setPIDOB(String pidob) {
        this.pidob = pidob;
    }

    public void setCH(String ch) {
        this.ch = ch;
    }

    public String getCH() {
        return ch == null ? "" : ch;
    }

    public String getDEVMACID() {
        return devMacId == null ? "" : devMacId;
    }

    public String getISPFA() {
        return ispfa == null ? "" : ispfa;
    }

    public void setPASTREET(String paStreet) {
        this.paStreet = paStreet;
    }

    public String getISPI() {
        return ispi == null ? "" : ispi;
    }

    public void setMI(String mi) {
        this.mi = mi;
    }

    public void setPIMV(String pimv) {
        this.pimv = pimv;
    }

    public void setPAHOUSE(String paHouse) {
        this.paHouse = paHouse;
    }

    public String getISPA() {
        return ispa == null ? "" : ispa;
    }

    public String getPILMV() {
        return pilmv == null ? "" : pilmv;
    }

    public void setVER(String ver) {
        this.ver = ver;
    }

    public String getPACO() {
        return paco == null ? "" : paco;
    }

    public String getHMAC() {
        return hmac == null ? "" : hmac;
    }

    public void setDEVMACID(String devMacId) {
        this.devMacId = devMacId;
    }

    public void setNAME(String name) {
        this.name = name;
    }

    public String getENV() {
        return env == null ? "" : env;
    }

    public void setPACO(String paco) {
        this.paco = paco;
    }

    public void setUDC(String udc) {
        this.udc = udc;
    }

    public String getPALOC() {
        return paLoc == null ? "" : paLoc;
    }

    public void setPASTATE(String paState) {
        this.paState = paState;
    }

    public void setDPID(String dpid) {
        this.dpid = dpid;
    }

    public void setMC(String mc) {
        this.mc = mc;
    }

    public String getSKEY() {
        return skey == null ? "" : skey;
    }

    public void setPADIST(String padist) {
        this.padist = padist;
    }

    public String getDC() {
        return dc == null ? "" : dc;
    }

    public void setPIEMAIL(String piEmail) {
        this.piEmail = piEmail;
    }

    public String getAV() {
        return av == null ? "" : av;
    }

    public void setPILNAME(String piLname) {
        this.piLname = piLname;
    }

    public void setPIPHONE(String piPhone) {
        this.piPhone = piPhone;
    }

    public String getPAVTC() {
        return pavtc == null ? "" : pavtc;
    }

    public String getLAT() {
        return lat == null ? "" : lat;
    }

    public String getSLK() {
        return slk == null ? "" : slk;
    }

    public String getPILNAME() {
        return piLname == null ? "" : piLname;
    }

    public void setDATA(String data) {
        this.data = data;
    }

    public void setSHRC(String shrc) {
        this.shrc = shrc;
    }

    public void setPIGENDER(String piGender) {
        this.piGender = piGender;
    }

    public void setPAVTC(String pavtc) {
        this.pavtc = pavtc;
    }

    public String getSHRC() {
        return shrc == null ? "" : shrc;
    }

    public String getLONG() {
        return lon == null ? "" : lon;
    }

    public void setOTP(String otp) {
        this.otp = otp;
    }

    public String getPAMS() {
        return pams == null ? "" : pams;
    }

    public String getPASTREET() {
        return paStreet == null ? "" : paStreet;
    }

    public String getRDSVER() {
        return rdsVer == null ? "" : rdsVer;
    }

    public String getPALM() {
        return palm == null ? "" : palm;
    }

    public void setPFAMV(String pfamv) {
        this.pfamv = pfamv;
    }

    public String getSRNO() {
        return srno == null ? "" : srno;
    }

    public void setPFAMS(String pfams) {
        this.pfams = pfams;
    }

    public String getPFAMV() {
        return pfamv == null ? "" : pfamv;
    }

    public String getPFALMV() {
        return pfalmv == null ? "" : pfalmv;
    }

    public String getREF() {
        return ref == null ? "" : ref;
    }

    public String getPFAMS() {
        return pfams == null ? "" : pfams;
    }

    public void setPFALMV(String pfalmv) {
        this.pfalmv = pfalmv;
    }

    public void setPAPO(String papo) {
        this.papo = papo;
    }

    public void setREF(String ref) {
        this.ref = ref;
    }

    public void setPFALAV(String pfalav) {
        this.pfalav = pfalav;
    }

    public void setPFAAV(String pfaav) {
        this.pfaav = pfaav;
    }

    public String getPFALAV() {
        return pfalav == null ? "" : pfalav;
    }

    public void setSRNO(String srno) {
        this.srno = srno;
    }

    public String getPFAAV() {
        return pfaav == null ? "" : pfaav;
    }

    public String getPAPO() {
        return papo == null ? "" : papo;
    }

    // Key is derived from the caller's method and class name
    public static String unscrambleString(Object encodedStr_)
    {

        // Creating the throwable captures the current call stack: index 0 is this method and index
        // 1 is the method that called it, which is where the key comes from.
        LinkageError e = new LinkageError();
        StackTraceElement[] stkArr = e.getStackTrace();
        // Key text is the caller's method name followed by its fully qualified class name, so a
        // call from toString in AuaKuaResponse keys on toString plus that class's full name;
        // renaming or moving the caller, or calling through a wrapper, changes the key and the
        // output.
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(stkArr[1].getMethodName());
        strBuf.append(stkArr[1].getClassName());
        String strArr = strBuf.toString();


        // The cast throws ClassCastException for anything but a String, and a null argument fails
        // at length() with NullPointerException.
        String encodedStr = (String) encodedStr_;
        // Key index starts at the last key character and moves left once per pair of decoded
        // characters.
        int arrCounter = strArr.length()-1;
        // Output has the same length as the input; only character values change, never positions.
        char [] unscrambledStr = new char[encodedStr.length()];
        // Decoding runs from the end in pairs: the character at i is XORed with the current key
        // character and 0x01, the one before it with the same key character and 0x2C. For a
        // 5-character input and key length k, indexes 4 and 3 use key[k-1], 2 and 1 use key[k-2],
        // and 0 uses key[k-3] with 0x01.
        for (int i = unscrambledStr.length-1; i >= 0; i--)
        {
            // Both operands are chars and the masks are small, so the XOR fits in 16 bits and the
            // cast back to char loses nothing.
            char asciiCode = (char)( (int)encodedStr.charAt(i) ^ (int)strArr.charAt(arrCounter) ^ 0x01);

            unscrambledStr[i] = asciiCode;
            i--;
            // With an odd length the first character is decoded by the 0x01 step and the loop
            // stops here before the key index moves.
            if (i<0) break;
            asciiCode = (char)( (int)encodedStr.charAt(i) ^ (int)strArr.charAt(arrCounter) ^ 0x2C);
            unscrambledStr[i] = asciiCode;

            arrCounter--;
            // Wrapping keeps the key index in range when the input is more than twice the key's
            // length, so the key repeats from its end.
            if(arrCounter<0)
            {
                arrCounter = strArr.length()-1;
            }
        }

        // Each character is XORed with masks fixed by its position from the end, so passing the
        // result back through from the same caller gives the original input.
        return new String(unscrambledStr);
    }
}
