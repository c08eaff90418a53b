package de.drariren.autent.saml.client.utils;

import de.dalrefen.gov.autent.common.ErrorCodeException;
import de.dalrefen.gov.autent.common.Utils;
import de.dalrefen.gov.autent.common.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.impl.ResponseMarshaller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This class adds helper method to a Response object. This way, direct
 * access to values can be done more easily.
 */
public class ParsedResponse
{

  private static final Logger log = LoggerFactory.getLogger(ParsedResponse.class);

  private static final String NOT_ONE_ASSERTION = "There is not exactly one assertion";

  private final Response resp;

  private final List<ParsedAssertion> assertions;

  /**
   * Generates a ParsedResponse object that holds a Reponse object (in packed
   * form from OpenSAML). The method is tracking some basic information but
   * mostly the responsibility to do more fine grained operations is delegated
   * to the upstream Response object.
   *
   * @param response - the Response
   */
  public ParsedResponse(Response response, boolean doCheckTime) throws ErrorCodeException
  {
    resp = response;
    assertions = new LinkedList<>();
    for (Assertion assertion : resp.getAssertions()) {
      assertions.add(new ParsedAssertion(assertion, doCheckTime));
    }
  }

  /**
   * This method returns the name of the subject in the assertion.
   * 
   * @return the subject name or Null if no such exists.
   */
  public String getSubjectName()
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getSubjectName();
  }

  /**
   * This method returns the format URI of the subject in the assertion.
   *
   * @return the format URI or Null if no such exists.
   */
  public String getNameFormat()
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getNameFormat();
  }

  /**
   * This method returns the parsed response
   * 
   * @return the parsed response object.
   */
  public Response getParsedObject()
  {
    return resp;
  }

  /**
   * This method returns the parsed assertions
   * 
   * @return the parsed assertion objects.
   */
  public List<ParsedAssertion> getAssertions()
  {
    return assertions;
  }

  /**
   * This method returns values of an attribute extracted from the assertion.
   * As an attribute can occur more than once, it is returned as array of
   * values. Each value can be a single String, or simple Java data classes
   * like a Date-value, or byte-arrays (for hex-encoded data fields).
   *
   * @param name the name of the attribute from the assertion.
   * @return the value of the attribute as an array of values
   */
  public Object[] getAttributeValue(String name)
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getAttributeValue(name);
  }

  /**
   * This method returns the names of all attributes that have been extracted
   * from the assertion.
   * 
   * @return a set of attribute names.
   */
  public Set<String> getAttributeNames()
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getAttributeNames();
  }

  /**
   * This method returns the XML attributes of the Attribute element with the
   * given name, as a map of XML attribute name to value.
   * If the attribute does not exist, the method will return null instead.
   * To get all values of an attribute use getAttributeValue(name).
   *
   * @param name the name of the attribute from the assertion
   * @return the XML attributes as map, or null, if the attribute is
   *         undefined in the assertion.
   */
  public Map<String, String> getXmlAttributeValue(String name)
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getXmlAttributeValue(name);
  }

  /**
   * This method returns the names of all attributes that have been extracted
   * from the assertion.
   *
   * @return a set of attribute names.
   */
  public Set<String> getXmlAttributeNames()
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getXmlAttributeNames();
  }

  /**
   * This method returns the ID of the AuthenticationResponse.
   * 
   * @return the ID of the AuthenticationResponse.
   */
  public String getResponseID()
  {
    return resp.getID();
  }

  /**
   * This method returns the ID of the associated AuthenticationRequest.
   * 
   * @return the inResponseTo value.
   */
  public String getInResponseTo()
  {
    return resp.getInResponseTo();
  }

  /**
   * This method returns the recipient for which the assertion was issued.
   * 
   * @return the recipient or Null if no such is defined.
   */
  public String getRecipient()
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getRecipient();
  }

  /**
   * This method returns the status code value.
   * 
   * @return the status code of the response
   */
  public String getStatusCode()
  {
    return resp.getStatus().getStatusCode().getValue();
  }

  /**
   * This method returns the minor status code value. If there is no nested
   * status code, this method returns null.
   * 
   * @return the minor status code or null
   */
  public String getMinorStatusCode()
  {
    StatusCode minorCode = resp.getStatus().getStatusCode().getStatusCode();
    return minorCode == null ? null : minorCode.getValue();
  }

  /**
   * This method returns if the status of the response is success
   *
   */
  public boolean isStatusSuccess()
  {
    return "urn:oasis:names:tc:SAML:2.0:status:Success".equals(resp.getStatus().getStatusCode().getValue());
  }

  /**
   * This method returns the status message.
   * 
   * @return the status message.
   */
  public String getStatusMessage()
  {
    StatusMessage msg = resp.getStatus().getStatusMessage();
    return msg == null ? null : msg.getMessage();
  }

  /**
   * This method returns the DeclRef value of the single included assertion.
   * 
   * @return the DeclRef value or null if no is defined
   */
  public String getAuthnContextDeclRef()
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getAuthnContextDeclRef();
  }

  /**
   * This method returns the list of audience restrictions
   * 
   * @return a list of audiences that are allowed to receive the assertion.
   */
  public List<String> getAudienceRestrictions()
  {
    if (assertions.size() != 1) {
      throw new IllegalArgumentException(NOT_ONE_ASSERTION);
    }
    return assertions.get(0).getAudienceRestrictions();
  }

  /**
   * This method serializes the authentication response into XML code.
   * 
   * @return the XML representation of the authentication response.
   */
  @Override
  public String toString()
  {
    try {
      ResponseMarshaller rm = new ResponseMarshaller();
      Element all = rm.marshall(resp);
      Transformer trans = XmlHelper.getTransfomer();
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      trans.transform(new DOMSource(all), new StreamResult(bout));
      return new String(bout.toByteArray(), Utils.ENCODING);
    } catch (Exception e) {
      if (log.isTraceEnabled())
        log.trace(e.getMessage(), e);
      return super.toString() + " (" + e.getMessage() + ")";
    }
  }
}
