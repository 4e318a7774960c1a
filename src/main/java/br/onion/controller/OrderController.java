/*
 * Sends the pending order, waiter calls and bill-closing calls to the restaurant server, and loads
 * the open bill, showing a progress dialog during each request and reacting to the server's JSON
 * reply. submitOrder converts the pending Order into OrderToPost, OrderItemToPost and
 * ComplementToPost objects, serializes them with Gson and posts them. A 412 reply opens
 * askForPhone, which saves a valid number and calls submitOrder again. The static fields carry
 * state between these calls: askForPhone's resubmission reads back the table, fragment and QR code
 * stored by an earlier submitOrder, so it depends on that call having run first. phone and
 * country_code persist and are copied onto each later submitted order, while ProcessaResult turns
 * a reply with a nonzero code into an alert.
 */
package br.onion.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.MyOrdersActivity;
import br.onion.OrderHistoryActivity;
import br.onion.OrderItemFragment;
import br.onion.R;
import br.onion.manager.OnionMenu;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.Complement;
import br.onion.model.Order;
import br.onion.model.OrderItem;
import br.onion.model.User;
import br.onion.network.INetworkResult;
import br.onion.util.FabricUtils;
import br.onion.util.FlurryUtils;
import br.onion.util.MaskEditTextChangedListener;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderController {

    /**
     * Each public entry point sets this to its Activity, and the URL builders, callbacks and
     * dialogs use it. Callbacks read it only when the reply arrives, so a newer call replaces the
     * context that an older pending callback will use.
     */
    private static Context context;
    /**
     * askForPhone reads mTable, mOrderItemFragment and mQrcode back when it resubmits.
     * mRestaurantId is read only inside submitOrder, after being set there.
     */
    private static String mTable;
    private static int mRestaurantId;
    private static OrderItemFragment mOrderItemFragment;
    private static String mQrcode;
    /**
     * URL templates with placeholders that the getHttpPostUrl builders replace with the logged-in
     * user's ids.
     */
    private static String HTTP_POST_URL = OnionUtil.URL_LARAVEL_ENVIAR_PEDIDO;
    private static String HTTP_POST_URL_CHAMAR_GARCOM = OnionUtil.URL_LARAVEL_CHAMAR_GARCOM;
    /**
     * Phone and country code typed in the askForPhone dialog. They stay set for later submissions,
     * and submitOrder copies them onto the pending order whenever they are non-null.
     */
    private static String phone;
    private static String country_code;

    private static final String TAG = "OrderController";

    /**
     * Pega a URL de postagem do pedido
     * @return      Url
     */
    private static String getHttpPostUrl () {

        // String.replace swaps every occurrence of a placeholder. With restaurant id "12" and user
        // id 7, "<restaurant_id>" becomes 12 and "<user_id>" becomes 7. Relies on context having
        // been set by submitOrder first.
        String restaurantID = UserLogin.getInstance().getRestaurantID(context);
        String userID = Integer.toString(UserLogin.getInstance().getUserID(context));
        String url = HTTP_POST_URL;
        url = url.replace("<restaurant_id>", restaurantID);
        url = url.replace("<user_id>", userID);

        return url;
    }

    /**
     * Pega a URL de chamar garcom
     * @return      Url
     */
    private static String getHttpPostUrlChamarGarcom () {

        // Only the restaurant id is filled in; ChamarGarcom sends the table, login and QR code as
        // POST parameters.
        String restaurantID = UserLogin.getInstance().getRestaurantID(context);
        String url = HTTP_POST_URL_CHAMAR_GARCOM;
        url = url.replace("<restaurant_id>", restaurantID);


        return url;
    }

    /**
     * Pega a URL de fechar conta
     * @return      Url
     */
    private static String getHttpPostUrlFecharConta () {

        // Uses the same template as the waiter call. In the shown code, what sets the two requests
        // apart is the extra call_type=fechar_conta parameter that FecharConta adds.
        String restaurantID = UserLogin.getInstance().getRestaurantID(context);
        String url = HTTP_POST_URL_CHAMAR_GARCOM;
        url = url.replace("<restaurant_id>", restaurantID);


        return url;
    }

    /**
     * Obtem o pedido pendente para ser exibido ao usuario
     * @return      Pedido
     */
    public static Order getPendingOrder () {
        return UserLogin.getInstance().getPendingOrder();
    }

    /**
     * Envia um pedido para o restaurante, sem observacoes
     * @param activity          Activity chamadora
     * @param service_kind      Tipo de Servico, enviado como mesa
     * @param restaurantId      Id do restaurant
     * @param fragment          Fragment chamador
     * @param qrcode            Dados do QR code
     */
    public static void submitOrder(Activity activity, String service_kind, int restaurantId, OrderItemFragment fragment, String qrcode) {
        // Passes null as obs, so any observation already stored on the pending order is left as is
        // and still sent. The second argument is passed through as the table value, and
        // askForPhone resubmits through this overload.
        submitOrder(activity, service_kind, restaurantId, null, fragment, qrcode);
    }

    /**
     * Envia um pedido para o restaurante
     * @param activity          Activity chamadora
     * @param table             Numero da mesa
     * @param restaurantId      Id do restaurant
     * @param obs               Observacoes
     * @param fragment          Fragment chamador
     * @param qrcode            Dados do QR code
     */
    public static void submitOrder(Activity activity, String table, int restaurantId, String obs, final OrderItemFragment fragment, String qrcode) {
        // These assignments must come before getHttpPostUrl and the callbacks, which read the
        // static fields rather than the parameters.
        context = activity;
        mTable = table;
        mRestaurantId = restaurantId;
        mOrderItemFragment = fragment;
        mQrcode = qrcode;
        // The pending order is changed in place. The phone, country code, obs, restaurant id and
        // user id written below remain on it even if sending fails.
        final Order order = UserLogin.getInstance().getPendingOrder();

        /* caso ja tenha sido informado um telefone, coloca-lo no pedido */
        if (phone != null) {
            order.setPhone(phone);
        }

        if (country_code != null) {
            order.setCountry_code(country_code);
        }

        /* Adiciona uma observacao ao pedido */
        if (obs != null) {
            order.setObs(obs);
        }

        //mostra o dialog
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.msg_sending_order));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        final String url = getHttpPostUrl();
        Log.e(TAG, "URL TO POST=" + url);


        /* Transforma o pedido em um pedido para envio */
        int userId = UserLogin.getInstance().getUserID(context);
        // Copies the table, ids, QR code, service, phone, obs, coupon and items. The
        // service-specific fields below are added afterwards.
        OrderToPost orderToPost = OrderController.OrderToPost.getOrderToPost(order, mTable, mRestaurantId, userId, qrcode);

        /* se para delivery... colocar os dados do usuario */
        if ("delivery".equalsIgnoreCase(order.getService())) {

            if (order.getDeliveryAddress() != null) {
                orderToPost.delivery_address = order.getDeliveryAddress();
            }

            if (order.getPayment() != null && !order.getPayment().equalsIgnoreCase("")) {
                orderToPost.payment = order.getPayment();
            }

            if (order.getExchange() != null && !order.getExchange().equalsIgnoreCase("")) {
                orderToPost.exchange = order.getExchange();
            }

            // taxa_entrega is a primitive double, so it is always serialized; for non-delivery
            // orders it keeps 0.0.
            orderToPost.taxa_entrega = order.getTaxaEntrega();

        }

        if ("take-out".equalsIgnoreCase(order.getService())) {

            if (order.getPayment() != null && !order.getPayment().equalsIgnoreCase("")) {
                orderToPost.payment = order.getPayment();
            }

            if (order.getExchange() != null && !order.getExchange().equalsIgnoreCase("")) {
                orderToPost.exchange = order.getExchange();
            }

        }

        if (order.getTotalExchange() != null && !order.getTotalExchange().equalsIgnoreCase("")) {
            orderToPost.setTotal_exchange(order.getTotalExchange());
        }

        if (order.getCountry_code() != null && !order.getCountry_code().equalsIgnoreCase("")) {
            orderToPost.setCountry_code(order.getCountry_code());
        }

        /* Transforma o pedido em um objeto JSON */
        Gson gson = new Gson();
        String json = gson.toJson(orderToPost);

        JSONObject jsonOrder = null;
        try {

            // Re-parsed into a JSONObject because postHttpJsonLaravelWithStatusCode takes one
            // rather than a string.
            jsonOrder = new JSONObject(json);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e(TAG, "OBJETO ORDER=" + jsonOrder.toString());


        // Written after the conversion, so these values reach the local Order but not the posted
        // JSON. The JSON took its ids from the arguments passed to getOrderToPost.
        order.setRestaurantId(mRestaurantId);
        order.setUserId(userId);


        /* interface de reposta do servidor */
        INetworkResult networkResult = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                progressDialog.dismiss();
                // Analytics record success as soon as the HTTP call succeeds, before the reply's
                // code is read. A rejection signalled by code is therefore still counted as sent.
                FabricUtils.sendOrder(order, true);
                FlurryUtils.sendOrder(order, true);

                JSONObject jsonRoot;
                try {
                    jsonRoot = new JSONObject(response);

                    /* pedido postado */
                    if (jsonRoot.getInt("code") == -999) {
                        OnionUtil.askUpdateDialog(context);
                    } else if (jsonRoot.getInt("code") == 0) {

                        Toast.makeText(context, context.getString(R.string.order_sent), Toast.LENGTH_LONG).show();

                        // The pending order is cleared before fillLayout, so the fragment redraws
                        // with the emptied order.
                        UserLogin.getInstance().getPendingOrder().clear();
                        mOrderItemFragment.fillLayout();

                        //se existia algum intent... retornar como OK.
                        ((Activity)context).setResult(Activity.RESULT_OK);

                        //levar a activity para os meusPedidos
                        if (UserLogin.getInstance().getCurrentServiceKind().equals("delivery") ||
                                UserLogin.getInstance().getCurrentServiceKind().equals("take-out")) {
                            // Delivery and take-out also open MyOrdersActivity; other kinds only
                            // finish. setResult runs before finish so the caller receives
                            // RESULT_OK.
                            Intent i = new Intent(context, MyOrdersActivity.class);
                            ((Activity)context).startActivity(i);
                        }

                        //finaliza essa activity
                        ((Activity)context).finish();

                    } else {
                        // qualquer outro erro que nao seja o -999

                        ProcessaResult(response, "");
                    }

                } catch (Exception e) {
                    // A malformed reply or a missing code key lands here and is only printed; the
                    // progress dialog is already gone.
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                progressDialog.dismiss();
                FabricUtils.sendOrder(order, false);
                FlurryUtils.sendOrder(order, false);

                /* sem resposta do servidor (ex.: sem conexao ou timeout) */
                if (error.networkResponse == null) {
                    // Without a networkResponse there is no status or body to inspect, so only the
                    // generic message is shown.
                    Toast.makeText(context, "Ah não :( Ocorreu um erro e não pudemos enviar o seu pedido. Por favor, chame o garçom e faça o pedido diretamente para ele.", Toast.LENGTH_LONG).show();
                    return;
                }

                /*Additional cases of error!*/
                String responseBody;
                // The status is compared as text below; for example, status 412 becomes "412".
                String statusCode = String.valueOf(error.networkResponse.statusCode);
                if (error.networkResponse.data != null) {
                    try {
                        // The body is decoded as UTF-8. A null body or a decoding failure leaves
                        // responseBody null.
                        responseBody = new String(error.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        responseBody = null;
                    }
                } else {
                    responseBody = null;
                }

                try {
                    // Only 412 and 400 get their own dialogs. Any exception while parsing the body
                    // or reading msg falls to the catch, which shows the generic toast.
                    JSONObject jsonObject = new JSONObject(responseBody);
                    if (statusCode.equals("412") && (responseBody != null)){
                        // On 412 the server's msg is shown in the phone dialog, and the order is
                        // resubmitted once a valid number is entered.
                        askForPhone(context, jsonObject.getString("msg"));
                    }

                    if (statusCode.equals("400") && (responseBody != null)) {
                        // On 400 the server's msg is shown in an alert, with a title only when the
                        // reply has one.
                        String title = "";
                        if (jsonObject.has("title")) {
                            title = jsonObject.getString("title");
                        }
                        new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setMessage(jsonObject.getString("msg"))
                                .setNeutralButton("OK", null)
                                .show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() + "");
                    Toast.makeText(context, "Ah não :( Ocorreu um erro e não pudemos enviar o seu pedido. Por favor, chame o garçom e faça o pedido diretamente para ele.", Toast.LENGTH_LONG).show();
                }
            }
        };


        // Posting is asynchronous. The callbacks above run later, while the analytics event below
        // is sent right away, whatever the server answers.
        UserLogin.getInstance().getHttpServer().postHttpJsonLaravelWithStatusCode(context, networkResult, url, jsonOrder, true);

        // Google analytics - Other Hits
        ((OnionMenu) activity.getApplication()).getTracker(OnionMenu.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Pedido")
                .setLabel("Restaurante: "+UserLogin.getInstance().getRestaurant(context).getName())
                .setAction("Pedido enviado")
                .build());

    }

    /**
     * Envia um chamado de garcom para o restaurante
     * @param activity          Activity chamadora
     * @param table             Numero da mesa
     * @param restaurantId      Id do restaurant
     * @param qrcode            Dados do QR code
     */
    public static void ChamarGarcom(Activity activity, String table, int restaurantId, String qrcode) {
        // Stores the context and table for the URL builder and ProcessaResult. mOrderItemFragment
        // and mQrcode are not touched, so a later askForPhone still resubmits the last order's
        // values.
        context = activity;
        mTable = table;
        mRestaurantId = restaurantId;

        //mostra o dialog
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.enviando_chamado));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        final String url = getHttpPostUrlChamarGarcom();

        // Sent as a plain parameter map rather than a JSON body.
        Map<String, String> params = new HashMap<>();
        params.put("table",  mTable);
        params.put("login_id", String.valueOf(UserLogin.getInstance().getUserID(context)));
        params.put("qrcode_data", qrcode);

        /* interface de reposta do servidor */
        INetworkResult networkResult = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                progressDialog.dismiss();
                // Shows the chamado_enviado text when the reply's code is 0, or the server's msg
                // otherwise.
                ProcessaResult(response, context.getString(R.string.chamado_enviado));
            }

            @Override
            public void notifyError(VolleyError error) {
                // A network failure only closes the dialog; no message is shown.
                progressDialog.dismiss();
            }
        };



        UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(context, networkResult, url, params, true);

        // Google analytics - Other Hits
        ((OnionMenu) activity.getApplication()).getTracker(OnionMenu.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Chamar Garçom")
                .setLabel("Restaurante: "+UserLogin.getInstance().getRestaurant(context).getName())
                .setAction("Chamado enviado")
                .build());

    }

    /**
     * Envia um chamado de fechar conta para o restaurante
     * @param activity          Activity chamadora
     * @param table             Numero da mesa
     * @param restaurantId      Id do restaurant
     * @param qrcode            Dados do QR code
     */
    public static void FecharConta(Activity activity, String table, int restaurantId, String qrcode) {
        // Same flow as ChamarGarcom, differing in the dialog text, the call_type parameter and the
        // analytics category.
        context = activity;
        mTable = table;
        mRestaurantId = restaurantId;

        //mostra o dialog
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.fechar_conta));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        final String url = getHttpPostUrlFecharConta();

        Map<String, String> params = new HashMap<>();
        params.put("table",  mTable);
        params.put("login_id", String.valueOf(UserLogin.getInstance().getUserID(context)));
        params.put("call_type", "fechar_conta");
        params.put("qrcode_data", qrcode);

        /* interface de reposta do servidor */
        INetworkResult networkResult = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                progressDialog.dismiss();
                ProcessaResult(response, context.getString(R.string.chamado_enviado));
            }

            @Override
            public void notifyError(VolleyError error) {
                progressDialog.dismiss();
            }
        };



        UserLogin.getInstance().getHttpServer().postHttpLaravelWithStatusCode(context, networkResult, url, params, true);

        // Google analytics - Other Hits
        ((OnionMenu) activity.getApplication()).getTracker(OnionMenu.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Fechar conta")
                .setLabel("Restaurante: "+UserLogin.getInstance().getRestaurant(context).getName())
                .setAction("Chamado enviado")
                .build());

    }

    /**
     * Obtem a conta aberta do usuario com seus itens
     * @param activity          Activity chamadora
     * @param restaurantId      Id do restaurante
     * @param loginId           Id do usuario
     */

    public static void getConta(Activity activity, String restaurantId, String loginId) {
        context = activity;

        //mostra o dialog
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getString(R.string.loading));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // For example, restaurant "3", login "9" and service kind "delivery" give BASE_LARAVEL_URL
        // + "restaurant/3/login/9/contaabertacomitens?service=delivery". The query is left off
        // when no service kind is set.
        String url = OnionUtil.BASE_LARAVEL_URL + "restaurant/" + restaurantId + "/login/" + loginId + "/contaabertacomitens";

        if (UserLogin.getInstance().getCurrentServiceKind() != null){
            url += "?service=" + UserLogin.getInstance().getCurrentServiceKind();
        }

        /* interface de reposta do servidor */
        INetworkResult networkResult = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {
                progressDialog.dismiss();

                //abre a tela com os pedidos da conta
                Intent intent = new Intent(context, OrderHistoryActivity.class);
                // The raw reply string is handed over unparsed under the "conta" extra.
                intent.putExtra("conta", response);
                context.startActivity(intent);
            }

            @Override
            public void notifyError(VolleyError error) {
                progressDialog.dismiss();
            }
        };

        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(context, networkResult, url, null, true);
    }


    /**
     * Solicita o telefone ao usuario
     */
    public static void askForPhone(Context context, String message) {

        // The context must be an Activity, both for the inflater cast and for the resubmission to
        // submitOrder.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_cadastro_celular, null);
        builder.setView(dialogView);

        final EditText editTextPhone = (EditText) dialogView.findViewById(R.id.editPhoneNumber);
        final Spinner spinnerCountryCode = (Spinner) dialogView.findViewById(R.id.spinnerCountryCode);

        //máscaras para o celular
        MaskEditTextChangedListener maskTELbr = new MaskEditTextChangedListener("(##) #########", editTextPhone);
        // Both masks act on the same EditText; the spinner listener keeps only one of them
        // attached at a time.
        final MaskEditTextChangedListener maskTELpy = new MaskEditTextChangedListener("### ### ###", editTextPhone);

        List<String> list = new ArrayList<String>();
        // The labels contain the localized country names, which the selection listener matches to
        // tell the two entries apart.
        list.add("\uD83C\uDDE7\uD83C\uDDF7 " + context.getString(R.string.country_name_brazil)); //brasil
        list.add("\uD83C\uDDF5\uD83C\uDDFE " + context.getString(R.string.country_name_paraguay)); //paraguai

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerCountryCode.setAdapter(dataAdapter);

        spinnerCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // view is the spinner's displayed item, and matching its text against the country
                // names picks the mask. Each switch clears the field so digits typed in the other
                // format are not kept. The shown label is then cut down to its prefix, without the
                // country name.
                TextView textView = (TextView)view;


                if (textView.getText().toString().contains(context.getString(R.string.country_name_brazil))) {
                    editTextPhone.setText("");
                    editTextPhone.removeTextChangedListener(maskTELpy);
                    editTextPhone.addTextChangedListener(maskTELbr);
                    textView.setText("\uD83C\uDDE7\uD83C\uDDF7");
                } else if (textView.getText().toString().contains(context.getString(R.string.country_name_paraguay))) {
                    editTextPhone.setText("");
                    editTextPhone.removeTextChangedListener(maskTELbr);
                    editTextPhone.addTextChangedListener(maskTELpy);
                    textView.setText("\uD83C\uDDF5\uD83C\uDDFE");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The first entry is the default; the network operator check below may switch it.
        spinnerCountryCode.setSelection(0);

        // MCC 744 = Paraguai
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // For example, the operator string "74401" gives the substring "744", parsed as 744, so
        // the second entry is chosen. An empty operator string keeps the default.
        String networkOperator = manager.getNetworkOperator();
        if (!TextUtils.isEmpty(networkOperator)) {
            int mcc = Integer.parseInt(networkOperator.substring(0, 3));
            if (mcc == 744) {
                spinnerCountryCode.setSelection(1);
            } else {
                spinnerCountryCode.setSelection(0);
            }
        }

        // Prefills the number kept from an earlier attempt.
        if (phone != null) {
            editTextPhone.setText(phone);
        }

        builder.setTitle(R.string.msg_inform_your_phone)
                .setMessage(message);

        //o listener do botao positivo e definido no onShow, para validar antes de fechar
        builder.setPositiveButton(R.string.send, null);

        // Cancel only closes the dialog; the order stays pending and nothing is resent.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The values are stored in the shared fields before validation, so even a
                        // rejected entry is what the dialog prefills next time.
                        phone = editTextPhone.getText().toString();

                        // Position 0 maps to +55 and any other position to +595, matching the
                        // order of the list built above.
                        if (spinnerCountryCode.getSelectedItemPosition() == 0) {
                            country_code = "+55"; //Brasil
                        } else {
                            country_code = "+595"; //Paraguai
                        }

                        /** Brasil */
                        if (country_code.equals("+55")) {
                            // A valid number is set on the User and persisted. The order is then
                            // resubmitted with the table, fragment and QR code stored by the
                            // earlier submitOrder, while the restaurant id is re-read from
                            // UserLogin and parsed as an int. Invalid input shows a toast and
                            // keeps the dialog open.
                            if (OnionUtil.isValidBRPhone(phone)) {
                                User.getInstance(context).setPhone(phone);
                                User.getInstance(context).setCountry_code(country_code);
                                User.saveCurrentUser(User.getInstance(context), context);
                                //reenvia o pedido com o telefone informado
                                submitOrder((Activity) context, mTable, Integer.parseInt(UserLogin.getInstance().getRestaurantID(context)), mOrderItemFragment, mQrcode);
                                // The dialog is dismissed only after a valid number has triggered
                                // the resubmission.
                                dialog.dismiss();
                            } else {
                                Toast.makeText(context, R.string.msg_invalid_number_br, Toast.LENGTH_LONG).show();
                            }
                        }

                        /** Paraguai */
                        else if (country_code.equals("+595")) {
                            // Same steps as the Brazilian branch, using the Paraguayan validator
                            // and error message.
                            if (OnionUtil.isValidPYPhone(phone)) {
                                User.getInstance(context).setPhone(phone);
                                User.getInstance(context).setCountry_code(country_code);
                                User.saveCurrentUser(User.getInstance(context), context);
                                //reenvia o pedido com o telefone informado
                                submitOrder((Activity) context, mTable, Integer.parseInt(UserLogin.getInstance().getRestaurantID(context)), mOrderItemFragment, mQrcode);
                                dialog.dismiss();
                            } else {
                                Toast.makeText(context, R.string.msg_invalid_number_py, Toast.LENGTH_LONG).show();
                            }
                        }

                    }

                });
            }

        });

        dialog.show();

    }

    /**
     * Shared reply handler. Code 0 shows message as a toast, and any other code shows msg in an
     * alert, titled when the reply has a title. A reply that cannot be parsed, or that lacks code
     * or msg, is only logged.
     */
    private static void ProcessaResult(String response, String message){
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response);
            if (jsonResponse.getInt("code") == 0) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } else {
                String title = "";
                if (jsonResponse.has("title")) {
                    title = jsonResponse.getString("title");
                }
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(jsonResponse.getString("msg"))
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON:" + response);
        }
    }



    /**
     * Request body for submitOrder. Gson uses these field names as the JSON keys, so renaming a
     * field changes what the server receives.
     */
    public static class OrderToPost {
        public int userId;
        public int restaurantId;
        public String table;
        public String phone;
        public String country_code;
        public String service;
        public String payment;
        public String exchange;
        public String total_exchange;
        public String obs;
        /**
         * Primitive doubles such as this and cupom_desconto are always serialized, as 0.0 when
         * unset, unlike the String fields.
         */
        public double taxa_entrega;
        public Address delivery_address;
        public String cupom_id;
        public double cupom_desconto;
        public String cupom_code;
        public ArrayList<OrderItemToPost> listItemPedido;
        public String qrcode_data;

        /**
         * Copies only the base fields. submitOrder fills payment, exchange, delivery data,
         * total_exchange and country_code afterwards.
         */
        public static OrderToPost getOrderToPost (Order order, String table, int restaurantId, int userId, String qrcode) {
            OrderToPost orderToPost = new OrderToPost();
            orderToPost.userId = userId;
            orderToPost.restaurantId = restaurantId;
            orderToPost.table = table;
            orderToPost.listItemPedido = new ArrayList<>();
            orderToPost.qrcode_data = qrcode;

            orderToPost.service = order.getService();
            if (order.getPhone() != null) {
                orderToPost.phone = order.getPhone();
            }

            if (order.getObs() != null) {
                orderToPost.obs = order.getObs();
            }

            // All three coupon fields come from the same coupon; without a coupon they stay null,
            // with a discount of 0.0.
            if (order.getCupom() != null) {
                orderToPost.cupom_id = order.getCupom().getCoupon_id();
                orderToPost.cupom_desconto = order.getCupom().getDiscount();
                orderToPost.cupom_code = order.getCupom().getCoupon_code();
            }

            /* Pega todos os itens da ordem */
            for (OrderItem item : order.getListOrderItem()) {
                orderToPost.listItemPedido.add(OrderItemToPost.getOrderItemToPost(item));
            }

            return orderToPost;
        }


        public String getTotal_exchange() {
            return total_exchange;
        }

        public void setTotal_exchange(String total_exchange) {
            this.total_exchange = total_exchange;
        }

        public String getCountry_code() {
            return country_code;
        }

        public void setCountry_code(String country_code) {
            this.country_code = country_code;
        }
    }

    private static class OrderItemToPost {

        /**
         * Per-item payload; total is the item's subtotal as OrderItem reports it, not recomputed
         * here.
         */
        public double total;
        public long quantidade;
        public String observacao;
        public long item_id;
        public Long opcao_id;
        public ArrayList<ComplementToPost> complements_order;


        public static OrderItemToPost getOrderItemToPost (OrderItem item) {
            OrderItemToPost orderItemToPost = new OrderItemToPost();
            orderItemToPost.item_id = item.getItem().getId();
            // Always null. As a boxed Long it is dropped by Gson's default null handling, unlike
            // the primitive fields.
            orderItemToPost.opcao_id = null;


            orderItemToPost.quantidade = item.getQtde();
            orderItemToPost.observacao = item.getObservation();
            orderItemToPost.total = item.getSubtotal();
            orderItemToPost.complements_order = new ArrayList<>();

            // Only checked complements are sent. An item with none, or with no complement list,
            // gets an empty complements_order array.
            if (item.getComplements() != null) {
                for (Complement complement : item.getComplements()) {
                    if (complement.isChecked()) {
                        orderItemToPost.complements_order.add(ComplementToPost.getComplementToPost(complement));
                    }
                }
            }

            return orderItemToPost;
        }

    }

    public static class ComplementToPost {


        public long complement_id;
        public long quantity;

        /**
         * Each checked complement is sent as only its id and its quantity.
         */
        public static ComplementToPost getComplementToPost (Complement complement) {
            ComplementToPost complementToPost = new ComplementToPost();
            complementToPost.complement_id = complement.getId();
            complementToPost.quantity = complement.getQuantity();
            return complementToPost;

        }

    }
}
