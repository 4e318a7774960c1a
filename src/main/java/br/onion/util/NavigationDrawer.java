/*
 * Builds a left-side navigation drawer for an AppCompat activity: a list of labels inside a
 * DrawerLayout, and an action-bar toggle that opens and closes it. The constructor fills the list
 * from string resources, choosing one of three label sets by build flavor, and then wires the
 * toggle. A tap is routed by comparing the tapped label's text with each resource string. It
 * starts the matching activity unless that screen is already showing, and then closes the drawer.
 * The activity must already have a content view with a navList ListView, the given drawer layout
 * and a support action bar.
 */
package br.onion.util;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.onion.AboutActivity;
import br.onion.BuildConfig;
import br.onion.FirstActivity;
import br.onion.MyAddressesActivity;
import br.onion.MyCreditsActivity;
import br.onion.MyOrdersActivity;
import br.onion.R;
import br.onion.SettingsActivity;
import br.onion.SuggestActivity;

public class NavigationDrawer {
    /**
     * Same object as the constructor's activity; the click listener reads its current title to
     * decide whether a target is already showing.
     */
    private AppCompatActivity mActivity;

    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ArrayAdapter<String> mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Captured once at construction, so later title changes do not affect the settings check in
     * the click listener.
     */
    private String mActivityTitle;


    /**
     * resNavigationDrawer is the id of the DrawerLayout in the activity's layout. The steps run in
     * this order because each relies on an earlier one: the list must be found before items are
     * added, and the layout must be found before setupDrawer builds the toggle around it.
     */
    public NavigationDrawer(final AppCompatActivity activity, int resNavigationDrawer) {
        mDrawerList = (ListView) activity.findViewById(R.id.navList);
        mActivity = activity;
        addDrawerItems(activity);
        // Both calls go through getSupportActionBar(), which returns null when the activity has no
        // support action bar, so such an activity fails here with a NullPointerException.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        mDrawerLayout = (DrawerLayout) activity.findViewById(resNavigationDrawer);
        mActivityTitle = activity.getTitle().toString();
        setupDrawer(activity);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as the drawer listener lets its overridden open and close
        // callbacks run on each change of drawer state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void addDrawerItems(final AppCompatActivity activity) {
        // Default set of seven labels; the flavor checks below may replace it with a shorter list.
        String[] menuItems = {activity.getResources().getString(R.string.navigation_restaurant), activity.getResources().getString(R.string.navigation_suggest_restaurant),activity.getResources().getString(R.string.navigation_my_orders), activity.getResources().getString(R.string.navigation_my_addresses), activity.getResources().getString(R.string.navigation_my_credits),activity.getResources().getString(R.string.navigation_settings), activity.getResources().getString(R.string.navigation_about)};

        // These five flavors drop the suggest and credits entries, which leaves five labels.
        if(BuildConfig.FLAVOR.equals("tenantAlpha") || BuildConfig.FLAVOR.equals("tenantBravo") || BuildConfig.FLAVOR.equals("tenantCharlie")  || BuildConfig.FLAVOR.equals("tenantDelta") || BuildConfig.FLAVOR.equals("tenantEcho")){
           menuItems = new String[] {activity.getResources().getString(R.string.navigation_restaurant),activity.getResources().getString(R.string.navigation_my_orders), activity.getResources().getString(R.string.navigation_my_addresses), activity.getResources().getString(R.string.navigation_settings), activity.getResources().getString(R.string.navigation_about)};
        }

        // These two flavors keep credits but drop suggest, which leaves six labels. At most one of
        // the two checks can match, since FLAVOR holds a single value.
        if(BuildConfig.FLAVOR.equals("tenantFoxtrot") || BuildConfig.FLAVOR.equals("tenantGolf")){
            menuItems = new String[] {activity.getResources().getString(R.string.navigation_restaurant), activity.getResources().getString(R.string.navigation_my_orders), activity.getResources().getString(R.string.navigation_my_addresses), activity.getResources().getString(R.string.navigation_my_credits),  activity.getResources().getString(R.string.navigation_settings), activity.getResources().getString(R.string.navigation_about)};
        }

        mAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, menuItems);
        mDrawerList.setAdapter(mAdapter);

        // Routing compares label text rather than list position, so this one listener serves all
        // three lists whatever their length or order.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String option = parent.getItemAtPosition(position).toString();
                Intent intent;
                if (option.equals(activity.getResources().getString(R.string.navigation_restaurant))) {
                    intent = new Intent(activity, FirstActivity.class);
                    // The launch is skipped when the activity's current title equals the tapped
                    // label, so choosing the screen that is already shown does not start it again.
                    if(!mActivity.getTitle().equals(option))
                        activity.startActivity(intent);
                } if (option.equals(activity.getResources().getString(R.string.navigation_settings))) {
                    // Settings is also suppressed when the drawer was created on a screen whose
                    // title was the user-info title.
                    if(!mActivityTitle.equals(activity.getResources().getString(R.string.title_activity_user_info))) {
                        intent = new Intent(activity, SettingsActivity.class);
                        if(!mActivity.getTitle().equals(option))
                            activity.startActivity(intent);
                    }
                } else if (option.equals(activity.getResources().getString(R.string.navigation_about))) {
                    intent = new Intent(activity, AboutActivity.class);
                    if(!mActivity.getTitle().equals(option))
                        activity.startActivity(intent);
                } else if (option.equals(activity.getResources().getString(R.string.navigation_my_orders))) {
                    intent = new Intent(activity, MyOrdersActivity.class);
                    if(!mActivity.getTitle().equals(option))
                        activity.startActivity(intent);
                } else if (option.equals(activity.getResources().getString(R.string.navigation_my_addresses))) {
                    intent = new Intent(activity, MyAddressesActivity.class);
                    if(!mActivity.getTitle().equals(option))
                        activity.startActivity(intent);
                } else if (option.equals(activity.getResources().getString(R.string.navigation_suggest_restaurant))) {
                    intent = new Intent(activity, SuggestActivity.class);
                    if(!mActivity.getTitle().equals(option))
                        activity.startActivity(intent);
                }else if (option.equals(activity.getResources().getString(R.string.navigation_my_credits))) {
                    intent = new Intent(activity, MyCreditsActivity.class);
                    if(!mActivity.getTitle().equals(option))
                        activity.startActivity(intent);
                }
                // Runs after every tap, including a tap that starts nothing.
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
    }



    /**
     * The toggle is built around mDrawerLayout, so this must run only after the constructor has
     * assigned it.
     */
    private void setupDrawer(final AppCompatActivity activity) {
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Asks the activity to rebuild its options menu, so menu preparation runs again
                // after each open and each close.
                activity.invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                activity.invalidateOptionsMenu();
            }
        };
    }

    /**
     * Returns the toggle built by setupDrawer; it is non-null once the constructor has returned.
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

}
