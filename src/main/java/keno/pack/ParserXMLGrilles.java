/*
 * SAX handler that collects the text of each numero element found inside a grille element into one
 * flat list of strings, comparing local names without regard to case. startDocument creates a
 * fresh list, so getData is read after a parse and holds the numbers of every grille in document
 * order.
 */
package keno.pack;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class ParserXMLGrilles extends DefaultHandler2{

	   private boolean inItem;
	   private final String GRILLE = "grille";
	   private final String NUMERO = "numero";
	   private StringBuffer buffer;
	   private ArrayList<String> listNumero;

	   public ParserXMLGrilles() 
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
          listNumero = new ArrayList<String>();
       }
	   
	   @Override
	   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	   {
          // Each start tag resets the buffer, so only text since the latest start tag is kept.
          buffer = new StringBuffer();
		  if (localName.equalsIgnoreCase(GRILLE)) inItem = true;
	   }
	   
	   @Override
	   public void endElement(String uri, String localName, String qName) throws SAXException 
	   {
		 // A numero outside any grille is ignored;
		 // <grille><numero>7</numero><numero>12</numero></grille> adds "7" then "12".
		 if (localName.equalsIgnoreCase(NUMERO)&& inItem)
		 {
			 listNumero.add(buffer.toString());	
			 buffer = null;				
		 }		 
	     
		 if (localName.equalsIgnoreCase(GRILLE)) inItem = false;
	           
	   }
	   
	   @Override
	   public void characters(char[] ch, int start, int length) throws SAXException 
	   {
		   // Text may arrive in several chunks; they are joined in the buffer until the closing
		   // tag.
		   String lecture = new String(ch, start, length);
	       if (buffer != null) buffer.append(lecture);
	   }
	   
	   public ArrayList<String> getData()
	   {
		   return listNumero;
	   }
}
