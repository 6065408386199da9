/*
 * Shows the first step of the map manager: a panel of seven continent buttons, all handled by one
 * click listener. A click turns the button's id into a continent key, builds a list fragment for
 * that key and swaps it into the map manager's fragment container in place of this fragment. The
 * fragment keeps no state of its own. Its host learns which step is shown from the tag given to
 * the replacing fragment.
 */
package com.garbelix.myride.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garbelix.myride.R;

public class MapManagerContinentsDialog extends Fragment implements View.OnClickListener {

    public MapManagerContinentsDialog() {
    }

    public static MapManagerContinentsDialog newInstance() {
        return new MapManagerContinentsDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_map_manager_continents, container, false);

        Button btnAreaNorthAmerica = rootView.findViewById(R.id.btnAreaNorthAmerica);
        Button btnAreaSouthAmerica = rootView.findViewById(R.id.btnAreaSouthAmerica);
        Button btnAreaEurope = rootView.findViewById(R.id.btnAreaEurope);
        Button btnAreaAfrica = rootView.findViewById(R.id.btnAreaAfrica);
        Button btnAreaRussia = rootView.findViewById(R.id.btnAreaRussia);
        Button btnAreaAsia = rootView.findViewById(R.id.btnAreaAsia);
        Button btnAreaOceania = rootView.findViewById(R.id.btnAreaOceania);

        // Every button shares this fragment as listener, so onClick tells them apart only by view
        // id.
        btnAreaNorthAmerica.setOnClickListener(this);
        btnAreaSouthAmerica.setOnClickListener(this);
        btnAreaEurope.setOnClickListener(this);
        btnAreaAfrica.setOnClickListener(this);
        btnAreaRussia.setOnClickListener(this);
        btnAreaAsia.setOnClickListener(this);
        btnAreaOceania.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Maps the button id to the key the list fragment compares with each map's continent
        // field. For example, the Europe button gives "EUROPE". An id matching none of the seven
        // gives "", and then only maps whose continent is "" would be listed.
        MapManagerListDialog mapManagerListDialog = MapManagerListDialog.newInstance(
                v.getId() == R.id.btnAreaNorthAmerica ? "NORTH_AMERICA" :
                        v.getId() == R.id.btnAreaSouthAmerica ? "SOUTH_AMERICA" :
                                v.getId() == R.id.btnAreaEurope ? "EUROPE" :
                                        v.getId() == R.id.btnAreaAfrica ? "AFRICA" :
                                                v.getId() == R.id.btnAreaRussia ? "RUSSIA" :
                                                        v.getId() == R.id.btnAreaAsia ? "ASIA" :
                                                                v.getId() == R.id.btnAreaOceania ? "OCEANIA" :
                                                                        ""
        );

        // The parent fragment manager is the one that added this fragment, so the list replaces it
        // in the same container. The tag "MapManagerListDialog" is what MapManagerDialog checks to
        // relabel its button as Back.
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentContainerViewMapManager, mapManagerListDialog, "MapManagerListDialog");
        fragmentTransaction.commit();
    }
}
