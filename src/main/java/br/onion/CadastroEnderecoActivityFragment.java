/*
 * Fragment that only inflates the fragment_cadastro_endereco layout and adds no behaviour of its
 * own.
 */
package br.onion;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A placeholder fragment containing a simple view.
 */
public class CadastroEnderecoActivityFragment extends Fragment {

    public CadastroEnderecoActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_cadastro_endereco, container, false);
    }
}
