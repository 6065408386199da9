/*
 * Hosts the map manager as a dialog with a child fragment container and one button. It starts the
 * container on the continent picker. A lifecycle callback on the child fragment manager records
 * the tag of each child fragment created and relabels the button: Back while a map list is shown,
 * Close while the continents are shown. A button click reads that recorded tag to either dismiss
 * the dialog or put the continents back.
 */
package com.garbelix.myride.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garbelix.myride.R;

import java.util.Objects;

public class MapManagerDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "MapManagerDialog";
    public static final String TAG_MAP_MANAGER = "1";

    private Button button;
    /**
     * Written only by the lifecycle callback and read by onClick. It is null until the first child
     * fragment is created, and "" for a child without a tag.
     */
    private String currentFragmentTag;

    public MapManagerDialog() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_map_manager, container, false);
        // commit() only schedules the transaction, so the child is created after the button is
        // found and the callback is registered below. That lets the very first callback relabel
        // the button.
        replaceContainerViewMapManagerWithMapManagerContinentsDialog();

        button = rootView.findViewById(R.id.button_MapManager);
        button.setOnClickListener(this);

        // Passing true also reports fragments nested inside the children. For example, a list
        // created with tag "MapManagerListDialog" turns the label to Back.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, Bundle savedInstanceState) {
                        super.onFragmentCreated(fm, f, savedInstanceState);
                        Log.d(TAG, "onFragmentCreated....");
                        currentFragmentTag = f.getTag();

                        if (currentFragmentTag == null)
                            currentFragmentTag = "";

                        if (currentFragmentTag.equals("MapManagerListDialog"))
                            button.setText(R.string.button_BACK);

                        if (currentFragmentTag.equals("MapManagerContinentsDialog"))
                            button.setText(R.string.button_CLOSE);
                    }
                }, true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView....");
    }

    @Override
    public int getTheme() {
        // Supplies the style resource the dialog window is created with.
        return (R.style.DialogMapManager);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick....");

        // On Close the whole dialog is dismissed. On Back a fresh continent picker replaces the
        // list, and its creation turns the label back to Close.
        if (v == button) {
            if (currentFragmentTag.equals("MapManagerContinentsDialog"))
                Objects.requireNonNull(getDialog()).dismiss();

            if (currentFragmentTag.equals("MapManagerListDialog"))
                replaceContainerViewMapManagerWithMapManagerContinentsDialog();
        }
    }

    /**
     * Each call builds a new picker instance. Its tag must equal the string compared in the
     * callback and in onClick, or the button keeps its old label and clicks do nothing.
     */
    private void replaceContainerViewMapManagerWithMapManagerContinentsDialog() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainerViewMapManager, MapManagerContinentsDialog.newInstance(), "MapManagerContinentsDialog");
        fragmentTransaction.commit();
    }
}
