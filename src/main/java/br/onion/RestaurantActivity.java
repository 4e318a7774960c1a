/*
 * Builds a restaurant's four-tab screen from its menu JSON. onCreate takes the JSON from the
 * intent extra or the static restaurantJson and parses it into the Restaurant that UserLogin holds
 * as the current menu; only then is the pager set, because its fragments read that menu when they
 * create their views. Tab changes are logged by position, the service kind is chosen from the
 * stored restaurant's services, and push notification text is shown in a dialog. The UserLogin
 * page trail gains this restaurant on creation and loses its last entry on back.
 */
package br.onion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import br.onion.cardapio.CategoryAdapter;
import br.onion.cardapio.MenuActivity;
import br.onion.manager.UserLogin;
import br.onion.model.Category;
import br.onion.model.Restaurant;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A restaurant's screen (featured items, menu, information, ratings). restaurantJson is the menu
 * JSON handed over by the screen that opens it; mViewPager is its pager while it exists.
 */
public class RestaurantActivity extends AppCompatActivity {

    /**
     * Set by openers before starting this screen; an intent extra overrides it in onCreate.
     */
    public static String restaurantJson;
    /**
     * Reassigned on every onCreate, so it points at the pager of the newest instance.
     */
    public static ViewPager mViewPager;

    private String restaurantID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant);

        // The push and geofence starters pass the menu as an extra; the list and the deep link
        // through the static field.
        if (getIntent().hasExtra("RestaurantDataJsonKey")) {
            restaurantJson = getIntent().getStringExtra("RestaurantDataJsonKey");
        }
        restaurantID = getIntent().getStringExtra("restaurant_id");
        UserLogin.getInstance().setRestaurantID(this, restaurantID);
        // Must run before the pager is set: FeaturedFragment and CategoriesFragment read the menu
        // from UserLogin.
        UserLogin.getInstance().setRestaurantCardapio(new Gson().fromJson(restaurantJson, Restaurant.class));
        // Paired with removeLastPage in onBackPressed.
        UserLogin.getInstance().addPage("restaurant" + restaurantID);

        OnionUtil.actionBarSetTitle(this, getIntent().getStringExtra("restaurant_name"), null);

        mViewPager = (ViewPager) findViewById(R.id.restaurant_pager);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        // A limit of 3 keeps all four pages created and retained, so switching tabs doesn't
        // rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                logPage(position);
            }
        });
        ((TabLayout) findViewById(R.id.restaurant_tabs)).setupWithViewPager(mViewPager);
        // onPageSelected isn't called for the first page, so the initial tab is logged here.
        logPage(0);

        chooseServiceKind();
        notificationTreatment();
    }

    private void logPage(int position) {
        // Positions follow the tab order of SectionsPagerAdapter, and the ratings tab logs two
        // events.
        switch (position) {
            case 0: FlurryUtils.featured(restaurantID); break;
            case 1: FlurryUtils.menu(restaurantID); break;
            case 2: FlurryUtils.restaurantInfo(restaurantID); break;
            case 3:
                FlurryUtils.restaurantEvaluation(restaurantID);
                FlurryUtils.viewRatings(restaurantID);
                break;
        }
    }

    /**
     * The service the order will use: the only one the restaurant offers, or the one the user
     * picks.
     */
    private void chooseServiceKind() {
        // Reads the restaurant stored by the opening screen, not the menu parsed in onCreate.
        Restaurant restaurant = UserLogin.getInstance().getRestaurant(this);
        final List<String> services = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (restaurant.hasService("delivery")) {
            services.add("delivery");
            names.add(getString(R.string.l2_service_delivery));
        }
        if (restaurant.hasService("take-out")) {
            services.add("take-out");
            names.add(getString(R.string.l2_service_take_out));
        }
        if (restaurant.hasService("indoor")) {
            services.add("indoor");
            names.add(getString(R.string.service_indoor));
        }

        // No offered service leaves the service kind untouched, one is set without asking, and
        // more open a chooser that can't be cancelled. Example: delivery and indoor give services
        // ["delivery", "indoor"], so picking the second row sets "indoor".
        if (services.size() == 1) {
            setServiceKind(services.get(0));
        } else if (services.size() > 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.l2_choose_service)
                    .setCancelable(false)
                    .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes both lists, since services and names are filled in
                            // step.
                            setServiceKind(services.get(which));
                        }
                    }).show();
        }
    }

    private void setServiceKind(String service) {
        UserLogin.getInstance().setCurrentServiceKind(service);
        FlurryUtils.selectService(restaurantID, service);
    }

    /**
     * The texts a push notification opened this screen with, as FirstActivity shows its own.
     */
    private void notificationTreatment() {
        String title = null;
        String msg = null;
        // A coupon extra takes precedence over a plain notification; its message is the short and
        // long texts joined with no separator.
        if (getIntent().hasExtra("CUPOM")) {
            title = getIntent().getStringExtra("CUPOM_TITLE");
            msg = getIntent().getStringExtra("CUPOM_MSG") + getIntent().getStringExtra("CUPOM_LONG_MSG");
            FlurryUtils.clickNotification(title, msg, getIntent().getStringExtra("CUPOM"));
        } else if (getIntent().getBooleanExtra("click_notification", false)) {
            title = getIntent().getStringExtra("title");
            msg = getIntent().getStringExtra("body");
            FlurryUtils.clickNotification(title, msg, getIntent().getStringExtra("id"));
        }
        // The dialog shows when either text is present.
        if (title != null || msg != null) {
            new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setNeutralButton("Ok", null).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Drops the page added in onCreate before leaving.
        UserLogin.getInstance().removeLastPage();
        super.onBackPressed();
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for that position is already
            // in the manager.
            switch (position) {
                case 0: return new FeaturedFragment();
                case 1: return new CategoriesFragment();
                case 2: return InformacoesFragment.newInstance(position);
                default: return AvaliacoesFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            // Must agree with getItem, getPageTitle and logPage, which cover positions 0 to 3.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return getString(R.string.tab_featured);
                case 1: return getString(R.string.menu_items);
                case 2: return getString(R.string.tab_info);
                default: return getString(R.string.tab_ratings);
            }
        }
    }

    /**
     * The menu's featured items and banners.
     */
    public static class FeaturedFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView recyclerView = new RecyclerView(getActivity());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Featured items come from the menu parsed in onCreate.
            recyclerView.setAdapter(new FeaturedItemAdapter(
                    UserLogin.getInstance().getRestaurantCardapio().getMenu().getFeatured(), getActivity()));
            return recyclerView;
        }
    }

    /**
     * The menu's category tiles; a tile opens MenuActivity on that category's page.
     */
    public static class CategoriesFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Kept in menu order for the indexOf below.
            final List<Category> categories = UserLogin.getInstance().getRestaurantCardapio().getMenu().getCategories();
            final CategoryAdapter adapter = new CategoryAdapter(getActivity(), categories);
            GridView gridView = new GridView(getActivity());
            gridView.setNumColumns(2);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter lists available categories first; MenuActivity pages follow the
                    // menu's own order.
                    Category category = adapter.getListCategory().get(position);
                    UserLogin.getInstance().addPage("menu" + category.getName());
                    Intent intent = new Intent(getActivity(), MenuActivity.class);
                    // indexOf maps the tapped tile back to menu order: if the adapter shows [B, A]
                    // for a menu [A, B], tapping the first tile sends 1.
                    intent.putExtra("br.onion.message.poscategory", categories.indexOf(category));
                    // MenuActivity is told whether the tapped category is available.
                    intent.putExtra("isCategoryAvailable", category.isAvailable());
                    startActivity(intent);
                }
            });
            return gridView;
        }
    }
}
