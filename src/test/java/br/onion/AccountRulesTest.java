/*
 * Checks the rules beneath the account screens: server codes turned into dialog texts, a country's
 * phone mask chosen from the network operator, e-mail validation and phone formatting, password
 * encoding, saving the session, and surviving empty or error HTTP answers. Forms are driven with
 * AccountJobsTest's signUp and checked with its serverUser. answerAll reroutes the HTTP proxy for
 * the rest of a test, and the next test's setup points it back at the backend.
 */
package br.onion;

import static br.onion.AccountJobsTest.serverUser;
import static br.onion.AccountJobsTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.onion.manager.UserLogin;
import br.onion.util.OnionUtil;

/** The rules the account jobs rest on: server codes to texts, masks, e-mail check, password encoding. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AppTestSupport {

    @Test
    public void serverCodesShowTheirTexts() throws Exception {
        CadastroManualActivity form = Robolectric.buildActivity(CadastroManualActivity.class).setup().get();
        // Neither a blank name nor a four-digit phone is stopped locally. The server's codes come
        // back together in one dialog, each text followed by a newline.
        signUp(form, " ", "novo@foodapp.example", "1199", "segredo1");
        shownDialog();
        assertTrue(dialogMessage().contains(form.getString(R.string.name_required) + "\n"));
        assertTrue(dialogMessage().contains(form.getString(R.string.phone_invalid) + "\n"));

        // Resetting makes shownDialog wait for the next dialog, not the one already shown.
        ShadowAlertDialog.reset();
        // Built with the extras the Facebook flow passes. The e-mail belongs to an existing seed
        // user, and the phone also clashes.
        CadastroFacebookActivity facebook = launch(new Intent(form, CadastroFacebookActivity.class)
                .putExtra("name", "Outro João").putExtra("email", "joao@foodapp.example")
                .putExtra("facebook_id", "100000000000088").putExtra("access_token", "local-token"));
        type(facebook, R.id.editTextCadastroPhone, "21912345678");
        facebook.findViewById(R.id.btn_enviar_cadastro_facebook).performClick();
        shownDialog();
        // Exactly two lines, one per clash and nothing more.
        assertEquals(2, dialogMessage().split("\n").length);
        assertTrue(dialogMessage().contains(form.getString(R.string.email_already_exists)));
        assertTrue(dialogMessage().contains(form.getString(R.string.phone_already_exists)));

        ShadowAlertDialog.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // At login, an e-mail with no @ is not caught locally; the reply's code becomes a single
        // line ending in a newline.
        type(login, R.id.editEmail, "maria");
        type(login, R.id.editTextPassword, "senha123");
        login.findViewById(R.id.btnEntrar).performClick();
        shownDialog();
        assertEquals(login.getString(R.string.email_invalid) + "\n", dialogMessage());
        type(login, R.id.editTextPassword, "");
        login.findViewById(R.id.btnEntrar).performClick();
        // An empty password, by contrast, is refused with a toast before any request.
        assertEquals(login.getString(R.string.password_not_filled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paraguayanOperatorMaskAndPasswordRoundTrip() throws Exception {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The form picks its country from this operator: spinner position 1, saved as +595.
        shadowOf(phone).setNetworkOperator("74402");
        CadastroManualActivity form = Robolectric.buildActivity(CadastroManualActivity.class).setup().get();
        assertEquals(1, ((Spinner) form.findViewById(R.id.spinnerCountryCode)).getSelectedItemPosition());
        type(form, R.id.editTextCadastroNome, "Rosa Benítez");
        type(form, R.id.editTextCadastroEmail, "rosa@foodapp.example");
        type(form, R.id.editTextPhone, "9811234567");
        // The ten typed digits show as nine in groups of three (981 123 456), and the stored phone
        // is 981123456, so the tenth digit is dropped.
        assertEquals("981 123 456", text(form, R.id.editTextPhone));
        type(form, R.id.editTextCadastroPassword1, "minhaSenha");
        form.send(null);
        waitForStarted();
        JsonObject created = serverUser("email", "rosa@foodapp.example");
        assertEquals("+595", created.get("country_code").getAsString());
        assertEquals("981123456", created.get("phone").getAsString());
        assertEquals(OnionUtil.encode("minhaSenha", form), created.get("password").getAsString());

        // Logging out and back in with the same plain password reaches the same id, which proves
        // the encoding used at sign-up matches the one used at login.
        UserLogin.logout(form);
        waitForStarted();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editEmail, "rosa@foodapp.example");
        type(login, R.id.editTextPassword, "minhaSenha");
        login.findViewById(R.id.btnEntrar).performClick();
        waitForStarted();
        assertEquals(created.get("id").getAsInt(), UserLogin.getInstance().getUserID(login));
    }

    @Test
    public void emptyOrErrorPageAnswersDoNotCrash() throws Exception {
        signedIn(1);
        // Every request now gets an empty 200 reply, and the change-password screen turns it into
        // the database error dialog.
        answerAll(200, "");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.editTextOldPassword, "senha123");
        type(change, R.id.editTextNewPassword, "nova123");
        type(change, R.id.editTextConfirmNewPassword, "nova123");
        change.send(null);
        waitFor(() -> AccountJobsTest.dialogShown(change.getString(R.string.database_error)));

        // A 500 with an HTML body: the sign-up's progress dialog must be dismissed, and, being
        // still the latest dialog, shows no other dialog followed.
        answerAll(500, "<html><body>Internal Server Error</body></html>");
        CadastroManualActivity form = Robolectric.buildActivity(CadastroManualActivity.class).setup().get();
        signUp(form, "Lucas Lima", "lucas@foodapp.example", "11955554444", "segredo1");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void sessionWithoutRestaurantIsSavedAndRestored() {
        UserLogin login = UserLogin.getInstance();
        login.setRestaurant(null, app());
        login.setLocation(-23.5613, -46.6565);
        login.saveInstanceState(app());
        // The location is zeroed between save and restore, so the latitude read back can only come
        // from the saved state.
        login.setLocation(0, 0);
        login.restoreInstanceState(app());
        assertNull(login.getRestaurant(app()));
        assertEquals(-23.5613, login.getLatitude(), 1e-9);
    }

    @Test
    public void emailCheckPhoneFormatAndEncoding() {
        assertTrue(OnionUtil.isValidEmail("ana.costa@foodapp.example"));
        // null, empty, missing parts and an embedded space are all rejected.
        for (String bad : new String[]{null, "", "ana", "ana@", "ana@foodapp", "@foodapp.example", "ana costa@foodapp.example"}) {
            assertFalse(bad, OnionUtil.isValidEmail(bad));
        }
        // +55 uses the 11-digit mask with a dash after five digits and the 10-digit mask with a
        // dash after four; +595 groups nine digits in threes; a null phone gives "".
        assertEquals("(11) 98765-4321", OnionUtil.formatPhone("11987654321", "+55"));
        assertEquals("(21) 3456-7890", OnionUtil.formatPhone("2134567890", "+55"));
        assertEquals("981 123 456", OnionUtil.formatPhone("981123456", "+595"));
        assertEquals("", OnionUtil.formatPhone(null, "+55"));
        // the seed passwords are kept as the app encodes them
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(serverUser("id", "1").get("password").getAsString(), OnionUtil.encode("senha123", c));
        assertEquals("", OnionUtil.encode("", c));
    }
}
