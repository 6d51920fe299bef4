/*
 * Reads the user-consent reply for SplashFragment. The body's d string is itself JSON and is
 * parsed with Gson into a UserConsentResponseBean. When the status matches, the account details go
 * to the owner, each language's consent text from the first userconsent entry goes to static
 * SplashFragment fields, and routeByStatus continues the flow. Any other status, or any exception,
 * is reported through resultListener and the fragment closes.
 */
package com.evmevel.authdemo;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evmevel.xop.bean.UserConsentBean;
import com.evmevel.xop.bean.UserConsentResponseBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserConsentCallback implements Callback<UserConsentBean> {
	final SplashFragment owner;
	final ProgressDialog dialog;

	@Override
	public void onResponse(Call<UserConsentBean> call, Response<UserConsentBean> response) {
		if (response != null) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
				// getD returns a JSON string, which is parsed a second time below. A null body
				// throws here and is reported by the catch.
				String responseData = response.body().getD();
				Gson gson = new Gson();
				owner.consentBean = gson.fromJson(responseData, UserConsentResponseBean.class);
				if (owner.consentBean.getStatus().equalsIgnoreCase("")) {
					owner.accountName = owner.consentBean.getAccountname();
					owner.accountLogo = owner.consentBean.getAccountlogo();
					owner.accountType = owner.consentBean.getAccounttype();
					owner.consentPurpose = owner.consentBean.getPurpose();
					// Only the first consent entry is read. An empty list throws
					// IndexOutOfBoundsException, which is reported by the catch below.
					SplashFragment.teluguConsent = owner.consentBean.getUserconsent().get(0).getTelugu();
					SplashFragment.hindiConsent = owner.consentBean.getUserconsent().get(0).getHindi();
					SplashFragment.englishConsent = owner.consentBean.getUserconsent().get(0).getEnglish();
					SplashFragment.bengaliConsent = owner.consentBean.getUserconsent().get(0).getBengali();
					SplashFragment.tamilConsent = owner.consentBean.getUserconsent().get(0).getTamil();
					SplashFragment.urduConsent = owner.consentBean.getUserconsent().get(0).getUrdu();
					SplashFragment.kannadaConsent = owner.consentBean.getUserconsent().get(0).getKannada();
					SplashFragment.gujaratiConsent = owner.consentBean.getUserconsent().get(0).getGujarathi();
					SplashFragment.malayalamConsent = owner.consentBean.getUserconsent().get(0).getMalayalam();
					SplashFragment.marathiConsent = owner.consentBean.getUserconsent().get(0).getMarathi();
					// Called last, so the account and consent values above are already in place.
					owner.routeByStatus();
				} else {
					// The bean's status and error description fill the listener's code and message
					// arguments.
					owner.resultListener.authresponse("", "", "", "", owner.consentBean.getStatus(), owner.consentBean.getErrdesc(), owner.requestId, owner.fieldCountry, "", "");
					owner.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				owner.resultListener.authresponse("", "", "", "", String.valueOf(response.code()), response.message(), owner.requestId, owner.fieldCountry, "", "");
				owner.dismiss();
			}
		}
	}

	@Override
	public void onFailure(Call<UserConsentBean> call, Throwable t) {
		if (dialog.isShowing())
			dialog.dismiss();
		// A transport failure here also dismisses the fragment, unlike in SplashDownloadCallback.
		Toast.makeText(owner.hostActivity, StringXorUtils.xorString("") + t.getMessage(), Toast.LENGTH_LONG).show();
		owner.dismiss();
	}

	UserConsentCallback(SplashFragment splashFragment, ProgressDialog progressDialog) {
		this.owner = splashFragment;
		this.dialog = progressDialog;
	}
}
