/*
 * Menu action provider that builds a submenu of table actions: calling the waiter and closing the
 * bill every time, plus viewing the bill when the constructor's flag is true.
 */
package br.onion;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;

public class BaseProvider extends ActionProvider {
    Context mContext;
    Boolean showVisualizarConta;

    public BaseProvider(Context context, Boolean showVisualizarConta) {
        super(context);
        mContext = context;
        this.showVisualizarConta = showVisualizarConta;
    }

    @Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater
                = LayoutInflater.from(mContext);
        layoutInflater.inflate(R.layout.action_provider_garcom, null);

        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Clearing first keeps the entries from piling up, since onPrepareSubMenu runs each time
        // the submenu opens.
        subMenu.clear();

        subMenu.add(0, R.id.menu_chamargarcom, 0, R.string.chamargarcom);
        subMenu.add(0, R.id.menu_fecharconta, 1, R.string.fecharconta);
        if (showVisualizarConta)
            subMenu.add(0, R.id.menu_conta, 2, R.string.conta);
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }
}
