package br.onion.model;

/**
 * One line of the open bill ("itens" of ContaResponse). No member is read yet.
 */
public class ContaItemResponse {
}
