/*
 * Shows a table's open bill from the JSON in the "conta" extra: each item becomes one list line,
 * and the subtotal, garcom amount, total, date and time fill their own text views. Every amount is
 * formatted with the currency prefix of the restaurant stored in UserLogin, which must be set
 * before this screen opens.
 */
package br.onion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.onion.manager.UserLogin;
import br.onion.model.ContaItemResponse;
import br.onion.model.ContaResponse;
import br.onion.model.Restaurant;
import br.onion.util.OnionUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The open bill of a table (extra "conta").
 */
public class OrderHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);

        Restaurant restaurant = UserLogin.getInstance().getRestaurant(this);
        // The current restaurant's prefix is used for every amount on the bill.
        String prefix = restaurant.getCurrency().getPrefix();
        OnionUtil.actionBarSetTitle(this, restaurant.getName(), getString(R.string.conta));

        // The extra is required: its JSON is parsed straight into ContaResponse, with no fallback
        // when it is absent.
        ContaResponse conta = new Gson().fromJson(getIntent().getStringExtra("conta"), ContaResponse.class);

        // Uma linha por item: quantidade, nome e valor.
        List<String> itens = new ArrayList<>();
        for (ContaItemResponse item : conta.getListItems()) {
            itens.add(item.getQuantidade() + "x " + item.getNome() + " - " + item.getTotal(prefix));
        }
        ((ListView) findViewById(R.id.conta_itens)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itens));

        ((TextView) findViewById(R.id.conta_subtotal)).setText(getString(R.string.conta_subtotal) + " " + conta.getSubtotal(prefix));
        ((TextView) findViewById(R.id.conta_garcom)).setText(getString(R.string.conta_garcom) + " " + conta.getGarcom(prefix));
        ((TextView) findViewById(R.id.conta_total)).setText(getString(R.string.l2_total_colon) + " " + conta.getTotal(prefix));
        ((TextView) findViewById(R.id.conta_data)).setText(conta.getData());
        ((TextView) findViewById(R.id.conta_horario)).setText(conta.getHorario());
    }
}
