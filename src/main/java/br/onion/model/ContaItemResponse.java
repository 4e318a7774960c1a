package br.onion.model;

import br.onion.util.OnionUtil;

/**
 * One line of the open bill ("itens" of ContaResponse); total is a numeric string like ContaResponse's.
 */
public class ContaItemResponse {

	private String nome;
	private int quantidade;
	private String total;

	public String getNome() {
		return nome;
	}

	public int getQuantidade() {
		return quantidade;
	}

	public String getTotal(String currency) {
		return OnionUtil.convertPriceToString(Double.valueOf(total), currency);
	}
}
