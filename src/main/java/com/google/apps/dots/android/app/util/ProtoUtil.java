/*
 * Renders a protobuf lite message as indented, human-readable text using reflection. toString
 * handles null and starts the recursion. toStringHelper gathers field names from the class's
 * declared fields and walks its declared methods in name order. It passes each matching getter's
 * value to printField, which recurses back into toStringHelper for nested messages. unsandwich and
 * normalizeFieldName do the name matching that ties getters to fields.
 */
package com.google.apps.dots.android.app.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.MessageLite;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProtoUtil {

  private static final String INDENT = "  ";

  public static String toString(MessageLite message) {
    if (message == null) {
      return "null";
    } else {
      return toStringHelper(new StringBuilder(), message, "").toString();
    }
  }
  
  private static StringBuilder toStringHelper(StringBuilder builder, MessageLite message,
      String indent) {
    builder.append("{\n");

    Set<String> normalizedFieldNames = Sets.newHashSet();
    // Both FOO_FIELD_NUMBER constants and backing fields ending in an underscore yield names. For
    // example, foo_bar_ gives foo_bar, normalized to foobar, which then matches the getter
    // getFooBar. Declared fields with neither suffix are ignored.
    for (Field field : message.getClass().getDeclaredFields()) {
      String fieldName = unsandwich(field.getName(), "", "_FIELD_NUMBER");
      if (fieldName == null) {
        fieldName = unsandwich(field.getName(), "", "_");
      }
      if (fieldName != null) {
        normalizedFieldNames.add(normalizeFieldName(fieldName));
      }
    }
        
    // Methods keyed by name, in sorted order.
    Map<String, Method> methodMap = Maps.newTreeMap();
    for (Method method : message.getClass().getDeclaredMethods()) {
      // Overloads share a key, so only the last method of each name returned by reflection is
      // kept; the tree map also makes output alphabetical by method name.
      methodMap.put(method.getName(), method);
    }
    
    for (Map.Entry<String, Method> entry : methodMap.entrySet()) {
      String methodName = entry.getKey();
      Method method = entry.getValue();

      // Single fields
      String fieldName = unsandwich(methodName, "get", "");
      // Only no-argument getters whose name matches a collected field count as single fields; a
      // has method returning false suppresses the value.
      if (fieldName != null && normalizedFieldNames.contains(normalizeFieldName(fieldName)) && 
          method.getParameterTypes().length == 0) { 
        try {
          boolean hasValue = true;
          // The has method uses the getter's own capitalization, so getFooBar pairs with
          // hasFooBar; if it is absent or returns a non-Boolean, the value is printed.
          Method hasValueMethod = methodMap.get("has" + fieldName);
          if (hasValueMethod != null) {
            Object hasValueObject = hasValueMethod.invoke(message);
            if (hasValueObject instanceof Boolean) {
              hasValue = ((Boolean) hasValueObject);
            }
          }
          if (hasValue) {
            Object result = method.invoke(message);
            if (result != null) {
              printField(builder, fieldName, result, indent + INDENT);
            }
          }
        } catch (Exception e) {
          // Do nothing.
        }
        // A matched single-field getter never falls through to the repeated-field check below.
        continue;
      }

      // Repeated fields
      fieldName = unsandwich(methodName, "get", "List");
      // getFooList matches the field foo. Each element is printed as its own entry under the same
      // name, and an empty list prints nothing.
      if (fieldName != null && normalizedFieldNames.contains(normalizeFieldName(fieldName))) {
        try {
          Object result = method.invoke(message);
          if (result instanceof List<?>) {
            List<?> resultList = (List<?>) result;
            for (Object listItem : resultList) {
              printField(builder, fieldName, listItem, indent + INDENT);
            }
          }
        } catch (Exception e) {
          // Do nothing.
        }
      }
    }
    
    // The closing brace uses the caller's indent while fields use one level deeper, so nested
    // blocks line up.
    builder.append(indent).append("}\n");
    return builder;
  }
  
  private static String normalizeFieldName(String fieldName) {
    return fieldName.replace("_", "").toLowerCase();
  }
  
  private static void printField(StringBuilder builder, String fieldName, Object object, 
      String indent) {
    builder.append(indent).append(fieldName).append(" : ");

    if (object instanceof MessageLite) {
      // A nested message continues on the same line after its name, and its fields are indented
      // one level past this entry.
      toStringHelper(builder, (MessageLite) object, indent);
    } else {
      builder.append(object).append("\n");
    }
  }
  
  private static String unsandwich(String str, String start, String end) {
    // For example, unsandwich("getFoo", "get", "") gives "Foo", while a missing prefix or suffix
    // gives null.
    return str.startsWith(start) && str.endsWith(end)
        ? str.substring(start.length(), str.length() - end.length()) : null;
  }
}
