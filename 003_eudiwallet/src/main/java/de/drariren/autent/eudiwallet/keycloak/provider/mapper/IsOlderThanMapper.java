package de.drariren.autent.eudiwallet.keycloak.provider.mapper;

import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This mapper allows to check whether the attribute matches up to the given threshold.<br>
 * I.e.: age over 18 or older than 18
 */
public class IsOlderThanMapper extends WalletCredentialProtocolMapper
{

  private static final Logger log = LoggerFactory.getLogger(IsOlderThanMapper.class);

  /**
   * The provider id of this mapper.
   */
  public static final String PROVIDER_ID = "is-older-than-mapper";


  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
  {
    return PROVIDER_ID;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayType()
  {
    return "Is Older Than";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpText()
  {
    return """
      Allows to calculate if the user is older than a given threshold value and adds a boolean based on this value
      """.stripIndent().strip();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProviderConfigProperty> getConfigProperties()
  {
    return ProviderConfigurationBuilder.create()
      .property()
      .name(ConfigAttributeNames.USER_MODEL_ATTRIBUTE_NAME)
      .label("User Attribute Name")
      .helpText("""
                  The name of the attribute under which the value is read from the users attributes table. This must be a birthdate value.
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.STRING_TYPE)
      .required(true)
      .add()
      .property()
      .name(ConfigAttributeNames.CLAIM_NAME)
      .label("Claim Name")
      .helpText("""
                  The name under which the attribute is going to be mapped into the resulting document
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.STRING_TYPE)
      .add()
      .property()
      .name(ConfigAttributeNames.THRESHOLD_VALUE_NAME)
      .label("Threshold")
      .helpText("""
                  The expected threshold value that is used as comparator. If e.g. set to 18 the result will be "true" if \
                  the user is at least 18 years old.
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.STRING_TYPE)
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
   * Reads the birthdate through userModel.getFirstAttribute. A blank or unparsable value, or a
   * mapper saved without a threshold, adds no claim, so the claim is then absent rather than false.
   */
  @Override
  public void transformUserToDocument(Map<String, Object> credentialSubjectClaims,
                                      UserModel userModel,
                                      Map<String, List<String>> userAttributes,
                                      ProtocolMapperModel mappingModel)
  {
    Map<String, String> config = mappingModel.getConfig();
    String userModelAttributeName = config.get(ConfigAttributeNames.USER_MODEL_ATTRIBUTE_NAME);
    String claimName = config.get(ConfigAttributeNames.CLAIM_NAME);
    String thresholdValue = config.get(ConfigAttributeNames.THRESHOLD_VALUE_NAME);

    String value = userModel.getFirstAttribute(userModelAttributeName);
    if (StringUtils.isBlank(value) || StringUtils.isBlank(thresholdValue))
    {
      return;
    }

    UtilityMethods.parseDateTime(value).ifPresent(instant -> {
      // Counts complete years between birthdate and now in the system default zone, because
      // Instant does not support YEARS directly. The day before an 18th birthday this gives 17.
      long difference = ChronoUnit.YEARS.between(instant.atZone(ZoneId.systemDefault()),
                                                 Instant.now().atZone(ZoneId.systemDefault()));
      // The threshold must be a decimal integer. A non-numeric value makes Integer.valueOf throw,
      // and the exception leaves this method. It is parsed only after a date was read.
      Integer threshold = Integer.valueOf(thresholdValue);
      // Reaching the threshold counts as true: with threshold 18, exactly 18 complete years gives
      // true and 17 gives false. The result is stored as a Boolean under the claim name without
      // nesting.
      credentialSubjectClaims.put(claimName, difference >= threshold);
    });
  }

  @Override
  public void transformDocumentToUser(Map<String, Object> credentialSubjectClaims,
                                      UserModel userModel,
                                      ProtocolMapperModel mappingModel)
  {
    // nothing need to happen, because there is no information where to map the calculated value to
  }


  public static class ConfigAttributeNames
  {

    public static final String USER_MODEL_ATTRIBUTE_NAME = "userModelAttributeName";

    public static final String CLAIM_NAME = "claimName";

    public static final String THRESHOLD_VALUE_NAME = "thresholdValue";

    public static final String YAML_CONFIGURATION = "yamlConfiguration";
  }
}
