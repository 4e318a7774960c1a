package br.onion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import br.onion.model.Product;

import java.util.List;

/**
 * The horizontal list of products of one row of the products tab, drawn with the row's layout
 * (e.g. "TRES_COLUNAS"). Shows no cards yet.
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
        public ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new View(mContext));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
