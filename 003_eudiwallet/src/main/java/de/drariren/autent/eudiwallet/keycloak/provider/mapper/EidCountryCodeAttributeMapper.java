/*
 * Copies a country code attribute from the user into a claim and converts it from the eID
 * document's ICAO form to an ISO alpha-2 code. toIsoCountryCode handles a special case for "D",
 * asks JMRTD's ICAOCountry for other codes, and passes unknown codes through unchanged. The
 * reverse direction copies the claim text back without converting it again.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.mapper;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jmrtd.lds.icao.ICAOCountry;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for eID country-codes. It will parse the eID country code into its ISO representation.
 */
public class EidCountryCodeAttributeMapper extends WalletCredentialProtocolMapper
{

  /**
   * Records codes that ICAOCountry rejects.
   */
  private static final Logger log = LoggerFactory.getLogger(EidCountryCodeAttributeMapper.class);

  /**
   * The provider id of this mapper.
   */
  public static final String PROVIDER_ID = "eudi-wallet-vc-country-code-attribute-mapper";

  /**
   * Convert eID country-code to ISO country code.
   *
   * @param icaoCountryCode country-code from eID application
   * @return ISO country code
   */
  public static String toIsoCountryCode(String icaoCountryCode)
  {
    // Null passes through as null, so callers must handle a null result.
    if (icaoCountryCode == null)
    {
      return null;
    }

    // The check is case-insensitive, so "d" also gives "DE". Empty input is mapped to "DE" as
    // well, although transformUserToDocument never passes a blank value here.
    if ("D".equalsIgnoreCase(icaoCountryCode) || icaoCountryCode.isEmpty()) // D is the ICAO code for Germany
    {
      return "DE";
    }
    try
    {
      // ICAOCountry.getInstance throws IllegalArgumentException for a code it does not know, which
      // the catch below turns into passing the code through.
      return ICAOCountry.getInstance(icaoCountryCode).toAlpha2Code();
    }
    catch (IllegalArgumentException e)
    {
      // The unconverted code is logged at info level, not as an error.
      log.info("Nationality code '{}' from ID could not be converted, continuing without", icaoCountryCode);
      return icaoCountryCode; // unknown codes are passed through unchanged
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void transformUserToDocument(Map<String, Object> credentialSubjectClaims,
                                      UserModel userModel,
                                      Map<String, List<String>> userAttributes,
                                      ProtocolMapperModel mappingModel)
  {
    Map<String, String> config = mappingModel.getConfig();
    String userAttributeName = config.get(ConfigAttributeNames.USER_MODEL_ATTRIBUTE_NAME);
    String claimName = config.get(ConfigAttributeNames.CLAIM_NAME);

    // Only the first value of the attribute is used. A missing or blank attribute adds no claim.
    String stringValue = Optional.ofNullable(userAttributes.get(userAttributeName))
      .map(List::getFirst)
      .orElse(null);
    if (StringUtils.isBlank(stringValue))
    {
      return;
    }

    // The result can be the unchanged input when the code is unknown, so the claim is not always
    // an ISO code.
    String value = toIsoCountryCode(stringValue);
    credentialSubjectClaims.put(claimName, value);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void transformDocumentToUser(Map<String, Object> credentialSubjectClaims,
                                      UserModel userModel,
                                      ProtocolMapperModel mappingModel)
  {
    // The claim text is stored as it is, with no ISO-to-ICAO conversion, so a user who had "D"
    // gets "DE" back.
    Map<String, String> config = mappingModel.getConfig();
    String userAttributeName = config.get(ConfigAttributeNames.USER_MODEL_ATTRIBUTE_NAME);
    String claimName = config.get(ConfigAttributeNames.CLAIM_NAME);

    // String.valueOf turns any claim object into text. Only a missing key gives null.
    String stringValue = Optional.ofNullable(credentialSubjectClaims.get(claimName))
      .map(String::valueOf)
      .orElse(null);
    if (StringUtils.isBlank(stringValue))
    {
      return;
    }

    // Replaces all earlier values of the attribute with this single one.
    userModel.setAttribute(userAttributeName, List.of(stringValue));
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayCategory()
  {
    return "Verifiable Credential - EID Country Code Mapper";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayType()
  {
    return "Verifiable Credential - EID Country Code Mapper";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpText()
  {
    return "Used for eID country-codes. It will parse the eID country code into its ISO representation.";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProviderConfigProperty> getConfigProperties()
  {
    // Unlike the attribute mapper, this one offers no claim type or default value, because its
    // output is always the converted code.
    return ProviderConfigurationBuilder.create()
      .property()
      .name(ConfigAttributeNames.USER_MODEL_ATTRIBUTE_NAME)
      .label("User Attribute Name")
      .helpText("""
                  The name of the attribute under which the value is read from the users attributes table
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.STRING_TYPE)
      .required(true)
      .add()
      .property()
      .name(ConfigAttributeNames.CLAIM_NAME)
      .label("Claim Name")
      .helpText("""
                  The name under which the users attribute is mapped into the resulting document
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.STRING_TYPE)
      .required(true)
      .add()
      .property()
      .name(ConfigAttributeNames.YAML_CONFIGURATION)
      .label("YAML Config")
      .helpText("""
                  You can add additional properties in YAML that will be added to the metadata configuration endpoint. \
                  This is the configuration of a "claim"-attribute.
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.TEXT_TYPE)
      .add()
      .build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
  {
    return PROVIDER_ID;
  }


  /**
   * Keys into ProtocolMapperModel.getConfig(). The transform methods here read only the first two.
   */
  public static class ConfigAttributeNames
  {

    public static final String USER_MODEL_ATTRIBUTE_NAME = "userModelAttributeName";

    public static final String CLAIM_NAME = "claimName";

    public static final String YAML_CONFIGURATION = "yamlConfiguration";
  }
}
