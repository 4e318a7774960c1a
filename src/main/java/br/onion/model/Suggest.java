/*
 * Plain holder for a user suggestion of an establishment: its name, its city and a free-text
 * comment. The setters apply no validation, and every field stays null until it is set.
 */
package br.onion.model;

public class Suggest {
    private String nomeEstabelecimento;
    private String cidadeEstabelecimento;
    private String comentario;

    public String getNomeEstabelecimento() {
        return nomeEstabelecimento;
    }

    public void setNomeEstabelecimento(String nomeEstabelecimento) {
        this.nomeEstabelecimento = nomeEstabelecimento;
    }

    public String getCidadeEstabelecimento() {
        return cidadeEstabelecimento;
    }

    public void setCidadeEstabelecimento(String cidadeEstabelecimento) {
        this.cidadeEstabelecimento = cidadeEstabelecimento;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }
}
