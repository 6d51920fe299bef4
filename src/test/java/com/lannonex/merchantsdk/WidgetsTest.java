package com.lannonex.merchantsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void textToSpeechFragmentShowsItsDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextToSpeechFragment fragment = new TextToSpeechFragment();
        Bundle args = new Bundle();
        args.putString("amount", "150.00");
        fragment.setArguments(args);

        fragment.show(activity.getFragmentManager(), "tts");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(fragment.getView());
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(speech);

        fragment.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(speech).isShutdown());
    }

    @Test
    public void customSpinnerReportsTheSameItemChosenAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomSpinner spinner = new CustomSpinner(activity, null);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"SBI", "HDFC", "ICICI"}));
        activity.setContentView(spinner);
        List<Integer> chosen = new ArrayList<>();
        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                chosen.add(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(1), chosen.get(chosen.size() - 1));
        chosen.clear();

        // choosing the selected item again, which a plain Spinner does not report
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), chosen);
    }
}
