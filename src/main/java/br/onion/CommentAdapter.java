/*
 * Binds each user rating of a restaurant into a card for a RecyclerView: the reviewer's name,
 * total rating, dates, their comment and the restaurant's reply. Long comments start shortened and
 * expand or collapse on a tap. A reply stays hidden behind a show link until tapped, and a hide
 * link folds it again. Every bind resets the row's visibility and listeners, since view holders
 * are reused for other ratings.
 */
package br.onion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.onion.model.RestaurantUserRating;
import br.onion.util.OnionUtil;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ItemViewHolder> {

    /**
     * Used as given: the adapter only reads its size and items, so callers must notify the adapter
     * after changing the list.
     */
    private List<RestaurantUserRating> itemList;
    private Context context;

    public CommentAdapter(List<RestaurantUserRating> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder itemViewHolder, final int position) {

        final RestaurantUserRating restaurantUserRating = itemList.get(position);

        itemViewHolder.tvNomeUsuario.setText(restaurantUserRating.getUser_name());
        itemViewHolder.tvNotaTotal.setText(OnionUtil.formatNumberToRating(restaurantUserRating.getTotal_rating()));
        // String concatenation turns the stored value into text before it is formatted.
        itemViewHolder.tvDataComentarioUsuario.setText(OnionUtil.formatDate("" + restaurantUserRating.getCreated_at()));
        itemViewHolder.tvComentarioEstabelecimento.setText(restaurantUserRating.getRestaurant_comment());
        itemViewHolder.tvDataComentarioEstabelecimento.setText(OnionUtil.formatDate("" + restaurantUserRating.getAnswered_at()));

        // The user comment must not be null, since equals and length are called on it; an empty
        // comment hides the text view.
        if (restaurantUserRating.getUser_comment().equals("")) {
            itemViewHolder.tvComentarioUsuario.setVisibility(View.GONE);
        } else {
            itemViewHolder.tvComentarioUsuario.setVisibility(View.VISIBLE);
            // Shows the shortened form first; the full text stays in the model for expanding.
            itemViewHolder.tvComentarioUsuario.setText(OnionUtil.limitField(restaurantUserRating.getUser_comment()));
        }

        // Comments longer than 100 characters start shortened, with a "see more" link appended.
        // Tapping the text switches between the short and full forms; a shorter one does nothing on
        // a tap, even on a recycled row.
        if (restaurantUserRating.getUser_comment().length() > 100) {
            itemViewHolder.tvComentarioUsuario.append(Html.fromHtml(context.getString(R.string.comment_see_more)));
            itemViewHolder.tvComentarioUsuario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The displayed length tells the two states apart: 111 characters or fewer is
                    // read as the shortened form and expands, and anything longer is read as the
                    // full form and collapses back.
                    if (itemViewHolder.tvComentarioUsuario.getText().length() <= 111) {
                        itemViewHolder.tvComentarioUsuario.setText(restaurantUserRating.getUser_comment());
                        itemViewHolder.tvComentarioUsuario.append(Html.fromHtml(context.getString(R.string.comment_see_less)));
                    } else if (itemViewHolder.tvComentarioUsuario.getText().length()>111){
                        itemViewHolder.tvComentarioUsuario.setText(OnionUtil.limitField(restaurantUserRating.getUser_comment()));
                        itemViewHolder.tvComentarioUsuario.append(Html.fromHtml(context.getString(R.string.comment_see_more)));
                    }
                }
            });
        } else {
            itemViewHolder.tvComentarioUsuario.setOnClickListener(null);
        }

        // The reply must not be null either. Both branches hide the reply and the hide link, so a
        // reused row never keeps an earlier card's open reply.
        if (itemList.get(position).getRestaurant_comment().equals("")) {
            // Se a resposta não existir, não mostra um link para visualizá-la.
            itemViewHolder.tvExibirReplica.setVisibility(View.GONE);
            itemViewHolder.tvEsconderReplica.setVisibility(View.GONE);
            itemViewHolder.layoutComentarioEstabelecimento.setVisibility(View.GONE);
        } else {
            // Se a resposta existir, mostra um link para visualizá-la.
            itemViewHolder.tvExibirReplica.setVisibility(View.VISIBLE);
            itemViewHolder.tvEsconderReplica.setVisibility(View.GONE);
            itemViewHolder.layoutComentarioEstabelecimento.setVisibility(View.GONE);
        }

        // Set on every bind, including ratings without a reply, where the link is hidden and
        // cannot be tapped.
        itemViewHolder.tvExibirReplica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new params replace whatever the layout set, keeping only a wrap-content size
                // and placing the reply below the hide link, which is shown next.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.tv_esconder_replica);
                itemViewHolder.layoutComentarioEstabelecimento.setLayoutParams(params);
                itemViewHolder.tvExibirReplica.setVisibility(View.GONE);
                itemViewHolder.tvEsconderReplica.setVisibility(View.VISIBLE);
                itemViewHolder.layoutComentarioEstabelecimento.setVisibility(View.VISIBLE);
            }
        });

        // Folds the reply back to the state set at bind time for a rating that has a reply.
        itemViewHolder.tvEsconderReplica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    itemViewHolder.tvEsconderReplica.setVisibility(View.GONE);
                    itemViewHolder.tvExibirReplica.setVisibility(View.VISIBLE);
                    itemViewHolder.layoutComentarioEstabelecimento.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Inflates with the parent for its layout parameters but without attaching, because
     * RecyclerView adds the view itself.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.comment_item, viewGroup, false);
        return new ItemViewHolder(v);
    }

    /**
     * Looks up each view of a card once, so binding only has to set text, visibility and
     * listeners.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        protected TextView tvNomeUsuario;
        protected TextView tvComentarioUsuario;
        protected TextView tvNotaTotal;
        protected TextView tvExibirReplica;
        protected TextView tvEsconderReplica;
        protected TextView tvDataComentarioUsuario;
        protected TextView tvComentarioEstabelecimento;
        protected TextView tvDataComentarioEstabelecimento;
        protected RelativeLayout layoutComentarioEstabelecimento;

        public ItemViewHolder(View v) {
            super(v);

            tvNomeUsuario = (TextView) v.findViewById(R.id.tv_nome_usuario);
            tvComentarioUsuario = (TextView) v.findViewById(R.id.tv_comentario_usuario);
            tvNotaTotal = (TextView) v.findViewById(R.id.tv_nota_total);
            tvExibirReplica = (TextView) v.findViewById(R.id.tv_exibir_replica);
            tvEsconderReplica = (TextView) v.findViewById(R.id.tv_esconder_replica);
            tvDataComentarioUsuario = (TextView) v.findViewById(R.id.tv_data_comentario_usuario);
            tvComentarioEstabelecimento = (TextView) v.findViewById(R.id.tv_comentario_estabelecimento);
            tvDataComentarioEstabelecimento = (TextView) v.findViewById(R.id.tv_data_comentario_estabelecimento);
            layoutComentarioEstabelecimento = (RelativeLayout) v.findViewById(R.id.layout_comentario_estabelecimento);

        }
    }

}
