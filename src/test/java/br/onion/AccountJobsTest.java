package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountRoutes;
import backend.Store;
import br.onion.manager.UserLogin;
import br.onion.model.User;

/** The account jobs through the app's own screens, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static JsonObject serverUser(String key, String value) {
        return AccountRoutes.find(key, value);
    }

    /** The state a login leaves: session flags, stored user and addresses. */
    static User signedIn(int id) {
        User user = new Gson().fromJson(AccountRoutes.view(serverUser("id", "" + id)), User.class);
        UserLogin.getInstance().setLogoutClicked(false);
        UserLogin.getInstance().setLogged(app(), true);
        UserLogin.saveLoginState(app(), true, id);
        UserLogin.getInstance().getUserID(app());
        UserLogin.getInstance().setUserAddresses(user.getAddresses(), app());
        User.saveCurrentUser(user, app());
        return user;
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Before
    public void loggedOut() {
        LoginManager.getInstance().logOut();
        UserLogin.getInstance().setLogoutClicked(false);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void manualSignUpFromBeginLogsInAndOpensAddressForm() throws Exception {
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).setup().get();
        begin.findViewById(R.id.btnCriarConta).performClick();
        CadastroManualActivity form = launch(waitForStarted());
        type(form, R.id.editTextCadastroNome, "Lucas Lima");
        type(form, R.id.editTextCadastroEmail, "lucas@foodapp.example");
        type(form, R.id.editTextPhone, "11955554444");
        assertEquals("(11) 955554444", ((TextView) form.findViewById(R.id.editTextPhone)).getText().toString());
        type(form, R.id.editTextCadastroPassword1, "segredo1");
        form.send(null);

        Intent next = waitForStarted();
        assertEquals(CadastroEnderecoActivity.class.getName(), next.getComponent().getClassName());
        JsonObject created = serverUser("email", "lucas@foodapp.example");
        assertEquals("11955554444", created.get("phone").getAsString());
        assertEquals("+55", created.get("country_code").getAsString());
        assertEquals(created.get("id").getAsInt(), UserLogin.getInstance().getUserID(form));
        assertTrue(UserLogin.getInstance().isManualLogged(form));
        waitFor(() -> "Lucas Lima".equals(User.getInstance(form).getName()));
    }

    @Test
    public void manualSignUpShowsServerCodesAndLeavesNoProgressOnInvalidEmail() throws Exception {
        CadastroManualActivity form = Robolectric.buildActivity(CadastroManualActivity.class).setup().get();
        type(form, R.id.editTextCadastroNome, "Maria Outra");
        type(form, R.id.editTextCadastroEmail, "maria@foodapp");
        type(form, R.id.editTextPhone, "11987654321");
        type(form, R.id.editTextCadastroPassword1, "segredo1");
        form.send(null);
        assertEquals(form.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(form, R.id.editTextCadastroEmail, "maria@foodapp.example");
        type(form, R.id.editTextPhone, "11987654321");
        form.send(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertTrue(dialogMessage().contains(form.getString(R.string.email_already_exists) + "\n"));
        assertTrue(dialogMessage().contains(form.getString(R.string.phone_already_exists) + "\n"));
        assertEquals(4, Store.array("users").size());
    }

    @Test
    public void manualLoginStoresUserAndAddressesAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnEntrar).performClick();
        assertEquals(login.getString(R.string.email_not_filled), ShadowToast.getTextOfLatestToast());

        type(login, R.id.editEmail, "maria@foodapp.example");
        type(login, R.id.editTextPassword, "errada1");
        login.findViewById(R.id.btnEntrar).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.invalid_login_andor_password), dialogMessage());
        assertFalse(UserLogin.getInstance().isManualLogged(login));

        type(login, R.id.editTextPassword, "senha123");
        login.findViewById(R.id.btnEntrar).performClick();
        Intent next = waitForStarted();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, UserLogin.getInstance().getUserID(login));
        assertEquals("MARIA1", UserLogin.getInstance().getUserCode(login));
        assertTrue(UserLogin.getInstance().isManualLogged(login));
        assertEquals("Avenida Paulista", UserLogin.getInstance().getDefaultUserAddress(login).getLogradouro());
        assertEquals("Maria Silva", User.getInstance(login).getName());
    }

    @Test
    public void passwordRecoveryChecksEmailThenAsksServer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String[] emails = {"maria@", "joao@foodapp.example", "ninguem@foodapp.example"};
        int[] toasts = {R.string.invalid_email, R.string.password_sent_to_email, R.string.invalid_email};
        for (int i = 0; i < emails.length; i++) {
            ShadowToast.reset();
            login.findViewById(R.id.buttonEsqueciSenha).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.editEmailRecuperarSenha)).setText(emails[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (i == 0) {
                shadowOf(android.os.Looper.getMainLooper()).idle(); // refused at once, before any request
                assertEquals(login.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            }
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(login.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void facebookLoginOfNewAccountSignsUpThenFindsIt() throws Exception {
        LoginManager.setAccount("100000000000077", "Beatriz Rocha", "bia@foodapp.example");
        ActivityController<BeginActivity> begin = Robolectric.buildActivity(BeginActivity.class).setup();
        begin.get().findViewById(R.id.login_button).performClick();
        begin.pause().resume(); // back from the sign-in screen

        Intent signUp = waitForStarted();
        assertEquals(CadastroFacebookActivity.class.getName(), signUp.getComponent().getClassName());
        CadastroFacebookActivity form = launch(signUp);
        assertEquals("Beatriz Rocha", ((TextView) form.findViewById(R.id.editTextCadastroNome)).getText().toString());
        assertEquals("bia@foodapp.example", ((TextView) form.findViewById(R.id.editTextCadastroEmail)).getText().toString());
        type(form, R.id.editTextCadastroPhone, "31988887777");
        form.findViewById(R.id.btn_enviar_cadastro_facebook).performClick();
        assertEquals(CadastroEnderecoActivity.class.getName(), waitForStarted().getComponent().getClassName());
        int id = serverUser("facebook_id", "100000000000077").get("id").getAsInt();
        assertEquals(id, UserLogin.getInstance().getUserID(form));

        UserLogin.logout(form);
        waitForStarted();
        begin = Robolectric.buildActivity(BeginActivity.class).setup();
        begin.get().findViewById(R.id.login_button).performClick();
        begin.pause().resume();
        assertEquals(CadastroEnderecoActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertEquals(id, UserLogin.getInstance().getUserID(form));
        assertEquals("bia@foodapp.example", User.getInstance(form).getEmail());
    }

    @Test
    public void beginLogsInAgainWithStoredManualLogin() throws Exception {
        signedIn(1);
        Robolectric.buildActivity(BeginActivity.class).setup();
        assertEquals(FirstActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }
}
