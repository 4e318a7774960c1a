package br.onion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import br.onion.manager.UserLogin;
import br.onion.util.OnionUtil;

/**
 * The cart of the current restaurant: hosts OrderItemFragment, which gets the results of the
 * screens it starts (QR code 1, edited item 4, confirmation 5). OrderController sets the result
 * and finishes it after a sent order.
 */
public class OrderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // VerificaCarrinhoDialog sends no name, so the stored restaurant's is used.
        String name = getIntent().getStringExtra("restaurant_name");
        if (name == null) {
            name = UserLogin.getInstance().getRestaurant(this).getName();
        }
        OnionUtil.setDisplayHomeAsUpEnabled(this, true);
        OnionUtil.actionBarSetTitle(this, name, getString(R.string.step_one_cart));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OrderItemFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
