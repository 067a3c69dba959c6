package com.google.apps.dots.android.dotslib.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.MessageLite;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Utils for proto messages.
 */
public class ProtoUtil {
  private static final String INDENT = "  ";

  /* Constants used to strip out extraneous parts of proto-generated Java code. */
  private static final String GET = "get";
  private static final String HAS = "has";
  private static final String LIST = "List";
  private static final String FIELD_NUMBER = "_FIELD_NUMBER";
  private static final String UNDERSCORE = "_";

  /**
   * Output is built by reflection over the generated class, so it depends on the generated member
   * names.
   */
  public static String toString(MessageLite message) {
    return message == null ? "null" : toStringHelper(new StringBuilder(), message, "").toString();
  }

  /**
   * Recurses through message getters and adds them to the StringBuilder.
   */
  private static StringBuilder toStringHelper(StringBuilder sb, MessageLite message, String indent) {
    // Proto field names are mangled to camelcase, so normalize them.
    sb.append("{\n");
    Set<String> fieldNames = Sets.newHashSet();
    // Field names come from generated members named FOO_FIELD_NUMBER or foo_. They are normalized
    // to lowercase without underscores, so TITLE_FIELD_NUMBER, title_ and getTitle all map to
    // "title".
    for (Field field : message.getClass().getDeclaredFields()) {
      // Find both the FIELD_NUMBER and repeated fields.
      String fieldName = unsandwich(field.getName(), "", FIELD_NUMBER);
      if (fieldName == null) {
        fieldName = unsandwich(field.getName(), "", UNDERSCORE);
      }
      if (fieldName != null) {
        fieldNames.add(normalizeFieldName(fieldName));
      }
    }

    // Sort the methods for a more deterministic output.
    Map<String, Method> sortedMethods = Maps.newTreeMap();
    // Overloads share a key, so only one method per name is kept. The getter check below requires
    // zero parameters.
    for (Method method : message.getClass().getDeclaredMethods()) {
      sortedMethods.put(method.getName(), method);
    }

    for (Entry<String, Method> entry : sortedMethods.entrySet()) {
      // Check for has methods and see if the value should be shown.
      boolean checkHasMethod = true;
      String methodName = entry.getKey();
      Method method = entry.getValue();
      String fieldName = unsandwich(methodName, GET, "");
      // getFooList normalizes to "foolist", which is not a field name, so repeated fields fall
      // through to the List branch below.
      if (fieldName != null && fieldNames.contains(normalizeFieldName(fieldName))
          && method.getParameterTypes().length == 0) {
        try {
          // Looks up "has" plus the unnormalized name, e.g. hasTitle for getTitle. When there is
          // no has method, the value is always printed.
          Method hasMethod = sortedMethods.get(HAS + fieldName);
          if (hasMethod != null) {
            Object hasResult = hasMethod.invoke(message);
            if (hasResult instanceof Boolean) {
              // Method will not exist if the field is required.
              checkHasMethod = (Boolean) hasResult;
            }
          }
          if (checkHasMethod) {
            Object result = method.invoke(message);
            if (result != null) {
              printField(sb, fieldName, result, indent + INDENT);
            }
          }
        } catch (Exception e) {
          // Pass-thru.
        }
        // A matched getter is never also treated as a repeated field.
        continue;
      }

      // If that didn't work, look for repeated fields.
      fieldName = unsandwich(methodName, GET, LIST);
      if (fieldName != null && fieldNames.contains(normalizeFieldName(fieldName))) {
        try {
          Object result = method.invoke(message);
          if (result instanceof List) {
            List repList = (List) result;
            // Each element is printed on its own line under the same field name.
            for (Object value : repList) {
              printField(sb, fieldName, value, indent + INDENT);
            }
          }
        } catch (Exception e) {
          // Pass-thru.
        }
      }
    }
    // The closing brace uses the caller's indent, because nested messages open on their field's
    // line.
    return sb.append(indent).append("}\n");
  }

  private static String normalizeFieldName(String fieldName) {
    return fieldName.replace(UNDERSCORE, "").toLowerCase();
  }

  private static void printField(StringBuilder sb, String fieldName, Object val, String indent) {
    sb.append(indent).append(fieldName).append(" : ");
    if (val instanceof MessageLite) {
      toStringHelper(sb, (MessageLite) val, indent);
    } else {
      sb.append(val).append("\n");
    }
  }

  /**
   * Returns the part of name between prefix and suffix, or null if either is absent. An empty
   * prefix or suffix matches anything, e.g. ("getTitleList", "get", "List") gives "Title".
   */
  private static String unsandwich(String name, String prefix, String suffix) {
    if (name.startsWith(prefix) && name.endsWith(suffix)) {
      return name.substring(prefix.length(), name.length() - suffix.length());
    } else {
      return null;
    }
  }
}
