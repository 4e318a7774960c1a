/*
 * Shows a pop-up at the top of the screen offering either to keep shopping or to finish the order,
 * with a checkbox to stop showing this help. Both buttons dismiss the dialog first and, if the box
 * is ticked, switch the help flag off through UserLogin. Finishing then opens OrderActivity
 * through the given activity when the current restaurant can take orders, and otherwise shows a
 * feature-disabled toast.
 */
package br.onion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import br.onion.manager.UserLogin;
import br.onion.util.OnionUtil;

public class VerificaCarrinhoDialog extends Dialog {

    /**
     * mContext is used for the UserLogin calls and the Intent. The activity is used to start
     * OrderActivity and to show the toast.
     */
    private final Context mContext;
    private Activity activity;

    public VerificaCarrinhoDialog(Context context, Activity activity) {
        super(context);
        this.mContext = context;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, because window features can only be requested
        // before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verificacarrinho);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the current attributes keeps the window's other settings. The dialog is then
        // pinned to the top, shifted 80 pixels down, and stretched to full width.
        params.copyFrom(getWindow().getAttributes());
        params.gravity = Gravity.TOP;
        params.y = 80;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        Button btnContinuar = (Button) findViewById(R.id.btn_continuar_comprando);
        Button btnFinalizar = (Button) findViewById(R.id.btn_finalizar_pedido);
        final CheckBox ckbNaoMostrarAjuda = (CheckBox) findViewById(R.id.ckb_nao_mostrar_ajuda);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (ckbNaoMostrarAjuda.isChecked()) {
                    UserLogin.getInstance().setMostrarAjuda(false, mContext);
                }
            }
        });

        btnFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (ckbNaoMostrarAjuda.isChecked()) {
                    UserLogin.getInstance().setMostrarAjuda(false, mContext);
                }
                // The restaurant held by UserLogin decides which way this goes: podeFazerPedido
                // true opens the order screen, and false shows the toast instead.
                if (UserLogin.getInstance().getRestaurant(mContext).podeFazerPedido()) {
                    Intent i = new Intent(mContext, OrderActivity.class);
                    activity.startActivity(i);
                } else {
                    OnionUtil.createToastFeatureDisable(activity);
                }
            }
        });
    }

}
