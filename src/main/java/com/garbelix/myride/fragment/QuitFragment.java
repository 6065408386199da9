/*
 * Shows the quit button. A tap reveals a progress bar and hands the quit to the host through
 * OnQuitListener.OnQuit. The host must be MainActivity and must implement OnQuitListener. onAttach
 * stores this fragment in MainActivity.quitFragment so the activity can reach btnQuit.
 */
package com.garbelix.myride.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garbelix.myride.R;
import com.garbelix.myride.activity.MainActivity;

public class QuitFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "QuitFragment";

    /**
     * Set in onAttach, which runs before onViewCreated wires the click, so it is already set when
     * onClick can first run.
     */
    private OnQuitListener onQuitListener;

    // UI Layout
    public View btnQuit = null;
    private ProgressBar progressBarQuit = null;

    /**
     * Implemented by the host activity; OnQuit is called once for each tap on btnQuit.
     */
    public interface OnQuitListener {
        void OnQuit();
    }

    public static QuitFragment newInstance() {
        return new QuitFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be MainActivity; the controller's quit key clicks btnQuit through it.
        MainActivity mainActivity = (MainActivity) context;
        onQuitListener = (OnQuitListener) context;
        mainActivity.quitFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated....");

        // btnQuit is public and is replaced each time the view is created, so MainActivity's
        // reference follows the current view.
        btnQuit = view.findViewById(R.id.buttonQuit);
        progressBarQuit = view.findViewById(R.id.progressBarQuit);
        btnQuit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Identity check against the saved btnQuit instance, the only view this listener is set
        // on.
        if (v == btnQuit) {
            // The progress bar stays until MainActivity ends the app.
            progressBarQuit.setVisibility(View.VISIBLE);
            onQuitListener.OnQuit();
        }
    }
}
