/*
 * Interface for parts that hand back an edited Opcao.
 */
package br.onion;

import br.onion.model.Opcao;

public interface GetOptionAdapter {

    Opcao getModifiedOption();
}
