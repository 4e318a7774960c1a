/*
 * Drives the my-addresses screen under Robolectric with a seeded address list, checking both the
 * rendered rows and the stored JSON that the screen's actions change. Each test appends raw
 * address JSON to the array returned by the shared sign-in step. It then opens the screen, either
 * directly or through the navigation menu, and waits until the list has filled. After that it
 * clicks rows, menu items and buttons, and reads back toasts, the stored array and UserLogin. The
 * last test calls UserLogin on its own to pin the single-default rule that the screen relies on.
 */
package br.onion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import br.onion.manager.UserLogin;
import br.onion.model.Address;

@RunWith(RobolectricTestRunner.class)
public class MyAddressesActivityTest extends AppTestSupport {

    /**
     * Fixtures in Gson's lenient single-quoted form: a default address with a full address line, a
     * non-default one with complement and reference, and one holding only CEP, city and state.
     */
    static final String PAULISTA = "{'id':11,'logradouro':'Avenida Paulista','numero':'1000','cep':'01310-100','cidade':'São Paulo','estado':'SP',"
            + "'full_address':'Avenida Paulista - Bela Vista, São Paulo - SP, 01310-100, Brasil','is_default':true}";
    static final String AUGUSTA = "{'id':12,'logradouro':'Rua Augusta','numero':'500','complemento':'Casa','referencia':'Fundos',"
            + "'cep':'01305-000','cidade':'São Paulo','estado':'SP','is_default':false}";
    static final String DOURADOS = "{'id':13,'cep':'79800000','cidade':'Dourados','estado':'MS','is_default':false}";

    Context app = RuntimeEnvironment.getApplication();
    /**
     * Address array for user 7 from the support class; tests append fixtures to it and read it
     * back to see what setting a default or removing did.
     */
    JsonArray stored;

    @Before
    public void signIn() {
        // Runs before each test, so every test starts with an empty address list for the same
        // user.
        stored = userWithoutAddresses(7);
    }

    @Test
    public void listsMarksIncompleteMakesDefaultAndRemoves() throws Exception {
        seed(PAULISTA, AUGUSTA, DOURADOS);
        // Reaches the screen the way a user does: the menu entry is found by its localized label
        // among the navigation items and clicked, so the Intent it starts is what waitForStarted
        // hands to launch.
        SuggestActivity menu = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        ListView items = (ListView) menu.findViewById(R.id.navList);
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(R.string.navigation_my_addresses).equals(items.getItemAtPosition(i))) {
                shadowOf(items).performItemClick(i);
            }
        }
        MyAddressesActivity screen = launch(waitForStarted());
        ListView list = rows(screen, 3);

        // Row 0 is the default address, shown with a highlight background and its full address
        // line visible.
        assertEquals(Color.parseColor("#CCDE6E"), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.fullAddress).getVisibility());
        // Complement and reference are joined with " - ", and city and state are joined the same
        // way.
        assertEquals("Casa - Fundos", text(list.getChildAt(1), R.id.complemento));
        assertEquals("São Paulo - SP", text(list.getChildAt(1), R.id.cidade));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.txtMsgEnderecoIncompleto).getVisibility());
        // Only the third row, which has no street or number, shows the incomplete-address notice.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.txtMsgEnderecoIncompleto).getVisibility());

        // In the default mode, tapping a complete row makes it the default instead of closing the
        // screen: the flag moves from id 11 to id 12 in both the stored array and UserLogin.
        list.getChildAt(1).performClick();
        waitFor(() -> app.getString(R.string.msg_successful_address_selected).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(stored.get(0).getAsJsonObject().get("is_default").getAsBoolean());
        assertTrue(stored.get(1).getAsJsonObject().get("is_default").getAsBoolean());
        assertEquals("12", UserLogin.getInstance().getDefaultUserAddress(app).getId());
        assertFalse(screen.isFinishing());

        // In remove mode the remove button shows, and row clicks toggle selection instead of
        // setting a default.
        shadowOf(screen).clickMenuItem(R.id.menu_remove);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRemoveAddress).getVisibility());
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        screen.findViewById(R.id.btnRemoveAddress).performClick();
        // Pressing remove leaves remove mode at once and brings the add button back before the
        // removal's toast appears.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAddAddress).getVisibility());
        waitFor(() -> app.getString(R.string.address_removed_with_success).equals(ShadowToast.getTextOfLatestToast()));
        // Ids 11 and 13 were removed, so only Rua Augusta is left in the list, the stored array
        // and UserLogin.
        list = rows(screen, 1);
        assertEquals("Rua Augusta, 500", text(list.getChildAt(0), R.id.logradouro));
        assertEquals(1, stored.size());
        assertEquals(1, UserLogin.getInstance().getUserAddress(app).size());
    }

    @Test
    public void removalKeepsEachAddressTappedInARecycledRow() throws Exception {
        seed(PAULISTA, AUGUSTA, DOURADOS);
        MyAddressesActivity screen = Robolectric.buildActivity(MyAddressesActivity.class).setup().get();
        ListView list = rows(screen, 3);
        shadowOf(screen).clickMenuItem(R.id.menu_remove);
        // Selection must follow the address, not the row view. The same View is clicked while
        // bound to position 0 and again after the adapter rebinds it to position 2. Both ids 11
        // and 13 must then be removed, leaving only 12.
        View row = list.getChildAt(0);
        row.performClick();
        list.getAdapter().getView(2, row, list); // scrolled: the same row view now shows the third address
        row.performClick();
        screen.findViewById(R.id.btnRemoveAddress).performClick();
        waitFor(() -> app.getString(R.string.address_removed_with_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, stored.size());
        assertEquals("12", stored.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void returnsTheChosenAddressForAnOrderOrOpensAnIncompleteOne() throws Exception {
        seed(AUGUSTA, DOURADOS);
        // The "retornar_endereco" mode turns the screen into a picker: a complete address is
        // returned to the caller, and an incomplete one opens the register screen.
        MyAddressesActivity screen = Robolectric.buildActivity(MyAddressesActivity.class,
                new Intent(app, MyAddressesActivity.class).putExtra("mode", "retornar_endereco")).setup().get();
        ListView list = rows(screen, 2);

        list.getChildAt(1).performClick();
        Intent register = waitForStarted();
        assertEquals(CadastroEnderecoActivity.class.getName(), register.getComponent().getClassName());
        // The CEP stored as "79800000" is shown hyphenated in the register form, and the picker
        // stays open.
        assertEquals("79800-000", ((EditText) launch(register).findViewById(R.id.etCEP)).getText().toString());
        assertFalse(screen.isFinishing());

        list.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chosen address comes back as Gson JSON under EXTRA_TEXT, and picking it also marks
        // it as the default.
        Address chosen = new Gson().fromJson(shadowOf(screen).getResultIntent().getStringExtra(Intent.EXTRA_TEXT), Address.class);
        assertEquals("12", chosen.getId());
        assertTrue(chosen.isDefault());
    }

    @Test
    public void userLoginKeepsOneDefaultAddress() throws Exception {
        UserLogin login = UserLogin.getInstance();
        Gson gson = new Gson();
        Address paulista = gson.fromJson(PAULISTA, Address.class), augusta = gson.fromJson(AUGUSTA, Address.class),
                dourados = gson.fromJson(DOURADOS, Address.class);
        // With PAULISTA's flag cleared, Augusta is the only default in the list, so it is what
        // getDefaultUserAddress returns.
        paulista.setIsDefault(false);
        login.setUserAddresses(new ArrayList<>(Arrays.asList(paulista, augusta)), app);
        assertEquals("12", login.getDefaultUserAddress(app).getId());

        // setDefaultAddress sets the flag on the given id and clears it on every other listed
        // address.
        login.setDefaultAddress("11", app);
        assertTrue(login.getUserAddress(app).get(0).isDefault());
        assertFalse(login.getUserAddress(app).get(1).isDefault());
        assertEquals("11", login.getDefaultUserAddress(app).getId());

        // After an incomplete address is set, getDefaultUserAddress returns it, until a later
        // setDefaultAddress by id switches back to a listed address.
        login.setIncompleteAddress(dourados, app);
        assertEquals("13", login.getDefaultUserAddress(app).getId());
        login.setDefaultAddress("12", app);
        assertEquals("12", login.getDefaultUserAddress(app).getId());
        assertFalse(login.getUserAddress(app).get(0).isDefault());

        // Once the user is signed out, no default address is returned.
        login.setLogged(app, false);
        assertNull(login.getDefaultUserAddress(app));
    }

    /**
     * Appends each fixture in argument order, so list positions match the order of the arguments.
     */
    void seed(String... addresses) {
        for (String address : addresses) {
            stored.add(new JsonParser().parse(address));
        }
    }

    static ListView rows(Activity screen, int count) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.enderecoListView);
        // Waits for both the adapter count and the laid-out child count, because callers use
        // getChildAt right away and a count-only wait could still find rows missing.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() == count);
        return list;
    }
}
