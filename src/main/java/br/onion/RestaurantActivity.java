package br.onion;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * A restaurant's screen (featured items, menu, information, ratings). restaurantJson is the menu
 * JSON handed over by the screen that opens it; mViewPager is its pager while it exists.
 */
public class RestaurantActivity extends AppCompatActivity {

    public static String restaurantJson;
    public static ViewPager mViewPager;
}
