/*
 * Lists the signed-in user's saved addresses fetched from the server and lets the user pick a
 * default address, register a new one, or select several and delete them. loadAddressList fetches
 * the JSON list and hands it to the inner adapter. Row clicks either mark rows for removal or make
 * an address the default, depending on currentMode, which switchMode toggles. The "mode" extra
 * decides what a default pick does next: stay here, hand the chosen address back to the caller as
 * JSON, or return to FirstActivity. The shared address field and the two paired removal lists are
 * read and written by both the activity and the adapter.
 */
package br.onion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.NavigationDrawer;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAddressesActivity extends AppCompatActivity {
    Button btnAddAddress;
    Button btnRemoveAddress;
    NavigationDrawer navigationDrawer;
    /**
     * Request code for CadastroEnderecoActivity, used both by the add button and by taps on
     * incomplete addresses; onActivityResult reloads only when this code comes back with
     * RESULT_OK.
     */
    private final int RESULT_CADASTRO = 1;
    private static final int ADD_MODE = 1;
    private static final int REMOVE_MODE = 2;
    /**
     * Read from the "mode" extra in onCreate and compared case-insensitively in loadAddressList
     * and addressClick; any other value behaves like "normal".
     */
    String mode = "normal"; /** Modo: normal, retornar_endereco ou filtro_endereco (retornar_endereco: retorna o endereço escolhido) */
    /**
     * Starts in add mode; switchMode flips between ADD_MODE and REMOVE_MODE and swaps which of the
     * two buttons is visible.
     */
    private int currentMode = ADD_MODE;
    /**
     * Set only after a registration returns RESULT_OK, so the automatic return in loadAddressList
     * can fire after a new address was added but not on the first load.
     */
    boolean isNewAddressRegistered = false;

    ActionMode mActionMode;
    /**
     * Row views and addresses picked for removal, kept as parallel lists: entry i of each refers
     * to the same row, and clearAddressColors relies on that.
     */
    List<View> listViewAddressToRemove;
    List<Address> listAddressToRemove;

    /**
     * Last address touched: reassigned by every getView call, by addressClick and by the
     * single-address return in loadAddressList, and then serialized into the result intent, so its
     * value depends on which of these ran last.
     */
    Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryUtils.myAddress();
        setContentView(R.layout.activity_my_addresses);

        navigationDrawer = new NavigationDrawer(this, R.id.drawer_layout);

        // Without extras the mode stays "normal".
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            mode = extras.getString("mode","normal");
        }

        btnAddAddress = (Button) findViewById(R.id.btnAddAddress);
        btnRemoveAddress = (Button) findViewById(R.id.btnRemoveAddress);

        btnAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyAddressesActivity.this, CadastroEnderecoActivity.class);
                MyAddressesActivity.this.startActivityForResult(intent, RESULT_CADASTRO);
            }
        });

        btnRemoveAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds the removal request from the current selection; each selected id goes
                // under its own indexed key, so picking addresses with ids 7 and 9 sends
                // address_0=7 and address_1=9.
                String user_id = Integer.toString(UserLogin.getInstance().getUserID(MyAddressesActivity.this));
                String urlWeb = OnionUtil.BASE_LARAVEL_URL + "user/" + user_id + "/addresses";

                INetworkResult networkResult = new INetworkResult(){
                    @Override
                    public void notifySuccess(String response) {
                        // On success the list is fetched again so the removed rows disappear.
                        loadAddressList();
                        Toast.makeText(MyAddressesActivity.this, R.string.address_removed_with_success, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void notifyError(VolleyError error) {
                        Toast.makeText(MyAddressesActivity.this, R.string.unexpected_error_message, Toast.LENGTH_LONG).show();
                    }
                };

                Map<String, Object> parametros = new HashMap<String, Object>();
                int i = 0;
                for(Address address : listAddressToRemove){
                    parametros.put("address_"+i, address.getId());
                    i++;
                }
                // The request is sent only when something was selected; switchMode runs afterwards
                // in either case, returning to add mode and emptying both selection lists, which
                // is why the parameters must be built before it.
                if(!parametros.isEmpty()) UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(MyAddressesActivity.this.getApplicationContext(), networkResult, urlWeb, parametros, false);
                switchMode();
            }
        });

        // Created before loadAddressList so the adapter's getView and row clicks always have lists
        // to read.
        listViewAddressToRemove = new ArrayList<View>();
        listAddressToRemove = new ArrayList<Address>();

        loadAddressList();

    }                //onCreate()

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Fetches the user's addresses and rebuilds the list. The adapter is dropped and the
     * empty-state panel hidden before the request, so old rows are not shown while it is pending;
     * the callback parses the JSON array with Gson, stores it in UserLogin, and shows the empty
     * panel when the array has no entries.
     */
    private void loadAddressList(){
        final ListView enderecoListView = (ListView) findViewById(R.id.enderecoListView);
        enderecoListView.setAdapter(null);

        final LinearLayout semEnderecosLL = (LinearLayout)findViewById(R.id.sem_enderecos);
        semEnderecosLL.setVisibility(View.GONE);
        String user_id = Integer.toString(UserLogin.getInstance().getUserID(this));
        String urlWeb = OnionUtil.BASE_LARAVEL_URL + "user/" + user_id + "/address";

        INetworkResult networkResult = new INetworkResult(){
            @Override
            public void notifySuccess(String response) {
                ArrayList<Address> lista = new ArrayList<Address>();
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<Address>>() {}.getType();
                lista = gson.fromJson(response, listType);

                // Stored before the list is drawn so UserLogin holds the same addresses the screen
                // shows.
                UserLogin.getInstance().setUserAddresses(lista,MyAddressesActivity.this);

                if (lista.size() == 0){
                    semEnderecosLL.setVisibility(View.VISIBLE);
                }
                ListAdapterMyAddresses addressesAdapter = new ListAdapterMyAddresses(MyAddressesActivity.this,R.layout.object_my_addresses ,lista);
                enderecoListView.setAdapter(addressesAdapter);
                // When the caller asked for an address back and a registration just finished, a
                // list of exactly one address must be that new one, so it is returned as JSON
                // under EXTRA_TEXT and the activity closes without a tap.
                if(mode.equalsIgnoreCase("retornar_endereco") && lista.size() == 1 && isNewAddressRegistered) {
                    address = lista.get(0);
                    Intent retorno = new Intent() ;
                    retorno.putExtra( Intent.EXTRA_TEXT,new Gson().toJson(address));
                    MyAddressesActivity.this.setResult( Activity.RESULT_OK,retorno);
                    finish();
                }
            }
            @Override
            public void notifyError(VolleyError error) {
                Toast.makeText(MyAddressesActivity.this, R.string.unexpected_error_message, Toast.LENGTH_LONG).show();
            }
        };
        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), networkResult, urlWeb, null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after restoration so the drawer toggle icon matches whether the drawer is open or
        // closed.
        navigationDrawer.getDrawerToggle().syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first claim on the item; every other item, handled or not, is
        // reported as consumed by returning true.
        if (navigationDrawer.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()){
            case R.id.menu_remove:
                switchMode();
                break;
        }
        return true;
    }

    /**
     * Leaving remove mode also calls clearAddressColors, so any pending selection is discarded and
     * row colors are restored.
     */
    protected void switchMode(){
        if(currentMode == ADD_MODE) {
            currentMode = REMOVE_MODE;
            btnAddAddress.setVisibility(View.GONE);
            btnRemoveAddress.setVisibility(View.VISIBLE);
        }
        else {
            currentMode = ADD_MODE;
            btnAddAddress.setVisibility(View.VISIBLE);
            btnRemoveAddress.setVisibility(View.GONE);
            clearAddressColors();
        }
    }

    /**
     * Resets every marked row to the square background, then repaints the default green on rows
     * whose address is the default, using the shared index between the two lists, and finally
     * empties both lists.
     */
    protected void clearAddressColors(){
        for(View viewAddress : listViewAddressToRemove) {
            // setBackground needs JELLY_BEAN, the lowest level the app runs on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewAddress.setBackground(ContextCompat.getDrawable(this, R.drawable.layout_bg_square));
            }
        }

        for(int i = 0; i < listAddressToRemove.size(); i++){
            if(listAddressToRemove.get(i).isDefault()){
                listViewAddressToRemove.get(i).setBackgroundColor(Color.parseColor("#CCDE6E"));
            }
        }

        listAddressToRemove.clear();
        listViewAddressToRemove.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled registration leaves the list as it was.
        if(requestCode == this.RESULT_CADASTRO && resultCode == Activity.RESULT_OK){
            Toast.makeText(MyAddressesActivity.this, R.string.msg_successful_address_register, Toast.LENGTH_LONG).show();
            isNewAddressRegistered = true;
            loadAddressList();
        }
    }

    /**
     * Draws one row per address; defaultAddressPos remembers the position of the row last drawn or
     * picked as default, -1 until one is seen, so addressClick can clear the old default's flag.
     */
    public class ListAdapterMyAddresses extends ArrayAdapter<Address> {
        int defaultAddressPos = -1;
        public ListAdapterMyAddresses(Context context, int resource, List<Address> objects) {
            super(context, resource, objects);
        }

        /**
         * Fills a recycled row view when one is given, inflating a new one otherwise; null lookups
         * of optional text views are skipped.
         */
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.object_my_addresses, null);
            }

            address = getItem(position);
            if (address != null) {

                TextView txtMsgEnderecoIncompleto = (TextView) view.findViewById(R.id.txtMsgEnderecoIncompleto);
                TextView logradouro = (TextView) view.findViewById(R.id.logradouro);
                TextView complemento = (TextView) view.findViewById(R.id.complemento);
                TextView cep = (TextView) view.findViewById(R.id.cep);
                TextView cidade = (TextView) view.findViewById(R.id.cidade);
                TextView fullAddress = (TextView)view.findViewById(R.id.fullAddress);

                if (address.isNotComplete()){
                    txtMsgEnderecoIncompleto.setVisibility(View.VISIBLE);
                }
                else{
                    txtMsgEnderecoIncompleto.setVisibility(View.GONE);
                }
                if (logradouro != null) {
                    logradouro.setText(address.getLogradouro() + ", " + address.getNumero());
                }
                // Complement and reference are joined when both are non-empty, for example "Apt 2"
                // and "Rear" give "Apt 2 - Rear"; with only one of them that one is shown, with
                // neither the line is hidden.
                if (complemento != null){
                    if (address.getComplemento() != null && address.getComplemento().length() > 0){
                        complemento.setVisibility(View.VISIBLE);
                        if (address.getReferencia() != null && address.getReferencia().length() > 0)
                            complemento.setText(address.getComplemento() + " - " + address.getReferencia());
                        else
                            complemento.setText(address.getComplemento());
                    }
                    else if (address.getReferencia() != null && address.getReferencia().length() > 0){
                        complemento.setVisibility(View.VISIBLE);
                        complemento.setText(address.getReferencia());
                    }
                    else {
                        complemento.setVisibility(View.GONE);
                    }
                }

                // A server-supplied full address replaces the separate postal code and city lines;
                // otherwise those two lines are shown and the full-address line hidden.
                if(address.getFull_address() != null) {
                    fullAddress.setText(address.getFull_address());
                    fullAddress.setVisibility(View.VISIBLE);
                    cep.setVisibility(View.GONE);
                    cidade.setVisibility(View.GONE);
                } else {
                    fullAddress.setVisibility(View.GONE);

                    if (cep != null) {
                        cep.setText(address.getCep());
                        cep.setVisibility(View.VISIBLE);
                    }
                    if (cidade != null) {
                        cidade.setText(address.getCidade() + " - " + address.getEstado());
                        cidade.setVisibility(View.VISIBLE);
                    }
                }

                // Background order matters: default green first, otherwise the square drawable,
                // then the removal red on top when the address is selected, so a selected default
                // row shows red.
                if(address.isDefault()) {
                    defaultAddressPos = position;
                    view.setBackgroundColor(Color.parseColor("#CCDE6E"));
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackground(ContextCompat.getDrawable(MyAddressesActivity.this, R.drawable.layout_bg_square));
                }

                if(listAddressToRemove.contains(address)){
                    view.setBackgroundColor(Color.parseColor("#EFADA8"));
                }
            }

            // A new listener is attached on every call because the position captured in the
            // closure changes when the view is recycled for another row.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // In remove mode a tap only marks the row; otherwise it goes to addressClick.
                    if (currentMode == REMOVE_MODE) {
                        v.setBackgroundColor(Color.parseColor("#EFADA8"));

                        // Duplicates are detected by address, since a recycled row view shows
                        // another address, and both lists grow together, so index i in
                        // listViewAddressToRemove pairs with index i in listAddressToRemove.
                        // clearAddressColors depends on that pairing.
                        if(!listAddressToRemove.contains(getItem(position))) {
                            listViewAddressToRemove.add(v);
                            listAddressToRemove.add(getItem(position));
                        }
                    }
                    else{
                        addressClick(position);
                    }
                }
            });

            return view;

        }

        /**
         * Incomplete addresses reopen registration with their postal code; complete ones are made
         * default on the server and in UserLogin, the old default's flag is cleared through
         * defaultAddressPos, and the list is redrawn before the mode decides whether to return the
         * address or go to FirstActivity.
         */
        private void addressClick(int position){
            address = getItem(position);
            if(!address.isNotComplete()) {
                setAddressAsDefault(address.getId());
                UserLogin.getInstance().setDefaultAddress(address.getId(), MyAddressesActivity.this);
                UserLogin.getInstance().removeIncompleteAddress(MyAddressesActivity.this);
                if(defaultAddressPos >= 0) getItem(defaultAddressPos).setIsDefault(false);
                address.setIsDefault(true);
                defaultAddressPos = position;
                this.notifyDataSetChanged();
                if(MyAddressesActivity.this.mode.equalsIgnoreCase("retornar_endereco")) {
                    Intent retorno = new Intent();
                    retorno.putExtra(Intent.EXTRA_TEXT, new Gson().toJson(MyAddressesActivity.this.address));
                    MyAddressesActivity.this.setResult(Activity.RESULT_OK, retorno);
                    MyAddressesActivity.this.finish();
                }
                else if(MyAddressesActivity.this.mode.equalsIgnoreCase("filtro_endereco")){
                    Intent intent = new Intent();
                    intent.setClass(MyAddressesActivity.this, FirstActivity.class);
                    // CLEAR_TOP removes the activities above an existing FirstActivity instead of
                    // stacking a new one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MyAddressesActivity.this.startActivity(intent);
                    MyAddressesActivity.this.finish();
                }
            }
            else{
                Intent intent = new Intent();
                intent.setClass(MyAddressesActivity.this, CadastroEnderecoActivity.class);
                intent.putExtra("CEP", MyAddressesActivity.this.address.getCep());
                MyAddressesActivity.this.startActivityForResult(intent, RESULT_CADASTRO);
            }
        }

    }                        //ListAdapterMyAddresses

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.enderecos_menu, menu);
        MenuItem itemRemove = menu.findItem(R.id.menu_remove);
        MenuItemCompat.getActionView(itemRemove);

        return true;
    }

    /**
     * Posts to the address's is_default endpoint with no parameters; success shows a toast and
     * failure is only logged, so the local state set by addressClick stays as it is either way.
     */
    private void setAddressAsDefault(String address_id){
        INetworkResult networkResult = new INetworkResult(){
            @Override
            public void notifySuccess(String response) {
                Toast.makeText(MyAddressesActivity.this, R.string.msg_successful_address_selected, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void notifyError(VolleyError error) {
                Log.d("MyAddress","erro ao setar o endereco");
            }
        };
        String user_id = Integer.toString(UserLogin.getInstance().getUserID(this));
        String url = OnionUtil.BASE_LARAVEL_URL + "user/" + user_id + "/address/" + address_id + "/is_default";
        UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(this, networkResult, url, null);
    }

    // This is the callback that the CAB uses to interface with the ActionMode:
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the CAB is first created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // The context menu offers modify and delete items handled in onActionItemClicked.
            inflater.inflate(R.menu.delete_and_modify_item_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needs no update.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Both known items only close the action mode; unknown items return false so they pass
            // on.
            switch (item.getItemId()) {
                case R.id.menu_modify:
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_delete:
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared when the mode ends, so a null mActionMode means no action mode is showing.
            mActionMode = null;
        }

    };

}                            //MyAddressesActivity
