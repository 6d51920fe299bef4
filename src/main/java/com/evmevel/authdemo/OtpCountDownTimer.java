/*
 * Countdown bound to a KycVerifyTask's KycFragment. While it runs it hides the resend link and
 * shows the remaining time in a coloured label. When it ends it brings the resend link back,
 * recoloured and underlined. KycVerifyTask starts it with 60000 ms in total and 1000 ms ticks
 * after a successful OTP request.
 */
package com.evmevel.authdemo;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.evmevel.xop.codec.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class OtpCountDownTimer extends CountDownTimer {
    final KycVerifyTask task;

    @Override
    public void onTick(long millisUntilFinished) {
        // Visibility and colour are set again on every tick, not once at start.
        this.task.kycFragment.tvResend.setVisibility(View.GONE);
        this.task.kycFragment.tvResendTimer.setVisibility(View.VISIBLE);
        this.task.kycFragment.tvResendTimer.setTextColor(Color.parseColor(StringDecoder.decode("")));
        TextView textView = this.task.kycFragment.tvResendTimer;
        StringBuilder sb = new StringBuilder();
        sb.append(StringXorUtils.xorString(""));
        // The label is decoded text, the remaining milliseconds wrapped in a Date and formatted
        // with a decoded pattern in the default locale, then more decoded text.
        sb.append(new SimpleDateFormat(StringDecoder.decode(""), Locale.getDefault()).format(new Date(millisUntilFinished)));
        sb.append(StringXorUtils.xorString(""));
        textView.setText(sb.toString());
    }

    @Override
    public void onFinish() {
        this.task.kycFragment.tvResendTimer.setVisibility(View.GONE);
        this.task.kycFragment.tvResend.setVisibility(View.VISIBLE);
        this.task.kycFragment.tvResend.setTextColor(Color.parseColor(StringXorUtils.xorString("")));
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the view's existing paint flags.
        this.task.kycFragment.tvResend.setPaintFlags(this.task.kycFragment.tvResend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    OtpCountDownTimer(KycVerifyTask kycVerifyTask, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.task = kycVerifyTask;
    }
}
