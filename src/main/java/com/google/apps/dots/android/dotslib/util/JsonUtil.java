package com.google.apps.dots.android.dotslib.util;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Helper methods for parsing and writing Json, using the Jackson library.
 */
public class JsonUtil {

  private static final String TAG = JsonUtil.class.getSimpleName();
  /**
   * The factory comes from an ObjectMapper, so parsers it creates can build trees. readValueAsTree
   * needs that codec.
   */
  private static final JsonFactory FACTORY = new ObjectMapper().getJsonFactory();

  public static String stringify(JsonNode rootNode) {
    StringWriter writer = new StringWriter();
    try {
      JsonGenerator gen = FACTORY.createJsonGenerator(writer);
      gen.writeTree(rootNode);
    } catch (IOException e) {
      // I/O errors are rethrown unchecked, so callers need no throws clause.
      throw Throwables.propagate(e);
    }
    return writer.toString();
  }

  /**
   * Parse a Json string and turn it into a tree of JsonNodes.  This method will return null rather
   * than throwing an exception if JSON parsing fails.
   *
   * @param content String containing the Json content
   * @return JsonNode containing the parsed result, or null if it fails
   */
  public static JsonNode parseAsNode(String content) {
    JsonNode nodeResult = null;
    // Null, empty and the literal "undefined" all give null without attempting a parse.
    if (!Strings.isNullOrEmpty(content) && !content.equals("undefined")) {
      try {
        nodeResult = FACTORY.createJsonParser(content).readValueAsTree();
      } catch (JsonParseException e) {
        handleParseAsNodeException(e, content);
      } catch (JsonProcessingException e) {
        handleParseAsNodeException(e, content);
      } catch (IOException e) {
        handleParseAsNodeException(e, content);
      }
    }
    return nodeResult;
  }

  private static void handleParseAsNodeException(Exception e, String content) {
    // The full input is written to the log alongside the exception.
    Log.w(TAG, "Error parsing json as node: " + content, e);
  }

  /**
   * Convert a Json string to a Map with named string values. Values that are Json objects or
   * arrays are included in their stringified form.
   *
   * @param content Json-encoded contents
   * @return flattened map of field values in content
   */
  public static Map<String, String> jsonToStringMap(String content) {
    Map<String, String> output = Maps.newHashMap();
    // A top-level array, scalar or parse failure yields an empty map, never null.
    JsonNode parsed = parseAsNode(content);
    if (parsed != null && parsed.isObject()) {
      ObjectNode parsedObject = (ObjectNode) parsed;
      for (Iterator<String> it = parsedObject.getFieldNames();
           it.hasNext(); ) {
        String fieldName = it.next();

        JsonNode node = parsedObject.get(fieldName);
        String fieldValueStr = null;
        // JSON null fields and empty strings are omitted. For example, {"a":1,"b":[2],"c":""}
        // gives a="1" and b="[2]".
        if (node != null && !node.isNull()) {
          if (node.isNumber()) {
            fieldValueStr = node.getNumberValue()
                .toString();
          } else if (node.isTextual()) {
            fieldValueStr = node.getTextValue();
          } else if (node.isBoolean()) {
            fieldValueStr = Boolean.toString(node.getBooleanValue());
          } else if (node.isArray() || node.isObject()) {
            fieldValueStr = stringify(node);
          }
          if (!Strings.isNullOrEmpty(fieldValueStr)) {
            output.put(fieldName, fieldValueStr);
          }
        }

      }
    }
    return output;
  }
}
