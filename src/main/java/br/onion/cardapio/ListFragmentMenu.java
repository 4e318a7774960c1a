/*
 * A list fragment that keeps the menu items it shows; its creator sets the list adapter, and
 * getMenu hands back the same list.
 */
package br.onion.cardapio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.onion.model.Item;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ListFragmentMenu extends ListFragment {
	private List<Item> menu;

	// Construtor sem parametros utilizado quando a aplicaçao sofre um restore.
	public ListFragmentMenu() {
		// Always true here, so a fragment the system rebuilds after a restore holds an empty list
		// rather than null.
		if (menu == null) {
			menu = new ArrayList<>();
		}
	}

	public ListFragmentMenu(List<Item> menu) {
		// Stored by reference, so the caller's list and getMenu are the same object.
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public List<Item> getMenu() {
		return menu;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
}
