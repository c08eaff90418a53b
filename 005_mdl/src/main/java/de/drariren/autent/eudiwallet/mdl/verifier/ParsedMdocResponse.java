/*
 * Holds what is extracted from one mdoc response: the data, the inputs for the device MAC check,
 * and the issuerAuth signature with its certificate chain. isComplete returns true only when both
 * checks have every input and the data is non-empty.
 */
package de.drariren.autent.eudiwallet.mdl.verifier;

import com.authlete.cose.COSESign1;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ParsedMdocResponse
{

  private Map<String, Object> data;

  private byte[] nameSpaceBytes;

  private ECPublicKey devicePublicKey;

  private COSESign1 issuerAuth;

  private List<X509Certificate> x5chain;

  private byte[] mac;

  public boolean isComplete()
  {
    boolean isMacValidationPossible = nameSpaceBytes != null && devicePublicKey != null && mac != null;
    // An empty certificate chain counts as missing, just like null.
    boolean isIssuerAuthValidationPossible = issuerAuth != null && x5chain != null && !x5chain.isEmpty();
    boolean isDataPresent = data != null && !data.isEmpty();
    return isMacValidationPossible && isIssuerAuthValidationPossible && isDataPresent;
  }
}
