/*
 * Lists an item's options as rows and lets the user edit each one in a full-screen dialog. A row
 * shows the option title with a mandatory or optional label when nothing is checked. Otherwise it
 * shows a comma-joined summary of the checked complements and the price they add. Tapping a row
 * opens a dialog that edits a JSON copy of the option through one of three choice adapters. Apply
 * copies the edits back and, once all complements are checked, refreshes the list and asks
 * AddItemActivity to recompute the price.
 */
package br.onion;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.Complement;
import br.onion.model.Item;
import br.onion.model.Opcao;
import br.onion.model.Restaurant;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class ComplementAdapter extends ArrayAdapter<Opcao> {
    LayoutInflater inflater;
    AddItemActivity activity;

    Restaurant restaurant;
    Item item;

    /**
     * This constructor starts with an empty list and takes the item from the activity. Only
     * restaurant is cached here.
     */
    public ComplementAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        inflater = LayoutInflater.from(context);
        // The cast throws ClassCastException unless the context is an AddItemActivity, in both
        // constructors.
        activity = (AddItemActivity) context;
        // The item is read from the activity once, at construction; later reassignments of
        // activity.item are not seen here.
        item = activity.item;
        restaurant = UserLogin.getInstance().getRestaurant(context);
    }

    /**
     * Holds the list adapter of the most recently opened choice dialog; the Apply handler reads
     * this field rather than a local, so it sees whichever adapter was last assigned.
     */
    ListAdapter adapter;

    /**
     * Backs the list with item.getOpcoes() and leaves restaurant unset, which is why getView
     * fetches the restaurant itself before formatting a price.
     */
    public ComplementAdapter(Context context, int textViewResourceId, Item item) {
        super(context, textViewResourceId, item.getOpcoes());
        inflater = LayoutInflater.from(context);
        activity = (AddItemActivity) context;
        this.item = item;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when there is no recycled row, so every step below must overwrite all
            // state a previous position left on the row.
            convertView = inflater.inflate(R.layout.complement_item, null);
        }

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.escolhidoCheckBox);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.complementTextView);
        TextView priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);

        final Opcao opcao = getItem(position);

        // The listener is replaced on every bind so a recycled row opens the dialog for its
        // current position's option, not an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryUtils.complement(UserLogin.getInstance().getRestaurantID(activity), ""+item.getId());
                showChooseComplementDialog(v, opcao);
            }
        });

        if (opcao != null) {
            List<Complement> checkedComplements = opcao.getCheckedComplements();

            String complementText;
            // With nothing checked the checkbox is cleared and the title shown, so a recycled row
            // does not keep an earlier option's summary.
            if (checkedComplements.size() == 0) {
                if (checkBox != null) {
                    checkBox.setChecked(false);

                }
                if (nameTextView != null) {
                    nameTextView.setText(opcao.getTitle());
                }
                if (priceTextView != null) {
                    if (opcao.isMandatory()) {
                        priceTextView.setText(getContext().getString(R.string.mandatory));
                    } else {
                        priceTextView.setText(getContext().getString(R.string.optional));
                    }
                }

            } else {
                // Builds the summary with a quantity prefix only above one; for example Cheese
                // with quantity 2 then Bacon with quantity 1 gives "2x Cheese, Bacon".
                Complement complement = checkedComplements.get(0);
                complementText = complement.getName();
                if (complement.getQuantity() > 1) {
                    complementText = complement.getQuantity() + "x " + complementText;
                }

                for (int i = 1; i < checkedComplements.size(); i++) {
                    complement = checkedComplements.get(i);
                    complementText += ", ";
                    if (complement.getQuantity() > 1) {
                        complementText += complement.getQuantity() + "x ";
                    }
                    complementText += complement.getName();
                }

                // The added price depends on the option's pricing and composition type as well as
                // the checked complements.
                double price = OnionUtil.calculatePrice(checkedComplements, opcao.getPricing(), opcao.getCompositionType());


                if (checkBox != null) {
                    checkBox.setChecked(true);
                }
                if (nameTextView != null) {
                    nameTextView.setText(complementText);
                }
                if (priceTextView != null) {
                    // Refetched on each bind because the item constructor does not set restaurant;
                    // its currency prefix is put in front of the formatted price.
                    restaurant = UserLogin.getInstance().getRestaurant(getContext());
                    priceTextView.setText("+ " + OnionUtil.convertPriceToString(price, restaurant.getCurrency().getPrefix()));
                }
            }
        }

        return convertView;
    }

    public void showChooseComplementDialog(View parent, final Opcao opcao) {

        final Dialog dialog = new Dialog(parent.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.complement_choose_dialog);
        // Copies the window's current attributes, then stretches width and height to fill the
        // screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView description = (TextView) dialog.findViewById(R.id.regra);
        Button buttonAplicar = (Button) dialog.findViewById(R.id.buttonAplicar);

        title.setText(opcao.getTitle());
        description.setText(opcao.getDescription());

        // An empty description hides its view, and a non-empty one re-shows it.
        if (opcao.getDescription().equalsIgnoreCase("")) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
        }

        buttonAplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits are made on the copy, so they reach the shown option only through
                // transfer, and only when the current adapter is a GetOptionAdapter.
                if (adapter instanceof GetOptionAdapter) {
                    opcao.transfer(((GetOptionAdapter) adapter).getModifiedOption());
                }

                // While not every complement is checked, only a toast is shown and the dialog
                // stays open, so the row and price are not refreshed.
                if (opcao.isAllComplementsChecked()) {
                    notifyDataSetChanged();
                    dialog.dismiss();
                    activity.updatePrice();
                } else {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.some_itens_not_chosen_yet), Toast.LENGTH_SHORT).show();
                }
            }
        });
        ListView complementListView = (ListView) dialog.findViewById(R.id.listComplements);

        // Deep copy of the option via JSON so that edits in the dialog only apply on confirm
        Opcao copyOpcao = null;

        try {
            Gson gson = new Gson();
            copyOpcao = gson.fromJson(gson.toJson(opcao), Opcao.class);
        } catch (JsonSyntaxException e) {
            Toast.makeText(parent.getContext(), parent.getContext().getString(R.string.oops_we_found_a_problem) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        if (copyOpcao != null) {
            // The checks run in order: an option filled by default gets radio buttons even if it
            // also allows more than one of each complement. Quantity pickers are used when more
            // than one is allowed, and checkboxes otherwise.
            adapter = null;
            if (opcao.isOneFilledByDefault()) {
                adapter = new ChooseComplementRadioButtonAdapter(parent.getContext(), R.layout.complement_choose_radiobutton_item, copyOpcao);
            } else if (opcao.getMaxIndividual() > 1) {
                adapter = new ChooseComplementQuantityAdapter(parent.getContext(), R.layout.complement_choose_quantity_item, copyOpcao);
            } else {
                adapter = new ChooseComplementCheckBoxAdapter(parent.getContext(), R.layout.complement_choose_checkbox_item, copyOpcao);
            }

            complementListView.setAdapter(adapter);

            // If the JSON copy failed, the error toast is the only feedback and no dialog is
            // shown.
            dialog.show();
        }
    }
}
