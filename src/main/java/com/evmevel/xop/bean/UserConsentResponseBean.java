/*
 * Plain serializable data holder for a consent response: top-level status, account and error text
 * fields plus two lists of nested per-language text beans, one for user consent and one for
 * sharing consent. All state lives in private fields reached only through getter and setter pairs,
 * which neither check nor convert values, so no call order is required.
 */
package com.evmevel.xop.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of this bean also serializes both lists, so every element type must be
 * Serializable, which is why both nested classes implement it; the List objects placed in the
 * fields must be serializable too.
 */
public class UserConsentResponseBean implements Serializable {

    private String status;
    private String accounttype;
    private String purpose;
    private String accountname;
    private String accountlogo;
    /**
     * Kept as a String rather than a boolean, so callers compare its text and must handle null
     * when it was never set.
     */
    private String isauaglobal;
    private String errdesc;
    /**
     * The getter returns this exact list reference, so changes made through it change this bean,
     * and a list passed to the setter stays shared with the caller.
     */
    private List<UserconsentBean> userconsent;
    private List<SharingconsentBean> sharingconsent;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAccounttype() {
        return accounttype;
    }

    public void setAccounttype(String accounttype) {
        this.accounttype = accounttype;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getAccountname() {
        return accountname;
    }

    public void setAccountname(String accountname) {
        this.accountname = accountname;
    }

    public String getAccountlogo() {
        return accountlogo;
    }

    public void setAccountlogo(String accountlogo) {
        this.accountlogo = accountlogo;
    }

    public String getIsauaglobal() {
        return isauaglobal;
    }

    public void setIsauaglobal(String isauaglobal) {
        this.isauaglobal = isauaglobal;
    }

    public String getErrdesc() {
        return errdesc;
    }

    public void setErrdesc(String errdesc) {
        this.errdesc = errdesc;
    }

    public List<UserconsentBean> getUserconsent() {
        return userconsent;
    }

    public void setUserconsent(List<UserconsentBean> userconsent) {
        this.userconsent = userconsent;
    }

    public List<SharingconsentBean> getSharingconsent() {
        return sharingconsent;
    }

    public void setSharingconsent(List<SharingconsentBean> sharingconsent) {
        this.sharingconsent = sharingconsent;
    }

    /**
     * One consent text per language, each in its own field with an independent getter and setter;
     * nothing falls back to another language, so a caller that picks a language must handle null
     * when that field was not set.
     */
    public static class UserconsentBean implements Serializable {

        private String english;
        private String hindi;
        private String bengali;
        private String marathi;
        private String tamil;
        private String urdu;
        private String kannada;
        private String gujarathi;
        private String malayalam;
        private String telugu;

        public String getTelugu() {
            return telugu;
        }

        public void setTelugu(String telugu) {
            this.telugu = telugu;
        }

        public String getHindi() {
            return hindi;
        }

        public void setHindi(String hindi) {
            this.hindi = hindi;
        }

        public String getEnglish() {
            return english;
        }

        public void setEnglish(String english) {
            this.english = english;
        }

        public String getBengali() {
            return bengali;
        }

        public void setBengali(String bengali) {
            this.bengali = bengali;
        }

        public String getMarathi() {
            return marathi;
        }

        public void setMarathi(String marathi) {
            this.marathi = marathi;
        }

        public String getTamil() {
            return tamil;
        }

        public void setTamil(String tamil) {
            this.tamil = tamil;
        }

        public String getUrdu() {
            return urdu;
        }

        public void setUrdu(String urdu) {
            this.urdu = urdu;
        }

        public String getKannada() {
            return kannada;
        }

        public void setKannada(String kannada) {
            this.kannada = kannada;
        }

        public String getGujarathi() {
            return gujarathi;
        }

        public void setGujarathi(String gujarathi) {
            this.gujarathi = gujarathi;
        }

        public String getMalayalam() {
            return malayalam;
        }

        public void setMalayalam(String malayalam) {
            this.malayalam = malayalam;
        }
    }

    /**
     * Same per-language fields as the user-consent bean, declared in a different order; accessors
     * and Java serialization both go by field name, so the order has no effect.
     */
    public static class SharingconsentBean implements Serializable {

        private String english;
        private String telugu;
        private String hindi;
        private String bengali;
        private String marathi;
        private String tamil;
        private String urdu;
        private String kannada;
        private String gujarathi;
        private String malayalam;

        public String getTelugu() {
            return telugu;
        }

        public void setTelugu(String telugu) {
            this.telugu = telugu;
        }

        public String getHindi() {
            return hindi;
        }

        public void setHindi(String hindi) {
            this.hindi = hindi;
        }

        public String getEnglish() {
            return english;
        }

        public void setEnglish(String english) {
            this.english = english;
        }

        public String getBengali() {
            return bengali;
        }

        public void setBengali(String bengali) {
            this.bengali = bengali;
        }

        public String getMarathi() {
            return marathi;
        }

        public void setMarathi(String marathi) {
            this.marathi = marathi;
        }

        public String getTamil() {
            return tamil;
        }

        public void setTamil(String tamil) {
            this.tamil = tamil;
        }

        public String getUrdu() {
            return urdu;
        }

        public void setUrdu(String urdu) {
            this.urdu = urdu;
        }

        public String getKannada() {
            return kannada;
        }

        public void setKannada(String kannada) {
            this.kannada = kannada;
        }

        public String getGujarathi() {
            return gujarathi;
        }

        public void setGujarathi(String gujarathi) {
            this.gujarathi = gujarathi;
        }

        public String getMalayalam() {
            return malayalam;
        }

        public void setMalayalam(String malayalam) {
            this.malayalam = malayalam;
        }
    }
}
