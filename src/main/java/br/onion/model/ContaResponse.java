/*
 * Holds a bill: waiter charge, subtotal and total as numeric text, a timestamp and the list of
 * item lines. The amount getters parse the stored text and format it for the given currency, and
 * the date and time getters cut the timestamp apart.
 */
package br.onion.model;

import br.onion.util.OnionUtil;

import java.util.ArrayList;

public class ContaResponse{

	private String garcom;
	private String subtotal;
	public String total;
	public String modified_at; // formato "aaaa-mm-dd hh:mm:ss"
	public ArrayList<ContaItemResponse> itens;
	
	/**
	 * Double.valueOf throws if the stored text is null or not a number; the same holds for
	 * subtotal and total.
	 */
	public String getGarcom(String currency) {
		return OnionUtil.convertPriceToString(Double.valueOf(garcom), currency);
	}
	public void setGarcom(String garcom) {
		this.garcom = garcom;
	}
	public String getSubtotal(String currency) {
		return OnionUtil.convertPriceToString(Double.valueOf(subtotal), currency);
	}
	public void setSubtotal(String subtotal) {
		this.subtotal = subtotal;
	}
	public String getTotal(String currency) {
		return OnionUtil.convertPriceToString(Double.valueOf(total), currency);
	}
	public void setTotal(String total) {
		this.total = total;
	}

	
	public String getModified_at(){
		return this.modified_at;
	}
	
	public void setModified_at(String modified_at){
		this.modified_at = modified_at;
	}
	
	/**
	 * Reorders the date part of "aaaa-mm-dd hh:mm:ss" into "Data: dd/mm/aaaa"; the timestamp must
	 * contain a space.
	 */
	public String getData(){
		String[] dataHora = this.modified_at.split(" ");
		String[] data = dataHora[0].split("-");
		return "Data: "+data[2]+"/"+data[1]+"/"+data[0];
	}
	
	/**
	 * Keeps hours and minutes from the time part and drops seconds, so "hh:mm:ss" becomes
	 * "Horário: hh:mm hrs".
	 */
	public String getHorario(){
		String[] dataHora = this.modified_at.split(" ");
		String[] hora = dataHora[1].split(":");
		return "Horário: "+hora[0]+":"+hora[1]+" hrs";
	}	
	
	public ArrayList<ContaItemResponse> getListItems(){
		return this.itens;
	}
	
	public void setListItems(ArrayList<ContaItemResponse> itens){
		this.itens = itens;
	}
}
