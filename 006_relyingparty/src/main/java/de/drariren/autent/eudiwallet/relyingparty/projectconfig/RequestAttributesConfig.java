/*
 * Turns the configured lists of mandatory and optional attribute names into a JSON array of field
 * descriptors, one object per name, each holding a single-entry "path" array and an "optional"
 * flag; mandatory names come first, then optional ones, each group in list order.
 */
package de.drariren.autent.eudiwallet.relyingparty.projectconfig;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.BiFunction;

import lombok.Data;

@Data
public class RequestAttributesConfig {
  private List<String> optional;
  private List<String> mandatory;

  public ArrayNode getFieldsForPresentationDefinition() {
    var fieldsArrayNode = new ArrayNode(JsonNodeFactory.instance);
    BiFunction<String, Boolean, ObjectNode> buildFieldsNode =
      (name, isOptional) -> {
        var fieldNode = new ObjectNode(JsonNodeFactory.instance);
        var pathNode = new ArrayNode(JsonNodeFactory.instance);
        // For the name "family_name" this yields the path string $[`family_name`].
        pathNode.add(String.format("$[`%s`]", name));
        fieldNode.set("path", pathNode);
        fieldNode.set("optional", isOptional ? BooleanNode.TRUE : BooleanNode.FALSE);
        return fieldNode;
      };
    // Both lists must be bound before this runs; a null list throws NullPointerException in the
    // loop.
    for (String mandatoryAttribute : mandatory) {
      fieldsArrayNode.add(buildFieldsNode.apply(mandatoryAttribute, false));
    }
    for (String optionalAttribute : optional) {
      fieldsArrayNode.add(buildFieldsNode.apply(optionalAttribute, true));
    }
    return fieldsArrayNode;
  }
}
