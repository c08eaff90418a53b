package de.drariren.autent.eudiwallet.relyingparty.constants;

import de.drariren.autent.eudiwallet.relyingparty.projectconfig.RequestAttributesConfig;
import de.drariren.autent.eudiwallet.relyingparty.projectconfig.ThymeleafConfig;

import lombok.AllArgsConstructor;

/**
 * The exisiting credential types
 *
 */
@AllArgsConstructor
public enum CredentialType
{

  SEED_CREDENTIAL(Constants.SEED_CREDENTIAL_PROPERTY_IDENTFIER),
  LPID(Constants.LPID_CREDENTIAL_PROPERTY_IDENTFIER);

  private final String qualifierIdentifier;

  /**
   * Retrieves the configured attributes for a credential type
   *
   * @return The configured attributes for a credential type
   */
  public RequestAttributesConfig getAttributesConfig()
  {
    // Looks the bean up by name on each call. A missing bean throws NoSuchBeanDefinitionException,
    // and a bean of another type also fails.
    return ThymeleafConfig.getApplicationContext().getBean(qualifierIdentifier, RequestAttributesConfig.class);
  }

}
