/*
 * Holds a bank's IIN and display name for the bank list, with a comparator that orders models by
 * name ignoring case.
 */
package com.lannonex.merchantsdk;

import java.util.Comparator;

public class BankModel {
    private String bankIINId;
    private String bankName;

    /**
     * The name-only constructor leaves the IIN null, which toString prints as null.
     */
    public BankModel(String bankName) {
        this.bankName = bankName;
    }

    public BankModel(String bankIINId, String bankName) {

        this.bankIINId = bankIINId;
        this.bankName = bankName;
    }

    public String getBankIINId() {
        return bankIINId;
    }

    public void setBankIINId(String bankIINId) {
        this.bankIINId = bankIINId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    @Override
    public String toString() {
        return "BankModel{" +
                "bankIINId='" + bankIINId + '\'' +
                ", bankName='" + bankName + '\'' +
                '}';
    }

    /**
     * Compares upper-cased names, so "axis" and "AXIS" tie; a model with a null name makes compare
     * throw NullPointerException.
     */
    public static Comparator<BankModel> bankNameComparator = new Comparator<BankModel>() {
        public int compare(BankModel a, BankModel b) {
            return compareBankNames(a, b);
        }

        private int compareBankNames(BankModel a, BankModel b) {
            String s1 = a.getBankName().toUpperCase();
            String s2 = b.getBankName().toUpperCase();
            return s1.compareTo(s2);
        }
    };
}
