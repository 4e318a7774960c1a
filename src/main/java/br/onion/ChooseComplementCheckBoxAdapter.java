/*
 * Fills a list with one checkbox row per complement of an option, showing its name, its price in
 * the restaurant's currency, its detail and an optional thumbnail. A tap on a row flips the
 * complement's checked flag in the model and moves the option's chosen count up or down, refusing
 * a new check once the option's maximum is reached. notifyDataSetChanged then redraws the rows so
 * the boxes follow the model. getModifiedOption hands back the same option object that the rows
 * changed.
 */
package br.onion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.Complement;
import br.onion.model.Opcao;
import br.onion.model.Restaurant;
import br.onion.util.OnionUtil;

import com.loopj.android.image.SmartImageView;

public class ChooseComplementCheckBoxAdapter extends ArrayAdapter<Complement> implements GetOptionAdapter{
    Opcao opcao;
    LayoutInflater inflater;
    /**
     * Read once here; every price label uses its currency prefix.
     */
    Restaurant restaurant;
    public ChooseComplementCheckBoxAdapter(Context context, int resource, Opcao opcao) {
        super(context, resource, opcao.getComplements());
        this.opcao = opcao;
        inflater  = LayoutInflater.from(context);
        restaurant = UserLogin.getInstance().getRestaurant(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; all their views and the click listener are set
        // again below for the new position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.complement_choose_checkbox_item, null);
        }
        final TextView nameTextView, priceTextView, complementDetalhe;
        final CheckBox checkBox;
        final SmartImageView img;
        checkBox = (CheckBox) convertView.findViewById(R.id.checkboxButton);
        nameTextView = (TextView) convertView.findViewById(R.id.complementTextView);
        priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
        complementDetalhe = (TextView) convertView.findViewById(R.id.complementDetail);
        img = (SmartImageView) convertView.findViewById(R.id.complemento_image);

        final Complement complement;
        complement = getItem(position);

        if (complement != null){
            if (nameTextView != null){
                nameTextView.setText(complement.getName());
            }
            if (priceTextView != null){
                priceTextView.setText(OnionUtil.convertPriceToString(complement.getAdditionalValue().doubleValue(), restaurant.getCurrency().getPrefix()));
            }
            if (checkBox != null){
                if (complement.isChecked()){
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }

            if(complementDetalhe != null){
                complementDetalhe.setText(complement.getDetalhe());
            }

            if (img != null){
                // A missing image and the value "0" both hide the thumbnail, so a recycled row
                // never keeps the previous complement's picture.
                if (complement.getImg() != null && !"0".equals(complement.getImg())){
                    img.setVisibility(View.VISIBLE);
                    String imgPath = OnionUtil.getUrlImage(complement.getImg(), OnionUtil.getUrlImageSize(OnionUtil.getImgWidthThumb(getContext())));
                    img.setImageUrl(imgPath);
                } else {
                    img.setVisibility(View.GONE);
                }
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The box still shows the state drawn at bind time, so an unchecked box means this
                // tap would add one. Example: with a maximum of 2 and two complements already
                // checked, tapping a third shows the toast and changes nothing.
                if (!checkBox.isChecked() && opcao.getCheckedComplements().size() >= opcao.getMax()) {
                    Toast.makeText(view.getContext(),getContext().getString(R.string.max_number_for_the_item), Toast.LENGTH_SHORT).show();
                }else{
                    complement.setChecked(!checkBox.isChecked());
                    // The box still holds its old state here, since only the redraw updates it: an
                    // unchecked box means the complement was just checked in the model, so the
                    // count goes up.
                    if (!checkBox.isChecked()){
                        opcao.addChosenQuantity();
                    }else {
                        opcao.removeChosenQuantity();
                    }
                    notifyDataSetChanged();
                }
            }
        });


        return convertView;
    }

    @Override
    public Opcao getModifiedOption() {
        return opcao;
    }
}
