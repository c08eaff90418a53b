package de.drariren.autent.sdk.eidservice.demo.utils;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * XML helpers of the demo.
 */
public final class XmlHelper
{

  private XmlHelper()
  {
  }

  /**
   * @param object a JAXB root element
   * @return the object as formatted XML
   */
  public static String marshalObject(Object object)
  {
    try
    {
      Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      StringWriter writer = new StringWriter();
      marshaller.marshal(object, writer);
      return writer.toString();
    }
    catch (JAXBException e)
    {
      throw new IllegalStateException("could not marshal " + object.getClass().getName(), e);
    }
  }
}
