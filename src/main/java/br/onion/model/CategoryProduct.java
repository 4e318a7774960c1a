package br.onion.model;

import java.util.List;

/**
 * One row of the products tab: a title, a layout name (e.g. "TRES_COLUNAS") and its products.
 */
public class CategoryProduct {
    private String titulo;
    private String layout;
    private List<Product> produtos;

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public List<Product> getProdutos() {
        return produtos;
    }

    public void setProdutos(List<Product> produtos) {
        this.produtos = produtos;
    }
}
