package de.dalrefen.gov.autent.common;

/**
 * The reasons for which a received SAML message is refused.
 */
public enum ErrorCode
{
  /** an encrypted assertion can not be decrypted */
  CANNOT_DECRYPT,
  /** an assertion is not yet or no longer valid */
  OUTDATED_ASSERTION,
  /** a signature is missing, malformed or made by an untrusted key */
  SIGNATURE_CHECK_FAILED;
}
