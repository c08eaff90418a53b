package de.drariren.autent.eudiwallet.keycloak.provider.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import de.drariren.autent.eudiwallet.keycloak.KeycloakServer;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.keycloak.util.JsonSerialization;

/**
 * W10: the table RETRY_COUNTER exists. A seed-credential sign-in with valid proofs of possession
 * looks its credential up there and, for a credential never issued, answers 'Invalid credentials'
 * (without the table the lookup fails with a server error).
 */
@ExtendWith(KeycloakServer.class)
class WalletDatabaseExtensionProviderIT
{

  private static String proofOfPossession(ECKey signingKey, String bodyKeyName, ECKey bodyKey, String sessionId)
    throws Exception
  {
    SignedJWT proof = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.ES256).jwk(signingKey.toPublicJWK()).build(),
                                    new JWTClaimsSet.Builder().audience(KeycloakServer.realmUrl())
                                                              .issueTime(new Date())
                                                              .claim("session_id", sessionId)
                                                              .claim(bodyKeyName, bodyKey.toPublicJWK().toJSONObject())
                                                              .build());
    proof.sign(new ECDSASigner(signingKey));
    return proof.serialize();
  }

  @Test
  void unknownSeedCredentialIsLookedUpInRetryCounter() throws Exception
  {
    String sessionId = JsonSerialization.mapper.readTree(KeycloakServer.postForm(KeycloakServer.realmUrl()
                                                                                 + "/oid4vci/unsecured/session-endpoint",
                                                                                 Map.of(),
                                                                                 null)
                                                                       .body())
                                               .get("session_id")
                                               .asText();
    ECKey pinDerivedKey = new ECKeyGenerator(Curve.P_256).generate();
    ECKey deviceKey = new ECKeyGenerator(Curve.P_256).generate();

    var response = KeycloakServer.postForm(KeycloakServer.realmUrl() + "/protocol/openid-connect/token",
                                           Map.of("grant_type", "urn:ietf:params:oauth:grant-type:seed_credential",
                                                  "client_id", "wallet",
                                                  "seed_credential", "never-issued",
                                                  "pin_derived_eph_key_pop",
                                                  proofOfPossession(pinDerivedKey, "device_key", deviceKey, sessionId),
                                                  "device_key_pop",
                                                  proofOfPossession(deviceKey, "pin_derived_eph_pub", pinDerivedKey, sessionId)),
                                           null);

    assertEquals(401, response.statusCode(), response.body());
    assertEquals("Invalid credentials", JsonSerialization.mapper.readTree(response.body()).get("error_description").asText());
  }
}
