package br.onion.controller;

import android.content.Context;

import br.onion.manager.UserLogin;
import br.onion.model.OrderItem;

/**
 * Both methods only delegate to UserLogin, which holds the pending order. This class keeps no
 * state.
 */
public class OrderItemController {


    /**
     * Adiciona um item ao pedido pendente
     * @param orderItem     Item a ser adicionado
     * @param context       Context
     */
    public static void addToOrder (OrderItem orderItem, Context context) {
        UserLogin.getInstance().addToOrder(orderItem, context);
    }

    public static void editOrder (OrderItem orderItem, int position) {
        UserLogin.getInstance().editOrder(orderItem, position);
    }

}
