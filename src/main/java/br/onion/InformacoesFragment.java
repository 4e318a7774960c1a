/*
 * Fills a restaurant details screen from the restaurant held by UserLogin: name, description,
 * distance, phone, address, city, opening hours and payment methods. onCreateView sets the text
 * views and builds the payment list as a comma list closed with " e " and a full stop. It hides
 * the payment row when there is nothing to show. getHorariosString reads the restaurant again on
 * its own and builds one line per day.
 */
package br.onion;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.onion.manager.UserLogin;
import br.onion.model.FormaPgto;
import br.onion.model.Restaurant;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

public class InformacoesFragment extends Fragment {

    /**
     * Also used as the argument key for the number given to newInstance.
     */
    public static final String TAG = "InformacoesFragment";

    public static InformacoesFragment newInstance(int number) {

        Bundle args = new Bundle();
        args.putInt(TAG, number);
        InformacoesFragment fragment = new InformacoesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_informacoes_gerais, container, false);

        SmartImageView imagem = (SmartImageView) view.findViewById(R.id.restaurant_icon);
        TextView restaurantName = (TextView) view.findViewById(R.id.restaurant);
        TextView descricao = (TextView) view.findViewById(R.id.descricao);
        TextView distance = (TextView) view.findViewById(R.id.distance);
        TextView tel = (TextView) view.findViewById(R.id.phone);
        TextView endereco = (TextView) view.findViewById(R.id.endereco);
        TextView cidade = (TextView) view.findViewById(R.id.cidade);
        TextView horarios = (TextView) view.findViewById(R.id.horariosTextView);
        TextView formasPgto = (TextView) view.findViewById(R.id.formaPgtoTextView);
        View formaPgtoLayout = view.findViewById(R.id.formaPgtoLayout);

        // Read each time the view is built; when it is null, the detail views keep their layout
        // text, and only the hours line and the payment row are set.
        final Restaurant restaurant = UserLogin.getInstance().getRestaurant(getActivity());
        if(restaurant != null){
            restaurantName.setText(restaurant.getName());
            descricao.setText(restaurant.getInfo());
            // The distance is followed directly by "km", with no space.
            distance.setText(restaurant.getDistance()+"km");
            tel.setText(restaurant.getTelefone());
            endereco.setText(restaurant.getEndereco());
            cidade.setText(restaurant.getCidade());
        }
        horarios.setText(getHorariosString(getActivity()));

        String formasPgtoString = "";
        // Joins names in Portuguese style: one item gives "A.", two give "A e B.", three give "A,
        // B e C." (the next-to-last item takes " e ", the last takes ".", the others take ", ").
        ArrayList<FormaPgto> formas = restaurant != null ? restaurant.getFormasPagamento() : null;
        if(formas != null) {
            for (int i = 0; i < formas.size(); i++) {
                FormaPgto forma = formas.get(i);
                if (formas.size() == 1){
                    formasPgtoString = formasPgtoString + forma.getName() + ".";
                } else if(i+2 == formas.size() ) {
                    formasPgtoString = formasPgtoString + forma.getName() + " e ";
                } else if (i + 1 == formas.size()) {
                    formasPgtoString = formasPgtoString + forma.getName() + ".";
                } else {
                    formasPgtoString = formasPgtoString + forma.getName() + ", ";
                }
            }
        }

        // The string is empty when there is no restaurant or the list is null or empty, and then
        // the payment row is hidden.
        if(formasPgtoString.equalsIgnoreCase("")) {
            formaPgtoLayout.setVisibility(View.GONE);
        } else {
            formaPgtoLayout.setVisibility(View.VISIBLE);
        }
        formasPgto.setText(formasPgtoString);



        return view;
    }

    /**
     * Reads the restaurant itself from the context given, so it does not depend on the caller's
     * copy.
     */
    private String getHorariosString(Context context) {
        Restaurant restaurant = UserLogin.getInstance().getRestaurant(context);

        // Each day with a non-null time adds its own line, from Monday on. With no day at all the
        // default text is shown.
        String horarios = "";
        if (restaurant != null) {

            if (restaurant.getMonday_working_time_str()!= null)
                horarios = context.getString(R.string.monday) + ": " + restaurant.getMonday_working_time_str();

            if (restaurant.getTuesday_working_time_str()!= null)
                horarios = horarios + "\n" + context.getString(R.string.tuesday) + ": " + restaurant.getTuesday_working_time_str();

            if (restaurant.getWednesday_working_time_str()!= null)
                horarios = horarios + "\n" + context.getString(R.string.wednesday) + ": " + restaurant.getWednesday_working_time_str();

            if (restaurant.getThursday_working_time_str()!= null)
                horarios = horarios + "\n" + context.getString(R.string.thursday) + ": " + restaurant.getThursday_working_time_str();

            if (restaurant.getFriday_working_time_str()!= null)
                horarios = horarios + "\n" + context.getString(R.string.friday) + ": " + restaurant.getFriday_working_time_str();

            if (restaurant.getSaturday_working_time_str()!= null)
                horarios = horarios + "\n" + context.getString(R.string.saturday) + ": " + restaurant.getSaturday_working_time_str();

            if (restaurant.getSunday_working_time_str()!= null)
                horarios = horarios + "\n" + context.getString(R.string.sunday) + ": " + restaurant.getSunday_working_time_str();

        }

        // trim drops the leading line break left when Monday has no time: with only Tuesday set,
        // "\nTuesday: …" becomes "Tuesday: …". A day whose time is an empty string still adds a
        // line with only its label.
        return horarios.isEmpty() ? "Sem horários definidos." : horarios.trim();
    }
}
