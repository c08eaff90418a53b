package de.drariren.autent.eudiwallet.relyingparty.constants;

/**
 * The states of a workflow a user may have
 *
 */
public enum WorkflowState
{

  /**
   * Declared in workflow order: not completed comes before completed.
   */
  AUTHENTICATION_NOT_COMPLETED, // Endpoint for auth request has been called or a qr-code created
  AUTHENTICATION_COMPLETED // Authentication by invoking the redirect_uri-getter has been completed or expected for QR-Code login

}
