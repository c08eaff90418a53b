package de.drariren.autent.eudiwallet.keycloak.models;

import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * Wrapper holding the claims of the namespaces of an Mdoc credential.
 */
@RequiredArgsConstructor
@Data
public class MdocNameSpaces {

  /**
   * Final, so Lombok generates only a getter and the constructor requires this map.
   */
  private final Map<String, Object> claims;
}
