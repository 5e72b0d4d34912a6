/*
 * Holder for one draw: its date and its numbers as strings. ParserXMLResultats fills it through
 * the no-argument constructor and setters, and KENOActivity reads it for display and to open the
 * grids.
 */
package keno.pack;

import java.util.ArrayList;

public class Resultat 
{
	private String dateTirage;
	private ArrayList<String> listNumero;
	
	public Resultat(String dateTirage, ArrayList<String> listNumero)
	{
		this.dateTirage = dateTirage;
		this.listNumero = listNumero;
	}
	
	public Resultat()
	{
		//Par défaut
	}
	
	public void setDateTirage(String dateTirage){ this.dateTirage = dateTirage; }
	public String getDateTirage() { return dateTirage; }
	
	public void setListNumero(ArrayList<String> listNumero){ this.listNumero = listNumero; }
	public ArrayList<String> getListNumero() { return listNumero; }
	
}
