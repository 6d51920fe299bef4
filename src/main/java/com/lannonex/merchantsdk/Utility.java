/*
 * Static helpers for connectivity checks, SHA-256 and HMAC-SHA256 hex digests, Base64 and token
 * decoding, date formatting, JSON-to-collection conversion, token expiry and file writing.
 * prepareSecureHash feeds generateHMAC, which like generateSHA ends in bytesToHex, so a hashing
 * failure comes back as an empty string rather than an exception. saveResponse and saveLogToFile
 * share the static logFile, each replacing it when it names a different file. Most methods catch
 * their exceptions and return a fallback value.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility extends Activity {

    /**
     * Last file written by saveResponse or saveLogToFile; each compares it with its own target and
     * replaces it on mismatch, so alternating between them replaces it on every call.
     */
    static File logFile;

    /**
     * True only when the connectivity service reports an active network that is connected; no
     * active network gives false.
     */
    public static boolean isConectionAvailable(Context context){
        boolean result;

        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if ((netInfo != null) && netInfo.isConnected())
            result=true;
        else
            result=false;

        return result;
    }

    /**
     * Hashes the UTF-8 bytes of source and returns 64 hex characters; if digesting fails, sha256
     * stays null and bytesToHex returns an empty string.
     */
    public static String generateSHA(String source) {

        MessageDigest md = null;
        byte[] sha256 = null;
        try {
            md = MessageDigest.getInstance("SHA-256");

            sha256 = md.digest(source.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytesToHex(sha256);
    }

    /**
     * Each of the first eight characters becomes 'X' unless it is a dash. For example,
     * "1234-5678-9012" becomes "XXXX-XXX8-9012": indices 0 to 7 are masked except the dash at 4,
     * and the '8' at index 8 is kept.
     */
    public static String getMasked(String s) {
        int maskLength = 8;
        char mask = 'X';

        char[] chars = s.toCharArray();

        // Mask the first characters, leaving dashes in place
        for (int i = 0; i < chars.length; i++) {
            if(i <maskLength && chars[i]!='-') {
                chars[i] = mask;
            }
        }

        String output = "";
        for (int j = 0; j < chars.length; j++) {
            output += chars[j];
        }
        return output;
    }

    /**
     * A TreeMap iterates in ascending key order, so non-empty values are joined in key order and
     * keys themselves are left out. For {a=1, b="", c=3} the HMAC input is "13".
     */
    public static String prepareSecureHash(String secureHashKey, TreeMap<String, String> mapHashField) {
        String hashInput = "";

        for (Map.Entry<String, String> entry : mapHashField.entrySet()) {
            if(!TextUtils.isEmpty(entry.getValue()))
                hashInput += entry.getValue();
        }

        return generateHMAC(hashInput, secureHashKey);
    }

    /**
     * Milliseconds from d1 to d2; negative when d2 is earlier.
     */
    public static long getDifference(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return diff;
    }

    /**
     * Decodes standard Base64 as UTF-8 text; malformed input is caught and yields an empty string.
     */
    public static String getTokenData(String dataToTrim){
        String decodedText = "";
        try{
            byte[] data = Base64.decode(dataToTrim,Base64.DEFAULT);
            decodedText = new String(data, "UTF-8");
        }catch(Exception e ){
            e.printStackTrace();
        }
        return decodedText;
    }

    /**
     * Only the part before the first "T" is parsed as yyyy-MM-dd, so the output time reads
     * midnight in the default zone. If parsing fails, date keeps its initial value, the current
     * moment, and that is formatted instead.
     */
    public static String getFormattedDate(String strCurrentDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat newFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US);
        Date date = new Date();
        String formattedDate = strCurrentDate.split("T")[0];
        try {
            date = format.parse(formattedDate);
        } catch (Exception e) {

        }

        formattedDate = newFormat.format(date);

        return formattedDate;
    }

    /**
     * Recurses with toList so nested objects and arrays become Maps and Lists at every depth;
     * other values, JSONObject.NULL included, are stored as get returns them. Key order is lost in
     * the HashMap.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps element order and converts nested arrays and objects recursively, mirroring toMap.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * tokendate is Unix seconds, so "60" becomes 60000 ms, long past, giving true. Both instants
     * go through a UTC second-precision format and back, dropping milliseconds. A non-numeric
     * string throws NumberFormatException to the caller.
     */
    public static boolean IsTokenExpired(String tokendate) throws Exception{

        boolean isexpired;
        String dateExpire;
        String compareTime;

        long value = Long.parseLong(tokendate);
        Date date = new Date(value * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateExpire = simpleDateFormat.format(date);
        compareTime = simpleDateFormat.format(new Date());

        System.out.println("formattedDate----" + dateExpire);
        System.out.println("todaydate----" + compareTime);

        Date strDate = simpleDateFormat.parse(dateExpire);
        Date date1 = simpleDateFormat.parse(compareTime);
        // Now after expiry means expired, before means valid, and the same second falls to the
        // else branch, also expired.
        if (date1.compareTo(strDate) > 0) {
            System.out.println("Expird");
            isexpired = true;
        } else if (date1.compareTo(strDate) < 0) {
            System.out.println("Not Expird");
            isexpired = false;
        } else {
            isexpired = true;
        }

        return isexpired;

    }

    /**
     * Decodes the second dot-separated segment as UTF-8 text. A string without a dot throws
     * ArrayIndexOutOfBoundsException; decoding errors give an empty string.
     */
    public static String parseJWT(String strJWT) {

        // Split the JWT String
        String base64EncodedHeader = strJWT.split("\\.")[1];

        // This fix is for base 64 encoding
        double lengthGoup = Math.ceil((double) base64EncodedHeader.length() / 4d) * 4;
        // Pads to a multiple of four: a 10-character segment rounds up to 12, so diff is 2 and
        // "==" is appended.
        int diff = (int) lengthGoup - base64EncodedHeader.length();
        if (diff > 0)
            base64EncodedHeader += "====".substring(0, diff);

        // Turns the URL-safe '-' and '_' back into '+' and '/' so Base64.DEFAULT accepts them.
        base64EncodedHeader=base64EncodedHeader.replace("-","+");
        base64EncodedHeader=base64EncodedHeader.replace("_","/");

        String byData ="";
        try{
            byte[] data = Base64.decode(base64EncodedHeader,Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            byData = text;
        }catch(Exception e ){
            e.printStackTrace();
        }

        return byData;
    }

    /*
     Generate HMAC
     * */
    public static String generateHMAC(String data, String key) {

        // Key and data become bytes in the platform default charset; on any failure hmacBytesPC
        // stays null and the result is empty.
        Mac hmac = null;
        byte[] hmacBytesPC = null;
        try {
            hmac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            hmac.init(secretKey);
            hmacBytesPC = hmac.doFinal(data.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesToHex(hmacBytesPC);
    }

    /**
     * Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero: 0x0A
     * gives 266, "10a", "0a"; -1 gives 511, "1ff", "ff". A null array gives an empty string.
     */
    public static String bytesToHex(byte[] hash) {
        StringBuffer hexString = new StringBuffer();
        try {
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1);
                hexString.append(hex);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return hexString.toString();
    }

    /**
     * A random UUID string: 36 characters including dashes.
     */
    public static String generateSalt() {

        String salt = null;

        try {
            salt = UUID.randomUUID().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return salt;
    }

    /**
     * Current UTC time as yyyy-MM-dd'T'HH:mm:ss with no zone suffix.
     */
    public static String GetUTCdatetimeAsString() {

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = dateFormat.format(new Date());
        utcTime += "T" + timeFormat.format(new Date());

        return utcTime;
    }

    /**
     * Overwrites path+fileName with Value; path is joined without a separator, so it must already
     * end in one.
     */
    public static boolean saveDataToFile(String fileName,String path, String Value){
        try {


          File logFile =  new File(path+fileName);
            logFile.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(logFile);


            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(outputStream);

            myOutWriter.append(Value);

            myOutWriter.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends logRes without a line break to a file in an external-storage folder, creating folder
     * and file when missing; a cached logFile naming the same file skips createNewFile.
     */
    public static boolean saveResponse(String fileName, String logRes) {

        String filePath = Environment.getExternalStorageDirectory()
                + File.separator + "PogoRespFolder" + File.separator;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (logFile == null || !logFile.equals(new File(filePath, fileName))) {
                logFile = new File(filePath, fileName);
                logFile.createNewFile();
            }
            try {
                // The true flag opens in append mode, so successive calls accumulate in one file.
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(logFile, true));
                BufferedWriter writer = new BufferedWriter(osw);
                writer.write(logRes);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Works like saveResponse with another folder, but adds a newline after each value and returns
     * true even when writing fails.
     */
    public static boolean saveLogToFile(String fileName,String Value){
        String filePath = Environment.getExternalStorageDirectory()
                + File.separator + "lannonex" + File.separator;

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (logFile == null || !logFile.equals(new File(filePath, fileName))) {
                logFile = new File(filePath,fileName);
                logFile.createNewFile();
            }
            try{
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(logFile,true));
                BufferedWriter writer = new BufferedWriter(osw);

                writer.append(Value);
                writer.newLine();
                writer.close();
            }catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Parses as getFormattedDate does but prints only the month abbreviation and two-digit day.
     */
    public static String getMonthDate(String strCurrentDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat newFormat = new SimpleDateFormat("MMM dd", Locale.US);
        Date date = new Date();
        String formattedDate = strCurrentDate.split("T")[0];
        try {
            date = format.parse(formattedDate);
        } catch (Exception e) {

        }

        formattedDate = newFormat.format(date);

        return formattedDate;
    }

    /**
     * Prints every header with the Authorization value hidden and stores that value under
     * "jwtTokenNew"; commit writes synchronously, and with several Authorization headers the last
     * one stays.
     */
    public static void updateAccessTokenokhttp(SharedPreferences sharePreference, Headers rspHeader){

        for (int i = 0; i < rspHeader.size(); i++){
            // Keep the token itself out of the log
            String loggedValue = rspHeader.name(i).equalsIgnoreCase("Authorization") ? "***" : rspHeader.value(i);
            System.out.println(rspHeader.name(i)+": "+loggedValue);
            if(rspHeader.name(i).equalsIgnoreCase("Authorization")){
                if (rspHeader.value(i) != null) {
                    sharePreference.edit().putString("jwtTokenNew", rspHeader.value(i)).commit();
                }
            }
        }
    }

}
