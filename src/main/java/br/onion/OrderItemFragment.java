/*
 * Shows the pending order as an editable list with its total, a horizontal carousel of recommended
 * menu items, and a button that moves the order on to submission. On each resume, fillLayout
 * redraws the list and total from OrderController's pending order. mountListItemsSuggestion then
 * fetches the restaurant's recommendation JSON, merges the suggestions for every item in the
 * order, drops those from categories already ordered, and maps the rest to menu Items for the
 * carousel. The button opens either a confirmation screen for take-out and delivery or a QR
 * scanner, and onActivityResult routes request codes 1, 4 and 5 to submitting the order or
 * refreshing the list. The pending order lives in the UserLogin singleton and is shared with the
 * edit and confirmation screens.
 */
package br.onion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.controller.OrderController;
import br.onion.manager.OnionMenu;
import br.onion.manager.UserLogin;
import br.onion.model.Address;
import br.onion.model.Category;
import br.onion.model.Complement;
import br.onion.model.Cupom;
import br.onion.model.FormaPgto;
import br.onion.model.Item;
import br.onion.model.ItemSuggestion;
import br.onion.model.Opcao;
import br.onion.model.Order;
import br.onion.model.OrderItem;
import br.onion.network.INetworkResult;
import br.onion.util.FabricUtils;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderItemFragment extends Fragment {

    // prefix price
    private String price_prefix;
    /**
     * Pending order as read from OrderController; set when the view is built and again on each
     * recommendation pass, and used for the first list, the total and the empty-order notice.
     */
    private Order orderActual;

    //Itens dos carrosséis
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * Every Item of every menu category, which addItemListSuggestion uses to turn suggested item
     * ids back into Item objects for the carousel.
     */
    List<Item> allItemsCardapio = new ArrayList<>();
    /**
     * Carousel adapter; each carousel refresh replaces it with a new instance over items instead
     * of notifying the old one.
     */
    private SecondaryItemRecomendationAdapter adapter;
    /**
     * Suggestions merged from the latest response: one entry per suggestion as judged by
     * ItemSuggestion.equals, with the frequencies of repeated entries summed.
     */
    private ArrayList<ItemSuggestion> itemSuggestions = new ArrayList<>();

    //RecyclerView para lista de itens sugeridos para usuário
    private RecyclerView recyclerViewCarousel;
    /**
     * Horizontal layout manager that is not reversed, created once in onCreateView and set on the
     * carousel at every refresh.
     */
    private LinearLayoutManager linearLayoutManager;

    /**
     * Container of the carousel; checkItens shows it only when at least one suggested item exists.
     */
    private View viewItemsSuggestion;
    /**
     * Ids of the menu categories that hold an item already in the order; suggestions from these
     * categories are skipped.
     */
    private ArrayList<Long> listCategoriesIds = new ArrayList<Long>();
    /**
     * Item ids of the current order lines in line order; two lines with the same item give the id
     * twice, and each copy is looked up in the response.
     */
    private ArrayList<Long> listOrderItemsIds = new ArrayList<Long>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The currency prefix is read once per fragment instance and used by every price text
        // below, the total as well as each row subtotal.
        price_prefix = UserLogin.getInstance().getRestaurant(getActivity()).getCurrency().getPrefix();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, for example after AddItemActivity or the
        // confirmation screen closes, so the list, total and carousel follow the current pending
        // order.
        onUpdate();
    }

    private void onUpdate() {
        // The list is redrawn before the request is sent; the carousel first shows the items of
        // the previous response and changes only when the new response arrives.
        fillLayout();
        mountListItemsSuggestion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_item, container, false);

        viewItemsSuggestion = view.findViewById(R.id.viewItemsSuggestion);

        //Pega o botão confirmar pedido
        Button button = (Button) view.findViewById(R.id.buttonConfirmarPedido);
        // The button is labelled btnProximo; pressing it only opens the confirmation or scanner
        // screen, and the order is submitted later in onActivityResult.
        button.setText(R.string.btnProximo);

        // The pending order has to be read here, before the empty-notice check and the list
        // adapter below, because both of them use it.
        this.orderActual = OrderController.getPendingOrder();

        recyclerViewCarousel = (RecyclerView) view.findViewById(R.id.rv_carousel);
        linearLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false);

        //Esconde o aviso "sem pedidos" quando há itens no pedido
        LinearLayout without_items = (LinearLayout) view.findViewById(R.id.without_items);
        // INVISIBLE hides the notice but keeps its space in the layout; the adapter's remove
        // handlers switch it back to VISIBLE once the last row is gone.
        if (this.orderActual.getListOrderItem().size() > 0) {
            without_items.setVisibility(View.INVISIBLE);
        } else {
            without_items.setVisibility(View.VISIBLE);
        }

        //Seta o service como pego no serviço atual
        UserLogin.getInstance().getPendingOrder().setService(UserLogin.getInstance().getCurrentServiceKind());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read from the UserLogin pending order at click time, so removals
                // made in the list are taken into account.
                if (UserLogin.getInstance().getPendingOrder().getCountOrderItem() > 0) {
                    // Checkout start is reported to both analytics helpers with the same order,
                    // service kind, restaurant id and user id, before either screen opens.
                    FabricUtils.startCheckout(UserLogin.getInstance().getPendingOrder(),
                            UserLogin.getInstance().getCurrentServiceKind(),
                            Long.toString(UserLogin.getInstance().getRestaurant(getActivity()).getId()),
                            Long.toString(UserLogin.getInstance().getUserID(getActivity())),
                            getActivity());

                    FlurryUtils.startCheckout(UserLogin.getInstance().getPendingOrder(),
                            UserLogin.getInstance().getCurrentServiceKind(),
                            Long.toString(UserLogin.getInstance().getRestaurant(getActivity()).getId()),
                            Long.toString(UserLogin.getInstance().getUserID(getActivity())),
                            getActivity());

                    //Se o tipo de serviço for take-out ou delivery,
                    //chamar a activity de confirmação e pagamento; senão, ler o QR code da mesa
                    if (UserLogin.getInstance().getCurrentServiceKind() != null) {
                        // Only the exact strings take-out and delivery lead to
                        // OrderConfirmationActivity with request code 5. Any other kind, like a
                        // null one, opens the table QR scanner with request code 1, and both
                        // scanner paths send the same Confirmar pedido event.
                        if (UserLogin.getInstance().getCurrentServiceKind().equals("take-out") || UserLogin.getInstance().getCurrentServiceKind().equals("delivery")) {
                            Intent intent = new Intent(getActivity(), OrderConfirmationActivity.class);
                            intent.putExtra("service", UserLogin.getInstance().getCurrentServiceKind());
                            // The service kind travels as the service extra; the result comes back
                            // to onActivityResult under DELIVERY_OR_TAKEOUT_CONFIRMATION.
                            startActivityForResult(intent, DELIVERY_OR_TAKEOUT_CONFIRMATION);
                        } else {
                            Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
                            startActivityForResult(intent, 1);
                            // The tracker comes from the application object, which this cast
                            // requires to be an OnionMenu.
                            Tracker onionMenuTracker = ((OnionMenu) getActivity().getApplication()).getTracker(OnionMenu.TrackerName.APP_TRACKER);
                            onionMenuTracker.send(new HitBuilders.EventBuilder().setCategory("Pedido").setLabel("Restaurante: " + UserLogin.getInstance().getRestaurant(getActivity()).getName()).setAction("Confirmar pedido").build());
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
                        startActivityForResult(intent, 1);
                        Tracker onionMenuTracker = ((OnionMenu) getActivity().getApplication()).getTracker(OnionMenu.TrackerName.APP_TRACKER);
                        onionMenuTracker.send(new HitBuilders.EventBuilder().setCategory("Pedido").setLabel("Restaurante: " + UserLogin.getInstance().getRestaurant(getActivity()).getName()).setAction("Confirmar pedido").build());
                    }
                } else {
                    // With an empty order the toast is the only effect: no analytics are sent and
                    // no screen opens.
                    Toast.makeText(getActivity(), getString(R.string.sem_pedido), Toast.LENGTH_LONG).show();
                }
            }
        });

        ListView list = (ListView) view.findViewById(R.id.list_order_item);
        // ArrayAdapter keeps the list it is given rather than a copy, so removing a row through
        // the adapter removes it from the list returned by getListOrderItem.
        list.setAdapter(new OrderItemAdapter(getActivity(), R.layout.object_order_item, this.orderActual.getListOrderItem()));

        TextView orderTotal = (TextView) view.findViewById(R.id.order_total);
        // The total text is price_prefix plus the order total, formatted by
        // OnionUtil.convertPriceToString.
        orderTotal.setText(OnionUtil.convertPriceToString(this.orderActual.getTotal(), price_prefix));

        return view;
    }

    public void fillLayout() {
        // getView() is null before onCreateView and after the view is destroyed; in those cases
        // the refresh is skipped instead of calling findViewById on null.
        if(getView() != null) {
            Order order = OrderController.getPendingOrder();

            TextView orderTotal = (TextView) getView().findViewById(R.id.order_total);
            ListView list = (ListView) getView().findViewById(R.id.list_order_item);

            orderTotal.setText(OnionUtil.convertPriceToString(order.getTotal(), price_prefix));
            // A new adapter is made on every call, so edits and removals on the pending order show
            // up without notifying the previous adapter.
            list.setAdapter(new OrderItemAdapter(getActivity(), R.layout.object_order_item_new, order.getListOrderItem()));
        }
    }

    /**
     * Verifica se a lista de itens sugeridos para o usuário está vazia, caso esteja não mostra o carrossel de itens
     *
     * @param list lista de itens sugeridos
     */
    private void checkItens(ArrayList<Item> list) {
        // A null list and an empty list are treated alike: the carousel is hidden with GONE, so it
        // takes no space.
        if (list != null && list.size() > 0) {
            viewItemsSuggestion.setVisibility(View.VISIBLE);
        } else {
            viewItemsSuggestion.setVisibility(View.GONE);
        }
    }

    //Método utilizado na leitura/recomendação de itens de acordo com os itens do pedido atual.
    private void mountListItemsSuggestion() {
        // items still holds the previous response, which is empty on first display, so the
        // carousel stays hidden until a response adds at least one item.
        checkItens(items);

        adapter = new SecondaryItemRecomendationAdapter(items, getContext());
        recyclerViewCarousel.setLayoutManager(linearLayoutManager);
        recyclerViewCarousel.setAdapter(adapter);

        //Pega todos os itens do pedido atual
        this.orderActual = OrderController.getPendingOrder();
        ArrayList<OrderItem> listOrderItem = this.orderActual.getListOrderItem();

        // Cleared first so that the ids of removed lines no longer match suggestions.
        this.listOrderItemsIds.clear();
        // The categories are gathered again from the lines the order has now.
        this.listCategoriesIds.clear();

        //Coloco todos itemsID do pedido dentro de uma lista
        for (OrderItem orderitem : listOrderItem) {
            // getItem().getId() is read for every line, so each order line has to carry its item.
            this.listOrderItemsIds.add(orderitem.getItem().getId());
        }

        //Aqui percorrendo o menu do restaurante, procuro se o item contem dentro do pedido
        for (Category category : UserLogin.getInstance().getRestaurantCardapio().getMenu().getCategories()) {
            // For each category, the nested loops below compare every item with every order id,
            // and the category id is added the first time one of its items is found. For example,
            // an order holding items 10 and 11, both in category 3, adds category 3 once.
            List<Item> itens = category.getItens();

            for (Item item : itens) {
                for (Long orderItemID : this.listOrderItemsIds) {
                    //Se o item do cardapio estiver no pedido atual, adiciono o ID das categoria do itens do pedido
                    //Assim ele se certifica que nunca vai recomendar item da mesma categoria de um item já existente no pedido
                    if (item.getId().equals(orderItemID) && !listCategoriesIds.contains(category.getId())) {
                        this.listCategoriesIds.add(category.getId());
                    }
                }
            }
            // Every menu item is gathered so that addItemListSuggestion can map suggestion ids back
            // to Item objects.
            this.allItemsCardapio.addAll(itens);
        }
        Log.d("OnionMenu", "List allItemsCardapio: " + allItemsCardapio.toString());

        Long restaurantID = UserLogin.getInstance().getRestaurant(getActivity()).getId();
        // The recommendation file is addressed by restaurant id under OnionUtil.BASE_URL_S3, so
        // each restaurant has its own file.
        String requestURL = OnionUtil.BASE_URL_S3 + "json/recomendacao/restaurant/restaurant_" + restaurantID;

        INetworkResult callback = new INetworkResult() {

            @Override
            public void notifySuccess(final String response) {

                // The response can arrive after the fragment is detached; this check stops the
                // code from reaching getContext() in addItemListSuggestion, which would then
                // return null.
                if (isAdded()) {
                    try {
                        // The carousel items come from this response only, and a fresh suggestion
                        // list stops frequencies from an earlier response from being added again.
                        items.clear();
                        itemSuggestions = new ArrayList<>();

                        Log.d("OnionMenu", "response: " + response);

                        // Parsed without a typed model, so the top level is a map from item-id
                        // strings to lists of suggestion maps, and it is looked up with the
                        // decimal string of each order item id.
                        LinkedTreeMap<String, ArrayList<LinkedTreeMap>> suggestionsByItemId = new Gson().fromJson(response, LinkedTreeMap.class);

                        ArrayList<LinkedTreeMap> suggestionsForItem;
                        // An item id found on several order lines is looked up once per line, so
                        // its suggestions count once per line.
                        for (Long itemID : listOrderItemsIds) {
                            suggestionsForItem = suggestionsByItemId.get(itemID.toString());

                            Log.d("OnionMenu", "Lista de itens sugeridos :" + suggestionsForItem + " com base no item: " + itemID);

                            // An order item with no entry in the file gives null here and is
                            // skipped.
                            if (suggestionsForItem != null) {
                                for (LinkedTreeMap suggestionMap : suggestionsForItem) {
                                    // Each suggestion map is turned into an ItemSuggestion by
                                    // parsing its string form again with Gson.
                                    ItemSuggestion objectItemRecomendation = new Gson().fromJson(suggestionMap.toString(), ItemSuggestion.class);

                                    //Se a categoria não estiver contida em nenhuma das categorias dos itens do pedido atual, então eu recomendo o item
                                    if (!listCategoriesIds.contains(objectItemRecomendation.getCategoryId())) {
                                        //Se a lista já contem esse item, então é muito provável de ser indicado e por isso já aparece na lista
                                        if (itemSuggestions.contains(objectItemRecomendation)) {
                                            //Peguei o item dentro da lista, e somo a frequência
                                            ItemSuggestion itemSuggestionFind = itemSuggestions.get(itemSuggestions.indexOf(objectItemRecomendation));
                                            // The incoming entry's frequency is added to the
                                            // stored one. For example, a stored freq of 2 and an
                                            // incoming freq of 3 give 5.
                                            itemSuggestionFind.setFreq(itemSuggestionFind.getFreq() + objectItemRecomendation.getFreq());
                                        } else {//Se item não está na lista ainda, add normalmente
                                            // A first sighting keeps its own frequency; later
                                            // sightings through other order items only add to it.
                                            itemSuggestions.add(objectItemRecomendation);
                                        }
                                    }
                                }
                            }
                        }

                        // Receives the merged list, which addItemListSuggestion sorts in place
                        // before mapping ids to menu Items.
                        addItemListSuggestion(itemSuggestions);

                        Log.d("OnionMenu", "Itens sugeridos para usuário: " + String.valueOf(itemSuggestions));

                    } catch (Exception e) {
                        // Any failure while parsing the response or filling the carousel is logged
                        // and otherwise ignored.
                        Log.e("OnionMenu", "Entrou no Catch: " + e.getMessage());
                    }
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                if (isAdded()) {
                    // Network errors are only logged; the carousel is not touched.
                    Log.e("OnionMenu", "ERROR: " + error);
                }
            }
        };

        //Método que entra em contato com o HTTPServer para fazer uma requisição e pegar as recomendações do restaurante
        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getActivity(), callback, requestURL, null);
    }

    /**
     * Esse método é utilizado para adicionar os itens encontrados na "list" de sugestões
     *
     * @param list lista de sugestões
     */
    private void addItemListSuggestion(List<ItemSuggestion> list) {
        Log.d("OnionMenu", "lista de sugestões: " + list);

        //Ordeno a lista por frequência mais alta para baixa
        Collections.sort(list, new Comparator<ItemSuggestion>() {
            @Override
            public int compare(ItemSuggestion o1, ItemSuggestion o2) {
                // Sorts in descending order because o2 is compared with o1; for example,
                // frequencies 5, 2 and 7 sort to 7, 5, 2.
                return o2.getFreq().compareTo(o1.getFreq());
            }
        });

        Log.d("OnionMenu", "lista de sugestões ordenada por FREQ: " + list);

        //Pego todos os itens do restaurante
        for (Item item : allItemsCardapio) {
            //Para cada item da lista de infos de sugestões
            for (ItemSuggestion itemSuggestion : list) {
                //Se o ID do item estiver na lista de sugestoes, então eu pego o objeto do item e coloco na lista para setar no carrossel
                if (itemSuggestion.getItemId().toString().equals(item.getId().toString())) {
                    // The outer loop walks allItemsCardapio, so carousel items follow menu order,
                    // and contains keeps each menu Item only once however many times it matches.
                    // Ids are compared as strings, so numeric ids of different types still match.
                    if ( !items.contains(item) ){
                        items.add(item);
                    }
                }
            }
        }
        // The same visibility and adapter steps as at the start of mountListItemsSuggestion, now
        // applied to the fresh items.
        checkItens(items);
        adapter = new SecondaryItemRecomendationAdapter(items, getContext());
        recyclerViewCarousel.setLayoutManager(linearLayoutManager);
        recyclerViewCarousel.setAdapter(adapter);
    }

    //Pega o qrcode quando houver e
    //então dá continuidade ao confirmarOrder automaticamente.
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Both ids start as the sentinel invalid and keep it unless the scanned text gives a
        // non-empty value for that key.
        String tableId = "invalid", restaurantId = "invalid";

        // Request code 1 is the QR scan started by the confirm button.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner returns its text in EXTRA_TEXT.
                String contents = data.getStringExtra(Intent.EXTRA_TEXT);
                Log.e("READ QRCODE", "" + contents);

                // The part between the first and any second ? is read as key=value pairs joined by
                // &. For example, text ending in ?restaurant=12&table=7 gives restaurantId 12 and
                // tableId 7; text with no ? leaves both invalid.
                String[] baseValues = contents.split("\\?");

                if (baseValues.length > 1) {
                    String[] values = baseValues[1].split("&");

                    for (String pairValue : values) {
                        String[] keyValue = pairValue.split("=");

                        // The length check makes a pair such as table= with nothing after the
                        // equals sign leave the id unchanged; if a key appears twice, the later
                        // value wins.
                        if (keyValue[0].equals("restaurant") && keyValue.length > 1) {
                            restaurantId = keyValue[1];
                        }

                        if (keyValue[0].equals("table") && keyValue.length > 1) {
                            tableId = keyValue[1];
                        }
                    }
                }

                // check if restaurant and table id are valid
                if (!restaurantId.equals("invalid") && !tableId.equals("invalid")) {

                    // check if current order is from the same restaurant
                    if (!restaurantId.equals(UserLogin.getInstance().getRestaurantID(getActivity()))) {
                        // The scanned restaurant must equal the one the order was built for,
                        // compared as strings; otherwise the alert is shown and nothing is
                        // submitted.
                        Log.e("QR CODE", "Restaurant diferente");
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.order_invalid_qrcode)
                                .setMessage(R.string.choose_restaurant_qrcode)
                                .setNeutralButton(R.string.btnOk, null)
                                .create().show();
                    } else {
                        Log.e("QR CODE", "Código correto!");
                        // Submits with the table id and the raw scanned text, passing this
                        // fragment to OrderController.submitOrder.
                        OrderController.submitOrder(getActivity(), tableId, Integer.parseInt(restaurantId), this, contents);
                    }
                }

                // qr code is invalid
                else {
                    // A scan without both a restaurant and a table value ends here with an alert,
                    // and the order stays pending.
                    Log.e("QR CODE", "Código inválido");
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.invalid_qrcode)
                            .setMessage(R.string.read_qrcode)
                            .setNeutralButton(R.string.btnOk, null)
                            .create().show();
                }
            }
        }else if (requestCode == 4) { // edited order item on AddItemActivity
            // Request code 4 comes from startActivityToModifyOrderItem; only a successful edit
            // redraws the list and total.
            if (resultCode == Activity.RESULT_OK) {
                fillLayout();
            }
        }
        else if (requestCode == DELIVERY_OR_TAKEOUT_CONFIRMATION) {
            if (resultCode == Activity.RESULT_OK) {

                // Comment text from the confirmation screen, passed to submitOrder below.
                String comment = data.getStringExtra("comentario");

                //Pega o endereço, se veio
                if (data.hasExtra("delivery_address")) {
                    // Each extra is optional and parsed in its own try block, so a malformed one
                    // is dropped without stopping the others or the submission.
                    try {
                        Address address = new Gson().fromJson(data.getStringExtra("delivery_address"), Address.class);
                        UserLogin.getInstance().getPendingOrder().setDeliveryAddress(address);
                    } catch (Exception e){

                    }
                }

                //Pega a forma de pagamento, se houver
                if (data.hasExtra("payment")) {
                    try {
                        FormaPgto formaPgto = new Gson().fromJson(data.getStringExtra("payment"), FormaPgto.class);
                        // When the chosen method matches the localized cash label, the name and
                        // change text are stored with fixed Portuguese wording whatever the app
                        // language. Only the matched localized phrase is replaced, so the rest of
                        // the change text, such as an amount, is kept.
                        if(formaPgto.getName().equals(getString(R.string.payment_method_cash))){
                            formaPgto.setName("Dinheiro");

                            if(formaPgto.getTrocoPara().contains(getString(R.string.change_for))){
                                formaPgto.setTrocoPara(formaPgto.getTrocoPara().replace(getString(R.string.change_for),"Troco para"));
                            }else if(formaPgto.getTrocoPara().contains(getString(R.string.change_not_needed))){
                                formaPgto.setTrocoPara(formaPgto.getTrocoPara().replace(getString(R.string.change_not_needed),"Não preciso de troco"));
                            }

                        }
                        // The payment name and change text are stored for every method, not only
                        // for cash.
                        UserLogin.getInstance().getPendingOrder().setPayment(formaPgto.getName());
                        UserLogin.getInstance().getPendingOrder().setExchange(formaPgto.getTrocoPara());
                    } catch(Exception e){

                    }
                }

                //Pega a taxa de entrega, se houver
                if (data.hasExtra("taxa_entrega")) {
                    try {
                        // The fee extra is a JSON number string, parsed to a primitive double.
                        double taxaEntrega = new Gson().fromJson(data.getStringExtra("taxa_entrega"), double.class);
                        UserLogin.getInstance().getPendingOrder().setTaxaEntrega(taxaEntrega);
                    } catch(Exception e){

                    }
                }

                //Pega o cupom, se houver
                if (data.hasExtra("cupom")) {
                    try {
                        Cupom cupom = new Gson().fromJson(data.getStringExtra("cupom"), Cupom.class);
                        UserLogin.getInstance().getPendingOrder().setCupom(cupom);
                    } catch(Exception e){
                    }
                } else {
                    // With no cupom extra, any cupom left on the pending order by an earlier
                    // confirmation is removed.
                    UserLogin.getInstance().getPendingOrder().setCupom(null);
                }

                if (data.hasExtra("totalExchange")) {
                    // Stored as the raw string from the extra, without parsing.
                    UserLogin.getInstance().getPendingOrder().setTotalExchange(data.getStringExtra("totalExchange"));
                }

                //Verifica se o pedido tem um tipo de serviço definido
                if(UserLogin.getInstance().getPendingOrder().getService() != null) {
                    // Delivery and take-out pass the service kind where the scanner path passes a
                    // table id, plus the comment, and no scanned text.
                    OrderController.submitOrder(getActivity(), UserLogin.getInstance().getCurrentServiceKind(),
                            Integer.parseInt(UserLogin.getInstance().getRestaurantID(getActivity())),
                            comment,
                            this,
                            null);
                } else { //Caso contrário

                    // Without a service the pending order is emptied before the alert is shown;
                    // the alert cannot be cancelled, and OK opens BeginActivity.
                    UserLogin.getInstance().getPendingOrder().clear();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.error_submiting_order_try_again);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(getActivity(), BeginActivity.class);
                            startActivity(intent);
                        }
                    });

                    //Mostra o alerta para o usuário saber porque o pedido não é realizado
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Request code for OrderConfirmationActivity; it differs from 1 (QR scan) and 4 (item edit),
     * which lets onActivityResult tell the results apart.
     */
    private static final int DELIVERY_OR_TAKEOUT_CONFIRMATION = 5;
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Método responsável por abrir o AddItemActivity para editar um item do pedido.
     * @param context contexto onde está chamando a activity
     * @param orderItem objeto order que sera passado na requisição do activity
     * @param position posição do item na lista, serve para saber que item está sendo editado
     */
    private void startActivityToModifyOrderItem(Context context, OrderItem orderItem, int position){
        // AddItemActivity receives the menu item and the order line as JSON plus the row position,
        // and reports back under request code 4.
        Intent intent = new Intent(context, AddItemActivity.class);
        intent.putExtra("item", new Gson().toJson(orderItem.getItem()));
        intent.putExtra("order_item", new Gson().toJson(orderItem));
        intent.putExtra("position", position);
        startActivityForResult(intent, 4);
    }

    /**
     * Rows for the order lines, each with edit and remove controls; the handlers are set on every
     * getView call, so a recycled row always acts on the line it now shows.
     */
    private class OrderItemAdapter extends ArrayAdapter<OrderItem> {
        Context mContext;

        public OrderItemAdapter(Context context, int textViewResourceId, ArrayList<OrderItem> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // convertView is reused when given; otherwise object_order_item_new is inflated,
            // whatever layout id was passed to the constructor.
            if (view == null) {
                view = View.inflate(mContext, R.layout.object_order_item_new, null);
            }

            final SmartImageView imgViewItem = (SmartImageView) view.findViewById(R.id.imageViewItem);
            TextView txtViewItem = (TextView) view.findViewById(R.id.textViewItem);
            TextView txtViewObs = (TextView) view.findViewById(R.id.textViewObservation);
            TextView textViewPrice = (TextView) view.findViewById(R.id.textViewPrice);
            TextView textViewQtd = (TextView) view.findViewById(R.id.textViewQtd);
            TextView txtViewOption = (TextView) view.findViewById(R.id.textViewOption);

            LinearLayout orderEdit = (LinearLayout)view.findViewById(R.id.order_edit);
            LinearLayout orderRemove = (LinearLayout)view.findViewById(R.id.order_remove);
            TextView orderTextEdit = (TextView)view.findViewById(R.id.order_text_edit);
            TextView orderTextRemove = (TextView)view.findViewById(R.id.order_text_remove);
            ImageButton orderImgEdit = (ImageButton)view.findViewById(R.id.order_img_edit);
            ImageButton orderImgRemove = (ImageButton)view.findViewById(R.id.order_img_remove);

            // Captured as final so that the click handlers below act on this row's line.
            final OrderItem orderItem = getItem(position);

            //when click on edit layout
            orderEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit layout, its text, its image button and the whole row all open the
                    // same edit screen.
                    startActivityToModifyOrderItem(v.getContext(), orderItem, position);
                }
            });
            //when click on edit text
            orderTextEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityToModifyOrderItem(v.getContext(), orderItem, position);
                }
            });

            //when click on img edit
            orderImgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivityToModifyOrderItem(v.getContext(), orderItem, position);
                }
            });


            //when click on remove layout
            orderRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Removal asks for confirmation first, and cancel only dismisses the dialog.
                    final ConfirmationDialog dialog = new ConfirmationDialog(mContext);
                    dialog.setMessage((getString(R.string.excluir_item)));
                    dialog.setNegativeOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ArrayAdapter.remove drops the line from the adapter's backing list,
                            // which is the list given to its constructor.
                            remove(orderItem);

                            final LinearLayout without_items = (LinearLayout)getActivity().findViewById(R.id.without_items);
                            // getCount is read after the removal, so removing the last line shows
                            // the empty-order notice.
                            if (getCount() == 0) {
                                without_items.setVisibility(View.VISIBLE);
                            } else {
                                without_items.setVisibility(View.INVISIBLE);
                            }

                            dialog.dismiss();
                            // fillLayout recomputes the total from the pending order and installs
                            // a new adapter; notifyDataSetChanged then refreshes this one.
                            fillLayout();
                            notifyDataSetChanged();
                        }
                    });
                    dialog.show();
                }
            });

            orderTextRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The remove text runs the same confirmation flow: confirm removes the line
                    // and updates the notice, the total and the list.
                    final ConfirmationDialog dialog = new ConfirmationDialog(mContext);
                    dialog.setMessage((getString(R.string.excluir_item)));
                    dialog.setNegativeOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            remove(orderItem);

                            final LinearLayout without_items = (LinearLayout)getActivity().findViewById(R.id.without_items);
                            if (getCount() == 0) {
                                without_items.setVisibility(View.VISIBLE);
                            } else {
                                without_items.setVisibility(View.INVISIBLE);
                            }

                            dialog.dismiss();
                            fillLayout();
                            notifyDataSetChanged();
                        }
                    });
                    dialog.show();
                }
            });

            //when click on img remove
            orderImgRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The remove image button runs the same confirmation flow as the other two
                    // remove controls.
                    final ConfirmationDialog dialog = new ConfirmationDialog(mContext);
                    dialog.setMessage((getString(R.string.excluir_item)));
                    dialog.setNegativeOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            remove(orderItem);

                            final LinearLayout without_items = (LinearLayout)getActivity().findViewById(R.id.without_items);
                            if (getCount() == 0) {
                                without_items.setVisibility(View.VISIBLE);
                            } else {
                                without_items.setVisibility(View.INVISIBLE);
                            }

                            dialog.dismiss();
                            fillLayout();
                            notifyDataSetChanged();
                        }
                    });
                    dialog.show();
                }
            });

            // item image
            if (orderItem.getItem().getImg().equalsIgnoreCase("0")) {
                // An image value of "0" hides the image; any other value is turned into a URL
                // sized from the screen-based image width.
                imgViewItem.setVisibility(View.GONE);
            } else {
                imgViewItem.setVisibility(View.VISIBLE);
                imgViewItem.setImageUrl(OnionUtil.getUrlImage(orderItem.getItem().getImg(), OnionUtil.getUrlImageSize(OnionUtil.getImgWidth(view.getContext()))));
            }

            txtViewItem.setText(orderItem.getItem().getName());

            // item observation
            if (orderItem.getObservation() != null && !orderItem.getObservation().equalsIgnoreCase("")) {
                // The observation line is shown only when the text is non-null and non-empty.
                txtViewObs.setVisibility(View.VISIBLE);
                txtViewObs.setText(orderItem.getObservation());
            } else {
                txtViewObs.setVisibility(View.GONE);
            }


            // The subtotal uses the same currency prefix as the total, and the quantity is shown
            // as x followed by the count, for example x2.
            textViewPrice.setText(orderItem.getSubtotalStr(price_prefix));
            textViewQtd.setText("x" + orderItem.getQtde());

            String txt = "";
            boolean primeiro = true;

            // Option text is built only when the line has complements, but the chosen state is
            // read from the item's own Opcao list.
            if (orderItem.getComplements() != null && orderItem.getComplements().size() > 0) {

                for (Opcao opt : orderItem.getItem().getOpcoes()) {

                    if (opt.getChosenQuantity() > 0) {
                        // A | separator goes before every chosen option group except the first.
                        if (!primeiro) {
                            txt += "| ";
                        } else {
                            primeiro = false;
                        }

                        for (Complement comp : opt.getComplements()) {
                            if (comp.isChecked()) {
                                // A quantity above 1 gets a count prefix, and every checked
                                // complement ends with two spaces. For example, a group with Bacon
                                // checked twice and a second group with Cola checked once give 2x
                                // Bacon  | Cola  .
                                if (comp.getQuantity() > 1) {
                                    txt += comp.getQuantity() + "x ";
                                }
                                txt += comp.getName() + "  ";
                            }
                        }

                    }

                }

            }
            // Empty text, from no complements or no chosen options, hides the options line.
            if (txt.equalsIgnoreCase("")) {
                txtViewOption.setVisibility(View.GONE);
            } else {
                txtViewOption.setVisibility(View.VISIBLE);
                txtViewOption.setText(txt);
            }

            // when click on list item
            // start add item activity with the selected item
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row body also opens the edit screen with request code 4.
                    startActivityToModifyOrderItem(v.getContext(), orderItem, position);
                }
            });
            return view;
        }
    }
}
