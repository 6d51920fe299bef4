/*
 * Lets a customer choose a bank and enter or scan an Aadhaar number inside a Fragment, then hands
 * everything to a capture screen. onCreateView copies the launch arguments into fields. Unless
 * requestFrom is "collectionApp", it posts a hashed multipart request whose reply can reveal a
 * service charge and total. Banks come from a JSON array saved in the "AppSdk" preferences and are
 * searched in a dialog; onItemClick reads the chosen bank from whichever list that dialog shows,
 * as set by listSource. openBioScan validates the bank and number and passes the collected values
 * to a CaptureActivity fragment, while the static uidField and customerName let aadharCardResponse
 * fill in a scanned number from outside the instance.
 */
package com.lannonex.merchantsdk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lannonex.merchantsdk.cbm.CaptureActivity;
import com.lannonex.merchantsdk.util.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AadhaarProcessing extends Fragment implements AdapterView.OnItemClickListener{

	CustomAlertAdapter bankAdapter;
	/**
	 * Every bank parsed from preferences, kept sorted by name; filled once by loadBankList and
	 * indexed by onItemClick while listSource is 1.
	 */
	private ArrayList<BankModel> allBanks;
	/**
	 * Refilled on each search-box change in the bank dialog and indexed by onItemClick while
	 * listSource is 2.
	 */
	private ArrayList<BankModel> filteredBanks;
	private TextView bankNameText;
	private TextView placeholderText = null;
	LinearLayout paraLayout;
	int pendingCount = 0;
	int searchLength=0;
	/**
	 * Set by bankClick so onItemClick can dismiss the open dialog; null until the dialog is first
	 * shown.
	 */
	private AlertDialog bankDialog=null;
	/**
	 * Static so the static aadharCardResponse can write a scanned number into the field of the
	 * most recently created view.
	 */
	static EditText uidField;
	ImageView passwordToggle;

	/**
	 * Empty means no bank chosen yet; openBioScan refuses to continue while it stays empty.
	 */
	String bankIin="";
	String amount;
	/**
	 * Static with default "--" until the "name" argument or aadharCardResponse replaces it; passed
	 * on as "Name".
	 */
	static String customerName="--";
	boolean passwordVisible=false;
	/**
	 * 1 while the dialog lists allBanks, 2 once search text has changed and it lists
	 * filteredBanks; onItemClick picks the list by this value so the clicked position matches.
	 */
	int	listSource=0;
	int retryCount=0;
	JSONArray bankJsonArray;
	 String selectedBankName;
	 String aadhaarNumber;
	/**
	 * Spinner shown while the service-charge request runs; cancelling it finishes the host
	 * activity.
	 */
	public static ProgressDialog paydialog;
	TableRow serviceRow,totalRow;
	JSONObject respBody;
	TextView amountText,serviceChargeText,totalAmountText;
	String merchantId="",secureToken="",customerEmailID="",merchantTxnNo="",invoiceNo="";
	String addlParam1,addlParam2,currencyCode="",deviceID="",paymentInstID="",extraValue="",custmerMobileNo="";
	/**
	 * serviceCharge stays empty unless the reply carries a nonzero serviceCharge; forwarded as
	 * "serviceChargeAmt".
	 */
	String requestFrom="",invoiceList="",bankName="",serviceCharge="";
    /**
     * Text before the first "#" of addlParam2, e.g. "A#B" gives "A"; stays empty when there is no
     * "#".
     */
    String addlParam2Head="";
	SharedPreferences prefs;
	String customerId = "",accountNo="",accountIFSC="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v=inflater.inflate(com.lannonex.merchantsdk.R.layout.aadharprocessing, container,false);
		// The same "AppSdk" file later supplies the bank list, "mid", the aggregator flag and the
		// retry settings.
		prefs=getActivity().getSharedPreferences("AppSdk",Context.MODE_PRIVATE);
		TextView bankListText=v.findViewById(com.lannonex.merchantsdk.R.id.listOfBanks);
		final Button proceedBtn=v.findViewById(com.lannonex.merchantsdk.R.id.buttonProceed);
		ImageView openScan=v.findViewById(com.lannonex.merchantsdk.R.id.openscannerId);
		allBanks = new ArrayList<BankModel>();
		filteredBanks = new ArrayList<BankModel>();
		bankNameText=(TextView) v.findViewById(com.lannonex.merchantsdk.R.id.listOfBanks);
        uidField=v.findViewById(com.lannonex.merchantsdk.R.id.uidId);
		passwordToggle=v.findViewById(com.lannonex.merchantsdk.R.id.passwordtoggleId);
		serviceChargeText= v.findViewById(com.lannonex.merchantsdk.R.id.servicechargeamt);
		totalAmountText= v.findViewById(com.lannonex.merchantsdk.R.id.aadhaartotalamt);
		paraLayout=(LinearLayout) v.findViewById(com.lannonex.merchantsdk.R.id.paraLayout);

		// The number starts masked; passwordToggle swaps between masked and plain text.
		uidField.setTransformationMethod(new PasswordTransformationMethod());
		serviceRow=(TableRow)v.findViewById(com.lannonex.merchantsdk.R.id.serviceRowId);
		totalRow=(TableRow)v.findViewById(com.lannonex.merchantsdk.R.id.totamountrowId);
		paydialog=new ProgressDialog(getActivity());
		paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		paydialog.setMessage("Please wait..");
		paydialog.setIndeterminate(true);
		paydialog.setCancelable(true);
		paydialog.setCanceledOnTouchOutside(false);
		// Both rows stay hidden until a reply reports a nonzero service charge.
		serviceRow.setVisibility(View.INVISIBLE);
		totalRow.setVisibility(View.INVISIBLE);

		// Each argument replaces its field only when present, so missing keys keep the defaults:
		// empty strings, "--" for the name, and null for amount, addlParam1 and addlParam2.
		Bundle b = this.getArguments();
		if(b != null) {
			if(b.getString("Amount") != null) {
				amountText = v.findViewById(com.lannonex.merchantsdk.R.id.aadharamt);
				Float value = Float.parseFloat(b.getString("Amount"));
				// amount is always two decimals with a dot, whatever the device locale: "150.5"
				// becomes "150.50". A non-numeric Amount throws NumberFormatException.
				String aadharAmount = String.format(Locale.US, "%.2f", value);
				amount=aadharAmount;
				amountText.setText(aadharAmount);
			}
			if(b.getString("name") != null) {
				customerName=b.getString("name");
			}

			if(b.getString("merchantId") != null) {
				merchantId=b.getString("merchantId");
			}

			if(b.getString("secureToken") != null) {
				secureToken=b.getString("secureToken");
			}
			if(b.getString("customerEmailID") != null) {
				customerEmailID=b.getString("customerEmailID");
			}
			if(b.getString("invoiceNo") != null) {
				invoiceNo=b.getString("invoiceNo");
			}
			// The key is spelled "merchatTxnNo", and the same spelling is used when forwarding it
			// in openBioScan.
			if(b.getString("merchatTxnNo") != null) {
				merchantTxnNo=b.getString("merchatTxnNo");
			}
			if(b.getString("currencyCode") != null) {
				currencyCode=b.getString("currencyCode");
			}
			if(b.getString("deviceID") != null) {
				deviceID=b.getString("deviceID");
			}
			if(b.getString("addlParam1") != null) {
				addlParam1=b.getString("addlParam1");
			}
			if(b.getString("addlParam2") != null) {
                  addlParam2=b.getString("addlParam2");
                if (addlParam2.contains("#")) {
                    String[] addlParams2 = addlParam2.split("#");
                    addlParam2Head = addlParams2[0];
                }
			}
			if(b.getString("paymentInstID") != null) {
				// For example "123456789012" becomes "1234-5678-9012-" with a trailing dash;
				// openBioScan removes every dash before checking the length.
				String uid=b.getString("paymentInstID");
				// insert a dash after every four characters
				paymentInstID=uid.replaceAll("....", "$0-");
				uidField.setText(paymentInstID);
			}
			if(b.getString("custmerMobileNo") != null) {
				custmerMobileNo=b.getString("custmerMobileNo");
			}
			if(b.getString("requestFrom") != null) {
				requestFrom=b.getString("requestFrom");
			}
			if(b.getString("invoiceList") != null) {
				invoiceList=b.getString("invoiceList");
			}
			if(b.getString("customerID") != null) {
				customerId=b.getString("customerID");
			}

			if(b.getString("accountNo") != null) {
				accountNo=b.getString("accountNo");
			}
			if(b.getString("accountIFSC") != null) {
				accountIFSC=b.getString("accountIFSC");
			}
		}
		// For "collectionApp" no service-charge request is sent, so the rows stay hidden and
		// serviceCharge stays empty.
		if(!requestFrom.equals("collectionApp")) {
			checkLastErrorCode();
		}
		
		// Cancelling the spinner only finishes the activity; no LannoNexSdk.onPaymentResponse is
		// sent from here.
		paydialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {

	        	if (getActivity() != null) {
	        		getActivity().finish();
                }
	        }
	    });

		bankListText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bankClick(v);
			}
		});

		proceedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBioScan(v);
			}
		});
		passwordToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// passwordVisible tracks the current state; a null transformation shows the
				// digits, a new PasswordTransformationMethod masks them again.
				if(!passwordVisible){
					passwordVisible=true;
					passwordToggle.setBackgroundResource(R.drawable.openeye);
					uidField.setTransformationMethod(null);
				}else{
					passwordVisible=false;
					passwordToggle.setBackgroundResource(R.drawable.closeeye);
					uidField.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});

		openScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCameraScan(v);
			}
		});

		return v;
	}
	
	  /**
	   * When RestrictConsumerPayment is "YES", it reads the retry and last-response settings and
	   * logs them; either branch then calls sendAadhaarRequest. In that branch TimeForRetry must
	   * hold an integer string, or Integer.parseInt throws NumberFormatException out of
	   * onCreateView.
	   */
	  private void checkLastErrorCode() {
	  
		System.out.println("In CheckLastErrCode....");
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		
		if(prefs.getString("RestrictConsumerPayment",null)!=null&&prefs.getString("RestrictConsumerPayment",null).equals("YES")){
			
	    	String  errorCodes=prefs.getString("ErrorCodes",null);
	    	System.out.println("Exemted error codes=="+"0091,0008,0030,039");
	    	String timeForRetry=prefs.getString("TimeForRetry",null);
	    	int retryTime=Integer.parseInt(timeForRetry);
	    	
	    	String lastConsumerErrorCodes="";
			if (prefs.getString("lastResponseCode",null) != null) {
				lastConsumerErrorCodes = prefs.getString("lastResponseCode",null);
			}
			String lastConsumerNo="";
			if (prefs.getString("lastConsumerNo",null) != null) {
				lastConsumerNo = prefs.getString("lastConsumerNo",null);
			}
			System.out.println("lastConsumerErrorCode=="+lastConsumerErrorCodes);
			// A missing lastConsumerDateTime gives 0, which the Date shows as the epoch.
			long millis=prefs.getLong("lastConsumerDateTime", 0);
			Date prevRetrieveTime=new Date(millis);
			String currentTimeStamp=simpleDateFormat.format(new Date());
			System.out.println("lastConsumerDate=="+prevRetrieveTime.toString());

			sendAadhaarRequest();
			
		}else{
			sendAadhaarRequest();
		}
		
	}
	
	
	 /**
	  * Fills the shared uid field with a scanned number, e.g. "123456789012" shown as
	  * "1234-5678-9012-", and stores the name. onCreateView must have run first, or uidField is
	  * null. The name logged is the previous one, since it is printed before being replaced.
	  */
	 public static void aadharCardResponse(String uid,String name){
	    	System.out.println("UID==****");
	    	System.out.println("name=="+customerName);
	    	String uidToShow=uid.replaceAll("....", "$0-");
	    	uidField.setText(uidToShow);
	    	customerName=name;
	    }
	 
	 /**
	  * Asks the service-charge endpoint for this payment. The request is signed with a hash over a
	  * sorted map of the same fields the form carries. On a 200 reply it reveals the charge and
	  * total. Failures report through LannoNexSdk.onPaymentResponse and finish the activity: code
	  * 3 for network failure, 4 for a non-200 reply, 2 for a JSON or setup error.
	  */
	 private void sendAadhaarRequest() {

			// Only the connect timeout is set, at 120 seconds; the other timeouts keep OkHttp's
			// defaults.
			OkHttpClient okHttpClient=new OkHttpClient.Builder()
					.connectTimeout(120, TimeUnit.SECONDS)
					.build();

			// A TreeMap iterates in ascending key order, so the fields reach
			// Utility.prepareSecureHash with secureToken in a fixed order, whatever the insertion
			// order.
			TreeMap<String, String> reqParamTreeMap =new TreeMap<String, String>();

			reqParamTreeMap.put("merchantID", merchantId);
			reqParamTreeMap.put("amount", amount);
			reqParamTreeMap.put("currencyCode", currencyCode);
			reqParamTreeMap.put("merchantTxnNo", merchantTxnNo);
			reqParamTreeMap.put("paymentMode", "AADHAAR");
			reqParamTreeMap.put("paymentOptionCodes", "");
			reqParamTreeMap.put("secureTokenHash", "Y");

			// Each optional field here is added under the same condition to the form below, so the
			// hashed fields and the sent fields stay in step.
			if(prefs.getBoolean("useAggregatorMID",false)){
				reqParamTreeMap.put("addlParam1",addlParam1);
			}

			if(invoiceList!=null&&!invoiceList.equals("")){
				reqParamTreeMap.put("invoiceList",invoiceList);
			}

			// aggregatorID is the stored "mid" when merchantId is null or differs from it; a
			// non-null merchantId is compared against "mid", which must then be present.
			if(merchantId==null || !merchantId.equals(prefs.getString("mid",null).toString())){
				reqParamTreeMap.put("aggregatorID", prefs.getString("mid",null));
			}


		    String secureHash = Utility.prepareSecureHash(secureToken, reqParamTreeMap);

			// Any exception while building or enqueuing the request is reported as
			// onPaymentResponse(0, 2), and the activity is finished.
			try{
				final Context appContext = getActivity().getApplicationContext();
				MultipartBody.Builder builder = new MultipartBody.Builder();

				builder.addFormDataPart("merchantID", merchantId);
				builder.addFormDataPart("merchantID", merchantId);
				builder.addFormDataPart("amount", amount);
				builder.addFormDataPart("merchantTxnNo", merchantTxnNo);
				builder.addFormDataPart("paymentMode", "AADHAAR");
				builder.addFormDataPart("paymentOptionCodes", "");
				builder.addFormDataPart("secureTokenHash", "Y");
				builder.addFormDataPart("currencyCode", currencyCode);
				builder.addFormDataPart("secureHash", secureHash);

				if(prefs.getBoolean("useAggregatorMID",false)){
					builder.addFormDataPart("addlParam1",addlParam1);
				}

				if(merchantId==null || !merchantId.equals(prefs.getString("mid",null).toString())){
					builder.addFormDataPart("aggregatorID", prefs.getString("mid",null));
				}

				if(invoiceList!=null&&!invoiceList.equals("")){
					builder.addFormDataPart("invoiceList",invoiceList);
				}

				MultipartBody requestBody = builder
						.setType(MultipartBody.FORM)
						.build();


				Headers.Builder headbuilder=new Headers.Builder();
				// Only "collectionApp" requests carry the token, userID, merchantID and versionID
				// headers; others send none.
				if(requestFrom!=null && requestFrom.equals("collectionApp")){
					headbuilder.add("token", prefs.getString("jwtTokenNew",null));
					headbuilder.add("userID", prefs.getString("sdkuserId",null));
					headbuilder.add("merchantID", merchantId);
					headbuilder.add("versionID", "2.0");

				}

				final Headers header=headbuilder.build();

				// The target URL comes from APISettings.getApiSettings().getGetSerCharges().
				Request request = new Request.Builder()
						.url(APISettings.getApiSettings().getGetSerCharges())
						.headers(header)
						.post(requestBody)
						.build();
				// The spinner is shown only while the fragment is attached; each callback
				// dismisses it under the same check.
				if(getActivity()!=null){
					paydialog.show();
				}

				// Callbacks arrive off the main thread, so all UI work is posted to the main
				// looper, taken from the application context so that it is there after detach.
				okHttpClient.newCall(request).enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException e) {
						// Connection failures and timeouts end the flow with onPaymentResponse(0,
						// 3).
						if(getActivity()!=null){
							paydialog.dismiss();
						}
						Handler handler=new Handler(appContext.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								Intent msg = new Intent();
								LannoNexSdk.onPaymentResponse(0, 3, msg);

								if(getActivity()!=null){
									getActivity().finish();
								}
							}
						});
					}

					@Override
					public void onResponse(Call call, final Response response) throws IOException {

						// The body is read here, off the main thread.
						final String responseString=response.body().string();
						Handler handler=new Handler(appContext.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(getActivity()!=null){
									paydialog.dismiss();
								}
								try{
									// The reply must be JSON with respHeader.responseCode;
									// anything else throws JSONException and ends as code 2.
									JSONObject responseObject=new JSONObject(responseString);
									JSONObject respHeader=responseObject.getJSONObject("respHeader");
									int responseCode=respHeader.getInt("responseCode");
									// Only 200 keeps the user on this screen; any other code ends
									// the flow with onPaymentResponse(0, 4).
									if(responseCode==200) {
										respBody = responseObject.getJSONObject("respBody");

										// The rows appear only when serviceCharge exists and is
										// not numerically zero, so "0.00" keeps them hidden. For
										// example, amount "150.50" with charge "10" gives 160.5,
										// shown as "160.50".
										if (respBody.has("serviceCharge") && Float.parseFloat(respBody.getString("serviceCharge"))!=0) {
                                            serviceCharge = respBody.getString("serviceCharge");
                                            float amnt = Float.parseFloat(amount);
                                            float serviceChargeAmt = Float.parseFloat(serviceCharge);
                                            float totalAmt = amnt + serviceChargeAmt;
                                            serviceChargeText.setText(serviceCharge);
                                            String modTotAmount = String.format("%.2f", totalAmt);

                                            System.out.println("amnt" + amount);
                                            System.out.println("serviceChargeAmt" + serviceCharge);
                                            System.out.println("Totoal" + totalAmt);

                                            totalAmountText.setText(modTotAmount);

                                            serviceRow.setVisibility(View.VISIBLE);
                                            totalRow.setVisibility(View.VISIBLE);


                                        }

								}else{

									
									if(getActivity()!=null){
										paydialog.dismiss();
									}
									Intent msg = new Intent();
									LannoNexSdk.onPaymentResponse(0, 4, msg);

									if(getActivity()!=null){
										getActivity().finish();
									}
								}

							}catch(JSONException je){

								if(getActivity()!=null){
									paydialog.dismiss();
								}
								je.printStackTrace();
								Intent msg = new Intent();
								LannoNexSdk.onPaymentResponse(0, 2, msg);

								if(getActivity()!=null){
									getActivity().finish();
								}
							}


							}
						});

					}
				});
			}catch(Exception e){
				e.printStackTrace();
				Intent msg = new Intent();
				LannoNexSdk.onPaymentResponse(0, 2, msg);
				if(getActivity()!=null){
					getActivity().finish();
				}
			}
	    	
	    }

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		BankModel bank = null;
		try {

			bankDialog.dismiss();
			if(listSource==1){
				bank = allBanks.get(position);
			}else if(listSource==2){
				bank=filteredBanks.get(position);
			}

			// bankIin lets openBioScan proceed; bankName is forwarded to the capture screen.
			bankIin = bank.getBankIINId();
			this.bankName = bank.getBankName();
			bankNameText.setText(bank.getBankName());

		} catch (Exception e) {

		}
	}

	 /**
	  * Reached from the scan icon; the scanner opens only if camera permission is already granted.
	  */
	 public void openCameraScan(View v){
	        checkCameraPermission();
	   }

	/**
	 * With permission granted, it launches the scanner at once. Otherwise it requests CAMERA with
	 * request code 100, first showing a Grant/Cancel dialog when Android says a rationale should
	 * be shown. Granting does not launch the scanner from this method.
	 */
	private void checkCameraPermission() {
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
				// Explain to the user why we need the camera permission
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
				builder.setTitle("Need Camera Access Permission");
				builder.setMessage("This app needs camera access permission");
				builder.setPositiveButton("Grant", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						ActivityCompat.requestPermissions(getActivity(),
								new String[]{Manifest.permission.CAMERA},
								100);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				builder.show();
			} else {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.CAMERA},
						100);
			}
		} else {
			launchScanner();
		}
	}

	   /**
	    * Starts AadharCardScanner for a result with request code 1, passing the formatted amount
	    * under "amnt".
	    */
	   private void launchScanner() {
		 Intent scanner=new Intent(getActivity(),AadharCardScanner.class);
		 scanner.putExtra("amnt",amount);
		   startActivityForResult(scanner, 1);
	   }

	/**
	 * Checks run in order and stop at the first failure, each showing a toast: no bank chosen,
	 * empty number, then a length other than 12 or 16 digits once dashes are removed. For example
	 * "1234-5678-9012-" becomes "123456789012", which is 12 digits and passes.
	 */
	public void openBioScan(View v) {
		selectedBankName=bankNameText.getText().toString();
		aadhaarNumber=(uidField.getText().toString());
		aadhaarNumber=aadhaarNumber.replaceAll("-", "");
		if(("").equals(bankIin)){
			int messageId=Message.VERIFYERR14.getMessage();
			Map<Integer, String> messg= LannoNexSdk.getMessage();
			String msgToShow=" ";
			// Message text is looked up in LannoNexSdk.getMessage() by the Message id; a single
			// space is shown if the id is absent.
			if(messg.containsKey(messageId)){
				msgToShow=messg.get(messageId);
			}
			Toast.makeText(getActivity(), msgToShow, Toast.LENGTH_SHORT).show();
		}else if(("").equals(aadhaarNumber)){
			int messageId=Message.VERIFYERR15.getMessage();
			Map<Integer, String> messg= LannoNexSdk.getMessage();
			String msgToShow=" ";
			if(messg.containsKey(messageId)){
				msgToShow=messg.get(messageId);
			}
			Toast.makeText(getActivity(), msgToShow, Toast.LENGTH_SHORT).show();
		}else if((aadhaarNumber.length()!=12)&&(aadhaarNumber.length()!=16)){
			int messageId=Message.VERIFYERR16.getMessage();
			Map<Integer, String> messg= LannoNexSdk.getMessage();
			String msgToShow=" ";
			if(messg.containsKey(messageId)){
				msgToShow=messg.get(messageId);
			}
			Toast.makeText(getActivity(), msgToShow, Toast.LENGTH_SHORT).show();
		}else{
			Bundle arg = new Bundle();
			arg.putSerializable("Amount", amount);
			arg.putSerializable("Name", customerName);
			// Re-reads the field with dashes removed, giving the same value as aadhaarNumber.
			arg.putSerializable("Uid", (uidField.getText().toString()).replaceAll("-", ""));
			arg.putSerializable("merchantId", merchantId);
			arg.putSerializable("secureToken", secureToken);
			arg.putSerializable("bankId", bankIin);
			arg.putSerializable("merchatTxnNo", merchantTxnNo);
			arg.putSerializable("customerEmailID", customerEmailID);
			arg.putSerializable("invoiceNo", invoiceNo);
			arg.putSerializable("currencyCode", currencyCode);
			arg.putSerializable("deviceID", deviceID);
			arg.putSerializable("customerMobileNo", custmerMobileNo);
			arg.putSerializable("addlParam1", addlParam1);
			arg.putSerializable("addlParam2", addlParam2);
			arg.putSerializable("serviceChargeAmt", serviceCharge);
			arg.putSerializable("requestFrom", requestFrom);
			arg.putSerializable("invoiceList", invoiceList);
			arg.putSerializable("bankName", bankName);
			arg.putSerializable("customerID", customerId);
			arg.putSerializable("accountNo", accountNo);
			arg.putSerializable("accountIFSC", accountIFSC);
			// CaptureActivity replaces this fragment in container R.id.fragId under tag
			// "captureTag"; the transaction is not added to the back stack.
			CaptureActivity captureActivity = new CaptureActivity();
			captureActivity.setArguments(arg);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragId, captureActivity, "captureTag");
			ft.commit();
		}


    }

	/**
	 * Builds a dialog with a search box above the bank list. listSource is reset to 1 because each
	 * new dialog starts on the full list.
	 */
	public  void bankClick(View v) {
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(50, 10, 0, 0);
		listSource=1;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		final EditText searchBox = new EditText(getActivity());
		searchBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.searchicon, 0);
		searchBox.setPadding(50, 50, 50, 50);
		searchBox.setHint("Search by Bank name");
		LinearLayout alertLayout = new LinearLayout(getActivity());
		alertLayout.setOrientation(LinearLayout.VERTICAL);
		final ListView bankList  = new ListView(getActivity());
		alertLayout.addView(searchBox);
		alertLayout.addView(bankList);
		alertBuilder.setView(alertLayout);
		alertLayout.setBackgroundColor(Color.parseColor("#ffffff"));

		// Banks are parsed only on the first open; later opens reuse allBanks.
		if (allBanks.size() == 0) {
			loadBankList();
		}

		bankAdapter = new CustomAlertAdapter(getActivity(), allBanks);
		bankList.setAdapter(bankAdapter);
		bankList.setOnItemClickListener(this);

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// A bank is kept if its name is at least as long as the typed text and contains
				// the trimmed text, ignoring case. For example "sb" keeps any bank name containing
				// "SB" in any case.
				searchLength=searchBox.getText().length();
				filteredBanks.clear();
				listSource=2;
				for(int i=0; i<allBanks.size(); i++){
					if(searchLength <= allBanks.get(i).getBankName().length())
						if(allBanks.get(i).getBankName().toLowerCase().contains(searchBox.getText().toString().toLowerCase().trim())) {
							filteredBanks.add(allBanks.get(i));
						}
				}

				// A new adapter is built on every change, and listSource stays 2, so clicks index
				// filteredBanks.
				bankList.setAdapter(new CustomAlertAdapter(getActivity(), filteredBanks));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});
		alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Kept so onItemClick can close this dialog after a selection.
		bankDialog = alertBuilder.show();
	}

	/**
	 * Parses the "bankJsonStringArray" preference into BankModel entries, adding each to both
	 * lists. Any parse error is printed, and the lists keep the banks added before it.
	 */
	private void loadBankList() {
		try {
			SharedPreferences prefs=getActivity().getSharedPreferences("AppSdk",Context.MODE_PRIVATE);
			String bankJsonString=prefs.getString("bankJsonStringArray",null);

			System.out.println("BankArrayString Taken From Login to AadharPocessing ::\n"+bankJsonString);
			bankJsonArray = new JSONArray(bankJsonString);

			// Each element must have string "bankName" and "bankIIN" fields; a missing one throws
			// JSONException and stops the loop.
			for(int i = 0; i < bankJsonArray.length(); i++) {
				JSONObject bankObj = bankJsonArray.getJSONObject(i);
				String bankName = bankObj.getString("bankName");
				String bankId = bankObj.getString("bankIIN");

				BankModel bank = new BankModel(bankId, bankName);
				allBanks.add(bank);
				filteredBanks.add(bank);

				// Both lists are re-sorted after each addition, so they stay ordered by
				// BankModel.bankNameComparator.
				Collections.sort(allBanks, BankModel.bankNameComparator);
				Collections.sort(filteredBanks, BankModel.bankNameComparator);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
