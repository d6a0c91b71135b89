/*
 * Builds BusinessCard objects from scanned text and checks the fields read from it. A vCard 3.0
 * exercises CRLF endings, escaped commas, folded lines and two phone lines. A vCard 2.1 exercises
 * quoted-printable values. Every other input must make the constructor throw BCardParseException.
 */
package pl.bramevex.myconf.gson.model.bcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;

import pl.bramevex.myconf.AppTestRunner;

/** A scanned business card: a vCard gives its fields, anything else is refused. */
@RunWith(AppTestRunner.class)
public class BusinessCardTest {

    @Test
    public void aVCardGivesItsFieldsAndOtherTextIsRefused() throws Exception {
        // ORG parts are joined with ", ", "\\," becomes a plain comma, and the "tel:" prefix of
        // item1.TEL is dropped. The NOTE line continues on the next line, which starts with
        // spaces.
        BusinessCard card = new BusinessCard("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Nowak;Anna;;;\r\nFN:Anna Nowak\r\n"
                + "ORG:Bramevex;Mobile Team\r\nTITLE:Lead\\, Apps\r\nTEL;TYPE=WORK:+48 61 123 45 67\r\n"
                + "item1.TEL:tel:+48600100200\r\nEMAIL:anna@example.org\r\nNOTE:long line\r\n  folded\r\nEND:VCARD\r\n");
        assertEquals("Anna", card.getName());
        assertEquals("Nowak", card.getFamilyName());
        assertEquals("Anna Nowak", card.getFullName());
        assertEquals(Collections.singletonList("Bramevex, Mobile Team"), card.getOrganizations());
        assertEquals(Collections.singletonList("Lead, Apps"), card.getTitles());
        assertEquals(Arrays.asList("+48 61 123 45 67", "+48600100200"), card.getPhoneNumbers());
        assertEquals(Collections.singletonList("anna@example.org"), card.getEmails());

        // The hex pair =C5=81 decodes as UTF-8 to Ł, and the "=" at the end of "j=" is a soft
        // break that joins "j" and "@example.org".
        BusinessCard old = new BusinessCard("BEGIN:VCARD\nVERSION:2.1\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=C5=81ukasz;Jan\nEMAIL;INTERNET;ENCODING=QUOTED-PRINTABLE:j=\n@example.org\nEND:VCARD");
        assertEquals("\u0141ukasz", old.getFamilyName());
        assertEquals(Collections.singletonList("j@example.org"), old.getEmails());

        // Refused inputs are null, empty text, a link, a MECARD, a vCard with no VERSION or END,
        // and a complete vCard holding only a NOTE.
        for (String text : new String[] {null, "", "https://example.org/anna", "MECARD:N:Nowak,Anna;;",
                "BEGIN:VCARD\nFN:Anna Nowak\n", "BEGIN:VCARD\nVERSION:3.0\nNOTE:nothing else\nEND:VCARD"}) {
            try {
                new BusinessCard(text);
                fail("accepted: " + text);
            } catch (BCardParseException expected) {
                // refused
            }
        }
    }
}
