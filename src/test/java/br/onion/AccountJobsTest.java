/*
 * Drives the account screens end to end under Robolectric. Each test clicks real views, then polls
 * the main looper while the app's requests reach the backend routes. It then checks the next
 * started intent, the latest toast or dialog, the UserLogin session and the user record the server
 * holds. Before each test, the base class's @Before resets Store to its seed data, and loggedOut
 * then clears Facebook and logout state. Tests that need an existing session call signedIn, which
 * writes it directly instead of logging in. AccountRulesTest reuses serverUser and signUp from
 * here.
 */
package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    /**
     * Returns the backend's stored user whose field key holds value. AccountRulesTest imports this
     * statically.
     */
    static JsonObject serverUser(String key, String value) {
        return AccountRoutes.find(key, value);
    }

    @Before
    public void loggedOut() {
        // Logging out of Facebook and clearing the logout-clicked flag keeps one test's login from
        // carrying into the next, and fine location is granted before any screen is built.
        LoginManager.getInstance().logOut();
        UserLogin.getInstance().setLogoutClicked(false);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void manualSignUpFromBeginLogsInAndOpensAddressForm() throws Exception {
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).setup().get();
        // The create-account button starts the manual form; waitForStarted hands back that intent
        // and launch builds the activity from it as the system would.
        begin.findViewById(R.id.btnCriarConta).performClick();
        CadastroManualActivity form = launch(waitForStarted());
        type(form, R.id.editTextCadastroNome, "Lucas Lima");
        type(form, R.id.editTextCadastroEmail, "lucas@foodapp.example");
        type(form, R.id.editTextPhone, "11955554444");
        // The field masks while typing: 11955554444 shows as (11) 955554444, with the area code in
        // parentheses, yet the server record below holds the bare digits.
        assertEquals("(11) 955554444", text(form, R.id.editTextPhone));
        type(form, R.id.editTextCadastroPassword1, "segredo1");
        form.send(null);

        // A successful sign-up continues to the address form rather than to home.
        Intent next = waitForStarted();
        assertEquals(CadastroEnderecoActivity.class.getName(), next.getComponent().getClassName());
        JsonObject created = serverUser("email", "lucas@foodapp.example");
        assertEquals("11955554444", created.get("phone").getAsString());
        // No network operator is set in this test, and the country code comes out as +55;
        // AccountRulesTest sets an operator and gets another code.
        assertEquals("+55", created.get("country_code").getAsString());
        // The session id must be the id the server assigned to the new record.
        assertEquals(created.get("id").getAsInt(), UserLogin.getInstance().getUserID(form));
        assertTrue(UserLogin.getInstance().isManualLogged(form));
        // The name is polled with waitFor rather than asserted at once, since it may be stored
        // after the intent is started.
        waitFor(() -> "Lucas Lima".equals(User.getInstance(form).getName()));
    }

    @Test
    public void manualLoginStoresUserAndAddressesAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnEntrar).performClick();
        // An empty e-mail is refused with a toast before any request is made.
        assertEquals(login.getString(R.string.email_not_filled), ShadowToast.getTextOfLatestToast());

        type(login, R.id.editEmail, "maria@foodapp.example");
        type(login, R.id.editTextPassword, "errada1");
        login.findViewById(R.id.btnEntrar).performClick();
        // The wrong password is answered by the server, so the dialog appears only after its reply
        // is processed on the main looper.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.invalid_login_andor_password), dialogMessage());
        assertFalse(UserLogin.getInstance().isManualLogged(login));

        // Only the password is retyped; the e-mail field keeps the value typed above.
        type(login, R.id.editTextPassword, "senha123");
        login.findViewById(R.id.btnEntrar).performClick();
        Intent next = waitForStarted();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        // Seed user 1 comes back with its id, code, default address and name, all stored by this
        // single login.
        assertEquals(1, UserLogin.getInstance().getUserID(login));
        assertEquals("MARIA1", UserLogin.getInstance().getUserCode(login));
        assertTrue(UserLogin.getInstance().isManualLogged(login));
        assertEquals("Avenida Paulista", UserLogin.getInstance().getDefaultUserAddress(login).getLogradouro());
        assertEquals("Maria Silva", User.getInstance(login).getName());
    }

    @Test
    public void passwordRecoveryChecksEmailThenAsksServer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Paired by index with toasts: a malformed address, a known account, and a well-formed but
        // unknown one. The last also ends in invalid_email, so the server is what refuses it.
        String[] emails = {"maria@", "joao@foodapp.example", "ninguem@foodapp.example"};
        int[] toasts = {R.string.invalid_email, R.string.password_sent_to_email, R.string.invalid_email};
        for (int i = 0; i < emails.length; i++) {
            // Clearing toasts each round makes the wait below see only this round's toast.
            ShadowToast.reset();
            login.findViewById(R.id.buttonEsqueciSenha).performClick();
            // Every click on the link opens a new dialog, so the latest alert dialog is the one
            // for this round.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.editEmailRecuperarSenha)).setText(emails[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Only round 0 asserts right after a single idle; the other two toasts depend on the
            // server's reply.
            if (i == 0) {
                idle(); // refused at once, before any request
                assertEquals(login.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            }
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(login.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void facebookLoginOfNewAccountSignsUpThenFindsIt() throws Exception {
        // Sets the account the Facebook login returns, with an id the server does not yet know.
        LoginManager.setAccount("100000000000077", "Beatriz Rocha", "bia@foodapp.example");
        ActivityController<BeginActivity> begin = Robolectric.buildActivity(BeginActivity.class).setup();
        begin.get().findViewById(R.id.login_button).performClick();
        begin.pause().resume(); // back from the sign-in screen

        Intent signUp = waitForStarted();
        // An unknown facebook_id leads to the Facebook sign-up form, prefilled from the account's
        // name and e-mail.
        assertEquals(CadastroFacebookActivity.class.getName(), signUp.getComponent().getClassName());
        CadastroFacebookActivity form = launch(signUp);
        assertEquals("Beatriz Rocha", text(form, R.id.editTextCadastroNome));
        assertEquals("bia@foodapp.example", text(form, R.id.editTextCadastroEmail));
        type(form, R.id.editTextCadastroPhone, "31988887777");
        form.findViewById(R.id.btn_enviar_cadastro_facebook).performClick();
        assertEquals(CadastroEnderecoActivity.class.getName(), waitForStarted().getComponent().getClassName());
        // The server record is found by facebook_id, which proves the sign-up stored it.
        int id = serverUser("facebook_id", "100000000000077").get("id").getAsInt();
        assertEquals(id, UserLogin.getInstance().getUserID(form));

        UserLogin.logout(form);
        // Consumes the Begin intent that logout starts, so the next waitForStarted sees the second
        // login's result.
        waitForStarted();
        begin = Robolectric.buildActivity(BeginActivity.class).setup();
        begin.get().findViewById(R.id.login_button).performClick();
        begin.pause().resume();
        // The same account now goes straight to the address form, skipping the sign-up form.
        assertEquals(CadastroEnderecoActivity.class.getName(), waitForStarted().getComponent().getClassName());
        // The id is unchanged, so the second login matched the existing record instead of creating
        // another.
        assertEquals(id, UserLogin.getInstance().getUserID(form));
        assertEquals("bia@foodapp.example", User.getInstance(form).getEmail());
    }

    @Test
    public void beginLogsInAgainWithStoredManualLogin() throws Exception {
        signedIn(1);
        // With the stored manual login, Begin moves on to home without any click.
        Robolectric.buildActivity(BeginActivity.class).setup();
        assertEquals(FirstActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    @Test
    public void homeShowsTabsNotificationAndSyncsLanguageOnlyWhenChanged() throws Exception {
        signedIn(1);
        // The extras make home show a dialog whose text is the short message joined to the long
        // one: "Saiu " plus "para entrega".
        FirstActivity home = launch(new Intent(app(), FirstActivity.class).putExtra("NOTIFICATION", true)
                .putExtra("NOTIFICATION_TITLE", "Pedido").putExtra("NOTIFICATION_MSG", "Saiu ")
                .putExtra("NOTIFICATION_LONG_MSG", "para entrega"));
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tab_lists);
        assertEquals(2, tabs.getTabCount());
        assertEquals(home.getString(R.string.establishments), tabs.getTabAt(0).getText().toString());
        assertEquals(home.getString(R.string.products), tabs.getTabAt(1).getText().toString());
        assertEquals("Saiu para entrega", dialogMessage());
        // Home sends the device language on open; the record's lang is polled until it reads "en".
        waitFor(() -> "en".equals(serverUser("id", "1").get("lang").getAsString())); // the device language

        // The server value is edited here, and a second home opened with the same device language
        // must leave it untouched.
        serverUser("id", "1").addProperty("lang", "pt");
        Robolectric.buildActivity(FirstActivity.class).setup();
        // The check is for something not happening, so there is no event to wait on; a fixed sleep
        // plus idle gives any request time to arrive.
        Thread.sleep(300);
        idle();
        assertEquals("pt", serverUser("id", "1").get("lang").getAsString());
    }

    @Test
    public void sideMenuOpensEachScreenButTheCurrentOne() throws Exception {
        signedIn(1);
        // Indexed by menu position. null at 0 means the home item starts nothing, since home is
        // the current screen.
        Class<?>[] opens = {null, SuggestActivity.class, MyOrdersActivity.class, MyAddressesActivity.class,
                MyCreditsActivity.class, SettingsActivity.class, AboutActivity.class};
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ListView menu = (ListView) home.findViewById(R.id.navList);
        for (int i = 0; i < opens.length; i++) {
            // Clearing before each click means each check sees only the start that click caused.
            shadowOf(app()).clearNextStartedActivities();
            menu.performItemClick(null, i, i);
            Intent next = shadowOf(app()).getNextStartedActivity();
            assertEquals(opens[i] == null ? null : opens[i].getName(), next == null ? null : next.getComponent().getClassName());
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(app()).clearNextStartedActivities();
        ((ListView) settings.findViewById(R.id.navList)).performItemClick(null, 5, 5);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void settingsShowUserSendEachBoxAndKeepHelpChoice() throws Exception {
        signedIn(1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Maria Silva", text(settings, R.id.user_info_name));
        assertEquals("maria@foodapp.example", text(settings, R.id.user_info_email));
        // The settings screen shows the stored phone with an area-code mask and a dash:
        // 11987654321 becomes (11) 98765-4321.
        assertEquals("(11) 98765-4321", text(settings, R.id.user_info_phone));
        // For this seed user the three boxes start checked, so one click on each turns every flag
        // off.
        settings.findViewById(R.id.sales_checkbox).performClick();
        settings.findViewById(R.id.orders_status_checkbox).performClick();
        settings.findViewById(R.id.email_checkbox).performClick();
        // The exact string pins all three flags to "0" strings as well as the key order the server
        // keeps.
        waitFor(() -> serverUser("id", "1").has("notification")
                && serverUser("id", "1").getAsJsonObject("notification").toString().equals("{\"isOn\":\"0\",\"calls_and_orders\":\"0\",\"email\":\"0\"}"));

        settings.findViewById(R.id.show_help_checkbox).performClick();
        // The help choice is stored locally at once, and a freshly built settings screen reads it
        // back as unchecked.
        assertFalse(UserLogin.getInstance().getMostrarAjuda(settings));
        assertFalse(Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .<CheckBox>findViewById(R.id.show_help_checkbox).isChecked());

        settings.findViewById(R.id.change_password_text_view).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    @Test
    public void logoutDropsSessionAndReturnsToEmptyBegin() throws Exception {
        signedIn(1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.logout_text_view).performClick();

        Intent next = waitForStarted();
        assertEquals(BeginActivity.class.getName(), next.getComponent().getClassName());
        // The flags are masked because other bits may be set; both must be present so Begin starts
        // on a cleared task.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, next.getFlags() & flags);
        // -1 is what getUserID returns once the session is dropped.
        assertEquals(-1, UserLogin.getInstance().getUserID(settings));
        assertFalse(UserLogin.getInstance().isLogged(settings));
        assertNull(UserLogin.getInstance().getUserCode(settings));
    }

    @Test
    public void preferenceSettingsWorkWhenStarted() throws Exception {
        signedIn(1);
        UserSettingsActivity prefs = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // The preferences screen does the same jobs as SettingsActivity. Taps go through the click
        // helper below, since preferences are not plain views.
        click(prefs, "notification_orders");
        // The toast appears only after the server's reply, so it is polled before the stored flag
        // is read.
        waitFor(() -> "Atualizado!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", serverUser("id", "1").getAsJsonObject("notification").get("calls_and_orders").getAsString());
        click(prefs, "mostrar_ajuda");
        assertFalse(UserLogin.getInstance().getMostrarAjuda(prefs));
        click(prefs, "buttonChangePassword");
        assertEquals(ChangePasswordActivity.class.getName(), waitForStarted().getComponent().getClassName());
        click(prefs, "buttonLogout");
        assertEquals(BeginActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    /**
     * Walks the screen's root adapter and fires onItemClick at every position whose preference key
     * equals key, the same path a tap takes. A key not found clicks nothing, and a repeated key is
     * clicked once per match.
     */
    static void click(UserSettingsActivity prefs, String key) {
        PreferenceScreen screen = prefs.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, i);
            }
        }
    }

    @Test
    public void changePasswordChecksMatchThenAnswersServerCode() throws Exception {
        signedIn(1);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.editTextOldPassword, "errada1");
        type(change, R.id.editTextNewPassword, "nova123");
        type(change, R.id.editTextConfirmNewPassword, "nova124");
        // A new password and confirmation that differ are refused with a toast before any request.
        change.send(null);
        assertEquals(change.getString(R.string.diferent_passwords), ShadowToast.getTextOfLatestToast());

        type(change, R.id.editTextConfirmNewPassword, "nova123");
        change.send(null);
        // A wrong current password is reported in a dialog whose text is compared exactly.
        waitFor(() -> dialogShown("Senha atual não confere"));
        type(change, R.id.editTextOldPassword, "senha123");
        change.send(null);
        waitFor(() -> dialogShown("Senha alterada com sucesso"));
        // Confirming the success dialog is what finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(change.isFinishing());
        // The server keeps the password in the app's encoded form, so the expected value is
        // OnionUtil.encode of the plain text.
        assertEquals(br.onion.util.OnionUtil.encode("nova123", change), serverUser("id", "1").get("password").getAsString());
    }

    /** Fills the sign-up form and sends it. */
    static void signUp(CadastroManualActivity form, String name, String email, String phone, String password) {
        type(form, R.id.editTextCadastroNome, name);
        type(form, R.id.editTextCadastroEmail, email);
        type(form, R.id.editTextPhone, phone);
        type(form, R.id.editTextCadastroPassword1, password);
        form.send(null);
    }

    /**
     * True only when the latest alert dialog is showing with exactly this message. It returns
     * false when there is no dialog or no message yet, so it can be polled directly by waitFor.
     */
    static boolean dialogShown(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
                && message.equals(shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void invalidEmailOrNoNetworkLeaveNoProgressDialog() throws Exception {
        signedIn(1);
        // The sign-up form is opened directly, with a session already stored.
        CadastroManualActivity form = Robolectric.buildActivity(CadastroManualActivity.class).setup().get();
        // lucas@foodapp has no dot after the @, so it is refused locally; the null latest dialog
        // shows no progress dialog was ever made.
        signUp(form, "Lucas Lima", "lucas@foodapp", "11955554444", "segredo1");
        assertEquals(form.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; sending now must still create no
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(form, R.id.editTextCadastroEmail, "lucas@foodapp.example");
        type(form, R.id.editTextPhone, "11955554444");
        form.send(null);
        assertNull(ShadowDialog.getLatestDialog());

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.editTextOldPassword, "senha123");
        type(change, R.id.editTextNewPassword, "nova123");
        type(change, R.id.editTextConfirmNewPassword, "nova123");
        change.send(null);
        // Changing the password offline does create a dialog, since getLatestDialog is not null,
        // but it must not be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutShowsVersionAndYears() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text is the app's version name with its prefix.
        assertEquals("Versão 3.6.7", text(about, R.id.appVersion));
        // The range ends in the current calendar year, so this holds in whatever year it runs.
        assertEquals("© 2014 - " + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + " Onion Menu",
                text(about, R.id.appYear));
    }

    @Test
    public void suggestNeedsNameAndCityThenServerKeepsIt() throws Exception {
        // User 2 is signed in, so the stored suggestion carries user_id "2".
        signedIn(2);
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        type(suggest, R.id.nomeEstabelecimento, "Pizzaria Bella");
        // A city of only spaces counts as empty, and the warning dialog comes without a request.
        type(suggest, R.id.cidadeEstabelecimento, "  ");
        suggest.findViewById(R.id.btnEnviarSugestao).performClick();
        assertEquals(suggest.getString(R.string.suggest_warning), dialogMessage());

        type(suggest, R.id.cidadeEstabelecimento, "Campinas");
        type(suggest, R.id.comentario, "Ótima massa");
        suggest.findViewById(R.id.btnEnviarSugestao).performClick();
        waitFor(() -> dialogShown(suggest.getString(R.string.suggest_success)));
        // The server stores every field as a string, user_id included, in this key order.
        assertEquals("{\"name_establishment\":\"Pizzaria Bella\",\"city_establishment\":\"Campinas\",\"comment\":\"Ótima massa\",\"user_id\":\"2\"}",
                Store.array("suggestions").get(0).toString());
        // After success the form is cleared for another suggestion.
        assertEquals("", text(suggest, R.id.nomeEstabelecimento));
    }
}
