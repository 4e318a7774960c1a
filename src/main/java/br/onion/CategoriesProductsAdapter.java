/*
 * Feeds a vertical list of product categories in which each row shows a category title above a
 * horizontal RecyclerView of its products. Data arrives through addCategoryProduct, which adopts
 * the first list it gets, merges later lists at the front or back, and then refreshes every row.
 * onBindViewHolder builds a new ProductAdapter for the row's category on each bind, and
 * getItemCount reports zero until data has arrived.
 */
package br.onion;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.onion.model.CategoryProduct;

import java.util.List;

public class CategoriesProductsAdapter extends RecyclerView.Adapter<CategoriesProductsAdapter.CustomViewHolder> {

    private Context mContext;
    /**
     * The list stays null until the first addCategoryProduct, which adopts the passed list itself;
     * later additions therefore go into that same list object.
     */
    private List<CategoryProduct> categoriesProducts;

    public CategoriesProductsAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * With direction "front", each new item is inserted at index 0 one at a time, which reverses
     * them: adding [A, B] in front of [C] gives [B, A, C]. Any other direction, null included,
     * appends the items in order.
     */
    public void addCategoryProduct(List<CategoryProduct> catProducts, String direction, String term) {
        if (this.categoriesProducts != null) {
            if (direction != null && direction.equals("front")) {
                for (CategoryProduct c : catProducts)
                    this.categoriesProducts.add(0, c);
            } else {
                for (CategoryProduct c : catProducts)
                    this.categoriesProducts.add(c);
            }
        } else
            this.categoriesProducts = catProducts;
        // Refreshes every row, not only the inserted range.
        notifyDataSetChanged();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTitleCategory;
        private RecyclerView mRecyclerView;

        public CustomViewHolder(View view) {
            super(view);
            this.txtTitleCategory = (TextView) view.findViewById(R.id.txtTitleCategory);
            this.mRecyclerView = (RecyclerView) view.findViewById(R.id.rcProducts);
        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated without a parent view.
        View v = LayoutInflater.from(mContext).inflate(R.layout.category_product, null);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
        CategoryProduct categoryProduct = categoriesProducts.get(position);

        //Atualiza os valores
        customViewHolder.txtTitleCategory.setText(categoryProduct.getTitulo());

        // This vertical manager is replaced a few lines below by the horizontal one, which is the
        // manager the row keeps.
        customViewHolder.mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // A new adapter is made on every bind, so a recycled row never shows the previous
        // category's products; the category's layout value and title go to ProductAdapter with its
        // products.
        ProductAdapter productAdapter =
                new ProductAdapter(mContext, categoryProduct.getProdutos(), categoryProduct.getLayout(), categoryProduct.getTitulo());

        LinearLayoutManager layoutManagerProducts =
                new LinearLayoutManager(mContext,
                        LinearLayoutManager.HORIZONTAL, false);

        customViewHolder.mRecyclerView.setLayoutManager(layoutManagerProducts);
        customViewHolder.mRecyclerView.setAdapter(productAdapter);
    }


    @Override
    public int getItemCount() {
        // Returns zero before any data has been added, so binding is never asked for on a null
        // list.
        return (categoriesProducts != null) ? categoriesProducts.size() : 0;
    }
}
