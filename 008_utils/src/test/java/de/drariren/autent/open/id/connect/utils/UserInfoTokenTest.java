/*
 * Tests that UserInfoToken keeps a trust level next to each claim it sets and that the claims
 * survive a round trip through JSON. The token is built with values and trust levels, checked
 * through its getters and raw claims, then rebuilt from the claims set's JSON object and checked
 * again.
 */
package de.drariren.autent.open.id.connect.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.autent.open.id.connect.utils.UserInfoToken.TrustLevel;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.Test;

class UserInfoTokenTest
{

  @Test
  void claimsKeepTheirTrustLevelsAndSurviveJson()
  {
    // Each personal claim setter takes a value and a trust level, stored as two separate claims.
    UserInfoToken token = UserInfoToken.builder()
                                       .issuer("https://idp")
                                       .subject("alice")
                                       .given_name("Erika", TrustLevel.IDENTITY_CARD)
                                       .family_name("Mustermann", TrustLevel.SELF_ENTERED)
                                       .birthname(null, TrustLevel.IDENTITY_CARD)
                                       .email("erika@example.org", TrustLevel.SELF_ENTERED)
                                       .deMail("erika@de-mail.example", TrustLevel.IDENTITY_CARD)
                                       .build();

    assertEquals("alice", token.getSubject());
    assertEquals("Erika", token.getGivenName());
    // The trust level is read from its own claim name and is expected to hold the enum value
    // itself.
    assertEquals(TrustLevel.IDENTITY_CARD,
                 token.getJwtClaimsSet().getClaim(UserInfoToken.CLAIM_GIVEN_NAME_TRUST_LEVEL));
    assertEquals(TrustLevel.SELF_ENTERED,
                 token.getJwtClaimsSet().getClaim(UserInfoToken.CLAIM_FAMILY_NAME_TRUST_LEVEL));
    assertFalse(token.getJwtClaimsSet().getClaims().containsKey(UserInfoToken.CLAIM_BIRTHNAME_TRUST_LEVEL));
    assertEquals("erika@example.org", token.getJwtClaimsSet().getClaim(UserInfoToken.CLAIM_EMAIL));
    assertEquals("erika@de-mail.example", token.getJwtClaimsSet().getClaim(UserInfoToken.CLAIM_DE_MAIL));

    // Rebuilds the token from the JSON form of its claims, as a token received over the wire would
    // be read.
    UserInfoToken read = new UserInfoToken(new JSONObject(token.getJwtClaimsSet().toJSONObject()));
    assertEquals("https://idp", read.getIssuer());
    // The family name claim is read back through getLastName.
    assertEquals("Mustermann", read.getLastName());
    // The trust level claim names are expected among the supported claims of the rebuilt token.
    assertTrue(read.getSupportedClaims().contains(UserInfoToken.CLAIM_GIVEN_NAME_TRUST_LEVEL));
  }
}
