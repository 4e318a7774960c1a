/*
 * Shows the restaurant's payment methods as a single-choice list. When the activity was started
 * with mode "retornar_forma_pgto", it sends the chosen method back as JSON in the result Intent.
 * Choosing a method whose name contains the cash string first opens a dialog that asks how much
 * change the customer needs. The dialog shows the order total (items plus delivery fee minus any
 * coupon discount), converted by a server call when the method's currency differs from the
 * restaurant's. The static totalFinal and the price_prefix field are shared by the dialog, the
 * input formatter and the conversion callback, and obterTroco resets both before any of them reads
 * them.
 */
package br.onion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import br.onion.manager.UserLogin;
import br.onion.model.Currency;
import br.onion.model.FormaPgto;
import br.onion.network.INetworkResult;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelecionarFormaPgtoActivity extends AppCompatActivity {

    /**
     * Only "retornar_forma_pgto" (case-insensitive) makes retornarResultadoActivity set a result
     * and finish. With "default" or any other value, a choice only checks the radio button and,
     * for cash, opens the change dialog.
     */
    String mode = "default";
    AlertDialog.Builder builder;
    /**
     * Prefix used both to format amounts and to strip characters when parsing the change input. It
     * is set here from the restaurant's currency and replaced by obterTroco on every cash
     * selection.
     */
    private String price_prefix;
    /**
     * The total that the entered change must reach. obterTroco sets it and the conversion callback
     * may overwrite it with the converted amount. Because it is static, it is shared across
     * instances and outlives the activity.
     */
    static double  totalFinal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecionar_forma_pgto);

        //Recupera o modo em que a Activity deve funcionar
        Bundle extras = getIntent().getExtras();
        // Without extras the mode stays "default", so selecting a method never finishes the
        // activity.
        if (extras != null)
            mode = extras.getString("mode", "default");

        ListView listView = (ListView) findViewById(R.id.formaPgtoListView);

        //Monta a listview de formas de pagamento
        ArrayList<FormaPgto> formasPagamento = UserLogin.getInstance().getRestaurant(this).getFormasPagamento();
        price_prefix = UserLogin.getInstance().getRestaurant(this).getCurrency().getPrefix();

        //mostra forma de pagamento
        listView.setAdapter(new ListAdapterFormaPgto(this,R.layout.object_my_addresses,formasPagamento));

        //FlurryUtils
        FlurryUtils.paymentMethod(UserLogin.getInstance().getRestaurantID(this));
    }

    /**
     * Posts the restaurant currency id, the payment method's currency id and the amount to
     * exchange_value. On success it reads "value" and "prefix" from the JSON reply, stores value
     * in totalFinal so the OK check uses the converted amount, and appends the formatted value to
     * tvTotal. Until the reply arrives, totalFinal holds the unconverted total.
     */
    private void convertTotalPrice(FormaPgto formaPgto, Currency restaurant_currency, double price, final TextView tvTotal) {
        INetworkResult httpPostResult = new INetworkResult() {
            @Override
            public void notifySuccess(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    totalFinal = jsonObj.getDouble("value");

                    //Atualiza o tvTotal com o valor convertido
                    tvTotal.setText(tvTotal.getText() + " " + OnionUtil.convertPriceToString(jsonObj.getDouble("value"), jsonObj.getString("prefix")));

                } catch (JSONException e) {
                    // A reply without "value" or "prefix" leaves tvTotal showing only its label.
                    // totalFinal changes only if "value" was read before the failure.
                    e.printStackTrace();

                }
            }

            @Override
            public void notifyError(VolleyError error) {
            }
        };

        String url = OnionUtil.BASE_LARAVEL_URL + "exchange_value";
        Map<String, String> params = new HashMap<>();
        params.put("id_currency_from", String.valueOf(restaurant_currency.getId())); //Moeda a ser convertida (moeda do restaurante)
        params.put("id_currency_to", String.valueOf(formaPgto.getCurrency().getId())); //Moeda de destino
        // String.valueOf on a double gives text such as 41.0 → "41.0".
        params.put("value", String.valueOf(price));
        UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(getApplicationContext(),httpPostResult,url, params);
    }


    public class ListAdapterFormaPgto extends ArrayAdapter<FormaPgto> {

        /**
         * Index of the checked row. getView compares each position against it, and
         * onClickFormaPgto sets it.
         */
        int selectedPos = -1;	// init value for not-selected

        public ListAdapterFormaPgto(Context context, int resource, List<FormaPgto> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.object_forma_pgto, null);
            }
            final FormaPgto formaPgto = getItem(position);
            if (formaPgto != null) {
                TextView nameTextView = (TextView) rowView.findViewById(R.id.formaPgtoTextView);
                final RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.checkboxFormaPgto);

                if (nameTextView != null) {
                    nameTextView.setText(formaPgto.getName());
                }

                if(radioButton!=null) {
                    // The checked state is set on every bind because rows are recycled. Otherwise
                    // a reused row would keep the previous item's check.
                    radioButton.setChecked(selectedPos == position);

                    // Here we'll handle if user click on RadioButton
                    radioButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            onClickFormaPgto(position, formaPgto);
                        }
                    });

                    //Here we'll handle if the user click anywhere inside the view.
                    rowView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            onClickFormaPgto(position, formaPgto);
                        }
                    });
                }
            }

            return rowView;
        }

        /**
         * Records the choice, and notifyDataSetChanged redraws the rows so only that position is
         * checked. Cash is detected by a substring match of the localized cash string in the
         * method's name, so any name containing it opens the change dialog.
         */
        private void onClickFormaPgto(int pos, FormaPgto formaPgto)
        {
            selectedPos = pos;
            notifyDataSetChanged();

            if(formaPgto.getName().contains(getString(R.string.payment_method_cash))) {
                obterTroco(formaPgto);

            }else{
                retornarResultadoActivity(formaPgto);
            }
        }

        /**
         * Outside return mode this does nothing, so the activity stays open after a choice.
         */
        private void retornarResultadoActivity(FormaPgto formaPgto) {
            //Recupera o modo em que a Activity deve funcionar
            if(mode!=null && mode.equalsIgnoreCase("retornar_forma_pgto")) {
                Intent returnIntent = new Intent();
                // The JSON includes trocoPara when the change dialog set it before this call.
                returnIntent.putExtra(Intent.EXTRA_TEXT, new Gson().toJson(formaPgto));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }

        /**
         * The buttons get null listeners here and real ones in onShow. Those do not dismiss the
         * dialog by themselves, so OK can keep it open when the change is too small.
         */
        private void obterTroco(final FormaPgto formaPgto) {
            builder = new AlertDialog.Builder(SelecionarFormaPgtoActivity.this)
                    .setPositiveButton("OK", null)
                    .setNegativeButton(R.string.i_dont_need, null);

            // Back presses and outside taps do not close the dialog. It closes only through the
            // two buttons.
            builder.setCancelable(false);

            // This overwrites the field. The total and the input parsing use the payment
            // method's prefix, or the restaurant's for a method without a currency.
            if(formaPgto.getCurrency()!=null)
                price_prefix = formaPgto.getCurrency().getPrefix();
            else
                price_prefix = UserLogin.getInstance().getRestaurant(getApplicationContext()).getCurrency().getPrefix();

            builder.setTitle(R.string.how_much_change);

            final View view = getLayoutInflater().inflate(R.layout.dialog_inserir_troco, null);

            builder.setView(view);

            final TextView tvTotal = (TextView) view.findViewById(R.id.tvTotal);
            final TextView tvAlertIncreaseChange = (TextView) view.findViewById(R.id.tvAlertIncreaseChange);
                // The item total is cast to float before the delivery fee is added. Afterwards, a
                // method with no currency or the same currency id as the restaurant shows the
                // total right away; otherwise convertTotalPrice appends it when the server
                // replies.
                float total = (float)UserLogin.getInstance().getPendingOrder().getTotal();
                totalFinal = total + UserLogin.getInstance().getPendingOrder().getTaxaEntrega();
                if(UserLogin.getInstance().getPendingOrder().getCupom()!=null) {
                    // The coupon discount is computed on the items total only, not on the fee.
                    // Example: items 40, fee 5, discount 4 → totalFinal 41.
                    double desconto = UserLogin.getInstance().getPendingOrder().getCupom().calculateDiscount(total);
                    totalFinal = totalFinal - desconto;
                }

                //Calcula o valor total na moeda escolhida
                //se a moeda do restauraunte já ser a mesma
                if(formaPgto.getCurrency()==null || formaPgto.getCurrency().getId() == (UserLogin.getInstance().getRestaurant(getApplicationContext()).getCurrency().getId()))
                    tvTotal.setText(tvTotal.getText() + " " + OnionUtil.convertPriceToString(totalFinal, price_prefix));
                else
                    convertTotalPrice(formaPgto, UserLogin.getInstance().getRestaurant(getApplicationContext()).getCurrency(), totalFinal, tvTotal);

            // The "G$" prefix gets a hint of 500000 and every other prefix gets 50, both formatted
            // with the current prefix.
            final EditText input = (EditText) view.findViewById(R.id.editTroco);

            if(price_prefix.equalsIgnoreCase("G$")) {
                input.setHint("Ex.: " + OnionUtil.convertPriceToString(500000.0, price_prefix));
            }else {
                input.setHint("Ex.: " + OnionUtil.convertPriceToString(50.0, price_prefix));
            }

            // Reformats the text as a currency amount on each edit. current holds the last
            // formatted text, so text that is already formatted is left alone.
            input.addTextChangedListener(new TextWatcher() {
                private String current = "";
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.toString().equals(current)) {
                        // The watcher is removed around setText so that its own setText does not
                        // call it again. It is re-added at the end.
                        input.removeTextChangedListener(this);

                        // The brackets make a character class, so every single character of the
                        // prefix, every space or whitespace and every '+' is removed wherever it
                        // appears, not only the prefix as a whole.
                        String cleanString = s.toString().replaceAll("["+price_prefix+" \\s+"+price_prefix+"]", "");

                        double parsed;
                        // For "G$" only dots are removed and the digits are whole units: "1.500" →
                        // 1500. Other prefixes drop dots and commas and divide by 100, so digits
                        // fill in from the cents: typing 1, 2, 3, 4 gives 12.34. Any other
                        // character left over makes parseDouble throw.
                        if(price_prefix.equalsIgnoreCase("G$")) {
                            cleanString = cleanString.replace(".", "");
                            if(cleanString.equals(""))
                                parsed = 0;
                            else
                                parsed = Double.parseDouble(cleanString);
                        }else {
                            cleanString = cleanString.replace(".","").replace(",", "");
                            parsed = cleanString.equals("") ? 0 : Double.parseDouble(cleanString)/100;
                        }

                        String formatted = OnionUtil.convertPriceToString(parsed, price_prefix);

                        current = formatted;
                        input.setText(formatted);
                        // The cursor is moved to the end only while the text is under 14
                        // characters. Longer text keeps the position setText leaves.
                        if(formatted.length() < 14) {
                            input.setSelection(formatted.length());
                        }
                        input.addTextChangedListener(this);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The buttons exist only once the dialog is shown, so their listeners are attached in
            // onShow.
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {

                    Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // With blank input OK does nothing and the dialog stays open.
                            String troco = input.getText().toString();
                            if(!troco.trim().equals("")){

                                // The dots (thousands) are dropped and the comma is read as the
                                // decimal point. For "G$" the value is in whole units.
                                String cleanString = troco.replaceAll("["+price_prefix+" \\s+"+price_prefix+"]", "").replace(".", "").replace(",",".");
                                if(price_prefix.equalsIgnoreCase("G$"))
                                    cleanString = cleanString.replace(".", "");
                                System.out.println(cleanString);
                                // Compared against totalFinal, which is the converted total if the
                                // server already replied. Example: totalFinal 41, input 40,00 →
                                // the alert shows and the dialog stays open. With 50,00 the dialog
                                // closes.
                                double resultado_troco = Double.parseDouble(cleanString);

                                if(resultado_troco < totalFinal){
                                    tvAlertIncreaseChange.setVisibility(View.VISIBLE);
                                }else {
                                    dialog.dismiss();
                                    // Stores the formatted text as typed, not the parsed number.
                                    formaPgto.setTrocoPara(troco);
                                    retornarResultadoActivity(formaPgto);

                                }
                            }

                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            formaPgto.setTrocoPara(getString(R.string.change_not_needed));
                            retornarResultadoActivity(formaPgto);

                        }
                    });
                }
            });

            alertDialog.show();

        }
    }
}
