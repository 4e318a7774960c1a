/*
 * Builds the order-confirmation dialog, showing the current restaurant's address and takeout
 * preparation time and a field for a note. The send button submits the order with the current
 * service kind, the parsed restaurant ID, the note and the fragment given to setOrderItemFragment,
 * then closes the dialog. setOrderItemFragment has to be called before the button is tapped, or a
 * null fragment is submitted.
 */
package br.onion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.onion.controller.OrderController;
import br.onion.manager.UserLogin;

public class ConfirmOrderDialog extends DialogFragment {

    View dialoglayout;
    TextView restaurantAddress;
    Button confirmationButton;
    OrderItemFragment orderItemFragment;

    public void setOrderItemFragment(OrderItemFragment orderItemFragment) {
        this.orderItemFragment = orderItemFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

        LayoutInflater inflater = this.getActivity().getWindow().getLayoutInflater();
        dialoglayout = inflater.inflate(R.layout.activity_order_confirm, null);

        restaurantAddress = (TextView) dialoglayout.findViewById(R.id.restaurant_address);
        restaurantAddress.setText(UserLogin.getInstance().getRestaurant(getActivity()).getEndereco());

        TextView avgTimeTextView = (TextView) dialoglayout.findViewById(R.id.avg_time_text);
        // Trimming makes a time made only of spaces count as empty, which hides both the time and
        // its label.
        String avgTime = UserLogin.getInstance().getRestaurant(getActivity()).getPreparation_time_takeout().trim();
        avgTimeTextView.setText(avgTime);
        if (avgTime.length() == 0) {
            avgTimeTextView.setVisibility(View.GONE);
            dialoglayout.findViewById(R.id.avgtime_label).setVisibility(View.GONE);
        } else {
            avgTimeTextView.setVisibility(View.VISIBLE);
            dialoglayout.findViewById(R.id.avgtime_label).setVisibility(View.VISIBLE);
        }


        final EditText observacao = (EditText) dialoglayout.findViewById(R.id.editTextObservacao);

        confirmationButton = (Button) dialoglayout.findViewById(R.id.buttonEnviarPedido);
        confirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String obs = observacao.getText().toString();
                // Integer.parseInt throws NumberFormatException if the stored restaurant ID is not
                // a plain integer.
                int restaurant_id = Integer.parseInt(UserLogin.getInstance().getRestaurantID(getActivity()));
                OrderController.submitOrder(getActivity(), UserLogin.getInstance().getCurrentServiceKind(), restaurant_id, obs, orderItemFragment, null);
                // Dismisses right after submitOrder returns, without checking the outcome of the
                // submission.
                dialog.dismiss();
            }
        });

        dialog.setTitle(R.string.can_we_send_order);
        dialog.setView(dialoglayout);
        return dialog;
    }
}
