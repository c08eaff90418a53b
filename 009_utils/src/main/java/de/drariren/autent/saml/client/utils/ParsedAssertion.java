package de.drariren.autent.saml.client.utils;

import de.dalrefen.gov.autent.common.ErrorCode;
import de.dalrefen.gov.autent.common.ErrorCodeException;
import de.dalrefen.gov.autent.common.Utils;
import de.dalrefen.gov.autent.common.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSBoolean;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthenticatingAuthority;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextDecl;
import org.opensaml.saml.saml2.core.AuthnContextDeclRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.AssertionMarshaller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class adds convenience method to an Assertion.
 */
public class ParsedAssertion
{

  private static final Logger log = LoggerFactory.getLogger(ParsedAssertion.class);

  private final Assertion assertion;

  private final Conditions conditions;

  private final Subject subject;

  private final Map<String, Object[]> attributes = new HashMap<>();

  private final Map<String, Map<String, String>> xmlAttributes = new HashMap<>();

  /**
   * This constructor parses an assertion and extracts the attributes from the
   * attribute statements. The attributes are available by their name (use:
   * getAttributeNames or getAttributeValue) with a array Object[]. The array
   * may hold several values for the attribute. It may hold values like
   * Strings, java.util.Date values, maps or byte-Arrays.
   *
   * @param assertion the assertion that should be parsed.
   */
  ParsedAssertion(Assertion assertion, boolean doCheckTime) throws ErrorCodeException
  {
    this.assertion = assertion;
    conditions = assertion.getConditions();
    subject = assertion.getSubject();
    if (doCheckTime) {
      checkTimeFromConditions(conditions);
    }
    // implemented by member "attributes", translated attribute data
    // implemented by member "xmlAttributes", raw attribute data
    for (AttributeStatement ast : assertion.getAttributeStatements()) {
      for (Attribute attrib : ast.getAttributes()) {
        List<Object> values = new ArrayList<>();
        Map<String, String> xmlAttribute = new HashMap<>();
        for (XMLObject xml : attrib.getAttributeValues()) {
          values.add(translateXMLObject(xml));
        }
        NamedNodeMap attribs = attrib.getDOM().getAttributes();
        for (int i = 0; i < attribs.getLength(); i++) {
          Node node = attribs.item(i);
          xmlAttribute.put(node.getLocalName(), node.getNodeValue());
        }
        xmlAttributes.put(attrib.getName(), xmlAttribute);
        attributes.put(attrib.getName(), values.toArray(new Object[values.size()]));
      }
    }
  }

  /**
   * This method returns the parsed assertion
   * 
   * @return the parsed assertion object.
   */
  public Assertion getParsedObject()
  {
    return assertion;
  }

  /**
   * This method returns the subject in the assertion.
   * 
   * @return the subject that is part of the assertion.
   */
  public Subject getSubject()
  {
    return subject;
  }

  /**
   * This method returns the assertion issuer.
   * 
   * @return the issuer
   */
  public String getIssuer()
  {
    if (assertion.getIssuer() != null) {
      return assertion.getIssuer().getValue();
    } else {
      return null;
    }
  }

  /**
   * This method returns the assertion issuance time and date.
   * 
   * @return the issue instant
   */
  public Date getIssueInstant()
  {
    if (assertion.getIssueInstant() != null) {
      return assertion.getIssueInstant().toDate();
    } else {
      return null;
    }
  }

  /**
   * This method returns the assertionID. Use this ID in
   * InResonseTo-Attributes.
   * 
   * @return the assertion ID.
   */
  public String getID()
  {
    return assertion.getID();
  }

  /**
   * Return the SubjectConfirmation element if there is exactly one,
   * otherwise NULL will be returned.
   * 
   * @return the subject confirmation tag.
   */
  public SubjectConfirmation getSubjectConfirmation()
  {
    if (subject != null && subject.getSubjectConfirmations() != null && subject.getSubjectConfirmations().size() == 1) {
      return subject.getSubjectConfirmations().get(0);
    } else
      return null;
  }

  /**
   * Return the SubjectConfirmationData structure from within the
   * SubjectConfirmation element
   * 
   * @return the subject confirmation data tag.
   */
  public SubjectConfirmationData getSubjectConfirmationData()
  {
    SubjectConfirmation subjectConfirmation = getSubjectConfirmation();
    if (subjectConfirmation == null)
      return null;
    return subjectConfirmation.getSubjectConfirmationData();
  }

  /**
   * This is a conversion utility method that translated the XML-Objects
   * (implementing org.opensaml.core.xml.XMLObject) from the open SAML java
   * implementation into usable format. This is done automatically during the
   * Attribute parsing of responses.
   * 
   * @param xml any object that implements XMLObject
   * @return java objects that represent the data in the XMLobject.
   */
  private Object translateXMLObject(XMLObject xml)
  {
    if (xml instanceof XSString) {
      String value = ((XSString) xml).getValue();
      return value == null ? "" : value;
    } else if (xml instanceof XSBoolean) {
      XSBoolean bool = (XSBoolean) xml;
      if (bool.getValue() == null || bool.getValue().getValue() == null)
        return "";
      return bool.getValue().getValue().toString();
    } else if (xml instanceof XSAny) {
      XSAny any = (XSAny) xml;
      String schemaType = null;
      if (any.getSchemaType() != null)
        schemaType = any.getSchemaType().getLocalPart();
      if ("hexBinary".equalsIgnoreCase(schemaType)) {
        if (any.getTextContent() == null) {
          return "";
        } else {
          return DatatypeConverter.parseHexBinary(any.getTextContent());
        }
      } else if ("date".equals(schemaType)) {
        if (any.getTextContent() == null) {
          return "";
        } else
          try {
            return new SimpleDateFormat("yyyy-MM-dd").parseObject(any.getTextContent());
          } catch (ParseException e) {
            log.error("Wrong format of date in tag {}: {}", any.getElementQName().getLocalPart(), any.getTextContent());
          }
      } else if ("ICAOCountry".equals(schemaType)
             || "DocumentType".equals(schemaType)
             || "ICAOSex".equals(schemaType)
             || "LevelOfAssuranceType".equals(schemaType)
             || "IdentityFlavourType".equals(schemaType)
             || "CommunityIDType".equals(schemaType)) {
        String retVal = any.getTextContent();
        return retVal == null ? "" : retVal;
      } else {
        if (any.hasChildren()) {
          Map<String, Object> value = new HashMap<>();
          for (XMLObject child : any.getOrderedChildren()) {
            value.put(child.getDOM().getLocalName(), translateXMLObject(child));
          }
          return value;
        } else if (!any.hasChildren() && schemaType == null) {
          return any.getDOM().getTextContent();
        } else if (!any.hasChildren() && "GeneralPlaceType".equals(schemaType)) {
          return "";
        } else {
          log.error("cannot parse element QName: {} Textcontent: {} Schema: {} SchemaType: {}", any.getElementQName(), any.getTextContent(), any.getSchemaType(),
              schemaType);
        }
      }
    }
    log.error("cannot parse element of type {}", xml.getClass().getName());
    return xml;
  }

  /** @throws ErrorCodeException if assertion is not yet valid or too old */
  private void checkTimeFromConditions(Conditions conditions) throws ErrorCodeException
  {
    if (conditions == null)
      return;
    long currentTime = System.currentTimeMillis();

    if (conditions.getNotBefore() != null && conditions.getNotBefore().isAfter(currentTime + 10000L)) {
      throw new ErrorCodeException(ErrorCode.OUTDATED_ASSERTION, "notBefore", conditions.getNotBefore().toDate().toString(), new Date(currentTime
          + 10000L).toString());
    }
    if (conditions.getNotOnOrAfter() != null && !conditions.getNotOnOrAfter().isAfter(currentTime)) {
      throw new ErrorCodeException(ErrorCode.OUTDATED_ASSERTION, "notOnOrAfter", conditions.getNotOnOrAfter().toDate().toString(), new Date(currentTime)
          .toString());
    }
  }

  /**
   * This method returns values of an attribute extracted from the assertion.
   * As an attribute can occur more than once, it is returned as array of
   * values. Each value can be a single String, or simple Java data classes,
   * or byte-arrays (for hex-encoded data fileds).
   *
   * @param name the name of the attribute from the assertion.
   * @return the value of the attribute as an array of values
   */
  public Object[] getAttributeValue(String name)
  {
    return attributes.get(name);
  }

  /**
   * This method returns the names of all attributes that have been extracted
   * from the assertion.
   * 
   * @return a set of attribute names.
   */
  public Set<String> getAttributeNames()
  {
    return attributes.keySet();
  }

  /**
   * Returns all attributes extracted from the assertion, mapped by their name
   * to their translated values.
   *
   * @return all attributes found.
   */
  public Map<String, Object[]> getAttributes()
  {
    return attributes;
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
    return xmlAttributes.get(name);
  }

  /**
   * This method returns the names of all attributes that have been extracted
   * from the assertion.
   *
   * @return a set of attribute names.
   */
  public Set<String> getXmlAttributeNames()
  {
    return xmlAttributes.keySet();
  }

  /**
   * This method returns the name of the subject in the assertion.
   * 
   * @return the subject name or Null if no such exists.
   */
  public String getSubjectName()
  {
    if (subject == null || subject.getNameID() == null) {
      return null;
    }
    return subject.getNameID().getValue();
  }

  /**
   * This method returns the format URI of the subject in the assertion.
   * 
   * @return the format URI or Null if no such exists.
   */
  public String getNameFormat()
  {
    if (subject == null || subject.getNameID() == null) {
      return null;
    }
    return subject.getNameID().getFormat();
  }

  /**
   * This method returns the address that was subject of the assertion (sender
   * address).
   * 
   * @return the address or Null if no such is defined.
   */
  public String getAddress()
  {
    SubjectConfirmationData subjectConfirmationData = getSubjectConfirmationData();
    if (subjectConfirmationData == null)
      return null;
    return subjectConfirmationData.getAddress();
  }

  /**
   * This method returns the InResponseTo id that was associated with a
   * request that resulted in this assertion.
   * 
   * @return the in response to artifact or Null if no such value is defined.
   */
  public String getInResponseTo()
  {
    SubjectConfirmationData subjectConfirmationData = getSubjectConfirmationData();
    if (subjectConfirmationData == null)
      return null;
    return subjectConfirmationData.getInResponseTo();
  }

  /**
   * This method returns the recipient for which the assertion was issued.
   * 
   * @return the Recipient or Null if no such value is defined.
   */
  public String getRecipient()
  {
    SubjectConfirmationData subjectConfirmationData = getSubjectConfirmationData();
    if (subjectConfirmationData == null)
      return null;
    return subjectConfirmationData.getRecipient();
  }

  /**
   * This method returns the NotOnOrAfter period in which the assertion is
   * valid.
   *
   * @return the NotOnOrAfter date or Null if no such value is defined.
   */
  public Date getNotOnOrAfter()
  {
    SubjectConfirmationData subjectConfirmationData = getSubjectConfirmationData();
    if (subjectConfirmationData == null || subjectConfirmationData.getNotOnOrAfter() == null)
      return null;
    return subjectConfirmationData.getNotOnOrAfter().toDate();
  }

  /**
   * This method returns the confirmation method of the assertion.
   * 
   * @return Returns the confirmation method or Null if none is defined.
   */
  public String getMethod()
  {
    SubjectConfirmation subjectConfirmation = getSubjectConfirmation();
    if (subjectConfirmation == null)
      return null;
    return subjectConfirmation.getMethod();
  }

  /**
   * This method returns the AuthnContextDeclRef of the assertion.
   * The AuthnContextClassRef and the AuthnContextDeclRef are exclusively mutual,
   * so you will get DeclRef only if there is no ClassRef.
   * The returned value is the first AuthnContextDeclRef in the assertion.
   * 
   * @return Returns the DeclRef or Null if none is defined.
   */
  public String getAuthnContextDeclRef()
  {
    for (AuthnStatement ast : assertion.getAuthnStatements()) {
      AuthnContextDeclRef acdr = ast.getAuthnContext().getAuthnContextDeclRef();
      if (acdr != null)
        return acdr.getAuthnContextDeclRef();
    }
    return null;
  }

  /**
   * This method returns the ClassRef of the assertion.
   * The AuthnContextClassRef and the AuthnContextDeclRef are exclusively mutual,
   * so you will get DeclRef only if there is no ClassRef.
   * The returned value is the first AuthnContextClassRef in the assertion.
   *
   * @return Returns the ClassRef or Null if none is defined.
   */
  public String getAuthnContextClassRef()
  {
    for (AuthnStatement ast : assertion.getAuthnStatements()) {
      AuthnContextClassRef accr = ast.getAuthnContext().getAuthnContextClassRef();
      if (accr != null)
        return accr.getAuthnContextClassRef();
    }
    return null;
  }

  /**
   * This method returns the AuthnContextDecl of the assertion.
   * The AuthnContextClassRef and the AuthnContextDeclRef are exclusively mutual,
   * so you will get DeclRef only if there is no ClassRef.
   * The returned value is the first AuthnContextDecl in the assertion.
   *
   * @return Returns the AuthnContextDecl or null if none is defined.
   */
  public Element getAuthContextDecl()
  {
    for (AuthnStatement ast : assertion.getAuthnStatements()) {
      AuthnContextDecl acd = ast.getAuthnContext().getAuthContextDecl();
      if (acd != null)
        return acd.getDOM();
    }
    return null;
  }

  /**
   * This method returns a flag that tells if the assertion should only be
   * processed once.
   * 
   * @return false if many times is allowed or not specified, otherwise true.
   */
  public boolean isOneTimeUse()
  {
    return conditions != null && conditions.getOneTimeUse() != null;
  }

  /**
   * This method returns the proxy count value if it is specified in the
   * assertion.
   * 
   * @return null if not specified, otherwise the proxy count.
   */
  public Integer getProxyCount()
  {
    if (conditions != null && conditions.getProxyRestriction() != null) {
      return conditions.getProxyRestriction().getProxyCount();
    }
    return null;
  }

  /**
   * This method returns the list of audience restrictions.
   * 
   * @return a list of audiences that are allowed to receive the assertion.
   */
  public List<String> getAudienceRestrictions()
  {
    List<String> audienceRestrictions = new ArrayList<>();
    if (conditions == null || conditions.getAudienceRestrictions() == null)
      return audienceRestrictions;
    for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
      for (Audience audience : restriction.getAudiences()) {
        audienceRestrictions.add(audience.getAudienceURI());
      }
    }
    return audienceRestrictions;
  }

  /**
   * Returns a list of all authenticating authority URLs that were returned by the IdP.
   * @return the URIs of the authenticating authorities.
   */
  public List<String> getAuthenticatingAuthorities()
  {
    List<String> result = new LinkedList<>();
    for (AuthnStatement ast : assertion.getAuthnStatements()) {
      AuthnContext authnContext = ast.getAuthnContext();
      if (authnContext != null) {
        for (AuthenticatingAuthority entry : authnContext.getAuthenticatingAuthorities()) {
          result.add(entry.getURI());
        }
      }
    }
    return result;
  }

  /**
   * This method serializes the assertion into XML code.
   * 
   * @return the XML representation of the assertion.
   */
  @Override
  public String toString()
  {
    try {
      AssertionMarshaller rm = new AssertionMarshaller();
      Element all = rm.marshall(assertion);
      Transformer trans = XmlHelper.getTransfomer();
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      trans.transform(new DOMSource(all), new StreamResult(bout));
      return new String(bout.toByteArray(), Utils.ENCODING);
    } catch (Exception e) {
      log.trace(e.getMessage(), e);
      return super.toString() + " (" + e.getMessage() + ")";
    }
  }

}
