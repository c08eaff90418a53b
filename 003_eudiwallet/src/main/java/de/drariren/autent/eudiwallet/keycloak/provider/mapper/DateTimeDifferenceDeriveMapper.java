/*
 * Derives a number from a date-valued user attribute: the count of whole time units, in a
 * configurable unit, from that date to now. The count is written as a Long claim. The mapping runs
 * only from user to document, because a derived count cannot be turned back into the source date.
 * The configuration keys tie the admin settings declared in getConfigProperties to the reads in
 * transformUserToDocument.
 */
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
 * This mapper allows to calculate the difference between the time of an attribute and the current time.<br>
 * The different time-units can be configured.
 */
public class DateTimeDifferenceDeriveMapper extends WalletCredentialProtocolMapper
{

  private static final Logger log = LoggerFactory.getLogger(DateTimeDifferenceDeriveMapper.class);

  /**
   * The provider id of this mapper.
   */
  public static final String PROVIDER_ID = "date-time-difference-derive-mapper";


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
    return "Date Time Difference Derive";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpText()
  {
    return """
      Allows to calculate the difference in in the specified time-unit between the date""".stripIndent().strip();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProviderConfigProperty> getConfigProperties()
  {
    // Only the attribute name is marked required. The time unit offers five ChronoUnit names and
    // defaults to YEARS.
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
      .name(ConfigAttributeNames.TIME_UNIT_NAME)
      .label("Time Unit")
      .helpText("""
                  The time unit in which the difference of the current time and the attributes time will be calculated
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.LIST_TYPE)
      .options(ChronoUnit.SECONDS.name(),
               ChronoUnit.HOURS.name(),
               ChronoUnit.DAYS.name(),
               ChronoUnit.MONTHS.name(),
               ChronoUnit.YEARS.name())
      .defaultValue(ChronoUnit.YEARS.name())
      .add()
      .property()
      .name(ConfigAttributeNames.YAML_CONFIGURATION)
      .label("YAML Config")
      .helpText("""
                  You can add additional properties in YAML that will be added to the metadata configuration endpoint.  \
                  This is the configuration of a "claim"-attribute.
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.TEXT_TYPE)
      .add()
      .build();
  }

  /**
   * Writes nothing when the attribute is blank or cannot be read as a date, so the claim is then
   * absent rather than zero.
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
    String timeUnitName = config.get(ConfigAttributeNames.TIME_UNIT_NAME);

    // Reads the value from the user model itself, not from the userAttributes map passed in.
    String value = userModel.getFirstAttribute(userModelAttributeName);
    if (StringUtils.isBlank(value))
    {
      return;
    }

    UtilityMethods.parseDateTime(value).ifPresent(instant -> {
      // The stored name must match a ChronoUnit constant. An unknown name makes valueOf throw
      // IllegalArgumentException, and a missing one throws NullPointerException.
      final ChronoUnit timeUnit = ChronoUnit.valueOf(timeUnitName);
      // Both instants are placed in the JVM's default zone, which matters for calendar units such
      // as MONTHS and YEARS. between counts only whole units, so a date one day short of 24 years
      // ago gives 23, and a future date gives a negative count.
      long difference = timeUnit.between(instant.atZone(ZoneId.systemDefault()),
                                         Instant.now().atZone(ZoneId.systemDefault()));
      // The difference is boxed as a Long, so the claim is numeric.
      credentialSubjectClaims.put(claimName, difference);
    });
  }

  /**
   * The derived count cannot be turned back into the source date.
   */
  @Override
  public void transformDocumentToUser(Map<String, Object> credentialSubjectClaims,
                                      UserModel userModel,
                                      ProtocolMapperModel mappingModel)
  {
    // nothing need to happen, because there is no information where to map the calculated value to
  }


  /**
   * Settings keys read from ProtocolMapperModel.getConfig(). The time unit value must be a
   * ChronoUnit constant name.
   */
  public static class ConfigAttributeNames
  {

    public static final String USER_MODEL_ATTRIBUTE_NAME = "userModelAttributeName";

    public static final String CLAIM_NAME = "claimName";

    public static final String TIME_UNIT_NAME = "timeUnit";

    public static final String YAML_CONFIGURATION = "yamlConfiguration";
  }
}
