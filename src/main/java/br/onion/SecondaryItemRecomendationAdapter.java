package br.onion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import br.onion.model.Item;

import java.util.ArrayList;

/**
 * The carousel of items suggested in the cart. Shows no cards yet.
 */
public class SecondaryItemRecomendationAdapter extends RecyclerView.Adapter<SecondaryItemRecomendationAdapter.ViewHolder> {

    private ArrayList<Item> items;
    private Context mContext;

    public SecondaryItemRecomendationAdapter(ArrayList<Item> items, Context context) {
        this.items = items;
        this.mContext = context;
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
