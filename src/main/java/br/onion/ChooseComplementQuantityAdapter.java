/*
 * Fills a list with one row per complement of an option, where minus and plus buttons set how many
 * of that complement to take. Each press reads the count shown in the row, changes it within its
 * limits, and writes it back to both the row and the complement, keeping the option's chosen total
 * in step. Plus has two caps: the option's total maximum and a per-complement maximum. Rows are
 * not redrawn after a press; the row's text and the model are updated directly.
 */
package br.onion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.Complement;
import br.onion.model.Opcao;
import br.onion.model.Restaurant;
import br.onion.util.OnionUtil;

import com.loopj.android.image.SmartImageView;

public class ChooseComplementQuantityAdapter extends ArrayAdapter<Complement> implements GetOptionAdapter {
    Opcao opcao;
    LayoutInflater inflater;
    /**
     * Read once in the constructor for the currency prefix of every price.
     */
    Restaurant restaurant;
    public ChooseComplementQuantityAdapter(Context context, int resource, Opcao opcao) {

        super(context, resource, opcao.getComplements());
        this.opcao = opcao;
        inflater  = LayoutInflater.from(context);
        restaurant = UserLogin.getInstance().getRestaurant(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row gets fresh text and fresh button listeners below, so each press acts on
        // the complement now shown.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.complement_choose_quantity_item, null);
        }

        final ImageButton minus, plus;
        final TextView qtdeTextView, nameTextView, priceTextView, complementDetalhe;
        final SmartImageView img;

        minus = (ImageButton) convertView.findViewById(R.id.minus);
        plus = (ImageButton) convertView.findViewById(R.id.plus);

        qtdeTextView = (TextView) convertView.findViewById(R.id.qtdeTextView);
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
            if (qtdeTextView != null){
                // The count label is both the display and the working value: the button handlers
                // parse it back with Integer.valueOf.
                qtdeTextView.setText(String.valueOf(complement.getQuantity()));
            }
            if(complementDetalhe != null){
                complementDetalhe.setText(complement.getDetalhe());
            }
            if (img != null){
                if (complement.getImg() != null && !"0".equals(complement.getImg())){
                    img.setVisibility(View.VISIBLE);
                    String imgPath = OnionUtil.getUrlImage(complement.getImg(), OnionUtil.getUrlImageSize(OnionUtil.getImgWidthThumb(getContext())));
                    img.setImageUrl(imgPath);
                } else {
                    img.setVisibility(View.GONE);
                }
            }
        }

        if (minus != null){
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (qtdeTextView != null){
                        int qtde = Integer.valueOf(qtdeTextView.getText().toString());
                        // Stops at zero: a minus at zero leaves both the count and the option
                        // total unchanged, though the same value is written back.
                        if (qtde > 0) {
                            qtde = qtde - 1;
                            opcao.setChosenQuantity(opcao.getChosenQuantity() - 1);
                        }
                        qtdeTextView.setText(String.valueOf(qtde));
                        complement.setQuantity(qtde);
                    }
                }
            });
        }

        if (plus != null){
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (qtdeTextView != null){
                        int qtde = Integer.valueOf(qtdeTextView.getText().toString());
                        // The total cap is checked first. Example: with option max 3, individual
                        // max 2 and a total of 3 chosen, the too-many-items toast shows even when
                        // this row is at 0.
                        if (opcao.getMax() > opcao.getChosenQuantity()){
                            // Example: with individual max 2, this row at 2 and room left in the
                            // total, the per-item toast shows and the count stays at 2.
                            if (opcao.getMaxIndividual() > qtde) {
                                qtde = qtde + 1;
                                opcao.setChosenQuantity(opcao.getChosenQuantity() + 1);
                            } else {

                                Toast.makeText(view.getContext(),getContext().getString(R.string.max_number_for_the_item), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(view.getContext(),getContext().getString(R.string.max_number_of_items), Toast.LENGTH_SHORT).show();
                        }

                        // Written back on every path, so after a refused press the complement's
                        // quantity still equals the shown count.
                        qtdeTextView.setText(String.valueOf(qtde));
                        complement.setQuantity(qtde);
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public Opcao getModifiedOption() {
        return opcao;
    }
}
