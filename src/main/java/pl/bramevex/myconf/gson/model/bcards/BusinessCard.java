/*
 * Parses vCard text into contact fields in one pass, all inside the constructor. unfold first
 * joins folded lines and quoted-printable continuation lines. The constructor then skips
 * everything before BEGIN:VCARD and hands each following line to readProperty until END:VCARD.
 * readProperty uses nameEnd to split off the value, decodes quoted-printable, and stores the known
 * properties with help from splitComponents and unescape.
 */
package pl.bramevex.myconf.gson.model.bcards;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A business card read from a vCard (versions 2.1, 3.0 and 4.0), e.g. one scanned from a QR code.
 * It keeps the names (N: family and given name, FN: full name), every TITLE, ORG, TEL and EMAIL,
 * and the scanned text itself. Two cards are equal when their scanned texts are.
 */
public class BusinessCard {

    private String name;
    private String familyName;
    private String fullName;
    /**
     * The four lists start empty rather than null and are never reassigned. The emptiness checks
     * in the constructor therefore work on every card.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    private ArrayList<String> organizations = new ArrayList<String>();
    private ArrayList<String> phoneNumbers = new ArrayList<String>();
    private ArrayList<String> emails = new ArrayList<String>();
    private String originalScannedVcard;

    /**
     * Reads the first card of the text.
     *
     * @throws BCardParseException when the text holds no BEGIN:VCARD ... END:VCARD block, or the
     *                             block has none of a name, organisation, phone or e-mail
     */
    public BusinessCard(String scannedVcard) throws BCardParseException {
        if (scannedVcard == null) {
            throw new BCardParseException("No vCard");
        }
        this.originalScannedVcard = scannedVcard;

        List<String> lines = unfold(scannedVcard);
        // Lines before BEGIN:VCARD are ignored, including any properties there. The loop breaks at
        // the first END:VCARD, so a second card in the same text is never read.
        boolean begun = false;
        boolean ended = false;
        for (String line : lines) {
            if (!begun) {
                begun = line.trim().equalsIgnoreCase("BEGIN:VCARD");
                continue;
            }
            if (line.trim().equalsIgnoreCase("END:VCARD")) {
                ended = true;
                break;
            }
            readProperty(line);
        }

        // A text with BEGIN:VCARD but no END:VCARD is rejected here, even though its properties
        // were already read into the fields.
        if (!begun || !ended) {
            throw new BCardParseException("Not a vCard");
        }
        // A title alone does not count, so a card whose only data is TITLE is rejected.
        if (fullName == null && name == null && familyName == null && organizations.isEmpty()
                && phoneNumbers.isEmpty() && emails.isEmpty()) {
            throw new BCardParseException("The vCard holds no contact data");
        }
    }

    /**
     * Splits the text into content lines: a line starting with a space or tab continues the one
     * before, and a quoted-printable value ending in "=" continues on the next line.
     */
    private static List<String> unfold(String text) {
        // CRLF is turned into LF before lone CR is. In the other order, each CRLF would become two
        // breaks and leave an empty line between.
        String[] rawLines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        for (String raw : rawLines) {
            if (current != null && raw.length() > 0 && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')) {
                current.append(raw.substring(1));
            } else if (current != null && isQuotedPrintable(current.toString()) && current.toString().endsWith("=")) {
                current.setLength(current.length() - 1);
                current.append(raw);
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(raw);
            }
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static boolean isQuotedPrintable(String line) {
        int colon = nameEnd(line);
        // colon > 0 also rejects a line that starts with ":" and so has no property name.
        return colon > 0 && line.substring(0, colon).toUpperCase(Locale.ENGLISH).contains("QUOTED-PRINTABLE");
    }

    /**
     * Index of the colon ending the property name and parameters (colons in quoted parameter
     * values do not count), or -1.
     */
    private static int nameEnd(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A colon inside a quoted parameter value, such as LABEL="a:b", is passed over.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private void readProperty(String line) {
        int colon = nameEnd(line);
        // Both -1 (no colon) and 0 (empty name) leave the line unread, so stray text inside the
        // card is ignored.
        if (colon <= 0) {
            return;
        }
        String[] nameAndParams = line.substring(0, colon).split(";");
        String property = nameAndParams[0].toUpperCase(Locale.ENGLISH);
        // "item1.TEL" is property TEL of group item1
        property = property.substring(property.lastIndexOf('.') + 1);
        String value = line.substring(colon + 1);

        // UTF-8 is used unless a CHARSET parameter names another. The charset keeps its original
        // case, because only the comparison uses the upper-cased copy.
        String charset = "UTF-8";
        boolean quotedPrintable = false;
        for (int i = 1; i < nameAndParams.length; i++) {
            String param = nameAndParams[i].trim().toUpperCase(Locale.ENGLISH);
            if (param.equals("QUOTED-PRINTABLE") || param.equals("ENCODING=QUOTED-PRINTABLE")) {
                quotedPrintable = true;
            } else if (param.startsWith("CHARSET=")) {
                charset = nameAndParams[i].trim().substring("CHARSET=".length());
            }
        }
        if (quotedPrintable) {
            value = decodeQuotedPrintable(value, charset);
        }

        if (property.equals("N")) {
            // Only the first two N components are kept: "Doe;John;;Dr.;" gives familyName "Doe"
            // and name "John". A later N or FN line replaces the earlier value.
            List<String> parts = splitComponents(value);
            familyName = parts.size() > 0 ? emptyToNull(parts.get(0)) : null;
            name = parts.size() > 1 ? emptyToNull(parts.get(1)) : null;
        } else if (property.equals("FN")) {
            fullName = emptyToNull(unescape(value));
        } else if (property.equals("ORG")) {
            // ORG units are joined with ", " and blank units are skipped, so "Acme;;Sales" gives
            // "Acme, Sales".
            StringBuilder organization = new StringBuilder();
            for (String part : splitComponents(value)) {
                if (part.trim().length() > 0) {
                    organization.append(organization.length() > 0 ? ", " : "").append(part.trim());
                }
            }
            addIfPresent(organizations, organization.toString());
        } else if (property.equals("TITLE")) {
            addIfPresent(titles, unescape(value));
        } else if (property.equals("TEL")) {
            // TEL values are not unescaped. A "tel:" prefix is cut off in any letter case, so
            // "TEL:+48123" gives "+48123".
            String phone = value.trim();
            if (phone.toLowerCase(Locale.ENGLISH).startsWith("tel:")) {
                phone = phone.substring("tel:".length());
            }
            addIfPresent(phoneNumbers, phone);
        } else if (property.equals("EMAIL")) {
            addIfPresent(emails, unescape(value));
        }
    }

    private static void addIfPresent(List<String> list, String value) {
        String trimmed = value.trim();
        // Blank values are dropped, so empty TEL or EMAIL lines add nothing. Repeated non-blank
        // values are each kept.
        if (trimmed.length() > 0) {
            list.add(trimmed);
        }
    }

    private static String emptyToNull(String value) {
        String trimmed = value.trim();
        return trimmed.length() > 0 ? trimmed : null;
    }

    /**
     * Splits a structured value at the semicolons that are not escaped, unescaping each part.
     */
    private static List<String> splitComponents(String value) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An escaped character is copied together with its backslash so that an escaped ";"
            // does not split the value; unescape removes the backslash later. For example,
            // "a\;b;c" gives ["a;b", "c"].
            if (c == '\\' && i + 1 < value.length()) {
                part.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                parts.add(unescape(part.toString()));
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is added after the loop, so a value with no ";" gives one part and a
        // trailing ";" gives an empty last part.
        parts.add(unescape(part.toString()));
        return parts;
    }

    /**
     * Undoes the vCard text escapes: "\n" (or "\N") gives a line break, "\," "\;" and "\\" the
     * character itself.
     */
    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                // Any escaped character other than n or N is kept as it is, not only the three
                // listed above.
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An "=" followed by two hex digits becomes one byte, so "=3D" gives byte 0x3D. Any
            // other character is written as its low eight bits.
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        try {
            return bytes.toString(charset);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    public String getName() {
        return name;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getFullName() {
        return fullName;
    }

    public ArrayList<String> getTitles() {
        return titles;
    }

    public ArrayList<String> getOrganizations() {
        return organizations;
    }

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public String getOriginalScannedVcard() {
        return originalScannedVcard;
    }

    /**
     * Within each pair of lists, the three checks are mutually exclusive and cover every size: 0,
     * 1, and 2 or more.
     */
    public boolean isPhonesListEmpty() {
        return phoneNumbers == null || phoneNumbers.isEmpty();
    }

    public boolean hasPhonesListOnly1Element() {
        return phoneNumbers != null && phoneNumbers.size() == 1;
    }

    public boolean hasPhonesListMoreThan1Element() {
        return phoneNumbers != null && phoneNumbers.size() > 1;
    }

    public boolean isEmailsListEmpty() {
        return emails == null || emails.isEmpty();
    }

    public boolean hasEmailsListOnly1Element() {
        return emails != null && emails.size() == 1;
    }

    public boolean hasEmailsListMoreThan1Element() {
        return emails != null && emails.size() > 1;
    }

    @Override
    public boolean equals(Object other) {
        // Cards parsed from the same text are equal. hashCode uses the same string, which keeps
        // equals and hashCode consistent.
        return other instanceof BusinessCard
                && originalScannedVcard.equals(((BusinessCard) other).originalScannedVcard);
    }

    @Override
    public int hashCode() {
        return originalScannedVcard.hashCode();
    }
}
