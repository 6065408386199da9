/*
 * Fills the info page: the app version, the device's manufacturer and model, and a logo and
 * support line chosen by matching that model against MainActivity's device constants. It also
 * wires four image links that open web pages. On attach it puts itself into MainActivity's
 * infoFragment field, so the host must be MainActivity.
 */
package com.garbelix.myride.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;

public class InfoFragment extends Fragment {

    private static final String TAG = "InfoFragment";

    // LINKS
    private static final String URL_WEBSITE = "https://www.example.com/";
    private static final String URL_INSTAGRAM = "https://www.instagram.com/";
    private static final String URL_YOUTUBE = "https://www.youtube.com/";
    private static final String URL_USER_GUIDE = "https://www.example.com/user-guide";

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    /**
     * The cast ties this fragment to MainActivity; any other host throws ClassCastException when
     * the fragment attaches.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ((MainActivity) context).infoFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated....");

        TextView txtAppVersion = view.findViewById(R.id.txtInfo_AppVersion);
        // Both parts are strings, so the default locale used by String.format does not change the
        // result: the label and the version are joined by one space.
        txtAppVersion.setText(String.format("%s %s", getString(R.string.Info_AppVersion), MainActivity.PACKAGE_VERSION));

        // The device constants of MainActivity are manufacturer and model joined by a space.
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        TextView txtDeviceModel = view.findViewById(R.id.txtInfo_DeviceModel);
        TextView txtDeviceCertified = view.findViewById(R.id.txtInfo_DeviceCertified);
        ImageView imgDeviceLogo = view.findViewById(R.id.imgInfo_DeviceLogo);
        txtDeviceModel.setText(deviceModel);
        // A switch on a String compares with equals, so the model must match a constant exactly,
        // case and spacing included; anything else falls to the default branch.
        switch (deviceModel) {
            case MainActivity.DEVICE_TRIPLTEK_Tmini:
            case MainActivity.DEVICE_TRIPLTEK_T93:
                imgDeviceLogo.setImageResource(R.drawable.logo_tripltek);
                txtDeviceCertified.setText(R.string.Info_DeviceCertified);
                break;
            case MainActivity.DEVICE_CARPEITER_CI_pad_v4b:
                imgDeviceLogo.setImageResource(R.drawable.logo_carpeiter);
                txtDeviceCertified.setText(R.string.Info_DeviceApproved);
                break;
            // GONE hides the logo and also frees its layout space.
            default:
                imgDeviceLogo.setVisibility(View.GONE);
                txtDeviceCertified.setText(R.string.Info_DeviceRecommended);
                break;
        }

        setLink(view, R.id.imgInfo_link_Website, URL_WEBSITE);
        setLink(view, R.id.imgInfo_link_Instagram, URL_INSTAGRAM);
        setLink(view, R.id.imgInfo_link_Youtube, URL_YOUTUBE);
        setLink(view, R.id.imgInfo_link_UserGuide, URL_USER_GUIDE);
    }

    /**
     * The URL is captured by the lambda and parsed only when the image is tapped; the system picks
     * the app that handles the view intent.
     */
    private void setLink(View view, int linkId, String url) {
        view.findViewById(linkId).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }
}
