/*
 * Copies one configured user attribute into a credential's subject claims, and reads it back
 * again. On the way out, transformUserToDocument takes the attribute's first value and converts it
 * to the configured claim type with parseValueToType. It then puts the value under a flat claim
 * name, or, for a dotted name, builds nested Jackson ObjectNodes through insertNestedJsonStructure
 * and toJsonNode. On the way back, transformDocumentToUser walks the same dotted path with
 * extractNestedStringValue and stores the text it finds as the user attribute. In both directions
 * a non-blank configured default takes the place of a blank or missing value.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.drariren.autent.eudiwallet.keycloak.constants.UtilityMethods;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.util.JsonSerialization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a single user-attribute into a document claim and back.
 */
public class CredentialAttributeMapper extends WalletCredentialProtocolMapper
{

  /**
   * Used only to log, at debug level, a parse failure that the string fallback absorbs.
   */
  private static final Logger log = LoggerFactory.getLogger(CredentialAttributeMapper.class);

  /**
   * The provider id of this mapper.
   */
  public static final String PROVIDER_ID = "eudi-wallet-vc-scope-attribute-mapper";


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

    // The regex escape splits on a literal dot, so "address.city" becomes [address, city] and a
    // name without dots yields a single part.
    var claimNameParts = Arrays.asList(claimName.split("\\."));
    String defaultValue = config.get(ConfigAttributeNames.DEFAULT_VALUE);
    // A missing setting, or any text other than "true" in any letter case, turns the fallback off.
    boolean useStringAsFallback = Optional.ofNullable(config.get(ConfigAttributeNames.USE_STRING_AS_FALLBACK))
      .map(Boolean::parseBoolean)
      .orElse(false);

    String claimType = config.get(ConfigAttributeNames.CLAIM_TYPE);

    // get the value from the users attributes
    String stringValue = Optional.ofNullable(userAttributes.get(userAttributeName))
      .map(List::getFirst)
      .orElse(null);
    // Only the first value of a multi-valued attribute is used. A missing attribute and a blank
    // value both end up in this branch.
    if (StringUtils.isBlank(stringValue))
    {
      // add default value if needed
      if (StringUtils.isNotBlank(defaultValue))
      {
        // The default is stored as the raw configured string, without type conversion, and under
        // the whole claim name as one key, so "address.city" is stored as a flat key rather than
        // nested.
        credentialSubjectClaims.put(claimName, defaultValue);
      }
      return;
    }

    // May be null, when a DateTime value cannot be read and the string fallback is off.
    Object value = parseValueToType(stringValue, claimType, useStringAsFallback);

    // set value to document
    if (claimNameParts.size() == 1)
    {
      // A single-part name is stored directly, even when the parsed value is null.
      credentialSubjectClaims.put(claimName, value);
    }
    else if (value != null)
    {
      // Reuses an existing top-level ObjectNode so that several mappers can fill the same parent.
      // The consumer installs a new one only when the key is absent. For example, "address.city"
      // with Berlin yields {"address":{"city":"Berlin"}}. Any other type already stored under the
      // first part makes the cast throw.
      insertNestedJsonStructure(value, (ObjectNode)credentialSubjectClaims.get(claimNameParts.getFirst()),
                                nestedNode -> credentialSubjectClaims.put(claimNameParts.getFirst(), nestedNode),
                                claimNameParts.subList(1, claimNameParts.size()));
    }
  }

  /**
   * Descends one path level per call until a single part remains, then writes the leaf. Each call
   * receives the parent's current child, which may be null, together with a callback that attaches
   * a replacement child to that parent.
   */
  private void insertNestedJsonStructure(Object originalValue,
                                         ObjectNode objectNode,
                                         Consumer<ObjectNode> setNestedNode,
                                         List<String> claimNameParts)
  {
    ObjectNode nestedNode = objectNode == null
      ? new ObjectNode(JsonNodeFactory.instance)
      : objectNode;

    // Attaching the new node before it is filled is enough, because the parent keeps the same
    // reference that the later steps fill.
    if (objectNode == null)
    {
      setNestedNode.accept(nestedNode);
    }

    // The last part names the leaf. ObjectNode.set replaces whatever that key held before.
    if (claimNameParts.size() == 1)
    {
      JsonNode jsonNode = toJsonNode(originalValue);
      nestedNode.set(claimNameParts.getFirst(), jsonNode);
    }
    else
    {
      // An intermediate key that already holds a non-object node makes this cast throw a
      // ClassCastException.
      insertNestedJsonStructure(originalValue,
                                (ObjectNode)nestedNode.get(claimNameParts.getFirst()),
                                node -> nestedNode.set(claimNameParts.getFirst(), node),
                                claimNameParts.subList(1, claimNameParts.size()));
    }

  }

  /**
   * Only Long and Boolean keep a JSON type. Every other value, including an Instant or a parsed
   * JsonNode, becomes a text node made from its toString.
   */
  private JsonNode toJsonNode(Object originalValue)
  {
    if (originalValue instanceof Long)
    {
      return new LongNode((Long)originalValue);
    }
    if (originalValue instanceof Boolean)
    {
      return BooleanNode.valueOf(Boolean.parseBoolean(String.valueOf(originalValue)));
    }
    else
    {
      return new TextNode(String.valueOf(originalValue));
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void transformDocumentToUser(Map<String, Object> credentialSubjectClaims,
                                      UserModel userModel,
                                      ProtocolMapperModel mappingModel)
  {
    // The reverse of transformUserToDocument, using the same configuration keys. The value is
    // written back as text, whatever claim type was configured.
    Map<String, String> config = mappingModel.getConfig();
    String userAttributeName = config.get(ConfigAttributeNames.USER_MODEL_ATTRIBUTE_NAME);
    String claimName = config.get(ConfigAttributeNames.CLAIM_NAME);

    var claimNameParts = Arrays.asList(claimName.split("\\."));
    String defaultValue = config.get(ConfigAttributeNames.DEFAULT_VALUE);

    // get the string value from the credentialSubjectClaims
    String stringValue = extractNestedStringValue(claimNameParts, credentialSubjectClaims);

    // set to user
    if (StringUtils.isBlank(stringValue))
    {
      if (StringUtils.isNotBlank(defaultValue))
      {
        // The default is also used when the claim path is missing or leads to a non-text node that
        // yields null.
        userModel.setAttribute(userAttributeName, List.of(defaultValue));
      }
      return;
    }
    // setAttribute with a one-element list replaces every value the attribute held before.
    userModel.setAttribute(userAttributeName, List.of(stringValue));
  }

  /**
   * Returns the text at the dotted path, or null when the first key is absent or no leaf holding
   * text is reached. Nested levels can be Jackson ObjectNodes or plain Maps.
   */
  private String extractNestedStringValue(List<String> claimNameParts, Map<String, Object> credentialSubjectClaims)
  {
    String stringValue = null;
    Object value = credentialSubjectClaims.get(claimNameParts.getFirst());
    if (value == null)
    {
      return null;
    }
    if (claimNameParts.size() == 1)
    {
      // For a top-level claim, textValue returns null for a JsonNode that is not textual, for
      // example a LongNode. Any other object is turned into text with String.valueOf, so Long 42
      // becomes "42".
      stringValue = Optional.ofNullable(value)
        .map(obj -> {
          if (obj instanceof JsonNode jsonNode)
          {
            return jsonNode.textValue();
          }

          return String.valueOf(obj);
        })
        .orElse(null);
    }
    else
    {
      // Each path part either descends into a child object or records a leaf value, and a later
      // leaf overwrites an earlier one. For "a.b.c" where b is an object, the result is the text
      // of c. If c is itself an object, the result stays null.
      if (value instanceof ObjectNode nestedObject)
      {
        for (String attributeName : claimNameParts.subList(1, claimNameParts.size()))
        {
          JsonNode jsonNode = nestedObject.get(attributeName);
          if (jsonNode instanceof ObjectNode)
          {
            nestedObject = (ObjectNode)jsonNode;
          }
          else
          {
            // Numeric and boolean nodes give null here, because textValue only returns content for
            // textual nodes.
            stringValue = jsonNode == null ? null : jsonNode.textValue();
          }
        }
      }
      else if (value instanceof Map<?, ?> mapObject)
      {
        for (String attributeName : claimNameParts.subList(1, claimNameParts.size()))
        {
          Object nestedNode = mapObject.get(attributeName);
          if (nestedNode instanceof Map mapNode)
          {
            mapObject = mapNode;
          }
          else
          {
            stringValue = nestedNode == null ? null : String.valueOf(nestedNode);
          }
        }
      }
    }
    return stringValue;

  }

  /**
   * Converts the attribute string to the configured claim type. Accepted names are Long, Boolean,
   * JsonNode and DateTime; any other name, or none, returns the string unchanged. SneakyThrows lets
   * the checked exception from readTree be rethrown without a throws clause.
   */
  @SneakyThrows
  private Object parseValueToType(String stringValue, String claimType, boolean useStringAsFallback)
  {
    try
    {
      // A missing claim type becomes the empty string, which reaches the default branch and keeps
      // the value as a String, the same as the "String" option does.
      return switch (StringUtils.defaultString(claimType))
      {
        // Text that is not a decimal long, such as "12a", throws NumberFormatException, which the
        // catch below handles.
        case "Long" -> Long.parseLong(stringValue);
        // This case never throws: "true" in any letter case gives true, and every other text gives
        // false, so the fallback never applies to booleans.
        case "Boolean" -> Boolean.parseBoolean(stringValue);
        case "JsonNode" -> JsonSerialization.mapper.readTree(stringValue);
        case "DateTime" -> {
          Instant dateTime = UtilityMethods.parseDateTime(stringValue).orElse(null);
          // An unreadable date gives an empty Optional. This raises no exception, so only this
          // yield decides between the raw string, with fallback on, and null.
          yield dateTime == null && useStringAsFallback ? stringValue : dateTime;
        }
        default -> stringValue;
      };

    }
    catch (Exception e)
    {
      // With the fallback on, the raw attribute text is returned after debug logging. Otherwise
      // the exception, including a checked one from readTree, leaves the method.
      if (useStringAsFallback)
      {
        log.debug(e.getMessage(), e);
        return stringValue;
      }
      else
      {
        throw e;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayCategory()
  {
    return "Verifiable Credential - Attribute Mapper";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayType()
  {
    return "Verifiable Credential - Attribute Mapper";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpText()
  {
    return "Defines how a single user-attribute is mapped from the UserModel to a VerifiableCredential or mDoc document.";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProviderConfigProperty> getConfigProperties()
  {
    // The Claim Type list offers String, Long, Boolean and DateTime. parseValueToType also accepts
    // "JsonNode", but the list does not offer it.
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
      .name(ConfigAttributeNames.CLAIM_TYPE)
      .label("Claim Type")
      .type(ProviderConfigProperty.LIST_TYPE)
      .options(List.of(String.class.getSimpleName(),
                       Long.class.getSimpleName(),
                       Boolean.class.getSimpleName(),
                       "DateTime"))
      .helpText("""
                  Defines the attributes type under which the claim is mapped into the document.
                  """.stripIndent().strip())
      .add()
      .property()
      .name(ConfigAttributeNames.DEFAULT_VALUE)
      .label("Default Value")
      .type(ProviderConfigProperty.STRING_TYPE)
      .helpText("""
                  Defines an optional default value that is used if no value was found for the current user.
                  """.stripIndent().strip())
      .add()
      .property()
      .name(ConfigAttributeNames.USE_STRING_AS_FALLBACK)
      .label("Use String as Fallback")
      .helpText("""
                  Describes if the attribute should be added as string-type if it was not possible to parse the attribute into the expected format [Long, Boolean, DateTime]. \
                  This option has no effect on values of type string.
                  """.stripIndent().strip())
      .type(ProviderConfigProperty.BOOLEAN_TYPE)
      .defaultValue(false)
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
   * Keys into ProtocolMapperModel.getConfig(), and the names under which getConfigProperties
   * declares the settings.
   */
  public static class ConfigAttributeNames
  {

    public static final String USER_MODEL_ATTRIBUTE_NAME = "userModelAttributeName";

    public static final String CLAIM_NAME = "claimName";

    public static final String CLAIM_TYPE = "claimType";

    public static final String DEFAULT_VALUE = "defaultValue";

    public static final String USE_STRING_AS_FALLBACK = "useStringAsFallback";

    /**
     * The transform methods here never read this key. It is only declared as a setting.
     */
    public static final String YAML_CONFIGURATION = "yamlConfiguration";
  }
}
