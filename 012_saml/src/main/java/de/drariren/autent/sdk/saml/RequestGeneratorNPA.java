package de.drariren.autent.sdk.saml;

import de.dalrefen.gov.autent.common.AttributeNameNPA;
import de.bund.bsi.eid230.LevelOfAssuranceType;

/**
 * NPA extension to the {@link RequestGenerator}.
 * <p>
 * Provides method to more conveniently build common Drariren Autent
 * {@link AuthnRequest} for verifiying the ID or age verification using the
 * German Personalausweis.
 */
public class RequestGeneratorNPA extends RequestGenerator
{

  /**
   * Creates a new {@link RequestGeneratorNPA} to generate SAML2 Requests with
   * support for NPA specific attributes
   * 
   * @param providerName
   *          Name of the service provider
   * @param destination
   *          Destination of the SAML Request
   */
  public RequestGeneratorNPA(String providerName, String destination)
  {
    super(providerName, destination, true);
  }

  /**
   * Sets the minimum age that should be verified
   * 
   * @param requiredAge
   *          e.g. 18
   * @param isRequired
   *          Is the answer necessary or optional?
   */

  public void setMinAgeVerification(int requiredAge, boolean isRequired)
  {
    addAdditionalParameter("requiredAge", Integer.toString(requiredAge), null);
    addRequestedAttribute(AttributeNameNPA.AgeVerification.toString(), isRequired);
  }

  /**
   * Set the requested Community ID
   * 
   * @param communityIDPattern
   *          String with a community ID (e.g.
   *          "AB;12345;C?;abcd.efgh.ijklm.;*").
   * @param isRequired
   *          Is the answer necessary or optional?
   */
  public void setCommunityIDVerification(String communityIDPattern, boolean isRequired)
  {
    addAdditionalParameter("communityIDPattern", communityIDPattern, null);
    addRequestedAttribute(AttributeNameNPA.PlaceVerification.toString(), isRequired);
  }

  /**
   * Requests the use of eIDAS, optionally with a level of assurance and a
   * sending member state.
   */
  public void setEidas(LevelOfAssuranceType levelOfAssurance, String sendingMemeberState)
  {
    setEidas(levelOfAssurance, sendingMemeberState, false);

  }

  /**
   * Requests the use of eIDAS, optionally with a level of assurance and a
   * sending member state. A test request uses the level of assurance "test".
   */
  public void setEidas(LevelOfAssuranceType levelOfAssurance, String sendingMemeberState, boolean isTestRequest)
  {
    addRequestedAttribute(AttributeNameNPA.UseEidas, true);
    if (levelOfAssurance != null || sendingMemeberState != null || isTestRequest)
    {
      addRequestedAttribute(AttributeNameNPA.EidasExtension, true);
      if (isTestRequest)
      {
        addAdditionalParameter("eidasLevelOfAssurance", "test", null);
      }
      else if (levelOfAssurance != null)
      {
        addAdditionalParameter("eidasLevelOfAssurance", levelOfAssurance.value(), null);
      }
      if (sendingMemeberState != null)
      {
        addAdditionalParameter("eidasSendingMemberState", sendingMemeberState, null);
      }
    }
  }

  /**
   * Add a Transaction Attestation request.
   * 
   * @param format
   *          The selected transaction attestation format.
   * @param entityIdentifier
   *          The unique entity of seller or context to ensure several APs of
   *          the same seller have the same TransactionAttestation.
   */
  public void setTransactionAttestation(String format, String entityIdentifier)
  {
    addRequestedAttribute(AttributeNameNPA.TransactionAttestation, true);
    if (format != null)
    {
      addAdditionalParameter("TransactionAttestationFormat", format, null);
    }
    if (entityIdentifier != null)
    {
      addAdditionalParameter("TransactionContext", entityIdentifier, null);
    }
  }

  /**
   * Add a desired Level Of Assurance.
   * 
   * @param levelOfAssurance
   *          Desired LoA
   */
  public void setLevelOfAssurance(LevelOfAssuranceType levelOfAssurance)
  {
    addRequestedAttribute(AttributeNameNPA.LevelOfAssurance, true);
    addAdditionalParameter(AttributeNameNPA.LevelOfAssurance.name(), levelOfAssurance.value(), null);
  }

  /**
   * Adds a requested attribute, can be used instead of the specific
   * setVerification() methods.
   *
   * @param attributeName
   *          The requested attribute
   * @param isRequired
   *          Is the answer necessary or optional?
   */
  public void addRequestedAttribute(AttributeNameNPA attributeName, boolean isRequired)
  {
    addRequestedAttribute(attributeName.toString(), isRequired);
  }
}
