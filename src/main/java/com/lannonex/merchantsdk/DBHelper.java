/*
 * Keeps a local SQLite record of payment transactions in one table whose columns are all untyped
 * and are filled only with strings. A row is first inserted from a key/value map. Later calls
 * patch it in place by merchantTxnNo as a token, a refund status or a server response arrives.
 * Rows are read back either as JSON arrays of string-valued objects or as a raw cursor.
 * insertDate, stamped at insert time, drives both the date-range query and the five-day purge.
 * Most methods open the database through the helper and close it before returning, but getData and
 * numberOfRows leave it open.
 */
package com.lannonex.merchantsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper
{

    /**
     * Changing this name makes the helper create a fresh, empty database under the new file name
     * and leaves the old file in place.
     */
    public static final String DATABASE_NAME = "PaymentTransactions.db";
    public static final String TABLE_NAME = "transactions";

    /**
     * Each column name is the same string as the map key insertTransaction reads for it and the
     * JSON key the row readers emit, so renaming one changes all three.
     */
    public static final String RESPONSECODE="responseCode";
    public static final String RESPDESCRIPTION="respDescription";
    public static final String MERCHANTID="merchantId";
    public static final String MERCHANTTXNNO="merchantTxnNo";
    public static final String TXNSTATUS="txnStatus";
    public static final String TXNRESPONSECODE="txnResponseCode";
    public static final String TXNID="txnID";
    public static final String PAYMENTDATETIME="paymentDateTime";
    public static final String PAYMENTID="paymentID";
    public static final String ADDLPARAM1="addlParam1";
    public static final String INSERTDATE="insertDate";
    public static final String TOKEN="token";
    public static final String INVOICENO="invoiceNo";
    public static final String AMOUNT="amount";
    public static final String POGOTXNSTATUS="pogoTxnStatus";
    public static final String AUTHID="authID";




    public DBHelper(Context context)
    {
        // Schema version 1; raising it makes the helper call onUpgrade, which drops the table and
        // discards every stored transaction.
        super(context, DATABASE_NAME , null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {

        // The columns are declared without types, so SQLite gives them no type affinity and stores
        // each value as bound; every insert and update here binds strings, so all values read back
        // as text and insertDate comparisons are plain text comparisons.
        db.execSQL(
                "create table "+TABLE_NAME+"("+RESPONSECODE+","+RESPDESCRIPTION+","+MERCHANTID+","+MERCHANTTXNNO+","+TXNSTATUS+","+TXNRESPONSECODE+","+TXNID+","+PAYMENTDATETIME+","+PAYMENTID+","+ADDLPARAM1+","+INSERTDATE+","+TOKEN+","+INVOICENO+","+AMOUNT+","+POGOTXNSTATUS+","+AUTHID+" )"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop must come first because onCreate issues a plain create table, which fails if
        // the table still exists.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }

    public void updateTransaction()
    {

    }
    public void updateTransactionforRefund( String transId, String merTxnNo )
    {

        SQLiteDatabase db = this.getWritableDatabase();
        // Marks every row with the given merchantTxnNo, not just one, and only merTxnNo is bound
        // into the statement.
        String strSQL="UPDATE "+TABLE_NAME +" SET "+TXNSTATUS+"='Refund'"+" WHERE "+MERCHANTTXNNO+"= ? ";
        System.out.println("strSQL===="+strSQL);
        db.execSQL(strSQL, new Object[]{ merTxnNo });
        db.close();
    }
    public JSONArray  getPaymentTransactionByTransRefNo( String  merchantTxnNo) throws Exception
    {
        JSONArray resultSet     = new JSONArray();
        SQLiteDatabase db    = this.getReadableDatabase();

        // Several rows may share a merchantTxnNo; each becomes one JSON object, and no match
        // yields an empty array.
        String qry = "select * from "+TABLE_NAME+" WHERE "+MERCHANTTXNNO+"= ? ";
        System.out.println("Qry====="+qry);
        Cursor cursor = db.rawQuery( qry, new String[]{ String.valueOf(merchantTxnNo) } );

        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never runs
        // and the empty array is returned.
        cursor.moveToFirst();

        while( cursor.isAfterLast() == false )
        {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for( int i=0;  i<totalColumn;  i++ )
            {
                if( cursor.getColumnName(i) != null )
                {
                    try
                    {
                        // SQL NULLs, such as optional columns left out at insert, become "" so
                        // that every column name appears as a key in each object.
                        if( cursor.getString(i) != null )
                        {
                            Log.d( "TAG_NAME", cursor.getColumnName(i) );
                            rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        else
                        {
                            rowObject.put( cursor.getColumnName(i), "");
                        }
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                        Log.d("TAG_NAME", e.getMessage());
                        cursor.close();
                        db.close();
                    }
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        Log.d( "TAG_NAME", String.valueOf(resultSet.length()) );
        db.close();
        return resultSet;
    }


    /**
     * responseCode, respDescription, merchantId and merchantTxnNo are required: a missing key or
     * null value makes toString throw NullPointerException before anything is written. Every other
     * column is optional and stays NULL when absent. The method returns true once it reaches the
     * insert; the row id returned by insert is not inspected.
     */
    public boolean insertTransaction (Map map) throws Exception
    {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(RESPONSECODE,map.get("responseCode").toString());
        contentValues.put(RESPDESCRIPTION,map.get("respDescription").toString());
        contentValues.put(MERCHANTID,map.get("merchantId").toString());
        contentValues.put(MERCHANTTXNNO,map.get("merchantTxnNo").toString());



        if(map.get("txnStatus")!=null)
        {
            contentValues.put(TXNSTATUS, map.get("txnStatus").toString());
        }

        if(map.get("txnID")!=null)
        {
            contentValues.put(TXNID, map.get("txnID").toString());

        }
        if(map.get("txnResponseCode")!=null)
        {
            contentValues.put(TXNRESPONSECODE, map.get("txnResponseCode").toString());
        }


        if(map.get("token")!=null)
        {
            contentValues.put(TOKEN, map.get("token").toString());
        }



        if(map.get("amount")!=null)
        {
            contentValues.put(AMOUNT, map.get("amount").toString());
        }


        if(map.get("invoiceNo")!=null)
        {
            contentValues.put(INVOICENO, map.get("invoiceNo").toString());
        }
        if(map.get("pogoTxnStatus")!=null)
        {
            contentValues.put(POGOTXNSTATUS, map.get("pogoTxnStatus").toString());
        }
        if(map.get("authID")!=null)
        {
            contentValues.put(AUTHID, map.get("authID").toString());
        }



        if(map.get("paymentDateTime")!=null)
        {
            contentValues.put(PAYMENTDATETIME, map.get("paymentDateTime").toString());
        }

        if(map.get("paymentID")!=null)
        {
            contentValues.put(PAYMENTID, map.get("paymentID").toString());
        }
        if(map.get("addlParam1")!=null)
        {
            contentValues.put(ADDLPARAM1, map.get("addlParam1").toString());
        }



        // insertDate records today's date in the device's default time zone as yyyy-MM-dd, not the
        // paymentDateTime value, and is set only when paymentDateTime is present. Rows without it
        // keep a NULL insertDate, so they never match getTransactionsData's range or
        // deletTranscation's purge.
        if(map.get("paymentDateTime")!=null)
        {
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            contentValues.put(INSERTDATE, timeStamp);
        }

        db.insert(TABLE_NAME, null, contentValues);

        return true;
    }

    /**
     * The caller owns the returned cursor and must close it. getCount forces the query to run now
     * so the row count can be printed.
     */
    public Cursor getData()
    {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " +TABLE_NAME, null );
        int count=res.getCount();
        System.out.println("Count====="+count);
        return res;
    }


    /**
     * Both bounds are inclusive and are compared as text against yyyy-MM-dd stamps. Passing the
     * same yyyy-MM-dd value as fromDate and todate returns that single day's rows, while bounds in
     * another format compare character by character and may match nothing.
     */
    public JSONArray getTransactionsData( String fromDate, String todate ) throws Exception
    {

        JSONArray resultSet     = new JSONArray();
        SQLiteDatabase db    = this.getReadableDatabase();

        String qry = "select * from "+TABLE_NAME+" where "+INSERTDATE+" between ? and ? ";
        System.out.println("Qry====="+qry);
        Cursor cursor = db.rawQuery( qry, new String[]{ String.valueOf(fromDate), String.valueOf(todate) } );

        cursor.moveToFirst();

        while( cursor.isAfterLast() == false )
        {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for( int i=0;  i<totalColumn;  i++ )
            {
                if( cursor.getColumnName(i) != null )
                {
                    try
                    {
                        if( cursor.getString(i) != null )
                        {
                            Log.d( "TAG_NAME", cursor.getColumnName(i) );
                            rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        else
                        {
                            rowObject.put( cursor.getColumnName(i), "");
                        }
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                        Log.d("TAG_NAME", e.getMessage());
                        cursor.close();
                        db.close();
                    }
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        Log.d( "TAG_NAME", String.valueOf(resultSet.length()) );
        db.close();
        return resultSet;
    }


    /**
     * Runs the same query and row-to-JSON conversion as getPaymentTransactionByTransRefNo, so the
     * two return identical arrays for the same number.
     */
    public JSONArray getTransactionsByMerchantTxn( String merchantTxn) throws Exception
    {

        JSONArray resultSet     = new JSONArray();
        SQLiteDatabase db    = this.getReadableDatabase();

        String qry = "select * from "+TABLE_NAME+" WHERE "+MERCHANTTXNNO+"= ? ";
        System.out.println("Qry====="+qry);
        Cursor cursor = db.rawQuery( qry, new String[]{ String.valueOf(merchantTxn) } );

        cursor.moveToFirst();

        while( cursor.isAfterLast() == false )
        {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for( int i=0;  i<totalColumn;  i++ )
            {
                if( cursor.getColumnName(i) != null )
                {
                    try
                    {
                        if( cursor.getString(i) != null )
                        {
                            Log.d( "TAG_NAME", cursor.getColumnName(i) );
                            rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        else
                        {
                            rowObject.put( cursor.getColumnName(i), "");
                        }
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                        Log.d("TAG_NAME", e.getMessage());
                        cursor.close();
                        db.close();
                    }
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        Log.d( "TAG_NAME", String.valueOf(resultSet.length()) );
        db.close();
        return resultSet;
    }


    /**
     * Removes the table itself, not just its rows. The helper calls onCreate only for a newly
     * created database file or from onUpgrade, so until one of those happens every query on the
     * table fails.
     */
    public void dropTable()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String qry = "DROP TABLE "+TABLE_NAME ;
        db.execSQL(qry);
        db.close();
    }


    public int numberOfRows()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        return numRows;
    }



    public void deletTranscation() throws  Exception
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLite evaluates date('now','-5 day') in UTC as yyyy-MM-dd. If today in UTC is day D,
        // rows stamped D-5 or earlier are deleted and rows stamped D-4 are kept. Stamps are
        // written in local time, so near midnight the cut-off can land a day off.
        String qry = "DELETE FROM "+TABLE_NAME +" WHERE "+INSERTDATE+" <= date('now','-5 day')";
        db.execSQL(qry);
        db.close();
    }


    public void updateTokenTransaction( String token, String merchantTxnno )
    {

        SQLiteDatabase db = this.getWritableDatabase();

        // Bind order follows the placeholders: the new token first, then merchantTxnno for the
        // WHERE clause.
        String strSQL="UPDATE "+ TABLE_NAME +" SET "+TOKEN+" =?"+" WHERE "+MERCHANTTXNNO+"= ? ";
        System.out.println("strSQL===="+strSQL);
        db.execSQL(strSQL, new Object[]{ token, merchantTxnno });
        db.close();
    }
    public void UpdateTransctionWithServerResp( String txnId ,String statusCode, String txnStatus, String description, String merchantTxNo, String paymentId,String paymentDateTime)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        // Bind values must follow the SET order: statusCode, description, txnStatus for both
        // pogoTxnStatus and txnStatus, paymentId, paymentDateTime, txnId, then merchantTxNo for
        // the WHERE clause. insertDate is not touched, so a row inserted without paymentDateTime
        // stays outside the date queries even after this fills paymentDateTime.
        String strSQL="UPDATE "+TABLE_NAME+" SET "+RESPONSECODE +"=?,"+RESPDESCRIPTION+"=?,"+POGOTXNSTATUS+"=?,"+TXNSTATUS+"=?,"+PAYMENTID+"=?,"+PAYMENTDATETIME+"=?,"+TXNID+"=?"+" WHERE "+MERCHANTTXNNO+"= ? ";
        System.out.println("strSQL===="+strSQL);
        db.execSQL(strSQL, new Object[]{ statusCode, description, txnStatus, txnStatus, paymentId, paymentDateTime, txnId, merchantTxNo });
        db.close();
        System.out.println("Updated====");

    }
    public void UpdateTransctionWithServerRespAadhaar( String txnId, String statusCode, String txnStatus, String description, String merchantTxNo, String paymentId, String paymentDateTime)
    {

        SQLiteDatabase db = this.getWritableDatabase();

        // Matches the update above except that pogoTxnStatus keeps its stored value, which leaves
        // seven bind values instead of eight.
        String strSQL="UPDATE "+TABLE_NAME+" SET "+RESPONSECODE +"=?,"+RESPDESCRIPTION+"=?,"+TXNSTATUS+"=?,"+PAYMENTID+"=?,"+PAYMENTDATETIME+"=?,"+TXNID+"=?"+" WHERE "+MERCHANTTXNNO+"= ? ";
        System.out.println("strSQL===="+strSQL);
        Utility.saveDataToFile("db query string","/sdcard/Test/",strSQL);
        db.execSQL(strSQL, new Object[]{ statusCode, description, txnStatus, paymentId, paymentDateTime, txnId, merchantTxNo });
        db.close();
        Utility.saveDataToFile("db stat","/sdcard/Test/","Updated");
    }

    public String getTokenFromMerchantTxn( String merchantTxn )
    {
        // Returns "" when no row matches, and null when the matching row's token column is NULL.
        String result = "";
        SQLiteDatabase db    = this.getReadableDatabase();

        String qry = "Select "+TOKEN+" from "+TABLE_NAME+" WHERE "+MERCHANTTXNNO+"= ? ";
        System.out.println(" qry===="+qry);
        Cursor cursor =  db.rawQuery( qry, new String[]{ String.valueOf(merchantTxn) } );

        if (cursor.moveToFirst()) {
            do {
                // The last matching row's token wins
                result = cursor.getString(0);
            } while(cursor.moveToNext());

        }
        // Close cursor and DB

        cursor.close();
        db.close();
        return result;
    }



    public void deleteTrans()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row but keeps the table, unlike dropTable.
        String qry = "DELETE FROM "+TABLE_NAME ;
        db.execSQL(qry);
        db.close();
    }



}
