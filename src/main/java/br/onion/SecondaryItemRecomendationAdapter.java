/*
 * Shows a list of Item objects as cards with a name, a price and an optional thumbnail, where a
 * tap on a card opens that item's order dialog. The ViewHolder finds its three views once, when
 * the card layout is inflated in onCreateViewHolder. onBindViewHolder then fills those views for
 * each position and sets a new click listener. The adapter keeps the list it was given rather than
 * a copy, and getItemCount reads its current size.
 */
package br.onion;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.onion.manager.UserLogin;
import br.onion.model.Item;
import br.onion.util.OnionUtil;

import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

/**
 * The carousel of items suggested in the cart: image, name and price; a tap opens the item's add
 * screen.
 */
public class SecondaryItemRecomendationAdapter extends RecyclerView.Adapter<SecondaryItemRecomendationAdapter.ViewHolder> {

    private ArrayList<Item> items;
    /**
     * This must be an Activity, because the click listener casts it to one when a card is tapped.
     */
    private Context mContext;

    public SecondaryItemRecomendationAdapter(ArrayList<Item> items, Context context) {
        this.items = items;
        this.mContext = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        SmartImageView image;
        TextView name;
        TextView price;

        public ViewHolder(View view) {
            super(view);
            image = (SmartImageView) view.findViewById(R.id.item_recomendation_image);
            name = (TextView) view.findViewById(R.id.item_recomendation_name);
            price = (TextView) view.findViewById(R.id.item_recomendation_price);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so the layout params resolve against it.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.object_item_recomendation, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Item item = items.get(position);
        holder.name.setText(item.getName());
        // The currency prefix is read from the logged-in restaurant on every bind, so that
        // restaurant and its currency must be non-null by the time the list shows.
        holder.price.setText(item.getPriceStr(UserLogin.getInstance().getRestaurant(mContext).getCurrency().getPrefix()));
        // An image of "0" means the item has none.
        if (item.getImg() != null && !item.getImg().equalsIgnoreCase("0")) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageUrl(OnionUtil.getUrlImage(item.getImg(), OnionUtil.getUrlImageSize(OnionUtil.getImgWidthThumb(mContext))));
        } else {
            // GONE lets the card collapse. It also clears the image of a recycled holder that last
            // showed an item with a picture.
            holder.image.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a recycled card opens the item it shows now,
        // through the final copy captured here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnionUtil.createOrderItemDialog(mContext, item, (Activity) mContext);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
