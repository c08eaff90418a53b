/*
 * Negative tests in which each case signs the test user in for the PID scope and then sends one
 * request that breaks a single rule, expecting 400 or 401. Proofs are built with the wallet's
 * helpers and changed one claim at a time. Any refusal can therefore come only from the changed
 * claim, a missing DPoP proof or the scope.
 */
package de.drariren.autent.eudiwallet.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.drariren.autent.stubs.wallet.issuance.IssuanceWallet;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The rules the wallet's flows rest on: proofs of possession, DPoP binding and the token's scope.
 */
@ExtendWith(KeycloakServer.class)
class WalletRulesIT
{

  @Test
  void proofWithWrongAudNonceOrOldIatIsRefused()
  {
    IssuanceWallet wallet = WalletFlowsIT.wallet();
    Map<String, Object> token = WalletFlowsIT.signIn(wallet, WalletFlowsIT.PID);
    String cNonce = (String)token.get("c_nonce");

    // Three variants each change one thing: aud names another realm, c_nonce is not the issued
    // one, or iat is 60 seconds in the past.
    Map<String, Object> wrongAud = wallet.proofClaims("c_nonce", cNonce);
    wrongAud.put("aud", "http://127.0.0.1:1/realms/other");
    Map<String, Object> oldIat = wallet.proofClaims("c_nonce", cNonce);
    // Requires the server's accepted proof age to be under 60 seconds.
    oldIat.put("iat", ((Long)oldIat.get("iat")) - 60);
    for ( Map<String, Object> claims : new Map[]{wrongAud, wallet.proofClaims("c_nonce", "other-nonce"), oldIat} )
    {
      Map<String, Object> request = wallet.issuanceRequest("seed_credential",
                                                           null,
                                                           wallet.proofsOfPossession(WalletFlowsIT.PIN, claims));
      // claims.toString() is the failure message, so it shows which variant was accepted.
      assertEquals(400, wallet.credentialRequest((String)token.get("access_token"), request).statusCode(), claims.toString());
    }
  }

  /**
   * The token is DPoP-bound; a request that sends it without a DPoP proof is refused.
   */
  @Test
  void tokenWithoutDpopProofIsRefused() throws Exception
  {
    Map<String, Object> token = WalletFlowsIT.signIn(WalletFlowsIT.wallet(), WalletFlowsIT.PID);

    // Scheme and token are correct and only the DPoP proof header is missing, so the 401 can only
    // come from the binding.
    HttpResponse<String> response = KeycloakServer.HTTP.send(HttpRequest.newBuilder(URI.create(KeycloakServer.realmUrl()
                                                                                                + "/oid4vci/secured/credential"))
                                                                        .header("Content-Type", "application/json")
                                                                        .header("Authorization", "DPoP " + token.get("access_token"))
                                                                        .POST(HttpRequest.BodyPublishers.ofString("{}"))
                                                                        .build(),
                                                             HttpResponse.BodyHandlers.ofString());
    assertEquals(401, response.statusCode());
  }

  @Test
  void scopeNotInTokenIsRefused()
  {
    IssuanceWallet wallet = WalletFlowsIT.wallet();
    Map<String, Object> token = WalletFlowsIT.signIn(wallet, WalletFlowsIT.PID);
    // A valid proof with the issued c_nonce, so the LPID scope missing from the token is the only
    // thing wrong.
    String[] proofs = wallet.proofsOfPossession(WalletFlowsIT.PIN, wallet.proofClaims("c_nonce", (String)token.get("c_nonce")));

    HttpResponse<String> response = wallet.credentialRequest((String)token.get("access_token"),
                                                             wallet.issuanceRequest("jwt_json", WalletFlowsIT.LPID, proofs));
    // Expects 401, not 400: asking for a scope the token does not grant is treated as an
    // authorization failure.
    assertEquals(401, response.statusCode(), response.body());
  }
}
