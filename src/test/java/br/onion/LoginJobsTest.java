package br.onion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.onion.manager.UserLogin;
import br.onion.model.User;

/** Account jobs through the app's screens against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppTestSupport {

    @Test
    public void manualLoginStoresUserAndAddressesAndOpensHome() throws Exception {
        UserLogin.logout(org.robolectric.RuntimeEnvironment.getApplication());
        waitForStarted();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editEmail)).setText("maria@foodapp.example");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("senha123");
        login.findViewById(R.id.btnEntrar).performClick();

        Intent next = waitForStarted();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, UserLogin.getInstance().getUserID(login));
        assertEquals("MARIA1", UserLogin.getInstance().getUserCode(login));
        assertTrue(UserLogin.getInstance().isManualLogged(login));
        assertEquals("Avenida Paulista", UserLogin.getInstance().getDefaultUserAddress(login).getLogradouro());
        assertEquals("Maria Silva", User.getInstance(login).getName());
    }
}
