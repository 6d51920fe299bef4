/*
 * Drives the resend countdown shown on the fragment owned by an AuthAsyncTask. While it ticks, it
 * hides the resend link and shows the remaining time. When it finishes, it swaps back to an
 * underlined resend link.
 */
package com.evmevel.authdemo;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.view.View;

import com.evmevel.xop.pidxml.PidOpts;
import com.evmevel.xop.pidxml.PidOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ResendCountdownTimer extends CountDownTimer {
    final AuthAsyncTask task;
    ResendCountdownTimer(AuthAsyncTask authAsyncTask, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.task = authAsyncTask;
    }

    @Override
    public void onFinish() {
        this.task.owner.resendTimerText.setVisibility(View.GONE);
        this.task.owner.resendText.setVisibility(View.VISIBLE);
        this.task.owner.resendText.setTextColor(Color.parseColor(PidOptions.unscrambleString("")));
        // OR-ing in the flag adds the underline while keeping the paint flags already set.
        this.task.owner.resendText.setPaintFlags(this.task.owner.resendText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        this.task.owner.resendText.setVisibility(View.GONE);
        this.task.owner.resendTimerText.setVisibility(View.VISIBLE);
        this.task.owner.resendTimerText.setTextColor(Color.parseColor(PidOptions.unscrambleString("")));
        // The remaining milliseconds are wrapped in a Date and formatted with a fixed pattern in
        // the default locale, between a prefix and a suffix. A new formatter is built on every
        // tick.
        this.task.owner.resendTimerText.setText(PidOpts.unscrambleString("") + new SimpleDateFormat(PidOptions.unscrambleString(""), Locale.getDefault()).format(new Date(millisUntilFinished)) + PidOpts.unscrambleString(""));
    }
}
