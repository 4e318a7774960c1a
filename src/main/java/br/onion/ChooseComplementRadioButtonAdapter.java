/*
 * Fills a list with one radio row per complement of an option, so a tap leaves the tapped
 * complement checked and clears the one checked before it. The adapter remembers the last checked
 * complement; a tap unchecks that one in the model, checks the tapped one and redraws. During the
 * redraw, binding the newly checked row makes it the remembered one, so the next tap unchecks the
 * right complement. getModifiedOption returns the same option that the taps changed.
 */
package br.onion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import br.onion.manager.UserLogin;
import br.onion.model.Complement;
import br.onion.model.Opcao;
import br.onion.model.Restaurant;
import br.onion.util.OnionUtil;

import com.loopj.android.image.SmartImageView;

public class ChooseComplementRadioButtonAdapter extends ArrayAdapter<Complement> implements GetOptionAdapter{
    Opcao opcao;
    /**
     * The complement checked last. It starts as the one the option already has checked, so it is
     * known before its row has been drawn, and binding a checked row updates it.
     */
    Complement lastComplementChecked;
    LayoutInflater inflater;
    /**
     * Read once for the currency prefix of every price.
     */
    Restaurant restaurant;
    public ChooseComplementRadioButtonAdapter(Context context, int resource, Opcao opcao) {
        super(context, resource, opcao.getComplements());
        this.opcao = opcao;
        inflater  = LayoutInflater.from(context);
        restaurant = UserLogin.getInstance().getRestaurant(context);
        // If several complements arrive checked, the loop keeps the last one in list order.
        for (Complement complement : opcao.getComplements()) {
            if (complement.isChecked())
                lastComplementChecked = complement;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.complement_choose_radiobutton_item, null);
        }

        final TextView nameTextView, priceTextView, complementDetalhe;
        final RadioButton radioButton;
        final SmartImageView img;

        radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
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
            // Setting the button from the model on every bind also clears a recycled row that
            // showed the previous item's selection.
            if (radioButton != null){
                if (complement.isChecked()){
                    radioButton.setChecked(true);
                    lastComplementChecked = complement;
                } else {
                    radioButton.setChecked(false);
                }
            }

            if(complementDetalhe != null){
                complementDetalhe.setText(complement.getDetalhe());
            }

            if (img != null){
                // A null image or "0" hides the thumbnail.
                if (complement.getImg() != null && !"0".equals(complement.getImg())){
                    img.setVisibility(View.VISIBLE);
                    String imgPath = OnionUtil.getUrlImage(complement.getImg(), OnionUtil.getUrlImageSize(OnionUtil.getImgWidthThumb(getContext())));
                    img.setImageUrl(imgPath);
                } else {
                    img.setVisibility(View.GONE);
                }
            }
        }

        // The listener covers the whole row, so a tap anywhere on it selects this complement;
        // tapping the row that is already chosen unchecks it and checks it again, so it stays
        // chosen.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null on the first pick, when no complement was checked yet.
                if (lastComplementChecked != null){
                    lastComplementChecked.setChecked(false);
                }
                // The remembered complement is not moved here; it changes when the redraw below
                // binds this row as checked.
                complement.setChecked(true);
                notifyDataSetChanged();
            }
        });


        return convertView;
    }

    @Override
    public Opcao getModifiedOption() {
        return opcao;
    }
}
