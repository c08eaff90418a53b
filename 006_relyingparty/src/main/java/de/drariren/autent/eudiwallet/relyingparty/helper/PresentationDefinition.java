/*
 * Holds a presentation definition id and one input descriptor, and turns them into the JSON a
 * verifier request carries. Instances come from two hand-written builders, one for the definition
 * and one for the descriptor; each build call passes its collected fields straight to a
 * constructor. getAsJson reads every descriptor field, including the requested attributes config,
 * which supplies the constraint fields.
 */
package de.drariren.autent.eudiwallet.relyingparty.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.drariren.autent.eudiwallet.relyingparty.projectconfig.RequestAttributesConfig;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Builds a presentation definition according to specification.
 *
 */
@AllArgsConstructor
public class PresentationDefinition
{

  private final String id;

  /**
   * Only one descriptor is held, so the generated input_descriptors array always has exactly one
   * entry.
   */
  private final InputDescriptor inputDescriptor;



  /**
   * Gets the data as JSON.
   *
   * @return JSON that may be used as a presentation definition
   */
  public ObjectNode getAsJson()
  {
    // A fresh mapper on each call; the output depends only on the two fields, so repeated calls
    // give equal JSON.
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode presentationDefinition = mapper.createObjectNode();
    presentationDefinition.put("id", id);

    ArrayNode inputDescriptorsArray = mapper.createArrayNode();
    ObjectNode inputDescriptorJson = mapper.createObjectNode();
    // The descriptor node is added before it is filled; Jackson keeps the reference, so the later
    // puts still appear in the array.
    inputDescriptorsArray.add(inputDescriptorJson);
    presentationDefinition.put("input_descriptors", inputDescriptorsArray);

    inputDescriptorJson.put("id", inputDescriptor.getId());
    inputDescriptorJson.put("name", inputDescriptor.getName());
    inputDescriptorJson.put("purpose", inputDescriptor.getPurpose());

    ObjectNode format = mapper.createObjectNode();
    ObjectNode formatValue = mapper.createObjectNode();
    // The format string becomes the key, e.g. format vc+sd-jwt with alg [ES256] gives
    // {"vc+sd-jwt": {"alg": ["ES256"]}}.
    format.put(inputDescriptor.getFormat(), formatValue);
    ArrayNode algArray = mapper.createArrayNode();
    // An empty alg list, including one the constructor replaced for null, yields an empty alg
    // array.
    inputDescriptor.getAlg().forEach(alg -> algArray.add(alg));
    formatValue.put("alg", algArray);
    inputDescriptorJson.put("format", format);

    ObjectNode constraints = mapper.createObjectNode();
    inputDescriptorJson.put("constraints", constraints);
    // The field list is built by RequestAttributesConfig, so requestedAttributes must be set or
    // this call throws NullPointerException.
    ArrayNode fields = inputDescriptor.getRequestedAttributes().getFieldsForPresentationDefinition();
    constraints.put("fields", fields);

    return presentationDefinition;
  }



  /**
   * Appends one field of the form {"path": ["$['name']"]}, e.g. attribute given_name yields path
   * $['given_name'].
   */
  private void addAttribute(ObjectMapper mapper, ArrayNode fields, String attributeName)
  {
    ObjectNode attribute = mapper.createObjectNode();
    ArrayNode path = mapper.createArrayNode();
    path.add("$['" + attributeName + "']");
    attribute.put("path", path);
    fields.add(attribute);
  }

  /**
   * Creates a {@link PresentationDefinitionBuilder}
   *
   * @return New instance of PresentationDefinitionBuilder
   */
  public static PresentationDefinitionBuilder builder()
  {
    return new PresentationDefinitionBuilder();
  }



  /**
   * Immutable descriptor data; every getter returns what the constructor stored.
   */
  public static class InputDescriptor
  {

    @Getter
    private final String id;

    @Getter
    private final String name;

    @Getter
    private final String purpose;

    @Getter
    private final String format;

    @Getter
    private final List<String> alg;

    /**
     * Holds the requested attributes withing the presentation definition
     */
    @Getter
    private final RequestAttributesConfig requestedAttributes;



    /**
     * All values except alg are stored as given, nulls included.
     */
    public InputDescriptor(String id,
                           String name,
                           String purpose,
                           String format,
                           List<String> alg,
                           RequestAttributesConfig requestedAttributes)
    {
      this.id = id;
      this.name = name;
      this.purpose = purpose;
      this.format = format;
      // a missing algorithm list is treated as empty
      this.alg = alg != null ? alg : new ArrayList<>();
      this.requestedAttributes = requestedAttributes;
    }



    public static InputDescriptorBuilder builder()
    {
      return new InputDescriptorBuilder();
    }



    /**
     * The constructor is package-private, so code outside this package obtains the builder through
     * InputDescriptor.builder().
     */
    @ToString
    @NoArgsConstructor(access = AccessLevel.PACKAGE)
    public static class InputDescriptorBuilder
    {

      private String id;

      private String name;

      private String purpose;

      private String format;

      private List<String> alg;

      private RequestAttributesConfig requestedAttributes;



      public InputDescriptorBuilder id(String id)
      {
        this.id = id;
        return this;
      }



      public InputDescriptorBuilder name(String name)
      {
        this.name = name;
        return this;
      }



      public InputDescriptorBuilder purpose(String purpose)
      {
        this.purpose = purpose;
        return this;
      }



      public InputDescriptorBuilder format(String format)
      {
        this.format = format;
        return this;
      }



      public InputDescriptorBuilder alg(List<String> alg)
      {
        this.alg = alg;
        return this;
      }



      public InputDescriptorBuilder requestedAttributes(RequestAttributesConfig requestedAttributes)
      {
        this.requestedAttributes = requestedAttributes;
        return this;
      }



      /**
       * Fields never set are passed on as null; only alg is later replaced by an empty list.
       */
      public InputDescriptor build()
      {
        return new InputDescriptor(id, name, purpose, format, alg, requestedAttributes);
      }

    }

  }



  /**
   * Its constructor is package-private, so code outside this package starts with
   * PresentationDefinition.builder().
   */
  @ToString
  @NoArgsConstructor(access = AccessLevel.PACKAGE)
  public static class PresentationDefinitionBuilder
  {

    private String id;

    private InputDescriptor inputDescriptor;



    public PresentationDefinitionBuilder id(String id)
    {
      this.id = id;
      return this;
    }



    public PresentationDefinitionBuilder inputDescriptor(InputDescriptor inputDescriptor)
    {
      this.inputDescriptor = inputDescriptor;
      return this;
    }



    /**
     * No checks here: a missing id or descriptor shows up only when getAsJson runs.
     */
    public PresentationDefinition build()
    {
      return new PresentationDefinition(id, inputDescriptor);
    }

  }

}
