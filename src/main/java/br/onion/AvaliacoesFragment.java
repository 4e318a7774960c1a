/*
 * Shows a restaurant's rating summary: four category scores as numbers and as rows of five stars,
 * plus a list of comments. onCreateView inflates the layout, sets up the vertical comment list and
 * requests the rating summary for the current restaurant. It returns the view at once, and the
 * callback fills it in later. On success the JSON is parsed into a RestaurantRating, each score is
 * written to its label and drawn by setRatingStars, and the comments go into a CommentAdapter. A
 * failed request shows a short toast.
 */
package br.onion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.onion.manager.UserLogin;
import br.onion.model.RestaurantRating;
import br.onion.network.INetworkResult;
import br.onion.util.OnionUtil;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

public class AvaliacoesFragment extends Fragment {
    public static final String TAG = "AvaliacoesFragment";
    /**
     * Labels for the four scores; each pairs with a star row whose ids end in the section name
     * passed to setRatingStars.
     */
    private TextView tempoEntrega;
    private TextView comida;
    private TextView embalagem;
    private TextView custoBeneficio;
    private RecyclerView listComments;
    /**
     * Last parsed response, replaced on each successful load.
     */
    RestaurantRating restaurantRating;


    /**
     * Stores the given index in the arguments under the key "AvaliacoesFragment".
     */
    public static AvaliacoesFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("AvaliacoesFragment", index);
        AvaliacoesFragment fragment = new AvaliacoesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_avaliacoes, container, false);
        tempoEntrega = (TextView) rootView.findViewById(R.id.tempoEntregaTextView);
        comida = (TextView) rootView.findViewById(R.id.comidaTextView);
        embalagem = (TextView) rootView.findViewById(R.id.embalagemTextView);
        custoBeneficio = (TextView) rootView.findViewById(R.id.custoBeneficioTextView);
        listComments = (RecyclerView) rootView.findViewById(R.id.list_comments);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // contents change.
        listComments.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listComments.setLayoutManager(layoutManager);

        // The restaurant id fills the "<restaurant_id>" placeholder, and private ratings are
        // excluded through the query string.
        String url = OnionUtil.URL_LARAVEL_RESUME_RATING.replace("<restaurant_id>", UserLogin.getInstance().getRestaurantID(getActivity()));
        url = url + "?show_private=false";

        INetworkResult callback = new INetworkResult() {
            @Override
            public void notifySuccess(String response) {

                // The response can arrive after the fragment has been removed; this check stops
                // the views and the activity from being touched then.
                if (AvaliacoesFragment.this.isAdded()) {

                    // Gson maps the response; each of the four scores is then written as text and
                    // drawn as stars.
                    restaurantRating = new Gson().fromJson(response, RestaurantRating.class);

                    tempoEntrega.setText(OnionUtil.formatNumberToRating(restaurantRating.getDelivery_time()));
                    comida.setText(OnionUtil.formatNumberToRating(restaurantRating.getFood()));
                    embalagem.setText(OnionUtil.formatNumberToRating(restaurantRating.getPacking()));
                    custoBeneficio.setText(OnionUtil.formatNumberToRating(restaurantRating.getPrice_benefits()));

                    setRatingStars(rootView, restaurantRating.getDelivery_time(), "TempoEntrega");
                    setRatingStars(rootView, restaurantRating.getFood(), "Comida");
                    setRatingStars(rootView, restaurantRating.getPacking(), "Embalagem");
                    setRatingStars(rootView, restaurantRating.getPrice_benefits(), "CustoBeneficio");

                    // Comments are bound with the host activity as context.
                    CommentAdapter adapter = new CommentAdapter(restaurantRating.getList(), getActivity());

                    listComments.setAdapter(adapter);
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                // The error path has the same guard, since getContext() gives no usable context
                // once the fragment is detached.
                if (AvaliacoesFragment.this.isAdded()) {

                    Toast.makeText(getContext(), "Erro", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The request is fired without waiting; the layout is returned empty and filled when the
        // callback runs.
        UserLogin.getInstance().getHttpServer().getHttpLaravelWithStatusCode(getContext(), callback, url, null);

        return rootView;
    }

    /**
     * Draws one row of five stars for a score, choosing images by score band; the first branch
     * that matches wins.
     */
    private void setRatingStars(View rootView, float ratingNumber, String section) {
        if (!isAdded())
            return;

        // Star ids are found by name: for section "Comida" they are star1Comida through
        // star5Comida.
        ImageView star1 = (ImageView) rootView.findViewById(this.getResources().getIdentifier("star1" + section, "id", rootView.getContext().getPackageName()));
        ImageView star2 = (ImageView) rootView.findViewById(this.getResources().getIdentifier("star2" + section, "id", rootView.getContext().getPackageName()));
        ImageView star3 = (ImageView) rootView.findViewById(this.getResources().getIdentifier("star3" + section, "id", rootView.getContext().getPackageName()));
        ImageView star4 = (ImageView) rootView.findViewById(this.getResources().getIdentifier("star4" + section, "id", rootView.getContext().getPackageName()));
        ImageView star5 = (ImageView) rootView.findViewById(this.getResources().getIdentifier("star5" + section, "id", rootView.getContext().getPackageName()));

        // Bands step by half a star: [4.8, 5.1) is five full, [4.29, 4.8) makes the fifth half,
        // [3.79, 4.3) makes it empty, and so on down to [0.29, 0.8), which makes the first half.
        // For example, 3.5 falls in [3.29, 3.8), so star4 turns half and star5 empty.
        if (ratingNumber < 5.1 && ratingNumber >= 4.8) {
            star1.setImageResource(R.drawable.ic_star_full);
            star2.setImageResource(R.drawable.ic_star_full);
            star3.setImageResource(R.drawable.ic_star_full);
            star4.setImageResource(R.drawable.ic_star_full);
            star5.setImageResource(R.drawable.ic_star_full);
        } else if (ratingNumber < 4.8 && ratingNumber >= 4.29) {
            star5.setImageResource(R.drawable.ic_star_half);
        } else if (ratingNumber < 4.3 && ratingNumber >= 3.79) {
            star5.setImageResource(R.drawable.ic_star_empty);
        } else if (ratingNumber < 3.8 && ratingNumber >= 3.29) {
            star4.setImageResource(R.drawable.ic_star_half);
            star5.setImageResource(R.drawable.ic_star_empty);
        } else if (ratingNumber < 3.3 && ratingNumber >= 2.79) {
            star4.setImageResource(R.drawable.ic_star_empty);
            star5.setImageResource(R.drawable.ic_star_empty);
        } else if (ratingNumber < 2.8 && ratingNumber >= 2.29) {
            star3.setImageResource(R.drawable.ic_star_half);
            star4.setImageResource(R.drawable.ic_star_empty);
            star5.setImageResource(R.drawable.ic_star_empty);
        } else if (ratingNumber < 2.3 && ratingNumber >= 1.79) {
            star3.setImageResource(R.drawable.ic_star_empty);
            star4.setImageResource(R.drawable.ic_star_empty);
            star5.setImageResource(R.drawable.ic_star_empty);
        } else if (ratingNumber < 1.8 && ratingNumber >= 1.29) {
            star2.setImageResource(R.drawable.ic_star_half);
            star3.setImageResource(R.drawable.ic_star_empty);
            star4.setImageResource(R.drawable.ic_star_empty);
            star5.setImageResource(R.drawable.ic_star_empty);
        } else if (ratingNumber < 1.3 && ratingNumber >= 0.79) {
            star2.setImageResource(R.drawable.ic_star_empty);
            star3.setImageResource(R.drawable.ic_star_empty);
            star4.setImageResource(R.drawable.ic_star_empty);
            star5.setImageResource(R.drawable.ic_star_empty);
        } else if (ratingNumber < 0.8 && ratingNumber >= 0.29) {
            star1.setImageResource(R.drawable.ic_star_half);
            star2.setImageResource(R.drawable.ic_star_empty);
            star3.setImageResource(R.drawable.ic_star_empty);
            star4.setImageResource(R.drawable.ic_star_empty);
            star5.setImageResource(R.drawable.ic_star_empty);
        } else {
            star1.setImageResource(R.drawable.ic_star_empty);
            star2.setImageResource(R.drawable.ic_star_empty);
            star3.setImageResource(R.drawable.ic_star_empty);
            star4.setImageResource(R.drawable.ic_star_empty);
            star5.setImageResource(R.drawable.ic_star_empty);

        }
    }

}
