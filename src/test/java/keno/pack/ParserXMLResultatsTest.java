/*
 * Parses a hand-written results document with a namespace-aware SAX parser into ParserXMLResultats
 * and checks which Resultat entries it keeps. The test shows that an entry without a
 * ListNumeroJoker element is dropped, while an empty one is enough to keep the entry. It also
 * shows that joker numbers never join the draw numbers, and that a Date after the joker list does
 * not replace the first one.
 */
package keno.pack;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class ParserXMLResultatsTest
{
	@Test
	public void unTirageSansJokerEstIgnoreEtLesJokersNeSontPasDesNumeros() throws Exception
	{
		// Entries A and B are kept. The entry without a joker list disappears, 7 stays out of A's
		// numbers, and A's second Date is ignored.
		String xml = "<ArrayOfResultat>"
				+ "<Resultat><Date>A</Date><ListNumeroKeno><string>3</string><string>9</string></ListNumeroKeno>"
				+ "<ListNumeroJoker><string>7</string></ListNumeroJoker><Date>trop tard</Date></Resultat>"
				+ "<Resultat><Date>sans joker</Date><ListNumeroKeno><string>1</string></ListNumeroKeno></Resultat>"
				+ "<Resultat><Date>B</Date><ListNumeroKeno><string>70</string></ListNumeroKeno><ListNumeroJoker/></Resultat>"
				+ "</ArrayOfResultat>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, SAX fills in each element's local name for the handler.
		factory.setNamespaceAware(true);
		ParserXMLResultats parser = new ParserXMLResultats();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), parser);

		ArrayList<Resultat> resultats = parser.getData();
		assertEquals(2, resultats.size());
		assertEquals("A", resultats.get(0).getDateTirage());
		assertEquals(Arrays.asList("3", "9"), resultats.get(0).getListNumero());
		assertEquals("B", resultats.get(1).getDateTirage());
		assertEquals(Arrays.asList("70"), resultats.get(1).getListNumero());
	}
}
