/*
 * Binds a list of featured entries into card rows. An entry with getItem_id() above zero is shown
 * as a menu item, with image, short description, prices and an add-to-cart button. Any other entry
 * is shown as a featured image with its title and description, and no prices or button. The
 * constructor reads the current restaurant from UserLogin once to cache whether ordering is
 * enabled and the currency prefix. At click time, the add button checks the stored restaurant
 * again before it opens the order dialog and sends analytics events.
 */
package br.onion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.onion.manager.OnionMenu;
import br.onion.manager.UserLogin;
import br.onion.model.Destaque;
import br.onion.model.Restaurant;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.image.SmartImageView;

import java.util.List;

public class FeaturedItemAdapter extends
        RecyclerView.Adapter<FeaturedItemAdapter.ItemViewHolder> {

    private List<Destaque> itemList;
    /**
     * Must be a RestaurantActivity whenever an add button is clicked, because the click handler
     * casts it.
     */
    private Context context;
    /**
     * Cached at construction; a later change to the stored restaurant does not affect which rows
     * show the add button.
     */
    private boolean makeOrder;
    private String price_prefix;

    /**
     * Requires UserLogin to hold a restaurant with a currency when the adapter is created.
     */
    public FeaturedItemAdapter(List<Destaque> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
        Restaurant restaurant = UserLogin.getInstance().getRestaurant(context);
        makeOrder = restaurant.getMake_order();
        price_prefix = restaurant.getCurrency().getPrefix();
    }


    @Override
    public int getItemCount() {

        // One card per entry, with no header or footer rows.
        return itemList.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
        final Destaque destaque = itemList.get(position);



        // A positive item id marks a menu item; zero or a negative id means the entry is a
        // featured image.
        if(destaque.getItem_id()>0){

            // The image and its caption are shown only when the item has an image value other than
            // null or "0".
            if(destaque.getItem().getImg()!=null && !destaque.getItem().getImg().equalsIgnoreCase("0")) {
                itemViewHolder.vImage.setVisibility(SmartImageView.VISIBLE);
                itemViewHolder.txtIlustrative.setVisibility(TextView.VISIBLE);
                // The image URL size is chosen from the image height reported by OnionUtil for
                // this context.
                String imageUrl = OnionUtil.getUrlImage(destaque.getItem().getImg(), OnionUtil.getUrlImageSize(OnionUtil.getImgHeight(context)));

                itemViewHolder.vImage.setImageUrl(imageUrl);
            }else{
                itemViewHolder.vImage.setVisibility(SmartImageView.GONE);
                itemViewHolder.txtIlustrative.setVisibility(TextView.GONE);
            }


            itemViewHolder.vName.setText(destaque.getItem().getName());

            itemViewHolder.vDescription.setVisibility(View.GONE);

            // An empty short description hides the view, so a recycled card does not keep the
            // previous row's text.
            if (destaque.getItem().getSmallDescription().equals("")){
                itemViewHolder.vDescription.setVisibility(View.GONE);
            }else {
                itemViewHolder.vDescription.setText(destaque.getItem().getSmallDescription());
                itemViewHolder.vDescription.setVisibility(View.VISIBLE);
            }

            itemViewHolder.vAddCart.setVisibility(View.VISIBLE);

            if (destaque.getItem().getFormattedNoDiscountPrice(price_prefix) != ""){
                // The strike-through flag is OR-ed into the existing paint flags, so the old price
                // appears crossed out beside the current one.
                itemViewHolder.vNoDiscountPrice.setPaintFlags(itemViewHolder.vNoDiscountPrice.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                itemViewHolder.vNoDiscountPrice.setText(destaque.getItem().getFormattedNoDiscountPrice(price_prefix));
                itemViewHolder.vNoDiscountPrice.setVisibility(View.VISIBLE);
            }else{
                itemViewHolder.vNoDiscountPrice.setVisibility(View.GONE);
            }
            itemViewHolder.vPrice.setVisibility(View.VISIBLE);
            itemViewHolder.vPrice.setText(destaque.getItem().getPriceStr(price_prefix));

            // The button was made visible just above, so each bind ends with it matching the
            // cached ordering setting.
            if (!makeOrder)
                itemViewHolder.vAddCart.setVisibility(View.GONE);

            // A new listener is set on every bind, replacing the one left by the row this holder
            // showed before.
            itemViewHolder.vAddCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored restaurant at click time instead of the constructor's
                    // cache, so the closed notice follows the current isAcceptingOrder value.
                    if (UserLogin.getInstance().getRestaurant(context).isAcceptingOrder() == false){
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder
                                .setTitle(R.string.we_are_closed_title)
                                .setMessage(R.string.we_are_closed_body_not_order)
                                .setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                                    // The OK button only closes the dialog.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                        // create alert dialog
                        final AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    }
                    else{

                        // "DESTAQUE" tags the add-item event as coming from the featured list.
                        FlurryUtils.clickAddItem(String.valueOf(UserLogin.getInstance().getRestaurant(context).getId()), String.valueOf(destaque.getItem().getId()), "DESTAQUE" );
                        RestaurantActivity restaurantActivity = (RestaurantActivity) context;
                        OnionUtil.createOrderItemDialog(context, destaque.getItem(), restaurantActivity);
                        // The tracker comes from the application object, which must be an
                        // OnionMenu for this cast.
                        Tracker tracker = ((OnionMenu) ((RestaurantActivity) context).getApplication()).getTracker(
                                OnionMenu.TrackerName.APP_TRACKER);

                        // Send an order event.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Pedido")
                                .setLabel("Restaurante: " + UserLogin.getInstance().getRestaurant(context).getName() +
                                        "- item: " + destaque.getItem().getName())
                                .setAction("Add dialog via featured")
                                .build());
                    }
                }
            });
        }else{
            // A recycled holder may come from an item row that hid the image, caption or description.
            String urlImagem = OnionUtil.getUrlImage(destaque.getFeatured_image().getImg().toString(), OnionUtil.getUrlImageSize(OnionUtil.getImgHeight(context)));
            // Featured images are always shown with their description, and never with a price or
            // button.
            itemViewHolder.vName.setText(destaque.getFeatured_image().getTitle());
            itemViewHolder.vImage.setVisibility(SmartImageView.VISIBLE);
            itemViewHolder.txtIlustrative.setVisibility(TextView.VISIBLE);
            itemViewHolder.vImage.setImageUrl(urlImagem);
            itemViewHolder.vDescription.setText(destaque.getFeatured_image().getDescription());
            itemViewHolder.vDescription.setVisibility(View.VISIBLE);
            // The button and both prices are hidden because a recycled holder may still show them
            // from an item row.
            itemViewHolder.vAddCart.setVisibility(View.GONE);
            itemViewHolder.vPrice.setVisibility(View.GONE);
            itemViewHolder.vNoDiscountPrice.setVisibility(View.GONE);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The third argument false leaves attaching the inflated card to the RecyclerView.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.card_featured_item, viewGroup, false);

        return new ItemViewHolder(itemView);
    }

    /**
     * Looks up each card's views once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        protected TextView vName;
        protected TextView vDescription;
        protected SmartImageView vImage;
        protected TextView vNoDiscountPrice;
        protected TextView vPrice;
        protected Button vAddCart;
        protected TextView txtIlustrative;

        public ItemViewHolder(View v) {
            super(v);
            vName = (TextView) v.findViewById(R.id.card_featured_name);
            vDescription = (TextView) v.findViewById(R.id.card_featured_description);
            vImage= (SmartImageView) v.findViewById(R.id.card_featured_image);
            vNoDiscountPrice = (TextView) v.findViewById(R.id.card_featured_previous_price);
            vPrice= (TextView) v.findViewById(R.id.card_featured_price);
            vAddCart = (Button) v.findViewById(R.id.card_featured_btn_add_chart);
            txtIlustrative = (TextView) v.findViewById(R.id.txt_ilustrative);
        }
    }
}
