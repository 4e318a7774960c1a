package br.onion.model;

import br.onion.util.OnionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderItem  implements Serializable {

    private Item item;
    private List<Complement> complements;
    private int qtde;
    private String observation;
    private double subtotal;

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public void setComplementList(List<Complement> complements) {
        this.complements = complements;
    }

    public List<Complement> getComplements() {
        return complements;
    }

    public int getQtde() {
        return qtde;
    }

    public void setQtde(int qtde) {
        this.qtde = qtde;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    /**
     * Per-unit price times qtde. Without complements this is item price times qtde, e.g. 12.50 × 3
     * = 37.50. With complements, each option of the item adds OnionUtil.calculatePrice over only
     * the selected complements that belong to that option.
     */
    public double getSubtotal() {

        List<Complement> complements = getComplements();
        if (complements != null && complements.size() > 0) {
            double price_total = getItem().getPrice();
            // Every option is priced, including ones with no selected complement, which pass an
            // empty list to calculatePrice.
            for (Opcao opcao : item.getOpcoes()) {
                List<Complement> complement_opcao = new ArrayList<>();
                for (Complement complement : complements) {
                    if (opcao.getComplements().contains(complement)) {
                        complement_opcao.add(complement);
                    }
                }
                price_total += OnionUtil.calculatePrice(complement_opcao, opcao.getPricing(), opcao.getCompositionType());
            }

            return price_total * getQtde();
        } else {
            return getItem().getPrice() * getQtde();
        }
    }

    public String getSubtotalStr(String simbolo) {
        return OnionUtil.convertPriceToString(getSubtotal(), simbolo);
    }

    /**
     * Ready only with an item and a non-zero quantity. A null complement list fails as soon as any
     * option is mandatory, while an item without mandatory options needs none.
     */
    public boolean isReady() {

        if (item == null || qtde == 0) {
            return false;
        }

        // every mandatory option needs at least one of its complements selected; an item without
        // an option list has none
        if (item.getOpcoes() != null) for (Opcao opcao : item.getOpcoes()) {
            if (opcao.isMandatory()) {
                if (complements != null) {
                    boolean contains = false;
                    for (Complement complement : complements) {
                        if (opcao.getComplements().contains(complement)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        return true;

    }
}
