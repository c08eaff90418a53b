package de.drariren.autent.eudiwallet.keycloak.provider.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.drariren.autent.eudiwallet.keycloak.KeycloakServer;
import de.drariren.autent.stubs.wallet.issuance.IssuanceWallet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.keycloak.util.JsonSerialization;

/**
 * The table RETRY_COUNTER exists. A seed-credential sign-in with valid proofs of possession
 * looks its credential up there and, for a credential never issued, answers 'Invalid credentials'
 * (without the table the lookup fails with a server error).
 */
@ExtendWith(KeycloakServer.class)
class WalletDatabaseExtensionProviderIT
{

  @Test
  void unknownSeedCredentialIsLookedUpInRetryCounter() throws Exception
  {
    var response = new IssuanceWallet(KeycloakServer.realmUrl(), "wallet", "http://127.0.0.1:18300/callback")
      .seedCredentialGrant("never-issued", "123456");

    assertEquals(401, response.statusCode(), response.body());
    assertEquals("Invalid credentials", JsonSerialization.mapper.readTree(response.body()).get("error_description").asText());
  }
}
