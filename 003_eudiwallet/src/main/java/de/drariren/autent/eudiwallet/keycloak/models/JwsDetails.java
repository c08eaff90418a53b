package de.drariren.autent.eudiwallet.keycloak.models;

import lombok.Data;

import org.keycloak.jose.jws.JWSHeader;
import org.keycloak.representations.JsonWebToken;

/**
 * The header and the verified body of a JWS.
 */
@Data
public class JwsDetails {

  private final JWSHeader header;

  private final JsonWebToken token;

}
