/*
 * Holds an int status, a description and a response text with plain accessors, formats all three
 * in toString, and carries its own caller-keyed XOR decoder.
 */
package com.evmevel.zenx.gateway.api.sdk;

public class AuaKuaResponse
{
    private int status;
    private String response;
    private String statusDescription;

    @Override
    public String toString()
    {
        // Appends status, statusDescription and response in that order, each between two strings
        // from AuaKuaParameters.unscrambleString. That helper keys on its caller, so these calls
        // use toString and this class's full name, and renaming either changes the text. Null
        // fields print as "null".
        String result = "";
        result+=AuaKuaParameters.unscrambleString("") + status+AuaKuaParameters.unscrambleString("");
        result+=AuaKuaParameters.unscrambleString("") +statusDescription+AuaKuaParameters.unscrambleString("");
        result+=AuaKuaParameters.unscrambleString("")+response+AuaKuaParameters.unscrambleString("");

        return result;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getResponse()
    {
        return response;
    }

    public int getStatus()
    {
        return status;
    }

    public void setResponse(String response)
    {
        this.response = response;
    }

    // Key is derived from the caller's method and class name
    public static String unscrambleString(Object encodedStr_)
    {

        // Works like the AuaKuaParameters decoder, but the masks are 0x15 for the last character
        // of each pair from the end and 0x1B for the one before it.
        LinkageError e = new LinkageError();
        StackTraceElement[] stkArr = e.getStackTrace();
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(stkArr[1].getMethodName());
        strBuf.append(stkArr[1].getClassName());
        String strArr = strBuf.toString();


        String encodedStr = (String) encodedStr_;
        int arrCounter = strArr.length()-1;
        char [] unscrambledStr = new char[encodedStr.length()];
        for (int i = unscrambledStr.length-1; i >= 0; i--)
        {
            char asciiCode = (char)( (int)encodedStr.charAt(i) ^ (int)strArr.charAt(arrCounter) ^ 0x15);

            unscrambledStr[i] = asciiCode;
            i--;
            if (i<0) break;
            asciiCode = (char)( (int)encodedStr.charAt(i) ^ (int)strArr.charAt(arrCounter) ^ 0x1B);
            unscrambledStr[i] = asciiCode;

            arrCounter--;
            if(arrCounter<0)
            {
                arrCounter = strArr.length()-1;
            }
        }

        return new String(unscrambledStr);
    }
}
