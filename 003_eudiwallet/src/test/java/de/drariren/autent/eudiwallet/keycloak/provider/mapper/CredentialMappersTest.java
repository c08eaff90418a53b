/*
 * Tests CredentialAttributeMapper and IsOlderThanMapper without a server. mapper wraps a config
 * map in a ProtocolMapperModel, and user fakes a UserModel with a dynamic proxy backed by a plain
 * map. The tests cover three cases: a user attribute goes into a nested claim, a document that
 * lacks the nested value gives the user the default, and a config without a threshold adds no
 * claim.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserModel;

/**
 * The rules of the mappers that the wallet's credentials rest on, both ways.
 */
class CredentialMappersTest
{

  /**
   * Only the config is set on the model; its name, protocol and other fields stay unset.
   */
  private static ProtocolMapperModel mapper(Map<String, String> config)
  {
    ProtocolMapperModel model = new ProtocolMapperModel();
    model.setConfig(config);
    return model;
  }

  /**
   * A user whose attributes live in the given map.
   */
  @SuppressWarnings("unchecked")
  private static UserModel user(Map<String, List<String>> attributes)
  {
    // The proxy answers two methods. getFirstAttribute returns the first value of the list stored
    // under the name, or null when the name is absent. setAttribute stores the list in the map.
    // Every other call returns null, so a UserModel method with a primitive return type would fail
    // on unboxing.
    return (UserModel)Proxy.newProxyInstance(UserModel.class.getClassLoader(), new Class<?>[]{UserModel.class},
                                             (proxy, method, args) -> switch (method.getName())
                                             {
                                               case "getFirstAttribute" -> Optional.ofNullable(attributes.get(args[0]))
                                                                                   .map(List::getFirst)
                                                                                   .orElse(null);
                                               // setAttribute needs a mutable map, such as the
                                               // HashMap that missingNestedClaimGivesTheDefault
                                               // passes. A Map.of map would throw
                                               // UnsupportedOperationException here.
                                               case "setAttribute" -> attributes.put((String)args[0], (List<String>)args[1]);
                                               default -> null;
                                             });
  }

  @Test
  void dottedClaimNamesNestAtEveryLevel()
  {
    Map<String, Object> claims = new HashMap<>();
    // The user is null and the attribute comes only through the map argument. The claim name
    // address.city.zip is split at each dot, so claims should become {address: {city: {zip:
    // "50667"}}}.
    new CredentialAttributeMapper().transformUserToDocument(claims, null, Map.of("zip", List.of("50667")),
                                                            mapper(Map.of("userModelAttributeName", "zip",
                                                                          "claimName", "address.city.zip",
                                                                          "claimType", "String")));

    // The cast requires the top level to be a Jackson ObjectNode, and get must find each deeper
    // level as a JSON object.
    assertEquals("50667", ((ObjectNode)claims.get("address")).get("city").get("zip").textValue());
  }

  @Test
  void missingNestedClaimGivesTheDefault()
  {
    ProtocolMapperModel mapper = mapper(Map.of("userModelAttributeName", "zip",
                                               "claimName", "address.zip",
                                               "defaultValue", "00000"));
    ObjectNode address = new ObjectNode(JsonNodeFactory.instance);
    address.put("city", "Köln");
    // The same address, without zip, is given once as a Jackson ObjectNode and once as a plain
    // Map. Both shapes must fall back to defaultValue.
    for ( Object withoutZip : List.of(address, Map.of("city", "Köln")) )
    {
      Map<String, List<String>> attributes = new HashMap<>();
      new CredentialAttributeMapper().transformDocumentToUser(Map.of("address", withoutZip), user(attributes), mapper);
      // The expected value is a one-element list, because setAttribute stores lists.
      assertEquals(List.of("00000"), attributes.get("zip"));
    }
  }

  @Test
  void isOlderThanWithoutThresholdAddsNoClaim()
  {
    Map<String, Object> claims = new HashMap<>();
    // The config names a claim and an attribute but sets no threshold. The empty result must
    // therefore come from the missing threshold, because the birth date and the claim name are
    // both present.
    new IsOlderThanMapper().transformUserToDocument(claims, user(Map.of("birth_date", List.of("1984-01-26"))), Map.of(),
                                                    mapper(Map.of("userModelAttributeName", "birth_date",
                                                                  "claimName", "age_over_18")));

    assertTrue(claims.isEmpty());
  }
}
