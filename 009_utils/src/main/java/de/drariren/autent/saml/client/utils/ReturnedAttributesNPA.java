package de.drariren.autent.saml.client.utils;

import de.dalrefen.gov.autent.common.AttributeNameNPA;
import de.dalrefen.gov.autent.common.AttributeNameServiceAccount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper for accessing the attributes in the ROR response.
 */
public class ReturnedAttributesNPA {

    private static final Logger log = LoggerFactory.getLogger(ReturnedAttributesNPA.class);

    private static final String FULFILS_REQUEST = "FulfilsRequest";

    /**
     * Entries must be upper case because they are compared with the raw tokens. Their order
     * matters: the first KEEP_LOWERCASE_AT_START of them ("VON", "VAN", "ZU", "DE") stay lowercase
     * even as the first word. Inserting entries ahead of them changes which particles do.
     */
    private static final List<String> LOWERCASE_WORDS_IN_NAME = Arrays.asList("VON", "VAN", "ZU", "DE", "DEN", "IN", "IM", "DEM", "ZUR", "DER", "EL", "B.", "A.", "D.", "I.", "V.", "AM", "UNTER");
    private static final List<String> FOREIGN_NAME_PREFIXES = Arrays.asList("Mc", "O'");
    private static final int KEEP_LOWERCASE_AT_START = 4;  // Words at list positions below this stay lowercase even as first word

    /**
     * Create a {@code ReturnedAttributesNPA} instance from a {@code ParsedResponse} instance. It uses the single
     * assertion in the response; if the response contains no assertion, no assertion is used.
     * @param response A parsed ROR response.
     * @throws IllegalArgumentException If the response contains more than one assertion.
     */
    public ReturnedAttributesNPA(ParsedResponse response) {
        // Several assertions are refused rather than picking one.
        if(response.getAssertions().size() > 1) {
            throw new IllegalArgumentException("There is more than one assertion in the response, use other constructor");
        }
        if(response.getAssertions().size() == 1) {
            assertion = response.getAssertions().get(0);
        } else {
            // With no assertion in the response the field stays null.
            assertion = null;
        }
    }

    /**
     * Create a {@code ReturnedAttributesNPA} instance from a {@code ParsedAssertion} instance.
     * @param assertion A parsed assertion from a ROR response.
     */
    public ReturnedAttributesNPA(ParsedAssertion assertion) {
        this.assertion = assertion;
    }

    /**
     * Convert a string from upper-case letters to <i>Mixed Case</i> by lower-casing each but the first letter of each word.
     * It also handles some well-known prefixes like "mc" in "McDonalds" or "O'" in "O'Neill".
     * @param input String in upper case letters or in mixed case.
     * @return String result, starting the first letter of each word with an upper-case letter and lower-case for all others.
     */
    public static String toMixedCase(String input) {
        // With returnDelims set, each delimiter comes back as a one-character token of its own.
        // Blanks, hyphens, slashes and brackets pass through unchanged, and the text between them
        // is handled word by word. StringTokenizer does not accept a null input.
        StringTokenizer words = new StringTokenizer(input, " -()/", true);
        StringBuilder result = new StringBuilder();
        boolean isFirst = true;
        while(words.hasMoreTokens()) {
            String word = words.nextToken();
            String correctedWord;
            // Matching is case-sensitive, so only upper-case particles such as "VON" are caught;
            // "Von" goes to the capitalising branch. Particles are lowercased anywhere after the
            // first token. At the start they stay lowercase only if they are among the first
            // KEEP_LOWERCASE_AT_START entries. So "VON DER LEYEN" gives "von der Leyen", while
            // "DEN HAAG" gives "Den Haag".
            if(LOWERCASE_WORDS_IN_NAME.contains(word)         // If word list contains the word in upper case and...
                    && ( ! isFirst                            //...the word is not the first OR
                        || LOWERCASE_WORDS_IN_NAME.indexOf(word) < KEEP_LOWERCASE_AT_START)) {
                // A fixed German locale makes case mapping independent of the platform default;
                // under a Turkish default, for example, "I" would lower to a dotless i.
                correctedWord = word.toLowerCase(Locale.GERMAN);          // ... lower-case the word
            } else {
                // Tokens are never empty, so charAt(0) always exists. A one-character delimiter
                // token passes through this branch unchanged.
                correctedWord = word.charAt(0)                            // Upper case the first char
                        + word.substring(1).toLowerCase(Locale.GERMAN);   // and lower case the rest.
            }
            // The prefix test runs on the corrected word because an upper-case token starts with
            // "MC", never with "Mc". The lowercasing step must therefore come first.
            for(String prefix : FOREIGN_NAME_PREFIXES) {
                if(correctedWord.startsWith(prefix)) {  // If word starts with a know prefix of foreign names...
                    // The letter after the prefix is taken from the raw token, not the lowered
                    // one, so upper-case input gets its capital back. "MCDONALD" becomes
                    // "Mcdonald" above and then "McDonald"; "O'NEILL" becomes "O'Neill". With
                    // mixed-case input that letter keeps whatever case the input had.
                    correctedWord = prefix + word.charAt(prefix.length())  // correct upper/lower case
                            + correctedWord.substring(prefix.length() + 1);           //... and leave all the rest as is
                }
            }
            result.append(correctedWord);
            // This is set after every token, delimiters included. After a leading blank, hyphen or
            // bracket, the next word no longer counts as the first.
            isFirst = false;
        }
        return result.toString();
    }

    private final ParsedAssertion assertion;

    /**
     * Yields the value of the attribute {@code DocumentType} present in the chip.
     * @return A String assumed to contain the type of the ID card, or {@code null} if absent in the SAML response.
     */
    public String getDocumentType() {
        return (String) getFirstValue(AttributeNameNPA.DocumentType);
    }

    /**
     * Yields the value of the attribute {@code IssuingState} present in the chip.
     * @return A String assumed to contain the issuing state, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getIssuingState() {
        return (String) getFirstValue(AttributeNameNPA.IssuingState);
    }

    /**
     * Yields the value of the attribute {@code GivenNames} present in teh chip of a real end user.
     * @return A String assumed to contain the given names of the end user, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getGivenNames() {
        return (String) getFirstValue(AttributeNameNPA.GivenNames);
    }

    /**
     * Yields the value of the attribute {@code GivenNamesServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the given names of the service account, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getGivenNamesServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.GivenNamesServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code FamilyNames} present in teh chip of a real end user.
     * @return A String assumed to contain the family names of the end user, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getFamilyNames() {
        return (String) getFirstValue(AttributeNameNPA.FamilyNames);
    }

    /**
     * Yields the value of the attribute {@code FamilyNamesServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the family names of the service account, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getFamilyNamesServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.FamilyNamesServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code ArtisticName} present in teh chip.
     * @return A String assumed to contain the artistic name, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getArtisticName() {
        return (String) getFirstValue(AttributeNameNPA.ArtisticName);
    }

    /**
     * Yields the value of the attribute {@code ArtisticNameServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the artistic name of the service account, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getArtisticNameServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.ArtisticNameServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code AcademicTitle} present in teh chip.
     * @return A String assumed to contain the academic title, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getAcademicTitle() {
        return (String) getFirstValue(AttributeNameNPA.AcademicTitle);
    }

    /**
     * Yields the value of the attribute {@code AcademicTitleServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the academic title of the service account, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getAcademicTitleServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.AcademicTitleServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code BirthName} present in teh chip.
     * @return A String assumed to contain the birth name, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getBirthName() {
        return (String) getFirstValue(AttributeNameNPA.BirthName);
    }

    /**
     * Yields the value of the attribute {@code BirthNameServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the birth name of the service account, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getBirthNameServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.BirthNameServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code DateOfExpiry} present in the chip.
     * @return The expiry date, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public Date getDateOfExpiry() {
        Object result = getFirstValue(AttributeNameNPA.DateOfExpiry);
        // A blank plain value counts as absent. The checks run in order: blank string, then Date,
        // then nested data set.
        if(result instanceof String && StringUtils.isBlank((String) result)) {
            return null;
        }
        if(result instanceof Date){
            return (Date) result;
        }
        Map<String, Object> map = extractMap(AttributeNameNPA.DateOfExpiry);
        if(map == null) {
            return null;
        }
        result = map.get("DateValue");
        // "DateValue" may arrive as text, parsed as yyyy-MM-dd with null when unparseable, or
        // already as a Date. Any other type throws ClassCastException.
        return (result instanceof String)? parseDate((String) result) : (Date) result;
    }

    /**
     * Yields the value of the attribute {@code DateOfBirth} present in the chip.
     * @return The date of birth, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public Date getDateOfBirth() {
        Map<String, Object> map = extractMap(AttributeNameNPA.DateOfBirth);
        if(map == null) {
            return null;
        }
        Object result = map.get("DateValue");
        // Same two forms of "DateValue" as for the expiry date.
        return (result instanceof String)? parseDate((String) result) : (Date) result;
    }

    /**
     * <p>Yields the date of birth as string.</p>
     *
     * <p> This is the value of the {@code DateString} element within the {@code DateOfBirth} attribute element,
     * padded with blanks to eight characters if shorter, or the plain attribute value if the attribute
     * does not contain sub-elements.</p>
     * @return The date of birth as string or {@code null} if the data is absent.
     */
    public String getDateOfBirthString() {
        try {
            Map<String, Object> map = extractMap(AttributeNameNPA.DateOfBirth);
            if(map == null) {
                return null;
            }
            String result = (String) map.get("DateString");
            // Shorter strings are padded with blanks to eight characters, so "1970" becomes "1970
            // ". Longer strings are returned unchanged because the loop then never runs.
            if(result != null && result.length() != 8) {
                StringBuilder filled = new StringBuilder(result);
                for(int i = result.length(); i < 8; i++) {
                    filled.append(' ');
                }
                result = filled.toString();
            }
            return result;
        } catch (ClassCastException e) {
            if(log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            return (String) getFirstValue(AttributeNameNPA.DateOfBirth);
        }
    }

    /**
     * Text that does not start with a date in yyyy-MM-dd form gives null, so callers treat an
     * unparseable date as absent.
     */
    private Date parseDate(String dateStr) {
        try {
            // SimpleDateFormat holds mutable parse state, so one is built per call rather than
            // shared in a field. Parsing is lenient and uses the default time zone. "2020-13-01"
            // rolls over to 1 January 2021, the result is local midnight, and text after the date,
            // such as a time part, is ignored.
            return new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Yields the value of the attribute {@code DateOfBirthServiceAccount} from a ROR response for a Service Account.
     * @return The date of birth, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getDateOfBirthServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.DateOfBirthServiceAccount);
    }

    /**
     * Extract the content of a data set containing sub-elements from the SAML response.
     * The result is represented as a {@code java.util.Map} with the names of the sub-elements as keys and the
     * values of the sub-elements as map values.
     * Multiple elements of the same name are not supported.
     * @param attributeName The name of the data set attribute which shall be extracted.
     * @return A map of name-value pairs representing the data set, or {@code null} if there is no
     * data set of the given name present in the SAML response.
     * Note that {@code ClassCastException} can be thrown when the
     * data set in the response actually does <i>not</i> contain sub-elements.
     */
    private Map<String, Object> extractMap(AttributeNameNPA attributeName) {
        // The cast throws ClassCastException when the first value is a plain value rather than a
        // nested map; callers that also accept flat values catch it. Only when the attribute has
        // no value of its own are the flattened "<name>.<sub>" attributes collected.
        Map<String, Object> result = (Map<String, Object>) getFirstValue(attributeName);
        if (result == null) {
            // The trailing dot stops a longer attribute name that merely starts with the same text
            // from matching. A name like "<name>.City" gives the key "City". A deeper name such as
            // "<name>.StructuredPlace.City" keeps everything after the first dot as a single key.
            String name = attributeName + ".";
            for (String qualifiedName : assertion.getAttributeNames()) {
                if (qualifiedName.startsWith(name)) {
                    // The map is created on the first matching name even if that name has no
                    // value. A data set that is present but empty therefore yields an empty map,
                    // not null.
                    if (result == null) {
                        result = new HashMap<>();
                    }
                    Object[] values = assertion.getAttributeValue(qualifiedName);
                    // Only the first value of each sub-attribute is kept.
                    if (values != null && values.length > 0) {
                        result.put(qualifiedName.substring(name.length()), values[0]);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Yields the value of the attribute {@code PlaceOfBirth} present in the chip.
     * @return The place of birth, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public Place getPlaceOfBirth() {
        try {
            Map<String, Object> map = extractMap(AttributeNameNPA.PlaceOfBirth);
            return (map == null)? null : new Place(map);
        } catch (ClassCastException e) {
            if(log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            return new Place((String) getFirstValue(AttributeNameNPA.PlaceOfBirth));
        }
    }

    /**
     * Yields the value of the attribute {@code PlaceOfBirthServiceAccount} from a ROR response for a Service Account.
     * @return The place of birth, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getPlaceOfBirthServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.PlaceOfBirthServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code Nationality} present in the chip.
     * @return A String assumed to contain the nationality, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getNationality() {
        return (String) getFirstValue(AttributeNameNPA.Nationality);
    }

    /**
     * Yields the value of the attribute {@code ResidencePermitI} present in the chip.
     * @return A String assumed to contain the residence permit information, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getResidencePermitI() {
        return (String) getFirstValue(AttributeNameNPA.ResidencePermitI);
    }

    /**
     * Yields the value of the attribute {@code PlaceOfResidence} present in teh chip.
     * @return The <i>last</i> place of residence, or {@code null} if the attribute was absent in the SAML response.
     */
    public Place getPlaceOfResidence() {
        try {
            Map<String, Object> map = extractMap(AttributeNameNPA.PlaceOfResidence);
            return (map == null)? null : new Place(map);
        } catch (ClassCastException e) {
            if(log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            // Same fallback as for the place of birth.
            return new Place((String) getFirstValue(AttributeNameNPA.PlaceOfResidence));
        }
    }

    /**
     * Yields the value of the attribute {@code Sex} present in the chip.
     * @return A String assumed to contain the sex, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getSex() {
        return (String) getFirstValue(AttributeNameNPA.Sex);
    }

    /**
     * Yields value of the {@code LevelOfAssurance} element contained in an {@code EidasExtension} information.
     * @return A String assumed to contain the eID assurance level, or {@code null}
     *         if the attribute is absent.
     */
    public String getEidasLevelOfAssurance() {
        return extractEidasAttribute("LevelOfAssurance");
    }

    /**
     * Yields value of the {@code SendingMemberState} element contained in an {@code EidasExtension} information.
     * @return A String assumed to contain the issuing state, or {@code null}
     *         if the attribute is absent.
     */
    public String getEidasIssuingCountry() {
        return extractEidasAttribute("SendingMemberState");
    }

    /**
     * Extract a sub-element of an {@code EidasExtension} information.
     * @param attributeName Name of the sub-element to be retrieved.
     * @return The value of the requested sub-element or {@code null} if that element is absent or if the
     *         {@code EidasExtension} information itself is absent.
     */
    private String extractEidasAttribute(String attributeName) {
        Object[] eidasExtensions = assertion.getAttributeValue("EidasExtension");
        if(eidasExtensions == null) {
            return null;
        }
        // Only the first EidasExtension value is consulted, and a value that is not a map is
        // treated as absent.
        Object eidasExtension = eidasExtensions[0];
        if(eidasExtension instanceof Map) {
            Map<String, String> attributes = (Map<String, String>) eidasExtension;
            return attributes.get(attributeName);
        } else {
            return null;
        }
    }

    /**
     * Yields the value of the {@code TransactionAttestationFormat} element contained in a {@code TransactionAttestation}
     * information.
     * @return A string assumed to contain the attestation format, or {@code null}
     *         if the attribute is absent.
     */
    public String getTransactionAttestationFormat() {
        Object extracted = extractTransactionAttestationAttribute("TransactionAttestationFormat");
        // A value that is not a string is reported as absent rather than cast.
        return (extracted instanceof String)? (String) extracted : null;
    }

    /**
     * Yields the value of the {@code TransactionAttestationData} element contained in a {@code TransactionAttestation}
     * information.
     * @return A string assumed to contain the XML fragment of a TransactionAttestation, or {@code null}
     *         if the attribute is absent.
     */
    public String getTransactionAttestationData() {
        Object extracted = extractTransactionAttestationAttribute("TransactionAttestationData");
        if(extracted instanceof Map) {
            // The text sits one level deeper: TransactionAttestationData holds a map whose
            // TransactionAttestation entry is the fragment.
            extracted = ((Map<String, Object>) extracted).get("TransactionAttestation");
            return (extracted instanceof String)? (String) extracted : null;
        } else {
            return null;
        }
    }

    /**
     * Extract a sub-element of a {@code TransactionAttestation} information.
     * @param attributeName Name of the sub-element to be retrieved.
     * @return The value of the requested sub-element or {@code null} if that element is absent or if the
     *         {@code TransactionAttestation} information itself is absent.
     */
    private Object extractTransactionAttestationAttribute(String attributeName) {
        Object[] transactionAttestations = assertion.getAttributeValue("TransactionAttestation");
        if(transactionAttestations == null) {
            return null;
        }
        // Only the first TransactionAttestation value is consulted, and a value that is not a map
        // is treated as absent.
        Object transactionAttestation = transactionAttestations[0];
        if(transactionAttestation instanceof Map) {
            Map<String, ?> attributes = (Map<String, ?>) transactionAttestation;
            return attributes.get(attributeName);
        } else {
            return null;
        }
    }

    /**
     * Yields the value of the attribute {@code LevelOfAssurance} present in teh chip.
     * @return A String assumed to contain the assurance level, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getLevelOfAssurance() {
        return (String) getFirstValue(AttributeNameNPA.LevelOfAssurance);
    }

    /**
     * Yields the value of the attribute {@code IdentityFlavour} present in the chip.
     * @return A String assumed to contain the identity flavour, or {@code null}
     *         if the flavour was absent in the SAML response.
     */
    public String getIdentityFlavour() {
        return (String) getFirstValue(AttributeNameNPA.IdentityFlavour);
    }

    /**
     * Yields the value of the attribute {@code PlaceOfResidenceServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the place of residence or of business, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getPlaceOfResidenceServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.PlaceOfResidenceServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code EMailAddressServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the eMail address, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getEMailAddressServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.EMailAddressServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code DeMailAddressServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the DE mail address, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getDeMailAddressServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.DeMailAddressServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code PhoneNumberServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the phone number, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getPhoneNumberServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.PhoneNumberServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code EmailAddress}.
     * @return A String assumed to contain the E-Mail Address, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getEMailAddressInterop() {
        return (String) getFirstValue(AttributeNameServiceAccount.EmailAddress);
    }

    /**
     * Yields the value of the attribute {@code RestrictedID} present in the chip.
     * @return the restricted ID scanned from the chip, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public byte[] getRestrictedID() {
        try {
            Map<String, Object> map = extractMap(AttributeNameNPA.RestrictedID);
            if(map == null) {
                // Two spellings of the attribute name are tried, RestrictedID first.
                map = extractMap(AttributeNameNPA.RestrictedId);
            }
            if(map == null || ! map.containsKey("ID")){
                return null;
            }
            // The hex text is trimmed first. parseHexBinary needs an even number of hex digits and
            // throws IllegalArgumentException otherwise.
            return DatatypeConverter.parseHexBinary(((String) map.get("ID")).trim());
        } catch (ClassCastException e) {
            if(log.isTraceEnabled()) {
                log.trace(e.getMessage(), e);
            }
            // This fallback reads only the RestrictedID spelling and does not trim.
            return DatatypeConverter.parseHexBinary((String) getFirstValue(AttributeNameNPA.RestrictedID));
        }
    }

    /**
     * Yields the value of the attribute {@code UserIdServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the user ID, or {@code null}
     *         if the attribute was absent in the ROR response.
     */
    public String getUserIdServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.UserIdServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code SalutationServiceAccount} from a ROR response for a Service Account.
     * @return A String assumed to contain the form of address, or {@code null}
     *         if the attribute was absent in the SAML response.
     */
    public String getSalutationServiceAccount() {
        return (String) getFirstValue(AttributeNameServiceAccount.SalutationServiceAccount);
    }

    /**
     * Yields the value of the attribute {@code DocumentValidity} as scanned from the chip.
     * The result is represented as a {@code DocumentValidityResult} object.
     * Note that {@code ClassCastException} can be thrown when the data set in the SAML response actually does
     * <i>not</i> contain sub-elements.
     * @return A {@code DocumentValidityResult} object representing the scanned status, or {@code null}
     *         if the attribute is absent in the SAML response.
     *
     */
    public DocumentValidityResult getDocumentValidity() {
        Map<String, Object> map = extractMap(AttributeNameNPA.DocumentValidity);
        if(map == null) {
            return null;
        }

        // ReferenceDate may come as yyyy-MM-dd text or already as a Date, and unparseable text
        // gives a null date. Status must be a string, or the cast throws ClassCastException.
        Object referenceDate = map.get("ReferenceDate");
        if(referenceDate instanceof String) {
            referenceDate = parseDate((String) referenceDate);
        }
        return new DocumentValidityResult(
                (String) map.get("Status"),
                (Date) referenceDate);
    }

    /**
     * Yields a list of all attributes whose {@code AttributeNotOnChip} XML attribute is set to {@code "true"}.
     * @return A list with all the names where the {@code AttributeNotOnChip} attribute is set to {@code "true"}.
     */
    public List<AttributeNameNPA> getNotOnChip() {
        List<AttributeNameNPA> result = new LinkedList<AttributeNameNPA>();
        Set<String> xmlAttributeNames = this.assertion.getXmlAttributeNames();
        for(String name : xmlAttributeNames) {
            try {
                Map<String, String> xmlattrib = this.assertion.getXmlAttributeValue(name);
                // Only the text "true", in any case, marks an attribute.
                if("true".equalsIgnoreCase(xmlattrib.get("AttributeNotOnChip"))) {
                    // valueOf matches enum constant names. A name with no matching constant throws
                    // IllegalArgumentException, which the catch below skips. The list follows the
                    // iteration order of the returned set.
                    result.add(AttributeNameNPA.valueOf(name));
                }
            } catch (IllegalArgumentException e) {
                // We just ignore unknown attribute names
            }
        }
        return result;
    }

    /**
     * Returns the result of an {@code AgeVerification} attribute present in the SAML response.
     * @return The decoded age verification result, or {@code null} if the attribute was absent in the SAML response.
     */
    public AgeVerificationResult getAgeVerificationResult() {
        Map<String, Object> map = extractMap(AttributeNameNPA.AgeVerification);
        if(map == null) {
            return null;
        }

        // Two layouts are accepted: a nested Request data set holding Age, or Age directly in the
        // data set. "Request" is looked up first.
        Object request = map.get("Request");
        if(request == null) {
            request = map.get("Age");
        }
        if(request instanceof Map) {
            request = ((Map<String, Object>) request).get("Age");
        }

        // The result likewise sits either nested under Result or flat as FulfilsRequest.
        Object result = map.get("Result");
        if(result == null) {
            result = map.get(FULFILS_REQUEST);
        }
        if(result instanceof Map) {
            result = ((Map<String, Object>) result).get(FULFILS_REQUEST);
        }

        // Only "true", in any case and after trimming, counts as fulfilled; any other text gives
        // false. The age must be a decimal integer, or Integer.parseInt throws
        // NumberFormatException.
        return new AgeVerificationResult(
                "true".equalsIgnoreCase(((String) result).trim()),
                Integer.parseInt(((String) request).trim()));
    }

    /**
     * Returns the result of a {@code PlaceVerification} attribute present in the SAML response.
     * @return The decoded place verification result, or {@code null} if the attribute was absent in the SAML response.
     */
    public PlaceVerificationResult getPlaceVerificationResult() {
        // PlaceVerification is preferred, and CommunityIdVerification is read only when the former
        // is absent.
        Map<String, Object> map = extractMap(AttributeNameNPA.PlaceVerification);
        if(map == null) {
            map = extractMap(AttributeNameNPA.CommunityIdVerification);
        }
        if(map == null) {
            return null;
        }
        // The pattern uses the same two layouts as age verification: CommunityID nested under
        // Request, or directly in the data set.
        Object pattern = map.get("Request");
        if(pattern == null) {
            pattern = map.get("CommunityID");
        }
        if(pattern instanceof Map) {
            pattern = ((Map<String,Object>) pattern).get("CommunityID");
        }
        Object result = map.get("Result");
        if(result == null) {
            result = map.get(FULFILS_REQUEST);
        }
        if(result instanceof Map) {
            result = ((Map<String, Object>) result).get(FULFILS_REQUEST);
        }
        // The fulfilment rule is the same as for age verification: only a trimmed "true", in any
        // case, gives true.
        return new PlaceVerificationResult(
                "true".equalsIgnoreCase(((String) result).trim()),
                ((String) pattern).trim());
     }

    /**
     * Returns the value of {@code CommunityID} attribute present in the SAML response.
     * @return The decoded Community ID, or {@code null} if the attribute was absent in the SAML response.
     */
    public String getCommunityID() {
        return (String) getFirstValue(AttributeNameNPA.CommunityID);
    }

    // <editor-fold defaultstate="collapsed" desc="Convenience routines to handle different representations of the result but always return the first one in list">
    /**
     * Yields the first value of the given attribute.
     * @param key The attribute name whose value is requested.
     * @return The first value of this attribute or null, if the attribute is absent.
     */
    private Object getFirstValue(AttributeNameNPA key){
        Object[] values = assertion.getAttributeValue(key.toString());
        // A missing attribute and one with an empty value array both give null.
        return (values == null || values.length == 0)? null : values[0];
    }

    /**
     * Yields the first value of the given {@code AttributeNameServiceAccount} attribute.
     * @param key The attribute name whose value is requested.
     * @return The first value of this attribute or null, if the attribute is absent.
     */
    private Object getFirstValue(AttributeNameServiceAccount key){
        Object[] values = assertion.getAttributeValue(key.toString());
        return (values == null || values.length == 0)? null : values[0];
    }
    //</editor-fold>

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        appendIfNotNull(buf, "documentType", getDocumentType());
        appendIfNotNull(buf, "issuingState", getIssuingState());
        appendIfNotNull(buf, "dateOfExpiry", getDateOfExpiry());
        appendIfNotNull(buf, "givenNames", getGivenNames());
        appendIfNotNull(buf, "familyNames", getFamilyNames());
        appendIfNotNull(buf, "artisticName", getArtisticName());
        appendIfNotNull(buf, "academicTitle", getAcademicTitle());
        appendIfNotNull(buf, "dateOfBirth", getDateOfBirth());
        appendIfNotNull(buf, "dateOfBirthString", getDateOfBirthString());
        appendIfNotNull(buf, "placeOfBirth", getPlaceOfBirth());
        appendIfNotNull(buf, "nationality", getNationality());
        appendIfNotNull(buf, "birthName", getBirthName());
        appendIfNotNull(buf, "placeOfResidence", getPlaceOfResidence());
        appendIfNotNull(buf, "residencePermitI", getResidencePermitI());
        if(getRestrictedID() != null) {
            // Each byte becomes two hex digits, joined by colons. For example, bytes 0x02 0xf4 give
            // "02:f4".
            appendIfNotNull(buf, "restrictedID", HexFormat.ofDelimiter(":").formatHex(getRestrictedID()));
        }
        appendIfNotNull(buf, "documentValidity", getDocumentValidity());
        appendIfNotNull(buf, "placeVerificationResult", getPlaceVerificationResult());
        appendIfNotNull(buf, "ageVerificationResult", getAgeVerificationResult());
        return buf.toString() + ")";
    }

    private void appendIfNotNull(StringBuilder buf, String fieldName, Object value) {
        if(value != null) {
            // The first field appended opens the bracket that toString closes.
            buf.append(((buf.length() == 0)? "(" : ", ") + fieldName + '=' + value);
        }
    }

    private boolean isNotOnChip(AttributeNameNPA attribute) {
        Map<String, String> xmlattrib = this.assertion.getXmlAttributeValue(attribute.toString());
        // An attribute without XML attributes counts as on chip. isOnChip is therefore true also
        // for attributes that are absent from the response.
        return xmlattrib != null && "true".equalsIgnoreCase(xmlattrib.get("AttributeNotOnChip"));
    }
    
    private boolean isOnChip(AttributeNameNPA attribute) {
        return ! isNotOnChip(attribute);
    }

    // Per-attribute shortcuts for isNotOnChip and isOnChip
    public boolean isDocumentTypeNotOnChip() {
        return isNotOnChip(AttributeNameNPA.DocumentType);
    }

    public boolean isDocumentTypeOnChip() {
        return isOnChip(AttributeNameNPA.DocumentType);
    }

    public boolean isIssuingStateNotOnChip() {
        return isNotOnChip(AttributeNameNPA.IssuingState);
    }

    public boolean isIssuingStateOnChip() {
        return isOnChip(AttributeNameNPA.IssuingState);
    }

    public boolean isGivenNamesNotOnChip() {
        return isNotOnChip(AttributeNameNPA.GivenNames);
    }

    public boolean isGivenNamesOnChip() {
        return isOnChip(AttributeNameNPA.GivenNames);
    }

    public boolean isFamilyNamesNotOnChip() {
        return isNotOnChip(AttributeNameNPA.FamilyNames);
    }

    public boolean isFamilyNamesOnChip() {
        return isOnChip(AttributeNameNPA.FamilyNames);
    }

    public boolean isArtisticNameNotOnChip() {
        return isNotOnChip(AttributeNameNPA.ArtisticName);
    }

    public boolean isArtisticNameOnChip() {
        return isOnChip(AttributeNameNPA.ArtisticName);
    }

    public boolean isAcademicTitleNotOnChip() {
        return isNotOnChip(AttributeNameNPA.AcademicTitle);
    }

    public boolean isAcademicTitleOnChip() {
        return isOnChip(AttributeNameNPA.AcademicTitle);
    }

    public boolean isBirthNameNotOnChip() {
        return isNotOnChip(AttributeNameNPA.BirthName);
    }

    public boolean isBirthNameOnChip() {
        return isOnChip(AttributeNameNPA.BirthName);
    }

    public boolean isDateOfExpiryNotOnChip() {
        return isNotOnChip(AttributeNameNPA.DateOfExpiry);
    }

    public boolean isDateOfExpiryOnChip() {
        return isOnChip(AttributeNameNPA.DateOfExpiry);
    }

    public boolean isDateOfBirthNotOnChip() {
        return isNotOnChip(AttributeNameNPA.DateOfBirth);
    }

    public boolean isDateOfBirthOnChip() {
        return isOnChip(AttributeNameNPA.DateOfBirth);
    }

    public boolean isPlaceOfBirthNotOnChip() {
        return isNotOnChip(AttributeNameNPA.PlaceOfBirth);
    }

    public boolean isPlaceOfBirthOnChip() {
        return isOnChip(AttributeNameNPA.PlaceOfBirth);
    }

    public boolean isNationalityNotOnChip() {
        return isNotOnChip(AttributeNameNPA.Nationality);
    }

    public boolean isNationalityOnChip() {
        return isOnChip(AttributeNameNPA.Nationality);
    }

    public boolean isResidencePermitINotOnChip() {
        return isNotOnChip(AttributeNameNPA.ResidencePermitI);
    }

    public boolean isResidencePermitIOnChip() {
        return isOnChip(AttributeNameNPA.ResidencePermitI);
    }

    public boolean isPlaceOfResidenceNotOnChip() {
        return isNotOnChip(AttributeNameNPA.PlaceOfResidence);
    }

    public boolean isPlaceOfResidenceOnChip() {
        return isOnChip(AttributeNameNPA.PlaceOfResidence);
    }

    public boolean isRestrictedIDNotOnChip() {
        return isNotOnChip(AttributeNameNPA.RestrictedID);
    }

    public boolean isRestrictedIDOnChip() {
        return isOnChip(AttributeNameNPA.RestrictedID);
    }

    public boolean isDocumentValidityNotOnChip() {
        return isNotOnChip(AttributeNameNPA.DocumentValidity);
    }

    public boolean isDocumentValidityOnChip() {
        return isOnChip(AttributeNameNPA.DocumentValidity);
    }

    public boolean isAgeVerificationResultNotOnChip() {
        return isNotOnChip(AttributeNameNPA.AgeVerification);
    }

    public boolean isAgeVerificationResultOnChip() {
        return isOnChip(AttributeNameNPA.AgeVerification);
    }

    public boolean isPlaceVerificationResultNotOnChip() {
        return isNotOnChip(AttributeNameNPA.PlaceVerification);
    }

    public boolean isPlaceVerificationResultOnChip() {
        return isOnChip(AttributeNameNPA.PlaceVerification);
    }

    public boolean isCommunityIDNotOnChip() {
        return isNotOnChip(AttributeNameNPA.CommunityID);
    }

    public boolean isCommunityIDOnChip() {
        return isOnChip(AttributeNameNPA.CommunityID);
    }

    /**
     * Holds the fulfilment flag with the age that was asked for; toString prints e.g. "(true,
     * 18)".
     */
    public static final class AgeVerificationResult {

        private final boolean result;
        private final int requiredAge;

        public AgeVerificationResult(boolean result, int requiredAge) {
            this.result = result;
            this.requiredAge = requiredAge;
        }

        public boolean isResult() {
            return result;
        }

        public int getRequiredAge() {
            return requiredAge;
        }

        @Override
        public String toString() {
            return "(" + result + ", " + requiredAge + ")";
        }

    }

    public static final class DocumentValidityResult {

        private final String status;
        private final Date referenceDate;

        public DocumentValidityResult(String status, Date referenceDate) {
            this.status = status;
            this.referenceDate = referenceDate;
        }

        public String getStatus() {
            return status;
        }

        public Date getReferenceDate() {
            return referenceDate;
        }

        @Override
        public String toString() {
            return "(" + status + ", " + referenceDate + ")";
        }

    }

    /**
     * Holds the fulfilment flag with the CommunityID pattern that was checked. The constructor is
     * package-private, so instances are only made within this package.
     */
    public static final class PlaceVerificationResult {

        private final boolean result;
        private final String communityIDPattern;

        PlaceVerificationResult(boolean result, String communityIDPattern) {
            this.result = result;
            this.communityIDPattern = communityIDPattern;
        }

        public boolean isResult() {
            return result;
        }

        public String getCommunityIdPattern() {
            return communityIDPattern;
        }

        @Override
        public String toString() {
            return "(" + result + ", " + communityIDPattern + ")";
        }

    }

    /**
     * Data structure representing a place in the context of this library.
     * It represents a place retrieved from the eID in the roles of <i>Place of Birth</i> or <i>Place of Residence</i>.
     */
    public static final class Place {

        private final String street;
        private final String zipCode;
        private final String city;
        private final String state;
        private final String country;
        private final String freeText;
        private final String noPlaceInfo;
        private final PlaceType type;

        public Place(String place) {
            if(place == null) {
                place = "";
            }
            // The expected form is street:zip:city:state:country:TYPE, six parts in all. A colon
            // inside a value changes the count. String.split also drops trailing empty parts, so
            // "a:b:c:d:e:" yields five parts and is kept whole as free text.
            String[] placeParts = place.split(":");
            if(placeParts.length == 6) {
                // The sixth part must be an exact PlaceType constant name; anything else makes
                // valueOf throw IllegalArgumentException.
                this.type = Place.PlaceType.valueOf(placeParts[5]);
                if(this.type == Place.PlaceType.STRUCTURED) {
                    this.street = placeParts[0];
                    this.zipCode = placeParts[1];
                    this.city = placeParts[2];
                    this.state = placeParts[3];
                    this.country = placeParts[4];
                    this.freeText = null;
                    this.noPlaceInfo = null;
                } else {
                    if(this.type == Place.PlaceType.FREE_TEXT) {
                        this.street = null;
                        this.zipCode = null;
                        this.city = null;
                        this.state = null;
                        this.country = null;
                        // For FREE_TEXT the text is read from the third part, the city position;
                        // the other parts are ignored.
                        this.freeText = placeParts[2];
                        this.noPlaceInfo = null;
                    } else {
                        this.street = null;
                        this.zipCode = null;
                        this.city = null;
                        this.state = null;
                        this.country = null;
                        this.freeText = null;
                        // NO_PLACE_INFO also takes its text from the third part.
                        this.noPlaceInfo = placeParts[2];
                    }
                }
            } else {
                // Any part count other than six keeps the whole string as free text, including the
                // empty string that stands for a null input.
                this.type = Place.PlaceType.FREE_TEXT;
                this.street = null;
                this.zipCode = null;
                this.city = null;
                this.state = null;
                this.country = null;
                this.freeText = place;
                this.noPlaceInfo = null;
            }
        }

        Place(Map<String, Object> values) {
            // Both "StructuredPlace" and "structuredPlace" are accepted as keys. Without either,
            // the address parts are read from the flat map itself. A value under these keys that
            // is not a map, or a part that is not a string, throws ClassCastException, which the
            // place getters catch.
            Map<String, Object> structuredValues = (Map<String, Object>) values.get("StructuredPlace");
            if(structuredValues == null) {
                structuredValues = (Map<String, Object>) values.get("structuredPlace");
            }
            if(structuredValues == null) {
                structuredValues = values;
            }
            this.street  = trimIfNotNull((String) structuredValues.get("Street"));
            this.city    = trimIfNotNull((String) structuredValues.get("City"));
            this.zipCode = trimIfNotNull((String) structuredValues.get("ZipCode"));
            this.state   = trimIfNotNull((String) structuredValues.get("State"));
            this.country = trimIfNotNull((String) structuredValues.get("Country"));
            this.freeText = trimIfNotNull((String) values.get("FreetextPlace"));
            this.noPlaceInfo = trimIfNotNull((String) values.get("NoPlaceInfo"));
            // Structured takes precedence over free text, which takes precedence over
            // NO_PLACE_INFO. A flat map counts as structured only when it has City. A flat Street
            // without City therefore gives a non-structured type even though street is set.
            if(values.get("StructuredPlace") != null || values.get("structuredPlace") != null || values.get("City") != null) {
                this.type = Place.PlaceType.STRUCTURED;
            } else {
                if(values.get("FreetextPlace") != null) {
                    this.type = Place.PlaceType.FREE_TEXT;
                } else {
                    this.type = Place.PlaceType.NO_PLACE_INFO;
                }
            }
        }

        private String trimIfNotNull(String input) {
            return (input == null)? null : input.trim();
        }

        /**
         * Yields a String representing this place as <i>Freetext Place</i>.
         * Note that the result makes sense only in the context of {@code PlaceType.FREE_TEXT}.
         * @return A string representing a place in free text and with a general meaning.
         */
        public String getFreeText() {
            return this.freeText;
        }

        /**
         * Yields street of a structured place.
         * Note that the result makes sense only in the context of {@code PlaceType.STRUCTURED}.
         * @return Street component of a structured place.
         */
        public String getStreet() {
            return this.street;
        }

        /**
         * Yields city of a structured place.
         * Note that the result makes sense only in the context of {@code PlaceType.STRUCTURED}.
         * @return City component of a structured place.
         */
        public String getCity() {
            return this.city;
        }

        /**
         * Yields ZIP-code  of a structured place.
         * Note that the result makes sense only in the context of {@code PlaceType.STRUCTURED}.
         * @return ZIP-code component of a structured place.
         */
        public String getZipCode() {
            return this.zipCode;
        }

        /**
         * Yields federal state of a structured place.
         * Note that the result makes sense only in the context of {@code PlaceType.STRUCTURED}.
         * @return Federal state component of a structured place.
         */
        public String getState() {
            return this.state;
        }

        /**
         * Yields the country of a structured place.
         * Note that the result makes sense only in the context of {@code PlaceType.STRUCTURED}.
         * @return Country component of a structured place.
         */
        public String getCountry() {
            return this.country;
        }

        /**
         * Yields the reason why no place info is available.
         * Note that the result makes sense only in the context of {@code PlaceType.NO_PLACE_INFO}.
         * @return A text why there are no place data available.
         */
        public String getNoPlaceInfo() {
            return this.noPlaceInfo;
        }

        /**
         * Yields the type of this place object. The type determines which of the other getter methods make sense
         * and yield non-null objects.
         * @return The type of this place object.
         */
        public PlaceType getType() {
            return this.type;
        }

        @Override
        public String toString() {
            switch(this.type) {
                case STRUCTURED:
                    // The order here is country:state:zip:city:street with no type. That is not
                    // the order Place(String) reads, so this output does not parse back into the
                    // same place. Parts that are missing print as "null".
                    return this.country + ':' + this.state + ':' + this.zipCode + ':' + this.city  + ':' + this.street;
                case FREE_TEXT:
                    return this.freeText;
                case NO_PLACE_INFO:
                    return this.noPlaceInfo;
                default:
                    return "unknown type";
            }
        }

        public enum PlaceType {STRUCTURED, FREE_TEXT, NO_PLACE_INFO};
    }

}
