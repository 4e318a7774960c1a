package br.onion;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import br.onion.model.Restaurant;

import java.util.ArrayList;

/**
 * The restaurants tab of FirstActivity. listRestaurant holds the restaurants last listed (empty
 * until a list has loaded); the products tab matches its recommendations against it.
 */
public class ListRestaurantFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    public static ArrayList<Restaurant> listRestaurant = new ArrayList<Restaurant>();

    public static ListRestaurantFragment newInstance(int sectionNumber) {
        ListRestaurantFragment fragment = new ListRestaurantFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
}
