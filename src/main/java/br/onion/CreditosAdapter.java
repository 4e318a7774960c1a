package br.onion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.onion.model.Cupom;
import br.onion.util.OnionUtil;

import java.util.ArrayList;

/**
 * Adapter para a RecyclerView da tela de créditos
 */

public class CreditosAdapter extends RecyclerView.Adapter<CreditosAdapter.ViewHolder> {
    /**
     * origem decides whether rows respond to clicks. Only "TELA_CARRINHO" enables them.
     */
    private ArrayList<Cupom> listCupons;
    private String origem;
    private Context context;

    public CreditosAdapter(ArrayList<Cupom> listCupons, String origem, Context context) {
        this.listCupons = listCupons;
        this.origem = origem;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Esse objeto representa o layout object_cupom
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.object_cupom, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        viewHolder.txtDescricao.setText(listCupons.get(position).getInfo());
        viewHolder.txtCodigoCupom.setText(listCupons.get(position).getCoupon_code());

        // "relative" coupons show the value as a percentage and "absolute" ones as a price in
        // reais. The type is matched without regard to case. Any other type shows no value, so a
        // recycled row keeps no earlier coupon's. getValue must parse as a double, or
        // NumberFormatException is thrown.
        if (listCupons.get(position).getType().equalsIgnoreCase("relative")) {
            viewHolder.txtValorCupom.setText(OnionUtil.formatToPercent(Double.parseDouble(listCupons.get(position).getValue())));
        } else if (listCupons.get(position).getType().equalsIgnoreCase("absolute")) {
            viewHolder.txtValorCupom.setText(OnionUtil.convertPriceToRealString(Double.parseDouble(listCupons.get(position).getValue())));
        } else {
            viewHolder.txtValorCupom.setText("");
        }
        viewHolder.txtValidadeCupom.setText("Expira em: "+ listCupons.get(position).getExpires_at());
        // Evento OnClick apenas para quem estiver vindo da tela de Carrinho
        if (origem.equalsIgnoreCase("TELA_CARRINHO")) {
            // When rows are clickable, the context must be a MyCreditsActivity. The click uses the
            // position captured at bind time.
            viewHolder.rlContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyCreditsActivity)context).validarCupom(listCupons.get(position).getCoupon_code());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listCupons.size();
    }

    /**
     * Looks up the row views once per inflated layout, so binding does not repeat findViewById
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Elementos da UI a serem trabalhados
        public RelativeLayout rlContainer;
        public TextView txtDescricao;
        public TextView txtCodigoCupom;
        public TextView txtValorCupom;
        public TextView txtValidadeCupom;

        public ViewHolder(View itemView) {
            super(itemView);
            rlContainer = (RelativeLayout)itemView.findViewById(R.id.rlContainer);
            txtDescricao = (TextView)itemView.findViewById(R.id.txtDescricao);
            txtCodigoCupom = (TextView)itemView.findViewById(R.id.txtCodigoCupom);
            txtValorCupom = (TextView)itemView.findViewById(R.id.txtValorCupom);
            txtValidadeCupom = (TextView)itemView.findViewById(R.id.txtValidadeCupom);
        }
    }
}
