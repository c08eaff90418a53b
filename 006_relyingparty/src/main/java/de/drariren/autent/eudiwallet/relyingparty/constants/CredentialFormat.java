package de.drariren.autent.eudiwallet.relyingparty.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The exisiting values of credential formats
 *
 */
@AllArgsConstructor
public enum CredentialFormat
{

  /**
   * These are short names only; the format strings sent come from CredentialFormatValueMapper.
   */
  SD_JWT_VC("SdJwt"), MDOC("Mdoc");

  @Getter
  private String identifier;

}
