/*
 * SAX handler that turns the results XML into a list of Resultat objects. A Resultat element
 * starts a new one, the Date text becomes its draw date, and each string element adds a number.
 * The start of ListNumeroJoker adds the current result to the list and ends collection, so the
 * joker numbers that follow are skipped. getData returns the results in document order after
 * parsing.
 */
package keno.pack;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class ParserXMLResultats extends DefaultHandler2{

	   private boolean inItem;
	   private final String RESULTAT = "Resultat";
	   private final String DATE = "Date";
	   private final String NUMEROKENO = "ListNumeroKeno";
	   private final String NUMEROJOKER = "ListNumeroJoker";
	   private final String STRING = "string";
	   private Resultat currentResultat;
	   private ArrayList<Resultat> resultats;
	   private StringBuffer buffer;

	   public ParserXMLResultats() 
	   {
		   super();
	   }
	   
	   public void processingInstruction(String target, String data) throws SAXException 
	   {
		      super.processingInstruction(target, data);
	   }
	   
       @Override
       public void startDocument() throws SAXException 
       {
          super.startDocument();
          resultats = new ArrayList<Resultat>();
       }
	   
	   @Override
	   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	   {
          // Each start tag resets the buffer, so the text taken at an end tag is only that since
          // the latest start tag.
          buffer = new StringBuffer();
		  if (localName.equalsIgnoreCase(RESULTAT)) 
          {
			  // A Resultat that never reaches a ListNumeroJoker element is not added to the list.
			  currentResultat = new Resultat();
			  inItem = true;
          }
		  if (localName.equalsIgnoreCase(NUMEROKENO) && inItem)
          {
			  // The number list is created once per result, on the first ListNumeroKeno.
			  if ( currentResultat.getListNumero() == null) currentResultat.setListNumero(new ArrayList<String>());
          }		  
		  //Les numéros Joker ne sont pas lus : le résultat est complet
		  if (localName.equalsIgnoreCase(NUMEROJOKER))
		  {
			  // Adding at the start tag and clearing inItem makes the endElement checks skip the
			  // joker strings; e.g. Date "d", strings "3" and "15", then ListNumeroJoker yields a
			  // result with date "d" and numbers ["3", "15"].
			  resultats.add(currentResultat);	
			  inItem = false;				
		  }
	   }
	   
	   @Override
	   public void endElement(String uri, String localName, String qName) throws SAXException 
	   {
		 if (localName.equalsIgnoreCase(DATE) && inItem)
		 {
			 currentResultat.setDateTirage(buffer.toString());	
			 buffer = null;		
		 }
		
		 // Any string element counts while inItem is set; its position relative to ListNumeroKeno
		 // is not checked.
		 if (localName.equalsIgnoreCase(STRING)&& inItem)
		 {
			 currentResultat.getListNumero().add(buffer.toString());		 
			 buffer = null;		
		 }
	           
	   }
	   
	   @Override
	   public void characters(char[] ch, int start, int length) throws SAXException 
	   {
		   String lecture = new String(ch, start, length);
	       if (buffer != null) buffer.append(lecture);
	   }
	   
	   public ArrayList<Resultat> getData()
	   {
		   return resultats;
	   }
}
