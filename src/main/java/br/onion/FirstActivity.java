/*
 * Shows the app's main screen: a navigation drawer plus a pager with two tabs, establishments and
 * products, that only change through the tab strip because swiping is turned off. onCreate
 * restores saved login state before the pager builds its fragments, handles any notification
 * passed in the intent, registers the user with Intercom and sends the device language to the
 * server when it differs from the stored one. The products tab loads its data only the first time
 * it is selected. Login state goes to UserLogin in onSaveInstanceState and is read back on the
 * next onCreate that has a saved bundle.
 */
package br.onion;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.onion.manager.UserLogin;
import br.onion.model.User;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.NavigationDrawer;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.List;
import java.util.Locale;

public class FirstActivity extends AppCompatActivity {

    /**
     * Built first in onCreate; onPostCreate and onOptionsItemSelected both use its drawer toggle,
     * so it must exist before they run.
     */
    NavigationDrawer navigationDrawer;

    /** ABAS **/
    public static final int QUANTIDADE_ABAS = 2;                //TOTAL DE ABAS DO APP
    /**
     * A plain field, so it starts as false again whenever the activity is recreated, and the first
     * later visit to the products tab loads its data again.
     */
    private boolean wasListProductsFragmentAlreadySelected = false;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Paging is turned off in configurandoTabs, so pages change through the TabLayout or
     * setCurrentItem.
     */
    private CustomViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        navigationDrawer = new NavigationDrawer(this, R.id.drawer_layout);
        // Runs before configurandoTabs so the restored login state is in place when the pager
        // creates its fragments.
        carregandoDados(savedInstanceState);
        configurandoTabs();

        notificationTreatment();

        // A null user leads to an anonymous Intercom registration, and the language sync below is
        // skipped.
        User user = User.getInstance(FirstActivity.this);
        if (user == null) {
            Intercom.client().registerUnidentifiedUser();
        } else {
            // The numeric user id, turned into a string, is the identity Intercom uses.
            Registration registration = Registration.create().withUserId(String.valueOf(User.getInstance(FirstActivity.this).getId()));
            Intercom.client().registerIdentifiedUser(registration);

            UserAttributes userAttributes = new UserAttributes.Builder()
                    .withName(User.getInstance(FirstActivity.this).getName())
                    .withEmail(User.getInstance(FirstActivity.this).getEmail())
                    .withCustomAttribute("platform", "Onion Menu Android")
                    .build();


            Intercom.client().updateUser(userAttributes);


            // Any language other than Portuguese, Spanish or English falls back to "pt"; a device
            // set to "fr" sends "pt".
            String lang = Locale.getDefault().getLanguage();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FirstActivity.this);

            if (!lang.equals("pt") && !lang.equals("es") && !lang.equals("en")) {
                lang = "pt";
            }


            // The stored default is empty, so the first run with a user always sends the language.
            // Example: stored "pt" and device "en" store "en" and send a PUT to user/<id>?lang=en.
            // The preference is written before the request, and both callbacks are empty, so the
            // result of the call does not change anything here.
            if (!preferences.getString("user_lang", "").equals(lang)) {
                preferences.edit().putString("user_lang", lang).apply();

                INetworkResult callbackAlterarLang = new INetworkResult() {
                    @Override
                    public void notifySuccess(String result) {

                    }

                    @Override
                    public void notifyError(VolleyError error) {

                    }
                };

                // Built as BASE_LARAVEL_URL + "user/" + id + "?lang=" + lang, with the language as
                // a query parameter and a null body.
                String url = OnionUtil.BASE_LARAVEL_URL + "user/" + User.getInstance(FirstActivity.this).getId() + "?lang=" + lang;

                UserLogin.getInstance().getHttpServer().putHttpLaravel(FirstActivity.this, url, null, callbackAlterarLang);
            }


        }
    }

    private void configurandoTabs(){
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (CustomViewPager) findViewById(R.id.pager_lists);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        //Mantem na memória os fragments de acordo com a quantidade de abas, para não perder o estado do fragment
        mViewPager.setOffscreenPageLimit(QUANTIDADE_ABAS);
        mViewPager.setPagingEnabled(false);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Index 1 is the products tab, as getItem and getPageTitle define it.
                if (position == 1) {
                    FlurryUtils.productsList();

                    if (!wasListProductsFragmentAlreadySelected) { // evita que a lista de produto seja carregada mais de uma vez
                        wasListProductsFragmentAlreadySelected = true;

                        // Index 1 of the manager's fragment list is taken as the products fragment
                        // because the pager adds fragments in tab order. With no list, a new
                        // ListProductsFragment for section 2 is created and asked to load.
                        List<Fragment> fragments = getSupportFragmentManager().getFragments();

                        Fragment visibleFragment;

                        if (fragments != null)
                            visibleFragment = fragments.get(1);
                        else
                            visibleFragment = ListProductsFragment.newInstance(2);

                        if (visibleFragment != null) {
                            ListProductsFragment listProductsFragment = (ListProductsFragment) visibleFragment;
                            listProductsFragment.carregarDadosDeProdutos();
                        }
                    }
                }

                // Logged at error level on every page change, including the products start.
                Log.e("FIRSTACTIVITY", "CHANGE TO" + position);
            }
        });

        // An extra PAGINA equal to "TELA_PRODUTOS" opens on the products tab. It is set once the
        // pager has laid out and added both fragments in tab order, so onPageSelected also fires
        // for this start and finds the products tab at index 1.
        if (getIntent().hasExtra("PAGINA") && getIntent().getStringExtra("PAGINA").equals("TELA_PRODUTOS")) {
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setCurrentItem(1, false);
                }
            });
        }

        // The tab titles come from SectionsPagerAdapter.getPageTitle.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_lists);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Tratamento quando o usuário clica na notificação.
     * Por enquanto ele simplesmente exibe a mensagem da notificação.
     */
    public void notificationTreatment(){
        // The NOTIFICATION extra only marks the intent; the texts come from the
        // NOTIFICATION_TITLE, _MSG, _LONG_MSG and _TYPE extras.
        if ( getIntent().hasExtra("NOTIFICATION") ) {

            String title = getIntent().getExtras().getString("NOTIFICATION_TITLE");
            String msg = getIntent().getExtras().getString("NOTIFICATION_MSG");
            String longMsg = getIntent().getExtras().getString("NOTIFICATION_LONG_MSG");
            String tipo = getIntent().getExtras().getString("NOTIFICATION_TYPE");

            // With no active Flurry session, one is opened just for the click event and closed at
            // once, so the event is still sent.
            if(!FlurryAgent.isSessionActive()) {
                FlurryAgent.onStartSession(this);
                FlurryUtils.clickNotification(title, msg, tipo);
                FlurryAgent.onEndSession(this);
            } else
                FlurryUtils.clickNotification(title, msg, tipo);


            // A neutral "Ok" button with a null listener just dismisses the dialog.
            AlertDialog dialog = new AlertDialog.Builder(this).setNeutralButton("Ok", null).create();

            dialog.setTitle(title);
            // The short and long messages are joined with no separator; a missing long message
            // leaves the short one alone.
            dialog.setMessage(longMsg == null ? msg : msg + longMsg);
            dialog.show();
        }


        // Called on every onCreate, whether or not the intent carried a notification.
        Intercom.client().handlePushMessage();
    }

    /**
     * Restaura os dados do usuário quando há estado salvo e inicia os dados do usuário.
     */
    private void carregandoDados(Bundle savedInstanceState) {

        //restaura o estado salvo, caso exista
        if( savedInstanceState != null ){
            // Pairs with the saveInstanceState call in onSaveInstanceState, passing the same false
            // flag.
            UserLogin.getInstance().restoreInstanceState(this, false);
        }

        //Iniciando dados do usuário
        User.getInstance(this);
    }


    /**
     * Makes one fragment per tab index, gives titles to the TabLayout, and takes its page count
     * from QUANTIDADE_ABAS.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The section number is the position plus one: getItem(1) returns
            // ListProductsFragment.newInstance(2).
            return position == 0 ? ListRestaurantFragment.newInstance(position + 1)
                    : position == 1 ? ListProductsFragment.newInstance(position + 1)
                    : PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Returns QUANTIDADE_ABAS for values 1 to 3 and 0 otherwise, so with the current
            // constant there are two pages.
            switch (QUANTIDADE_ABAS){
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
            }
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Only indexes 0 and 1 have titles; any other index gets null.
            switch (position) {
                case 0: return getString(R.string.establishments);
                case 1: return getString(R.string.products);
            }

            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Runs on every state save, so the next onCreate with a saved bundle can restore the
        // login.
        UserLogin.getInstance().saveInstanceState(this, false);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework needs a public no-argument constructor to recreate fragments; arguments go
         * through newInstance.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static Fragment newInstance(int sectionNumber) {
            Fragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_first, container, false);

            TextView label = ((TextView) rootView.findViewById(R.id.section_label));
            // The label is filled from the section_format string using the section number stored
            // by newInstance.
            label.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate and any state restore so the drawer indicator matches whether the
        // drawer is open.
        navigationDrawer.getDrawerToggle().syncState();
    }

    @Override
    public void onBackPressed() {
        // Back always closes the activity; the drawer and the fragment back stack never get the
        // event.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (navigationDrawer.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the menu show, with no items.
        return true;
    }
}
