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
import br.onion.model.Product;
import br.onion.model.Restaurant;
import br.onion.util.FlurryUtils;
import br.onion.util.OnionUtil;

import com.loopj.android.image.SmartImageView;

import java.util.List;

/**
 * The horizontal list of products of one row of the products tab. With the layout "TRES_COLUNAS"
 * each card takes a third of the screen width. A tap makes the product's restaurant the current
 * one and opens the item's add screen.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    private Context mContext;
    private List<Product> products;
    private String layout;
    private String title;

    public ProductAdapter(Context context, List<Product> products, String layout, String title) {
        this.mContext = context;
        this.products = products;
        this.layout = layout;
        this.title = title;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private SmartImageView image;
        private TextView name;
        private TextView restaurant;
        private TextView price;

        public ViewHolder(View view) {
            super(view);
            this.image = (SmartImageView) view.findViewById(R.id.product_image);
            this.name = (TextView) view.findViewById(R.id.product_name);
            this.restaurant = (TextView) view.findViewById(R.id.product_restaurant);
            this.price = (TextView) view.findViewById(R.id.product_price);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.object_product, parent, false);
        if ("TRES_COLUNAS".equals(layout)) {
            v.getLayoutParams().width = OnionUtil.getImgWidth(mContext) / 3;
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Product product = products.get(position);
        final Item item = product.getItem();
        final Restaurant restaurant = product.getRestaurant();

        holder.name.setText(item.getName());
        holder.restaurant.setText(restaurant.getName());
        holder.price.setText(item.getPriceStr(restaurant.getCurrency().getPrefix()));
        // An image value of "0" means the item has no picture.
        if (item.getImg().equalsIgnoreCase("0")) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageUrl(OnionUtil.getUrlImage(item.getImg(), OnionUtil.getUrlImageSize(OnionUtil.getImgWidth(mContext) / 3)));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryUtils.clickProduct(item.getName(), title);

                // The product's restaurant (with its payment methods, currency and whether it
                // takes orders) becomes the current one, so the add screen and the cart use it.
                UserLogin.getInstance().setRestaurant(restaurant, mContext);
                UserLogin.getInstance().setRestaurantID(mContext, String.valueOf(restaurant.getId()));

                OnionUtil.createOrderItemDialog(mContext, item, (Activity) mContext);
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
