/*
 * Collects a user address in one of two ways and posts it to the app server. In the CEP path, a
 * postal-code lookup returns an Address, and that CEP is then geocoded to centre a place picker.
 * In the search path, typed street text is sent to the Google geocoding API, a result is chosen
 * (by a dialog when there are several), and its components are turned into an Address. Both paths
 * end in confirmAddressOnMap and the place picker; onActivityResult adds coordinates and opens a
 * confirmation panel where missing fields are typed, and the confirm button validates, posts and
 * stores the result. The shared state is the `address` field, carried across the asynchronous
 * callbacks, plus the selected country, state and city set by the spinner listeners.
 */
package br.onion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.GeocodeAddressResponse.AddressComponent;
import br.onion.model.GeocodeAddressResponse.Geometry;
import br.onion.model.JSONModels.CountryJSON;
import br.onion.model.JSONModels.StateJSON;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.MaskEditTextChangedListener;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CadastroEnderecoActivity extends AppCompatActivity {

    private static final String TAG = "AUTO-COMPLETE";

    /**
     * Registration method codes; the current one decides which entry panel onActivityResult hides
     * and which one onBackPressed shows again. The default is CEP, matching the initial Brazil
     * selection.
     */
    private static final int ADDRESS_REGISTRATION_BY_AUTOCOMPLETE = 2;
    private static final int ADDRESS_REGISTRATION_BY_CEP = 1;
    int currentAddressRegistrationMethod = ADDRESS_REGISTRATION_BY_CEP;
    /**
     * Request code used for every place-picker launch and matched in onActivityResult.
     */
    private static final int PLACE_PICKER_REQUEST = 35;

    RelativeLayout rlRegisterAddressByCEP, rlCEPRegister, rlAddressRegister;
    RelativeLayout rlAddressConfirmation;
    EditText etNumberSearch,etAddressSearch;
    ImageView background;
    Button btnCEPNext, btnAddressNext, btnConfirmAddressRegistration;
    EditText etStreet, etNumber, etNeighborhood, etComplement, etReference;
    LinearLayout layoutSearchAddress, llCEPConfirmation, llCityCEPConfirmation, llNumberConfirmation, llNeighborhoodConfirmation;
    private LinearLayout llAddressConfirmation;

    TextView tvCEPConfirmation, tvCityConfirmation, tvAddressConfirmation, tvNumberConfirmation, tvNeighborhoodConfirmation;

    RelativeLayout rlIDontKnowMyCEP;

    Spinner spCountry;
    List<String> statesBR;
    List<String> citiesBR;
    List<String> citiesPY;
    Spinner spStateBR, spCityBR, spCityPY;
    String selectedCountry, selectedState, selectedCity;
    /**
     * Working address. It is replaced by the CEP lookup or by search parsing, gets coordinates
     * from the picker, gets typed fields on confirm, and is set back to null when the user backs
     * out of the confirmation panel.
     */
    Address address;
    CountryJSON brJSON;
    CountryJSON pyJSON;
    TextInputLayout tiNeighborhood, tiStreet, tiNumber;
    /**
     * When true, a saved address opens FirstActivity. When false, the address is handed back to
     * the calling activity as JSON.
     */
    boolean busca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlurryUtils.newAddressCep();
        setContentView(R.layout.activity_cadastro_endereco);

        background = (ImageView) findViewById(R.id.background);
        Glide.with(this).load(R.drawable.pizza_bg).centerCrop().into(this.background);

        // Both country files are parsed before any spinner is filled, because the state list, the
        // Paraguay city list and the per-state Brazil city lists all come from them.
        brJSON = new Gson().fromJson(getFileContent("BR.json"), CountryJSON.class);
        pyJSON = new Gson().fromJson(getFileContent("PY.json"), CountryJSON.class);

        final EditText cep = (EditText) findViewById(R.id.etCEP);
        // The mask formats input as five digits, a hyphen and three digits, so a complete CEP such
        // as 12345-678 is 9 characters long. The length checks in the watcher and the Next button
        // rely on that figure.
        cep.addTextChangedListener(new MaskEditTextChangedListener("#####-###", cep));

        layoutSearchAddress = (LinearLayout)findViewById(R.id.linear_search_address);

        spStateBR = (Spinner) findViewById(R.id.spStateBR);
        spCityBR = (Spinner) findViewById(R.id.spCityBR);
        spCityPY = (Spinner) findViewById(R.id.spCityPY);

        rlCEPRegister = (RelativeLayout) findViewById(R.id.rlCEPRegister);
        rlIDontKnowMyCEP = (RelativeLayout) findViewById(R.id.rlIDontKnowMyCEP);

        btnCEPNext = (Button) findViewById(R.id.btnCEPNext);

        rlAddressRegister = (RelativeLayout) findViewById(R.id.rlAddressRegister);
        rlRegisterAddressByCEP = (RelativeLayout) findViewById(R.id.rlRegisterAddressByCEP);

        etAddressSearch = (EditText) findViewById(R.id.etAddressSearch);
        etNumberSearch = (EditText) findViewById(R.id.etNumberSearch);

        btnAddressNext = (Button) findViewById(R.id.btnAddressNext);

        rlAddressConfirmation = (RelativeLayout) findViewById(R.id.rlAddressConfirmation);

        tvCEPConfirmation = (TextView) findViewById(R.id.tvCEPConfirmation);
        tvCityConfirmation = (TextView) findViewById(R.id.tvCityConfirmation);
        tvAddressConfirmation = (TextView) findViewById(R.id.tvAddressConfirmation);
        tvNumberConfirmation = (TextView) findViewById(R.id.tvNumberConfirmation);
        tvNeighborhoodConfirmation = (TextView) findViewById(R.id.tvNeighborhoodConfirmation);

        llCityCEPConfirmation = (LinearLayout) findViewById(R.id.llCityCEPConfirmation);
        llCEPConfirmation = (LinearLayout) findViewById(R.id.llCEPConfirmation);
        llAddressConfirmation = (LinearLayout) findViewById(R.id.llAddressConfirmation);
        llNumberConfirmation = (LinearLayout) findViewById(R.id.llNumberConfirmation);
        llNeighborhoodConfirmation = (LinearLayout) findViewById(R.id.llNeighborhoodConfirmation);

        etNumber = (EditText) findViewById(R.id.etNumber);
        etStreet = (EditText) findViewById(R.id.etStreet);
        etNeighborhood = (EditText) findViewById(R.id.etNeighborhood);
        etComplement = (EditText) findViewById(R.id.etComplement);
        etReference = (EditText) findViewById(R.id.etReference);

        spCountry = (Spinner) findViewById(R.id.spCountry);

        btnConfirmAddressRegistration = (Button) findViewById(R.id.btnConfirmAddressRegistration);

        tiNeighborhood = (TextInputLayout) findViewById(R.id.tiNeighborhood);
        tiStreet = (TextInputLayout) findViewById(R.id.tiStreet);
        tiNumber = (TextInputLayout) findViewById(R.id.tiNumber);

        // The order of this list sets the spinner positions. The country listener finds Brazil by
        // looking up its display name, not by assuming index 0.
        List<String> countries = new ArrayList<String>();
        countries.add(getString(R.string.country_name_brazil));
        countries.add(getString(R.string.country_name_paraguay));

        // Built in the same order as brJSON.getEstados(), so a state's spinner position equals its
        // index in the JSON.
        statesBR = getStatesFromCountry(brJSON);

        citiesPY = pyJSON.getCidades();

        final ArrayAdapter<String> spinnerAdapterCountry = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
        final ArrayAdapter<String> spinnerAdapterStatesBR = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statesBR);
        final ArrayAdapter<String> spinnerAdapterCitiesPY = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, citiesPY);

        spinnerAdapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAdapterStatesBR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAdapterCitiesPY.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spCountry.setAdapter(spinnerAdapterCountry);
        // Switching country swaps the visible entry panel, shows the matching city spinner, and
        // re-reads the current selections so selectedCity and selectedState describe the spinners
        // now visible.
        this.spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Brazil offers both paths and starts on CEP entry, with the state and city
                // spinners shown.
                if (position == spinnerAdapterCountry.getPosition(getString(R.string.country_name_brazil))) {
                    smoothViewSwap(rlAddressRegister, rlCEPRegister);
                    rlIDontKnowMyCEP.setVisibility(View.VISIBLE);
                    rlRegisterAddressByCEP.setVisibility(View.VISIBLE);

                    currentAddressRegistrationMethod = ADDRESS_REGISTRATION_BY_CEP;

                    spCityBR.setVisibility(View.VISIBLE);
                    spStateBR.setVisibility(View.VISIBLE);
                    spCityPY.setVisibility(View.INVISIBLE);

                    selectedCity = spCityBR.getSelectedItem().toString();
                    selectedState = spStateBR.getSelectedItem().toString();

                    etNeighborhood.setHint(getString(R.string.neighborhood));
                } else {
                    // Paraguay has only the search path, so the CEP-related buttons are removed.
                    // The neighborhood hint is marked optional, which matches the confirm check
                    // that demands a neighborhood only in Brazil.
                    smoothViewSwap(rlCEPRegister, rlAddressRegister);

                    rlIDontKnowMyCEP.setVisibility(View.GONE);
                    rlRegisterAddressByCEP.setVisibility(View.GONE);

                    currentAddressRegistrationMethod = ADDRESS_REGISTRATION_BY_AUTOCOMPLETE;

                    spCityBR.setVisibility(View.INVISIBLE);
                    spStateBR.setVisibility(View.INVISIBLE);
                    spCityPY.setVisibility(View.VISIBLE);

                    // selectedState is left unchanged here; the search query reads it only when
                    // the country is Brazil.
                    selectedCity = spCityPY.getSelectedItem().toString();

                    etNeighborhood.setHint(getString(R.string.neighborhood) + " " + getString(R.string.optional_hint));
                }

                // selectedCountry is set only in this listener. The search, component parsing and
                // confirm code all compare it against the country display names.
                selectedCountry = spinnerAdapterCountry.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        this.spStateBR.setAdapter(spinnerAdapterStatesBR);
        this.spStateBR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id) {


                // State positions match city lists because statesBR was built in the same order as
                // brJSON.getEstados(). The spinner position is therefore the index in the JSON.
                citiesBR = brJSON.getEstados().get(position).getCidades();

                // A new city adapter is built on every state change. The inner listener captures
                // this adapter, so selectedCity always comes from the current state's city list.
                final ArrayAdapter<String> spinnerAdapterCitiesBR = new ArrayAdapter<String>(CadastroEnderecoActivity.this, android.R.layout.simple_spinner_item, citiesBR);
                spinnerAdapterCitiesBR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spCityBR.setAdapter(spinnerAdapterCitiesBR);

                spCityBR.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        selectedCity = spinnerAdapterCitiesBR.getItem(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // Stored as the state abbreviation, which the Brazil search query places after the
                // city.
                selectedState = spinnerAdapterStatesBR.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        this.spCityPY.setAdapter(spinnerAdapterCitiesPY);
        this.spCityPY.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Paraguay cities come from one flat list, with no state level.
                selectedCity = spinnerAdapterCitiesPY.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cep.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length 9 means the masked CEP is complete: the Next button gets the active
                // background and the soft keyboard is hidden. Any other length restores the gray
                // background.
                if (s.length() == 9) {
                    // Backgrounds change only on Lollipop and later, because
                    // Activity.getDrawable(int) exists from API 21.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCEPNext.setBackground(getDrawable(R.drawable.bg_button_selector));
                    }

                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnCEPNext.setBackground(getDrawable(R.drawable.bg_button_selector_gray));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirm button looks active when a number has been typed or when the working
                // address already carries one, as it does after the search path.
                if (s.length() > 0 || (address.getNumero() != null && address.getNumero().length() > 0)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnConfirmAddressRegistration.setBackground(getDrawable(R.drawable.bg_button_selector));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnConfirmAddressRegistration.setBackground(getDrawable(R.drawable.bg_button_selector_gray));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etNumberSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Both search fields must be non-empty. This watcher and the one on the street
                // field mirror each other, so whichever field changes last re-checks the pair.
                if (s.length() > 0 && etAddressSearch.getText().length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnAddressNext.setBackground(getDrawable(R.drawable.bg_button_selector));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnAddressNext.setBackground(getDrawable(R.drawable.bg_button_selector_gray));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etAddressSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0 && etNumberSearch.getText().length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnAddressNext.setBackground(getDrawable(R.drawable.bg_button_selector));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnAddressNext.setBackground(getDrawable(R.drawable.bg_button_selector_gray));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnCEPNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, so the text includes the mask's hyphen.
                final String cepText = cep.getText().toString();

                // Fewer than 9 characters, for example 12345-67, is an incomplete CEP and is
                // rejected before any request.
                if (cepText.length() < 9) {
                    new AlertDialog.Builder(CadastroEnderecoActivity.this)
                            .setTitle(R.string.invalid_cep)
                            .setMessage(R.string.verify_cep)
                            .setNeutralButton("OK", null)
                            .show();
                } else {

                    // The masked CEP, hyphen included, becomes the final path segment of the
                    // lookup request.
                    String url = "http://api.postmon.com.br/v1/cep/" + cepText;

                    final ProgressDialog progressDialog = new ProgressDialog(CadastroEnderecoActivity.this);
                    progressDialog.setIndeterminate(true);
                    // Not cancelable, so the dialog stays up until a callback dismisses it. On
                    // success it is passed on, and confirmAddressOnMap or
                    // confirmAddressOnMapGeneric dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.searching_for_address_might_take_a_while));

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    INetworkResult request = new INetworkResult() {
                        @Override
                        public void notifySuccess(String response) {
                            // The lookup's JSON is mapped straight into Address. A body that maps
                            // to null is treated like a failed request: CEP not found.
                            address = (new Gson()).fromJson(response, Address.class);

                            if (address == null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                new AlertDialog.Builder(CadastroEnderecoActivity.this)
                                        .setTitle(R.string.not_found_cep)
                                        .setMessage(R.string.address_by_cep_not_found)
                                        .setNeutralButton("OK", null)
                                        .show();
                            } else {
                                // Stays empty if the URI cannot be built.
                                String finalUrl = "";

                                try {
                                    // This URI constructor quotes characters that are illegal in
                                    // the query, and toASCIIString also encodes non-ASCII ones.
                                    // The CEP alone is sent as the geocoding address.
                                    finalUrl = new URI("https", "maps.googleapis.com", "/maps/api/geocode/json", "address=" + address.getCep() + "&key=YOUR_GOOGLE_MAPS_API_KEY", null).toASCIIString();
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }

                                // A successful geocode passes the raw body on, so the picker can
                                // be centred on the CEP. A failed request falls back to geocoding
                                // the city and state, which gives a wider box. Each branch
                                // receives the still-visible progress dialog.
                                INetworkResult request = new INetworkResult() {
                                    @Override
                                    public void notifySuccess(String response) {
                                        // CONFIRMA ENDEREÇO MAPA
                                        confirmAddressOnMap(progressDialog, response, 0, 0);
                                    }

                                    @Override
                                    public void notifyError(VolleyError volleyError) {
                                        confirmAddressOnMapGeneric(progressDialog);
                                    }
                                };

                                UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), request, finalUrl, null);
                            }

                        }

                        @Override
                        public void notifyError(VolleyError volleyError) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            new AlertDialog.Builder(CadastroEnderecoActivity.this)
                                    .setTitle(R.string.not_found_cep)
                                    .setMessage(R.string.address_by_cep_not_found)
                                    .setNeutralButton("OK", null)
                                    .show();
                        }
                    };

                    UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), request, url, null);
                }



            }
        });

        // Search path: geocodes the typed street together with the spinner selections, then turns
        // the chosen result into the working address.
        btnAddressNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both the street and the number are required, even though the Paraguay query
                // below leaves out the number.
                if (etAddressSearch.getText().length() == 0 || etNumberSearch.getText().length() == 0) {
                    Toast.makeText(CadastroEnderecoActivity.this, R.string.incomplete_fields_message, Toast.LENGTH_LONG).show();
                } else {
                    // Unlike the CEP dialog, this one keeps the default cancelable setting.
                    final ProgressDialog dialog = new ProgressDialog(CadastroEnderecoActivity.this);
                    dialog.setMessage(getString(R.string.searching_for_address_might_take_a_while));
                    dialog.setIndeterminate(true);

                    if (!dialog.isShowing()) {
                        dialog.show();
                    }

                    final INetworkResult request = new INetworkResult() {
                        @Override
                        public void notifySuccess(String response) {

                            // Dismissed before parsing, so the choice dialog or error toast
                            // appears without it.
                            dialog.dismiss();

                            final JsonObject res = (new JsonParser()).parse(response).getAsJsonObject();

                            // Any status other than OK, such as ZERO_RESULTS, gets the generic
                            // try-later message and leaves `address` unchanged.
                            String status = res.get("status").getAsString();

                            if (!status.equals("OK")) {
                                Toast.makeText(CadastroEnderecoActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_LONG).show();
                            } else {
                                // Replaced by fillAddressFromJsonObject once a result is picked.
                                // If the choice dialog is cancelled, this empty Address remains.
                                address = new Address();


                                // Several matches are shown by their formatted_address. The
                                // options are added in results order, so the tapped index `which`
                                // selects the same entry in the results array.
                                if (res.getAsJsonArray("results").size() > 1) {
                                    // MULTIPLE OPTIONS

                                    final List<String> options = new ArrayList<>();

                                    for (JsonElement result : res.getAsJsonArray("results")) {
                                        options.add(result.getAsJsonObject().get("formatted_address").getAsString());
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(CadastroEnderecoActivity.this);
                                    builder.setTitle(R.string.please_select_one_of_the_addresses_found);
                                    builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            JsonObject result = res.getAsJsonArray("results").get(which).getAsJsonObject();

                                            fillAddressFromJsonObject(result);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                                    AlertDialog dialogAlert = builder.create();

                                    // PAINT THE DIVIDER
                                    dialogAlert.getListView().setDivider(new ColorDrawable(Color.GRAY));
                                    dialogAlert.getListView().setDividerHeight(2);

                                    dialogAlert.show();
                                } else {
                                    // A single match is used directly, with no dialog.
                                    JsonObject result = res.getAsJsonArray("results").get(0).getAsJsonObject();

                                    fillAddressFromJsonObject(result);
                                }
                            }
                        }

                        @Override
                        public void notifyError(VolleyError volleyError) {
                            dialog.dismiss();
                            Toast.makeText(CadastroEnderecoActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_LONG).show();
                        }
                    };

                    // Brazil example: "<street>, <number>, <city> - <state>, <country name>".
                    // Paraguay sends "<street>, <city>, <country name>", and the number is
                    // attached later from etNumberSearch.
                    String query = "";

                    if (selectedCountry.equals(getString(R.string.country_name_brazil))) {
                        query = etAddressSearch.getText().toString() + ", " + etNumberSearch.getText() + ", " + selectedCity + " - " + selectedState + ", " + selectedCountry;
                    } else {
                        query = etAddressSearch.getText().toString() + ", " + selectedCity + ", " + selectedCountry;
                    }

                    String finalUrl = "";

                    // For Pedro Juan Caballero the query has no country component filter. Every
                    // other city is restricted with components=country: BR or PY.
                    if (selectedCountry.equals(getString(R.string.country_name_paraguay))
                            && selectedCity.equals("Pedro Juan Caballero")) {
                        try {
                            finalUrl = new URI("https", "maps.googleapis.com", "/maps/api/geocode/json", "address=" + query + "&key=YOUR_GOOGLE_MAPS_API_KEY", null).toASCIIString();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    } else {

                        try {
                            finalUrl = new URI(
                                    "https",
                                    "maps.googleapis.com",
                                    "/maps/api/geocode/json",
                                    "address=" + query + "&components=country:"
                                            + (selectedCountry.equals(getString(R.string.country_name_brazil)) ? "BR" : "PY")
                                            + "&key=YOUR_GOOGLE_MAPS_API_KEY",
                                    null).toASCIIString();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                    UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), request, finalUrl, null);
                }
            }
        });
        // Fills gaps in the working address from the form, derives full_address when none is
        // present, posts the address, and on success stores it locally as the default.
        btnConfirmAddressRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // `address` is null before any lookup succeeds and after backing out of the
                // confirmation panel.
                if (address == null) {
                    Toast.makeText(CadastroEnderecoActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_LONG).show();
                } else {

                    // Only fields the lookup left null or empty are taken from the form. A number
                    // already on the address is kept even if other text was typed.
                    if ("".equals(address.getNumero()) || address.getNumero() == null) {
                        if (etNumber.getText().length() == 0) {
                            new AlertDialog.Builder(CadastroEnderecoActivity.this)
                                    .setTitle(R.string.not_filled_number)
                                    .setMessage(R.string.fill_the_number_and_try_again)
                                    .setNeutralButton("OK", null)
                                    .show();
                            return;
                        } else {
                            address.setNumero("" + etNumber.getText().toString());
                        }
                    }

                    // The street is demanded only while its input is visible; setUIAddressFields*
                    // shows that input exactly when the lookup gave no street.
                    if ("".equals(address.getLogradouro()) || address.getLogradouro() == null) {
                        if (etStreet != null && etStreet.getVisibility() == View.VISIBLE) {
                            if (etStreet.getText().length() == 0) {
                                new AlertDialog.Builder(CadastroEnderecoActivity.this)
                                        .setTitle(R.string.street_not_filled)
                                        .setMessage(R.string.fill_the_street_and_try_again)
                                        .setNeutralButton("OK", null)
                                        .show();
                                return;
                            } else {
                                address.setLogradouro("" + etStreet.getText());
                            }
                        }
                    }

                    // In Brazil an empty neighborhood stops the save. Elsewhere, empty input is
                    // accepted and stored as an empty string.
                    if ("".equals(address.getBairro()) || address.getBairro() == null) {
                        if (etNeighborhood != null && etNeighborhood.getVisibility() == View.VISIBLE) {
                            if (etNeighborhood.getText().length() == 0 && selectedCountry.equals(getString(R.string.country_name_brazil))) {
                                new AlertDialog.Builder(CadastroEnderecoActivity.this)
                                        .setTitle(R.string.neighborhood_not_filled)
                                        .setMessage(R.string.fill_the_neighborhood_and_try_again)
                                        .setNeutralButton("OK", null)
                                        .show();
                                return;
                            } else {
                                address.setBairro("" + etNeighborhood.getText());
                            }
                        }
                    }


                    // Complement and reference are always overwritten from the form, and become
                    // empty strings when left blank.
                    address.setComplemento("" + etComplement.getText().toString());
                    address.setReferencia("" + etReference.getText().toString());

                    // Every newly saved address is flagged default, and the success handler also
                    // makes it the local default.
                    address.setIsDefault(true);

                    // Brazil example: street Rua A, neighborhood Centro, city X, state SP and CEP
                    // 12345-678 give "Rua A - Centro, X - SP, 12345-678, Brasil". Paraguay with an
                    // empty neighborhood gives "Rua A, X, Paraguai".
                    if (address.getFull_address() == null || address.getFull_address().equals("")) {
                        String fullAddress = null;
                        if (selectedCountry.equals(getString(R.string.country_name_brazil))) {
                            fullAddress = address.getLogradouro() + " - " + address.getBairro(); // ENDERECO
                            fullAddress += ", " + address.getCidade() + " - " + address.getEstado(); // CIDADE, ESTADO
                            fullAddress += ", " + address.getCep() + ", Brasil";
                        } else {
                            fullAddress = address.getLogradouro();
                            fullAddress += ((address.getBairro().length() > 0) ? " - " + address.getBairro() : "");
                            fullAddress += ", " + address.getCidade() + ", Paraguai";
                        }
                        address.setFull_address(fullAddress);
                    }

                    // The user id from the login manager builds the user-specific address route.
                    String userID = Integer.toString(UserLogin.getInstance().getUserID(CadastroEnderecoActivity.this));

                    String url = OnionUtil.BASE_LARAVEL_URL + "user/" + userID + "/address";

                    Map<String, String> params = new HashMap<>();

                    // Null fields are sent as empty strings, so every one of these keys is always
                    // present in the request.
                    params.put("cep", (address.getCep() == null) ? "" : address.getCep());
                    params.put("estado", (address.getEstado() == null) ? "" : address.getEstado());
                    params.put("cidade", (address.getCidade() == null) ? "" : address.getCidade());
                    params.put("bairro", (address.getBairro() == null) ? "" : address.getBairro());
                    params.put("logradouro", (address.getLogradouro() == null) ? "" : address.getLogradouro());
                    params.put("numero", (address.getNumero() == null) ? "" : address.getNumero());
                    params.put("complemento", (address.getComplemento() == null) ? "" : address.getComplemento());
                    params.put("referencia", (address.getReferencia() == null) ? "" : address.getReferencia());
                    params.put("full_address", (address.getFull_address() == null) ? "" : address.getFull_address() );
                    params.put("is_default", String.valueOf(address.isDefault()));

                    // A coordinate of exactly 0.0 counts as unset and is left out of the request.
                    // Real values come from the place picker result.
                    if (address.getLatitude() != 0.0) {
                        params.put("latitude", String.valueOf(address.getLatitude()));
                    }

                    if (address.getLongitude() != 0.0) {
                        params.put("longitude", String.valueOf(address.getLongitude()));
                    }

                    final ProgressDialog dialog = new ProgressDialog(CadastroEnderecoActivity.this);
                    dialog.setIndeterminate(true);

                    if (!dialog.isShowing()) {
                        dialog.show();
                    }

                    INetworkResult request = new INetworkResult() {
                        @Override
                        public void notifySuccess(String response) {
                            dialog.dismiss();

                            Address userAddress = null;
                            try{
                                // A body Gson cannot parse throws; the exception is swallowed
                                // here, leaving userAddress null.
                                userAddress = (new Gson()).fromJson(response, Address.class);
                            } catch(Exception e){

                            }
                            // The address returned by the server is appended to the locally saved
                            // list, stored back, and made the default address. A body that gives no
                            // address is shown as the same problem as a failed request.
                            List<Address> addresses = UserLogin.getInstance().getUserAddress(CadastroEnderecoActivity.this); // RECUPERA ENDERECOS SALVOS

                            if (userAddress == null) {
                                Toast.makeText(CadastroEnderecoActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // A missing or empty stored list is replaced with a new one before the
                            // append.
                            if (addresses == null || addresses.size() == 0) {
                                addresses = new ArrayList<Address>();
                            }

                            addresses.add(userAddress);

                            UserLogin.getInstance().setUserAddresses(addresses, CadastroEnderecoActivity.this);

                            // After the full address is stored, the incomplete-address record kept
                            // by the login manager is cleared.
                            UserLogin.getInstance().removeIncompleteAddress(CadastroEnderecoActivity.this);

                            // The server-assigned id, not any local value, marks the default.
                            UserLogin.getInstance().setDefaultAddress("" + userAddress.getId(), CadastroEnderecoActivity.this);

                            if(busca) {
                                Intent intent = new Intent(CadastroEnderecoActivity.this, FirstActivity.class);

                                startActivity(intent);
                            } else {
                                Intent intent = new Intent();

                                // The caller receives the saved address as Gson JSON under
                                // EXTRA_TEXT, with RESULT_OK.
                                intent.putExtra(Intent.EXTRA_TEXT, (new Gson()).toJson(userAddress));

                                setResult(Activity.RESULT_OK, intent);

                                finish();
                            }
                        }

                        @Override
                        public void notifyError(VolleyError volleyError) {
                            dialog.dismiss();

                            Toast.makeText(CadastroEnderecoActivity.this, R.string.msg_oops_problem_try_later, Toast.LENGTH_LONG).show();
                        }
                    };

                    UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(getApplicationContext(), request, url, params);
                }

            }
        });

        rlIDontKnowMyCEP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves from CEP entry to the street search panel. Recording the method keeps
                // onActivityResult and onBackPressed on the search panel.
                smoothViewSwap(rlCEPRegister, rlAddressRegister);
                currentAddressRegistrationMethod = ADDRESS_REGISTRATION_BY_AUTOCOMPLETE;
            }
        });
        rlRegisterAddressByCEP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns from search to CEP entry and records that method.
                smoothViewSwap(rlAddressRegister, rlCEPRegister);
                currentAddressRegistrationMethod = ADDRESS_REGISTRATION_BY_CEP;
            }
        });

        if (getIntent().hasExtra("CEP")) {
            // A CEP passed by the caller pre-fills the field. setText runs the mask and the length
            // watcher, so a complete CEP also enables the Next styling.
            cep.setText(getIntent().getStringExtra("CEP"));
        }

        if(getIntent().hasExtra("BUSCA")){
            busca = getIntent().getBooleanExtra("BUSCA", false);
        } else {
            busca = false;
        }

        // Picks the starting country from the network operator and falls back to BR.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

        // The operator string is the 3-digit MCC followed by the MNC. It is empty when there is no
        // network, and in that case BR is kept.
        String networkOperator = telephonyManager.getNetworkOperator();

        String country = "BR";

        if (!TextUtils.isEmpty(networkOperator)) {
            // Example: "74401" splits into MCC 744 and MNC 1, and an MCC of 744 selects PY.
            int mcc = Integer.parseInt(networkOperator.substring(0, 3));

            int mnc = Integer.parseInt(networkOperator.substring(3));

            Log.e("MCC", "" + mcc);
            Log.e("MNC", "" + mnc);
            Log.e("NetOp", networkOperator);

            if (mcc == 744) {
                country = "PY";
            }
        }

        if (!country.equals("BR")) {
            // Selecting Paraguay fires the country listener, which swaps to the search panel and
            // the Paraguay city spinner.
            spCountry.setSelection(spinnerAdapterCountry.getPosition(getString(R.string.country_name_paraguay)));
        }
    }

    /**
     * Fades hideView out over 200 ms, then in onAnimationEnd makes showView visible with a 200 ms
     * fade-in and sets hideView to GONE. If hideView is already INVISIBLE, the 0-to-0 animation
     * keeps it unseen but still waits the 200 ms. onBackPressed relies on the GONE state left by
     * this method.
     */
    private void smoothViewSwap(final View hideView, final View showView) {
        AlphaAnimation fadeOut = null;

        if (hideView.getVisibility() == View.INVISIBLE) {
            fadeOut = new AlphaAnimation(0, 0);
        } else {
            fadeOut = new AlphaAnimation(1, 0);
        }

        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(200);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                fadeIn.setDuration(200);

                showView.setVisibility(View.VISIBLE);
                showView.startAnimation(fadeIn);

                hideView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        hideView.startAnimation(fadeOut);
    }

    @Override
    public void onBackPressed() {
        // Both entry panels GONE means the confirmation panel is showing. Back returns to the
        // entry panel for the current method, shows the country spinner again (onActivityResult
        // hid it), and clears `address` so a stale value cannot be posted.
        if (rlAddressRegister.getVisibility() == View.GONE && rlCEPRegister.getVisibility() == View.GONE) {
            spCountry.setVisibility(View.VISIBLE);

            if (currentAddressRegistrationMethod == ADDRESS_REGISTRATION_BY_CEP) {
                smoothViewSwap(rlAddressConfirmation, rlCEPRegister);
            } else {
                smoothViewSwap(rlAddressConfirmation, rlAddressRegister);
            }

            address = null;
        } else {
            // From either entry panel, back leaves the activity as usual.
            super.onBackPressed();
        }
    }

    /**
     * Reads a whole asset into memory with one read sized by available() and decodes it as UTF-8.
     * It returns an empty string when the asset cannot be opened or read.
     */
    private String getFileContent(String filename) {
        String result = "";

        try {
            InputStream is = getApplication().getAssets().open(filename);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            result = new String(buffer, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the state abbreviations in JSON order. The state spinner listener depends on that
     * order to find each state's city list by position.
     */
    private List<String> getStatesFromCountry(CountryJSON countryJSON) {
        List<String> states = new ArrayList<String>();

        for (StateJSON state : countryJSON.getEstados()) {
            states.add(state.getSigla());
        }

        return states;
    }

    /**
     * Maps geocoder address components onto Address fields by type, and returns null when the
     * result lacks the minimum for the selected country. One component can carry several types,
     * and a later match overwrites an earlier one. For example, if locality comes after
     * administrative_area_level_2, the locality name ends up as the city.
     */
    private Address getAddressFromAddressComponents(AddressComponent[] addressComponents) {
        Address address = new Address();

        for (AddressComponent addrComp : addressComponents) {

            for (String type : addrComp.getTypes()) {
                if (type.equals("route")) {
                    address.setLogradouro(addrComp.getLong_name());
                } else if (type.equals("administrative_area_level_2")) {
                    // CIDADE
                    address.setCidade(addrComp.getLong_name());
                } else if (type.equals("locality")) {
                    // CIDADE TAMBEM
                    address.setCidade(addrComp.getLong_name());
                } else if (type.equals("administrative_area_level_1")) {

                    // PARAGUAI: ESTADO FICA EM BRANCO
                    if (selectedCountry.equals(getString(R.string.country_name_paraguay))) {
                        // Paraguay stores a single space as the state instead of the geocoder's
                        // region.
                        address.setEstado(" ");
                    } else {
                        address.setEstado(addrComp.getShort_name());
                    }
                } else if (type.equals("sublocality")) {
                    if (selectedCountry.equals(getString(R.string.country_name_brazil))) {
                        // The neighborhood is taken from sublocality, as its short name, only in
                        // Brazil.
                        address.setBairro(addrComp.getShort_name());
                    }
                } else if (type.equals("postal_code")) {
                    // CEP
                    if (selectedCountry.equals(getString(R.string.country_name_brazil))) {
                        // The full postal code is kept only in Brazil. In Paraguay the CEP stays
                        // null unless a postal_code_prefix sets the single space.
                        address.setCep(addrComp.getLong_name());
                    }
                } else if (type.equals("postal_code_prefix")) {
                    // CEP SPECIAL CASE (NO CODE)
                    address.setCep(" ");
                }
            }

        }

        // PREVENT FOR EMPTY CITY AND ROUTES
        if (selectedCountry.equals(getString(R.string.country_name_brazil))) {
            // Brazil fails only when both the street and the city are missing. Paraguay fails
            // whenever the street is missing.
            if (address.getLogradouro() == null && address.getCidade() == null) {
                return null;
            }
        } else {
            if (address.getLogradouro() == null) {
                return null;
            }
        }

        // When this city is selected, its name replaces whatever city the geocoder returned.
        if (selectedCity.equals("Pedro Juan Caballero")) {
            address.setCidade("Pedro Juan Caballero");
        }

        return address;
    }

    /**
     * Parses one geocoding result into the working address and, if it passes the country rules,
     * opens the map confirmation centred on the result's coordinates. Passing a null dialog and
     * null response makes confirmAddressOnMap use the given coordinates.
     */
    private void fillAddressFromJsonObject(JsonObject result) {
        // Both parts come from the same result object, so the coordinates match the parsed
        // components.
        AddressComponent[] addressComponents = (new Gson()).fromJson(result.getAsJsonArray("address_components"), AddressComponent[].class);
        Geometry geometry = (new Gson()).fromJson(result.getAsJsonObject("geometry"), Geometry.class);
        address = getAddressFromAddressComponents(addressComponents);

        // `address` is null here when getAddressFromAddressComponents found too little. The toast
        // is then the only feedback.
        if(address == null) {
            // NAO ACHOU ENDERECO
            Toast.makeText(CadastroEnderecoActivity.this, R.string.no_address_found_msg, Toast.LENGTH_LONG).show();
        } else {
            if (selectedCountry.equals(getString(R.string.country_name_brazil))) {
                // Brazil needs a full CEP. Null, the single-space placeholder, or a 5-character
                // value such as 12345 stops the flow with a message.
                if (address.getCep() == null || address.getCep().equals(" ") || address.getCep().length() == 5) {
                    Toast.makeText(CadastroEnderecoActivity.this, R.string.address_not_available_chat_with_us, Toast.LENGTH_LONG).show();
                } else {
                    // The number typed in the search panel is attached because geocoder components
                    // give none.
                    address.setNumero(etNumberSearch.getText().toString());

                    confirmAddressOnMap(null, null, geometry.getLocation().getLat(), geometry.getLocation().getLng());
                }
            } else {
                address.setNumero(etNumberSearch.getText().toString());

                confirmAddressOnMap(null, null, geometry.getLocation().getLat(), geometry.getLocation().getLng());
            }
        }
    }

    /**
     * Prepares the confirmation panel after the CEP path, where the lookup supplies city, CEP and
     * possibly street and neighborhood but never a number. Here the number input is always shown.
     * The route, taken from the picker's address, pre-fills the street only when the lookup had
     * none.
     */
    private void setUIAddressFieldsFromCEP(String route) {
        llCityCEPConfirmation.setVisibility(View.VISIBLE);
        tvCityConfirmation.setText(address.getCidade());

        llNumberConfirmation.setVisibility(View.GONE);
        tiNumber.setVisibility(View.VISIBLE);

        if (address.getCep() != null && address.getCep().length() > 0) {
            llCEPConfirmation.setVisibility(View.VISIBLE);
            tvCEPConfirmation.setText(address.getCep());
        } else {
            llCEPConfirmation.setVisibility(View.GONE);
        }

        if (address.getLogradouro() != null && address.getLogradouro().length() > 0) {
            llAddressConfirmation.setVisibility(View.VISIBLE);
            tvAddressConfirmation.setVisibility(View.VISIBLE);
            tvAddressConfirmation.setText(address.getLogradouro());

            tiStreet.setVisibility(View.GONE);
            etStreet.setVisibility(View.GONE);
        } else {
            llAddressConfirmation.setVisibility(View.GONE);
            tvAddressConfirmation.setVisibility(View.GONE);

            tiStreet.setVisibility(View.VISIBLE);
            etStreet.setVisibility(View.VISIBLE);

            // route is null when the picker address had no comma; the street field is then left as
            // it was.
            if (route != null) {
                etStreet.setText(route);
                etNumber.requestFocus();
            }
        }

        if (address.getBairro() != null && address.getBairro().length() > 0) {
            tiNeighborhood.setVisibility(View.GONE);
            etNeighborhood.setVisibility(View.GONE);

            llNeighborhoodConfirmation.setVisibility(View.VISIBLE);
            tvNeighborhoodConfirmation.setVisibility(View.VISIBLE);
            tvNeighborhoodConfirmation.setText(address.getBairro());
        } else {
            tiNeighborhood.setVisibility(View.VISIBLE);
            etNeighborhood.setVisibility(View.VISIBLE);

            llNeighborhoodConfirmation.setVisibility(View.GONE);
            tvNeighborhoodConfirmation.setVisibility(View.GONE);
        }


        // With the neighborhood input hidden, Next from the number field jumps straight to the
        // complement field.
        if (tiNeighborhood.getVisibility() == View.GONE) {
            etNumber.setNextFocusForwardId(R.id.etComplement);
        }
    }

    /**
     * Prepares the confirmation panel after the search path. The number is already known from the
     * search field, so it is shown as text and its input is hidden. The CEP row appears only in
     * Brazil.
     */
    private void setUIAddressFieldsFromSearch() {
        llCityCEPConfirmation.setVisibility(View.VISIBLE);
        tvCityConfirmation.setText(address.getCidade());

        if (selectedCountry.equals(getString(R.string.country_name_brazil))) {
            llCEPConfirmation.setVisibility(View.VISIBLE);
            tvCEPConfirmation.setText(address.getCep());
        } else {
            llCEPConfirmation.setVisibility(View.GONE);
        }

        llNumberConfirmation.setVisibility(View.VISIBLE);
        tvNumberConfirmation.setText(address.getNumero());
        tiNumber.setVisibility(View.GONE);

        if (address.getLogradouro() != null && address.getLogradouro().length() > 0) {
            tiStreet.setVisibility(View.GONE);
            etStreet.setVisibility(View.GONE);

            llAddressConfirmation.setVisibility(View.VISIBLE);
            tvAddressConfirmation.setVisibility(View.VISIBLE);
            tvAddressConfirmation.setText(address.getLogradouro());
        } else {
            llAddressConfirmation.setVisibility(View.GONE);
            tvAddressConfirmation.setVisibility(View.GONE);

            tiStreet.setVisibility(View.VISIBLE);
            // No street was parsed, so it must be typed here; the confirm check then demands it.
            etStreet.setVisibility(View.VISIBLE);


        }

        if (address.getBairro() != null && address.getBairro().length() > 0) {
            tiNeighborhood.setVisibility(View.GONE);
            etNeighborhood.setVisibility(View.GONE);

            llNeighborhoodConfirmation.setVisibility(View.VISIBLE);
            tvNeighborhoodConfirmation.setVisibility(View.VISIBLE);
            tvNeighborhoodConfirmation.setText(address.getBairro());
        } else {
            tiNeighborhood.setVisibility(View.VISIBLE);
            etNeighborhood.setVisibility(View.VISIBLE);

            llNeighborhoodConfirmation.setVisibility(View.GONE);
            tvNeighborhoodConfirmation.setVisibility(View.GONE);
        }


    }

    /**
     * Handles only a successful place-picker result; a cancelled picker leaves the panels as they
     * were. `address` is set before every picker launch, either by the CEP lookup or by
     * fillAddressFromJsonObject.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            // ATUALIZA ENDERECO COM BASE NO PLACE ENCONTRADO

            spCountry.setVisibility(View.GONE);

            final Place place = PlacePicker.getPlace(this, data);


            // The picked location overwrites any coordinates, and these are the values later sent
            // as latitude and longitude.
            address.setLatitude(place.getLatLng().latitude);
            address.setLongitude(place.getLatLng().longitude);

            if (place.getAddress().toString().contains(",")) {
                // Example: a picker address of "Rua A, 100 - Centro" gives the route "Rua A". Only
                // the CEP path uses this route; the search path ignores it.
                String route = place.getAddress().toString().split(",")[0];

                if (currentAddressRegistrationMethod == ADDRESS_REGISTRATION_BY_CEP) {
                    setUIAddressFieldsFromCEP(route);
                    smoothViewSwap(rlCEPRegister, rlAddressConfirmation);
                } else {
                    setUIAddressFieldsFromSearch();
                    smoothViewSwap(rlAddressRegister, rlAddressConfirmation);
                }
            } else {
                if (currentAddressRegistrationMethod == ADDRESS_REGISTRATION_BY_CEP) {
                    setUIAddressFieldsFromCEP(null);
                    smoothViewSwap(rlCEPRegister, rlAddressConfirmation);
                } else {
                    setUIAddressFieldsFromSearch();
                    smoothViewSwap(rlAddressRegister, rlAddressConfirmation);
                }
            }

            // Recorded only after a location has been picked and the confirmation panel prepared.
            FlurryUtils.newAddressCompleteInfo();
        }
    }

    /**
     * Dismisses any progress dialog, then asks the user to confirm on a map. Pressing OK opens the
     * place picker limited to a box of 0.005 degrees on each side of a centre. With a response,
     * the centre is the first geocoding result, or the generic fallback if the status is not OK.
     * Without one, the passed latitude and longitude are used.
     */
    private void confirmAddressOnMap(final ProgressDialog progressDialog, final String response, final double latitude, final double longitude) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(CadastroEnderecoActivity.this)
                .setTitle(R.string.confirm_address_on_map)
                .setMessage(R.string.show_us_where_it_is)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                        if (response != null) {
                            JsonObject res = (new JsonParser()).parse(response).getAsJsonObject();

                            String status = res.get("status").getAsString();

                            if (status.equals("OK")) {
                                JsonObject result = res.getAsJsonArray("results").get(0).getAsJsonObject();
                                Geometry geometry = (new Gson()).fromJson(result.getAsJsonObject("geometry"), Geometry.class);

                                // Example: a centre of latitude -23.5 gives a box from -23.505 to
                                // -23.495, and longitude is handled the same way.
                                LatLng southwest = new LatLng(geometry.getLocation().getLat() - 0.005, geometry.getLocation().getLng() - 0.005);
                                LatLng northeast = new LatLng(geometry.getLocation().getLat() + 0.005, geometry.getLocation().getLng() + 0.005);

                                LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                                builder.setLatLngBounds(bounds);

                                try {
                                    // If Play services cannot start the picker, the exception is
                                    // only printed and the dialog has already closed.
                                    CadastroEnderecoActivity.this.startActivityForResult(builder.build(CadastroEnderecoActivity.this), PLACE_PICKER_REQUEST);
                                } catch (GooglePlayServicesRepairableException e) {
                                    e.printStackTrace();
                                } catch (GooglePlayServicesNotAvailableException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Receives the dialog dismissed at the top, and the generic method
                                // shows it again while its own request runs.
                                confirmAddressOnMapGeneric(progressDialog);
                            }
                        } else {
                            // The coordinates branch, reached from fillAddressFromJsonObject with
                            // the selected result's location.
                            LatLng southwest = new LatLng(latitude - 0.005, longitude - 0.005);
                            LatLng northeast = new LatLng(latitude + 0.005, longitude + 0.005);

                            LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                            builder.setLatLngBounds(bounds);

                            try {
                                CadastroEnderecoActivity.this.startActivityForResult(builder.build(CadastroEnderecoActivity.this), PLACE_PICKER_REQUEST);
                            } catch (GooglePlayServicesRepairableException e) {
                                e.printStackTrace();
                            } catch (GooglePlayServicesNotAvailableException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        builder.show();
    }

    /**
     * Fallback centring: geocodes "<city>, <state>" from the working address and opens the picker
     * in a box of 0.05 degrees on each side, ten times the width used in confirmAddressOnMap. If
     * that request fails or returns a non-OK status, the picker opens in the fixed box given by
     * the two literal corners.
     */
    public void confirmAddressOnMapGeneric(final ProgressDialog progressDialog) {
        // The dialog is shown again only if one was given and is currently hidden, which covers
        // the case where confirmAddressOnMap already dismissed it.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }

        String finalUrl = "";

        try {
            // For Paraguay the state is the single space set during parsing, so the query is
            // essentially the city alone.
            finalUrl = new URI("https", "maps.googleapis.com", "/maps/api/geocode/json", "address=" + address.getCidade() + ", " + address.getEstado() + "&key=YOUR_GOOGLE_MAPS_API_KEY", null).toASCIIString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        INetworkResult request = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The first result's geometry sets the centre; a non-OK status falls through to
                // the fixed box.
                JsonObject res = (new JsonParser()).parse(response).getAsJsonObject();

                String status = res.get("status").getAsString();

                if (status.equals("OK")) {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                    JsonObject result = res.getAsJsonArray("results").get(0).getAsJsonObject();
                    Geometry geometry = (new Gson()).fromJson(result.getAsJsonObject("geometry"), Geometry.class);

                    LatLng southwest = new LatLng(geometry.getLocation().getLat() - 0.05, geometry.getLocation().getLng() - 0.05);
                    LatLng northeast = new LatLng(geometry.getLocation().getLat() + 0.05, geometry.getLocation().getLng() + 0.05);

                    LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                    builder.setLatLngBounds(bounds);

                    try {
                        CadastroEnderecoActivity.this.startActivityForResult(builder.build(CadastroEnderecoActivity.this), PLACE_PICKER_REQUEST);
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                } else {
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                    // Same fixed corners as in notifyError, so a bad status and a failed request
                    // open the same map area.
                    LatLng southwest = new LatLng(-35.321457, -81.221470);
                    LatLng northeast = new LatLng(15.762634, -26.058072);

                    LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                    builder.setLatLngBounds(bounds);

                    try {
                        CadastroEnderecoActivity.this.startActivityForResult(builder.build(CadastroEnderecoActivity.this), PLACE_PICKER_REQUEST);
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void notifyError(VolleyError volleyError) {
                // A failed request still opens the picker, so the user can always place the
                // address by hand.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

                LatLng southwest = new LatLng(-35.321457, -81.221470);
                LatLng northeast = new LatLng(15.762634, -26.058072);

                LatLngBounds bounds = new LatLngBounds(southwest, northeast);

                builder.setLatLngBounds(bounds);

                try {
                    CadastroEnderecoActivity.this.startActivityForResult(builder.build(CadastroEnderecoActivity.this), PLACE_PICKER_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        };

        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getApplicationContext(), request, finalUrl, null);
    }

}
