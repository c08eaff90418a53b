// Stand-in for the eID-Server (BSI TR-03130 eID webservice); see EidServerStub and the README.
package de.drariren.autent.stubs.eidserver;

import de.bund.bsi.eid230.AttributeRequestType;
import de.bund.bsi.eid230.EID;
import de.bund.bsi.eid230.GeneralPlaceType;
import de.bund.bsi.eid230.GetResultRequestType;
import de.bund.bsi.eid230.GetResultResponseType;
import de.bund.bsi.eid230.GetServerInfoResponseType;
import de.bund.bsi.eid230.LevelOfAssuranceType;
import de.bund.bsi.eid230.NullType;
import de.bund.bsi.eid230.OperationsRequestorType;
import de.bund.bsi.eid230.PersonalDataType;
import de.bund.bsi.eid230.PlaceType;
import de.bund.bsi.eid230.PreSharedKeyType;
import de.bund.bsi.eid230.SessionType;
import de.bund.bsi.eid230.UseIDRequestType;
import de.bund.bsi.eid230.UseIDResponseType;
import de.bund.bsi.eid230.VerificationResultType;
import de.bund.bsi.eid230.VersionType;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;

/**
 * Stand-in for the eID-Server's interface 2.3.0 (see {@link EidServerStub}). useID keeps the request under a new
 * session; getResult answers it with the attributes and checks it asked for, read from a fixed test card holder.
 */
@WebService(endpointInterface = "de.bund.bsi.eid230.EID", targetNamespace = "http://bsi.bund.de/eID/",
            serviceName = "eID", portName = "eIDSOAP", wsdlLocation = "wsdl/eid230/eID.wsdl")
public class EidServer230 implements EID
{

  private static final LocalDate DATE_OF_BIRTH = LocalDate.of(1964, 8, 12);

  private static final String COMMUNITY_ID = "02760503150000";

  private final Map<String, UseIDRequestType> sessions = new ConcurrentHashMap<>();

  private final String baseUrl;

  EidServer230(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  @Override
  public UseIDResponseType useID(UseIDRequestType request)
  {
    UseIDResponseType response = new UseIDResponseType();
    OperationsRequestorType operations = request.getUseOperations();
    if (isAsked(operations.getAgeVerification()) && request.getAgeVerificationRequest() == null
        || isAsked(operations.getPlaceVerification()) && request.getPlaceVerificationRequest() == null)
    {
      response.setResult(EidServerStub.result(EidServerStub.ERROR,
                                              EidServerStub.INCORRECT_PARAMETER,
                                              "verification asked for without its request parameter"));
      return response;
    }
    SessionType session = new SessionType();
    session.setID(EidServerStub.newSessionId());
    sessions.put(new String(session.getID(), StandardCharsets.US_ASCII), request);

    PreSharedKeyType psk = request.getPSK();
    if (psk == null)
    {
      psk = new PreSharedKeyType();
      psk.setID(new String(session.getID(), StandardCharsets.US_ASCII));
      psk.setKey(EidServerStub.newKey());
    }
    response.setSession(session);
    response.setPSK(psk);
    response.setECardServerAddress(baseUrl + "/eCard");
    response.setResult(EidServerStub.result(EidServerStub.OK, null, null));
    return response;
  }

  @Override
  public GetResultResponseType getResult(GetResultRequestType request)
  {
    GetResultResponseType response = new GetResultResponseType();
    UseIDRequestType useIdRequest = sessions.get(new String(request.getSession().getID(), StandardCharsets.US_ASCII));
    if (useIdRequest == null)
    {
      response.setResult(EidServerStub.result(EidServerStub.ERROR, EidServerStub.INCORRECT_PARAMETER, "unknown session"));
      return response;
    }
    OperationsRequestorType operations = useIdRequest.getUseOperations();
    PersonalDataType personalData = new PersonalDataType();
    if (isAsked(operations.getGivenNames()))
    {
      // Fixed values of one test card holder, whereas a real eID-Server returns what it reads from
      // the citizen's card.
      personalData.setGivenNames("ERIKA");
    }
    if (isAsked(operations.getBirthName()))
    {
      personalData.setBirthName("GABLER");
    }
    if (isAsked(operations.getPlaceOfResidence()))
    {
      PlaceType place = new PlaceType();
      place.setStreet("HEIDESTRASSE 17");
      place.setCity("KÖLN");
      place.setZipCode("51147");
      place.setCountry("D");
      GeneralPlaceType placeOfResidence = new GeneralPlaceType();
      placeOfResidence.setStructuredPlace(place);
      personalData.setPlaceOfResidence(placeOfResidence);
    }
    // the test card holder is a German citizen and has no residence permit
    response.setPersonalData(personalData);
    if (isAsked(operations.getAgeVerification()))
    {
      int age = useIdRequest.getAgeVerificationRequest().getAge();
      // The result is computed from a fixed birth date and today, whereas a real eID-Server gets
      // it from the card: for age 18, 1964-08-12 plus 18 years is 1982-08-12, not after today, so
      // it is fulfilled.
      response.setFulfilsAgeVerification(verification(!DATE_OF_BIRTH.plusYears(age).isAfter(LocalDate.now())));
    }
    if (isAsked(operations.getPlaceVerification()))
    {
      String communityId = useIdRequest.getPlaceVerificationRequest().getCommunityID();
      // A prefix match against one fixed community ID instead of the card's place data: a request
      // for 0276 is fulfilled, one for 0277 is not.
      response.setFulfilsPlaceVerification(verification(COMMUNITY_ID.startsWith(communityId)));
    }
    response.setLevelOfAssuranceResult(LevelOfAssuranceType.HTTP_BSI_BUND_DE_E_ID_LO_A_HOCH);
    response.setResult(EidServerStub.result(EidServerStub.OK, null, null));
    return response;
  }

  @Override
  public GetServerInfoResponseType getServerInfo(NullType request)
  {
    VersionType version = new VersionType();
    version.setVersionString("2.3.0");
    GetServerInfoResponseType response = new GetServerInfoResponseType();
    response.setServerVersion(version);
    return response;
  }

  private static boolean isAsked(AttributeRequestType attributeRequest)
  {
    return attributeRequest == AttributeRequestType.ALLOWED || attributeRequest == AttributeRequestType.REQUIRED;
  }

  private static VerificationResultType verification(boolean fulfilsRequest)
  {
    VerificationResultType verification = new VerificationResultType();
    verification.setFulfilsRequest(fulfilsRequest);
    return verification;
  }
}
