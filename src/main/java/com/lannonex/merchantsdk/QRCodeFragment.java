/*
 * Reads qrType and qrstring from the arguments Bundle, inflates the UPI layout for type U and the
 * QR layout otherwise, and flattens the logo card. It then draws the string as a bitmap through
 * QRCodeActivity.createQrBitmap and makes the image open that string as a URI. qrString is the one
 * value shared between onCreateView and the click listener.
 */
package com.lannonex.merchantsdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

/**
 * The QR screen of PaymentOptionsFragment: shows the "qrstring" argument as a QR code in the
 * layout QRCodeActivity uses for the same "qrType" (U for UPI, B for Bharat QR).
 */
public class QRCodeFragment extends Fragment {
    String qrString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // A missing Bundle or qrType gives an empty type, which selects activity_qr; any value
        // other than U does the same.
        String qrType = bundle != null && bundle.getSerializable("qrType") != null ? bundle.getSerializable("qrType").toString() : "";
        View view = inflater.inflate(qrType.equals("U") ? R.layout.upi_activity : R.layout.activity_qr, container, false);

        CardView cardView = (CardView) view.findViewById(R.id.logosCardView);
        // Zero elevation and content padding draw the card flat inside the fragment.
        cardView.setCardElevation(0);
        cardView.setContentPadding(0,0,0,0);

        ImageView qrImage = (ImageView) view.findViewById(R.id.qrImage);
        // Without a qrstring argument no bitmap is drawn, and qrString stays null for the click
        // handler.
        if (bundle != null && bundle.getSerializable("qrstring") != null) {
            qrString = bundle.getSerializable("qrstring").toString();
            qrImage.setImageBitmap(QRCodeActivity.createQrBitmap(qrString));
        }
        // The layout's android:onClick="openUri" names a QRCodeActivity method, which the
        // activity hosting this fragment lacks; this listener does the same here.
        qrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The string is parsed as a URI as it stands; resolveActivity checks for an app
                // that can view it, so startActivity runs only when one exists and
                // ActivityNotFoundException is avoided.
                intent.setData(Uri.parse(qrString));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "Application not found to perform this operation.", Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }
}
