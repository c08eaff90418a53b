/*
 * Builds SD-JWT credential bodies by collecting the user's subject claims for a credential client
 * scope and encoding them as selectively disclosable claims with sha-256 digests. It returns the
 * encoded map together with the disclosures. Parsing a credential back into a user is not
 * supported: parseCredential always throws.
 */
package de.drariren.autent.eudiwallet.keycloak.provider.credentialbuilder;

import com.authlete.sd.SDObjectEncoder;

import de.drariren.autent.eudiwallet.keycloak.exceptions.UnparseableCredentialException;
import de.drariren.autent.eudiwallet.keycloak.models.SdJwtBodyDetails;

import java.util.Map;

import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

/**
 * SdJwtCredentialBuilderProvider as OpenId4VciCredentialBuilderSpi.
 * see: OpenID4VCI
 */
public class SdJwtCredentialBuilderProvider implements OpenId4VciCredentialBuilderProvider<SdJwtBodyDetails> {

  private final static String DISCLOSURE_HASH_ALGORITHM = "sha-256";
  
  private final KeycloakSession keycloakSession;

  /**
   * {@inheritDoc}
   */
  @Override
  public SdJwtBodyDetails buildCredential(ClientScopeModel vcClientScope, UserModel user) {
    // getSubjectClaimsForPresentation is inherited from OpenId4VciCredentialBuilderProvider and
    // reads the claims through the session held by this builder.
    Map<String, Object> credentialSubjectClaims = getSubjectClaimsForPresentation(keycloakSession, vcClientScope, user);
    
    // A new encoder is created on every call, so the disclosures gathered while encoding one
    // credential do not mix with those of another.
    SDObjectEncoder encoder = new SDObjectEncoder(DISCLOSURE_HASH_ALGORITHM);
    Map<String, Object> encodedMap = encoder.encode(credentialSubjectClaims);
    
    // getDisclosures is read after encode has run, because encoding is the step that produces the
    // disclosures.
    return new SdJwtBodyDetails(
        encodedMap,
        encoder.getDisclosures()
    );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserModel parseCredential(String credential) throws UnparseableCredentialException {
    throw new UnparseableCredentialException();
  }

  public SdJwtCredentialBuilderProvider(KeycloakSession keycloakSession) {
    this.keycloakSession = keycloakSession;
  }
  
}
