package de.drariren.autent.eudiwallet.relyingparty.constants;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Injects the string values of {@link CredentialFormat} from application
 * configuration
 *
 */
@Component
public class CredentialFormatValueMapper
{

  /**
   * The text after the colon is the default when the property is unset.
   */
  @SuppressWarnings("unused") // set by spring
  @Value("${format.sd-jwt:vc+sd-jwt}")
  private String sd_jwt_vc;

  @SuppressWarnings("unused") // set by spring
  @Value("${format.mdoc:mso_mdoc_authenticated_channel}")
  private String mdoc;

  /**
   * Resolves the configured String-value for a {@link CredentialFormat}
   *
   * @param credentialFormat
   *          The CredentialFormat to resolve the String-value for
   * @return The String-value
   */
  public String getFormatValue(CredentialFormat credentialFormat)
  {
    // The switch covers every constant, so a new constant fails to compile until it is mapped. A
    // null argument throws NullPointerException.
    return switch (credentialFormat)
    {
      case SD_JWT_VC -> sd_jwt_vc;
      case MDOC -> mdoc;
    };
  }

}
