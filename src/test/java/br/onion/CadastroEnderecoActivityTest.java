/*
 * Drives the address registration screen under Robolectric: reached after a first login, from the
 * address list and with a Paraguayan carrier, then its CEP, search and save failures, plus its
 * private mapping of geocoding components. Each test types into views, taps buttons and answers
 * the map dialog and place picker through pickPlace. It then reads the JSON array prepared before
 * each test or the result the screen returned. The helpers below poll with waitFor because the
 * screen's lookups and saves finish asynchronously, so an assertion made right after a tap could
 * run too early.
 */
package br.onion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.GeocodeAddressResponse.AddressComponent;

@RunWith(RobolectricTestRunner.class)
public class CadastroEnderecoActivityTest extends AppTestSupport {

    /**
     * Application context used to read string resources and to fetch the cached default address.
     */
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Address list of user 7 prepared before each test; tests read the saved address at index 0
     * and check its size to show nothing was saved.
     */
    JsonArray stored;

    /**
     * Runs before every test, so each one starts with user 7 and an empty address list.
     */
    @Before
    public void signIn() {
        stored = userWithoutAddresses(7);
    }

    /**
     * A first login with no address must open the registration screen with the BUSCA extra set,
     * and a CEP registration then lands on FirstActivity and becomes the cached default.
     */
    @Test
    public void registersByCepAfterFirstLoginAndGoesHome() throws Exception {
        // Logs user 7 in from a throwaway activity; the next started intent is expected to be the
        // registration screen.
        UserLogin.login(Robolectric.buildActivity(Activity.class).setup().get(), true, 7);
        Intent started = waitForStarted();
        assertTrue(started.getBooleanExtra("BUSCA", false));
        CadastroEnderecoActivity screen = launch(started);

        type(screen, R.id.etCEP, "01310100");
        // The CEP field masks what is typed: eight digits come back with a hyphen after the fifth,
        // 01310100 shown as 01310-100.
        assertEquals("01310-100", ((EditText) screen.findViewById(R.id.etCEP)).getText().toString());
        screen.findViewById(R.id.btnCEPNext).performClick();
        pickPlace(screen, "Avenida Paulista, 1000 - Bela Vista", -23.5613, -46.6565);
        type(screen, R.id.etNumber, "1000");
        type(screen, R.id.etComplement, "Apto 52");
        screen.findViewById(R.id.btnConfirmAddressRegistration).performClick();

        // Confirming a registration made after a first login opens FirstActivity rather than
        // returning a result.
        assertEquals(FirstActivity.class.getName(), waitForStarted().getComponent().getClassName());
        JsonObject saved = stored.get(0).getAsJsonObject();
        // The saved full_address keeps the CEP as plain digits, 01310100, although the field
        // showed 01310-100, and leaves out the street number, which is kept in numero instead.
        assertEquals("Avenida Paulista - Bela Vista, São Paulo - SP, 01310100, Brasil", saved.get("full_address").getAsString());
        assertEquals("Apto 52", saved.get("complemento").getAsString());
        assertEquals(-23.5613, saved.get("latitude").getAsDouble(), 1e-6);
        assertTrue(saved.get("is_default").getAsBoolean());
        // The cached default address must be the record just saved, matched by id.
        Address cached = UserLogin.getInstance().getDefaultUserAddress(app);
        assertEquals(saved.get("id").getAsString(), cached.getId());
        assertEquals("1000", cached.getNumero());
    }

    /** From the list for an order: add, search the street in Brazil, and the only address goes back to the order. */
    @Test
    public void registersBySearchFromTheListAndReturnsIt() throws Exception {
        // In retornar_endereco mode the list hands the chosen address back to its caller, as the
        // end of this test checks.
        MyAddressesActivity list = Robolectric.buildActivity(MyAddressesActivity.class,
                new Intent(app, MyAddressesActivity.class).putExtra("mode", "retornar_endereco")).setup().get();
        // The empty-list view only appears once the list request completes, so the test waits for
        // it before adding.
        waitFor(() -> list.findViewById(R.id.sem_enderecos).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.btnAddAddress).performClick();
        // Kept so that the form's result can later be delivered to the list under this same
        // request.
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        CadastroEnderecoActivity screen = launch(waitForStarted());

        // Switches the form from CEP entry to the state, city and street search.
        screen.findViewById(R.id.rlIDontKnowMyCEP).performClick();
        select(screen, R.id.spStateBR, "SP");
        select(screen, R.id.spCityBR, "São Paulo");
        type(screen, R.id.etAddressSearch, "Rua Augusta");
        type(screen, R.id.etNumberSearch, "500");
        screen.findViewById(R.id.btnAddressNext).performClick();
        pickPlace(screen, "Rua Augusta, 500", -23.5534, -46.6561);
        // The neighbourhood comes from geocoding, since the picked address line carries none.
        assertEquals("Consolação", ((android.widget.TextView) screen.findViewById(R.id.tvNeighborhoodConfirmation)).getText().toString());
        screen.findViewById(R.id.btnConfirmAddressRegistration).performClick();

        waitFor(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        // The form returns the saved address as JSON in EXTRA_TEXT.
        Address saved = new Gson().fromJson(result.getStringExtra(Intent.EXTRA_TEXT), Address.class);
        // On this path the CEP keeps its hyphen, as a geocoded postal code long name does, while
        // the CEP-first path stores digits only.
        assertEquals("Rua Augusta - Consolação, São Paulo - SP, 01305-000, Brasil", saved.getFull_address());
        assertEquals("500", saved.getNumero());
        // Hands the form's result to the list as the framework would; the list must then finish
        // with RESULT_OK and the same address id.
        shadowOf(list).receiveResult(add.intent, shadowOf(screen).getResultCode(), result);
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(saved.getId(), new Gson().fromJson(shadowOf(list).getResultIntent().getStringExtra(Intent.EXTRA_TEXT), Address.class).getId());
    }

    /** A Paraguayan SIM picks Paraguay; a search with several results lets the user choose; the neighbourhood may stay empty. */
    @Test
    public void registersInParaguayChoosingAmongResults() throws Exception {
        // Set before the screen is built, so the value is in place when the screen chooses its
        // country.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("74401");
        CadastroEnderecoActivity screen = Robolectric.buildActivity(CadastroEnderecoActivity.class).setup().get();
        // With Paraguay chosen the search form opens directly and the CEP shortcut is hidden.
        waitFor(() -> screen.findViewById(R.id.rlAddressRegister).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.rlIDontKnowMyCEP).getVisibility());
        select(screen, R.id.spCityPY, "Asunción");
        type(screen, R.id.etAddressSearch, "Mariscal");
        type(screen, R.id.etNumberSearch, "123");
        screen.findViewById(R.id.btnAddressNext).performClick();

        // Two geocoding matches produce a list dialog instead of going straight to the map; item 1
        // is chosen.
        AlertDialog choices = shownDialog();
        assertEquals(2, choices.getListView().getAdapter().getCount());
        assertEquals("Calle Mariscal Estigarribia, Asunción, Paraguay", choices.getListView().getAdapter().getItem(1).toString());
        shadowOf(choices).clickOnItem(1);
        pickPlace(screen, "Calle Mariscal Estigarribia", -25.2830, -57.6350);
        // The neighbourhood field is shown for typing but left empty, and the save still goes
        // through.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.etNeighborhood).getVisibility());
        screen.findViewById(R.id.btnConfirmAddressRegistration).performClick();

        waitFor(screen::isFinishing);
        JsonObject saved = stored.get(0).getAsJsonObject();
        // Paraguay saves estado as a single space and an empty CEP, full_address names the country
        // in Portuguese, and the number typed in the search form is kept.
        assertEquals("Calle Mariscal Estigarribia, Asunción, Paraguai", saved.get("full_address").getAsString());
        assertEquals(" ", saved.get("estado").getAsString());
        assertEquals("", saved.get("cep").getAsString());
        assertEquals("123", saved.get("numero").getAsString());
    }

    /**
     * Walks the CEP checks in order: too short, unknown, then a town-wide CEP whose confirmation
     * demands number, street and neighbourhood one at a time.
     */
    @Test
    public void cepChecksShowTheirDialogs() throws Exception {
        CadastroEnderecoActivity screen = Robolectric.buildActivity(CadastroEnderecoActivity.class).setup().get();
        // Four digits fail the format check before any lookup is made.
        type(screen, R.id.etCEP, "0131");
        screen.findViewById(R.id.btnCEPNext).performClick();
        assertTitle(R.string.invalid_cep);
        type(screen, R.id.etCEP, "99999-999");
        screen.findViewById(R.id.btnCEPNext).performClick();
        assertTitle(R.string.not_found_cep);

        // A CEP for a whole town: street and neighbourhood are typed in.
        type(screen, R.id.etCEP, "79800-000");
        screen.findViewById(R.id.btnCEPNext).performClick();
        pickPlace(screen, "Dourados", -22.2231, -54.8120);
        View confirm = screen.findViewById(R.id.btnConfirmAddressRegistration);
        // Each confirm stops at the first empty field, in the order number, street, neighbourhood;
        // assertTitle dismisses each dialog before the next tap.
        confirm.performClick();
        assertTitle(R.string.not_filled_number);
        type(screen, R.id.etNumber, "45");
        confirm.performClick();
        assertTitle(R.string.street_not_filled);
        type(screen, R.id.etStreet, "Rua Hayel Bon Faker");
        confirm.performClick();
        assertTitle(R.string.neighborhood_not_filled);
        type(screen, R.id.etNeighborhood, "Centro");
        confirm.performClick();

        waitFor(screen::isFinishing);
        // The typed hyphen is dropped in the saved CEP: 79800-000 is stored as 79800000.
        assertEquals("Rua Hayel Bon Faker - Centro, Dourados - MS, 79800000, Brasil", stored.get(0).getAsJsonObject().get("full_address").getAsString());
    }

    /** The server answers the save without an address: the form says so and stays open. */
    @Test
    public void saveAnsweredWithoutAnAddressStaysOnTheForm() throws Exception {
        CadastroEnderecoActivity screen = Robolectric.buildActivity(CadastroEnderecoActivity.class).setup().get();
        type(screen, R.id.etCEP, "01310100");
        screen.findViewById(R.id.btnCEPNext).performClick();
        pickPlace(screen, "Avenida Paulista, 1000 - Bela Vista", -23.5613, -46.6565);
        type(screen, R.id.etNumber, "1000");
        // Set just before confirming, so the CEP lookup and the place pick above were answered
        // normally and only the save gets this answer.
        answerAll(200, "");
        screen.findViewById(R.id.btnConfirmAddressRegistration).performClick();
        waitForToast(R.string.msg_oops_problem_try_later);
        assertFalse(screen.isFinishing());
    }

    /**
     * Search errors come as toasts: a missing number, a found street reported as not available,
     * and a street that can't be found, with nothing saved.
     */
    @Test
    public void searchChecksShowTheirMessages() throws Exception {
        CadastroEnderecoActivity screen = Robolectric.buildActivity(CadastroEnderecoActivity.class).setup().get();
        screen.findViewById(R.id.rlIDontKnowMyCEP).performClick();
        select(screen, R.id.spStateBR, "MS");
        select(screen, R.id.spCityBR, "Ponta Porã");
        type(screen, R.id.etAddressSearch, "Rua Guia Lopes");
        screen.findViewById(R.id.btnAddressNext).performClick();
        // The empty number is caught on the screen itself, so the toast is already there without
        // waiting.
        assertEquals(app.getString(R.string.incomplete_fields_message), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.etNumberSearch, "10");
        screen.findViewById(R.id.btnAddressNext).performClick();
        // This toast and the next follow requests, so they are awaited.
        waitForToast(R.string.address_not_available_chat_with_us);
        type(screen, R.id.etAddressSearch, "Rua Inexistente");
        screen.findViewById(R.id.btnAddressNext).performClick();
        waitForToast(R.string.msg_oops_problem_try_later);
        assertEquals(0, stored.size());
    }

    /** address_components to Address: Brazil keeps the state's short name, the neighbourhood and the CEP; Paraguay neither. */
    @Test
    public void mapsGeocodingComponentsPerCountry() throws Exception {
        // Only needed as the receiver of the private method and for the selectedCountry and
        // selectedCity fields set below.
        CadastroEnderecoActivity screen = Robolectric.buildActivity(CadastroEnderecoActivity.class).setup().get();
        // The mapping is private, so it is reached by reflection.
        Method map = CadastroEnderecoActivity.class.getDeclaredMethod("getAddressFromAddressComponents", AddressComponent[].class);
        map.setAccessible(true);
        String all = "[{long_name:'Rua A',short_name:'R. A',types:['route']},{long_name:'Bairro B',short_name:'B',types:['sublocality','political']},"
                + "{long_name:'Município',short_name:'M',types:['administrative_area_level_2']},{long_name:'Cidade',short_name:'C',types:['locality']},"
                + "{long_name:'Estado',short_name:'ES',types:['administrative_area_level_1']},{long_name:'12345-678',short_name:'12345',types:['postal_code']}]";
        String townOnly = "[{long_name:'Cidade',short_name:'C',types:['locality']},{long_name:'123',short_name:'123',types:['postal_code_prefix']}]";

        screen.selectedCountry = app.getString(R.string.country_name_brazil);
        screen.selectedCity = "Cidade";
        // The array is cast to Object so invoke takes it as its single argument instead of
        // spreading it as varargs.
        Address br = (Address) map.invoke(screen, (Object) components(all));
        // Brazil takes the route long name, the sublocality short name as neighbourhood, the state
        // short name and the postal code long name.
        assertArrayEquals(new String[]{"Rua A", "B", "Cidade", "ES", "12345-678"},
                new String[]{br.getLogradouro(), br.getBairro(), br.getCidade(), br.getEstado(), br.getCep()});
        // With only a postal_code_prefix the CEP becomes a single space rather than the prefix.
        assertEquals(" ", ((Address) map.invoke(screen, (Object) components(townOnly))).getCep());
        // A list holding only a country yields no address at all.
        assertNull(map.invoke(screen, (Object) components("[{long_name:'X',short_name:'X',types:['country']}]")));

        screen.selectedCountry = app.getString(R.string.country_name_paraguay);
        // Paraguay drops the neighbourhood and CEP and sets estado to a single space.
        Address py = (Address) map.invoke(screen, (Object) components(all));
        assertArrayEquals(new String[]{"Rua A", null, "Cidade", " ", null},
                new String[]{py.getLogradouro(), py.getBairro(), py.getCidade(), py.getEstado(), py.getCep()});
        // A town-only result, accepted for Brazil above, is refused for Paraguay.
        assertNull(map.invoke(screen, (Object) components(townOnly)));
        screen.selectedCity = "Pedro Juan Caballero";
        // For Paraguay the city is the selected one, not the locality component.
        assertEquals("Pedro Juan Caballero", ((Address) map.invoke(screen, (Object) components(all))).getCidade());
    }

    /**
     * Parses leniently, so the single quotes and unquoted names used above are accepted.
     */
    static AddressComponent[] components(String json) {
        return new Gson().fromJson(json, AddressComponent[].class);
    }

    /**
     * Picks an item by its text once the spinner is filled and visible; each matching index is
     * selected in turn, so the last match wins, and an item that is absent never satisfies the
     * final wait.
     */
    static void select(Activity screen, int id, String item) throws Exception {
        Spinner spinner = (Spinner) screen.findViewById(id);
        waitFor(() -> spinner.getAdapter() != null && spinner.getVisibility() == View.VISIBLE);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
        waitFor(() -> item.equals(spinner.getSelectedItem()));
        idle();
    }

    /**
     * Checks the shown dialog's title and dismisses it, so the next check finds a new dialog.
     */
    void assertTitle(int title) throws Exception {
        AlertDialog shown = shownDialog();
        assertEquals(app.getString(title), shadowOf(shown).getTitle().toString());
        shown.dismiss();
    }

    /**
     * Polls because the toast follows an asynchronous request.
     */
    void waitForToast(int text) throws Exception {
        waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Confirms the map dialog and answers the place picker with a place at the centre of its bounds. */
    static void pickPlace(Activity screen, String addressLine, double lat, double lng) throws Exception {
        // The neutral button of the map dialog launches the place picker.
        shownDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // Drains earlier for-result starts: when the head is not the picker,
        // getNextStartedActivityForResult in the condition pops it and the check repeats until the
        // picker is at the head.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null
                && (PlacePicker.ACTION_PICK_PLACE.equals(shadow.peekNextStartedActivityForResult().intent.getAction())
                || shadow.getNextStartedActivityForResult() == null));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The picker start must also be the next plain started activity, which this call consumes
        // from that queue.
        assertSame(picker.intent, waitForStarted());
        // The bounds hold two lat, lng corners; their midpoint must be the given point, e.g. the
        // two latitudes averaging to -23.5613.
        double[] bounds = picker.intent.getDoubleArrayExtra(PlacePicker.EXTRA_BOUNDS);
        assertEquals(lat, (bounds[0] + bounds[2]) / 2, 1e-6);
        assertEquals(lng, (bounds[1] + bounds[3]) / 2, 1e-6);
        // The picker result copies the request intent and adds the address line; the confirmation
        // view shows once the screen has handled it.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent(picker.intent).putExtra(PlacePicker.EXTRA_ADDRESS, addressLine));
        waitFor(() -> screen.findViewById(R.id.rlAddressConfirmation).getVisibility() == View.VISIBLE);
    }
}
