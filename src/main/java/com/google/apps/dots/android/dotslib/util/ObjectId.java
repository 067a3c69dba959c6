package com.google.apps.dots.android.dotslib.util;

import android.util.Base64;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;

/**
 * Utility class for working with ObjectId protos to get string values.
 * 
 */
public class ObjectId {
  private static final Logd LOGD = Logd.get(ObjectId.class);

  private final String id;
  private ObjectIdProto proto;

  /**
   * Throws IllegalArgumentException for a null or empty id, or an unparseable proto. An
   * IllegalArgumentException from the Base64 decoder itself also propagates, because only
   * InvalidProtocolBufferException is caught.
   */
  public ObjectId(String id) throws IllegalArgumentException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(id),
        "Cannot create an ObjectId from null or empty String.");
    this.id = id;
    try {
      proto = decode(id);
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException("'" + id + "' is not a valid object ID");
    }
  }

  /**
   * Re-encodes the proto, so id is in the same URL-safe, unpadded, unwrapped form that decode
   * reads.
   */
  private ObjectId(ObjectIdProto proto) {
    Preconditions.checkNotNull(proto, "Cannot create an ObjectId from a null proto.");
    this.proto = proto;
    this.id = encode(proto);
  }

  public Type getType() {
    return proto.getType();
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return toString(proto);
  }

  /**
   * Recurses through the parent ids, nesting each ancestor inside its child's parent field.
   */
  private String toString(ObjectIdProto proto) {
    return String.format("{type: %s, value: '%s', parent: %s}", proto.getType().name(),
        encode(proto), proto.hasParentId() ? toString(proto.getParentId()) : "null");
  }

  private static ObjectIdProto decode(String id) throws IllegalArgumentException,
      InvalidProtocolBufferException {
    if (id == null) {
      return null;
    }
    // These flags must match the ones in encode. URL_SAFE uses '-' and '_', and NO_PADDING omits
    // the trailing '='.
    byte[] byteArray = Base64.decode(id, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    return ObjectIdProto.parseFrom(byteArray);
  }

  private static String encode(ObjectIdProto proto) {
    if (proto == null) {
      return null;
    }
    return Base64.encodeToString(proto.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  /**
   * @return the first object in the chain of {@link ObjectIdProto} ancestors of {@param id} that
   *         matches {@param type}, or null if one was not found.
   */
  private static ObjectIdProto find(Type type, ObjectIdProto id) {
    // The search starts with id itself, so a matching type returns the given proto. Recursion
    // depth equals the length of the parent chain.
    if (id == null) {
      return null;
    }
    if (id.getType() != type) {
      if (id.hasParentId()) {
        return find(type, id.getParentId());
      } else {
        return null;
      }
    } else {
      return id;
    }
  }

  /**
   * Returns null and logs when no ancestor matches or the lookup throws.
   */
  public ObjectId findAncestorOfType(Type type) {
    try {
      ObjectIdProto found = find(type, proto);
      if (found == null) {
        LOGD.w("Unable to find ancestor of type %s from proto %s", type, toString(proto));
        return null;
      } else {
        return new ObjectId(found);
      }
    } catch (Exception e) {
      LOGD.e("Error finding ancestor of type %s from proto %s, error: %s", type, toString(proto),
          e.getMessage());
      return null;
    }
  }

  /**
   * @return the first object ID of object type {@param type} in the chain of {@link ObjectIdProto}
   *         ancestors of {@param objectId}, or null if one was not found.
   */
  public static String findIdOfType(String objectId, Type type) {
    // The String overload logs misses and errors. The proto overload and tryFindIdOfType stay
    // silent.
    return findIdOfType(objectId, type, true);
  }

  public static String findIdOfType(ObjectIdProto objectId, Type type) {
    return findIdOfType(objectId, type, false);
  }

  /**
   * @return the first object ID of object type {@param type} in the chain of {@link ObjectIdProto}
   *         ancestors of {@param objectId}, or null if one was not found. Does not log if no
   *         object of the type was found.
   */
  public static String tryFindIdOfType(String objectId, Type type) {
    return findIdOfType(objectId, type, false);
  }

  /**
   * @return the first object ID of object type {@param type} in the chain of {@link ObjectIdProto}
   *         ancestors of {@param objectId}, or null if one was not found.
   */
  private static String findIdOfType(String objectId, Type type, boolean logError) {
    try {
      ObjectIdProto found = find(type, decode(objectId));
      if (found == null) {
        if (logError) {
          LOGD.w("Unable to find type %s from id %s", type, objectId);
        }
        return null;
      } else {
        // Re-encoding through the private constructor yields the matching ancestor's own id
        // string, not the input string.
        return new ObjectId(found).getId();
      }
    } catch (Exception e) {
      if (logError) {
        LOGD.e("Error finding type %s from id %s, error: %s", type, objectId, e.getMessage());
      }
      return null;
    }
  }

  /**
   * @return the first object ID of object type {@param type} in the chain of {@link ObjectIdProto}
   *         ancestors of {@param objectId}, or null if one was not found.
   */
  private static String findIdOfType(ObjectIdProto objectId, Type type, boolean logError) {
    try {
      ObjectIdProto found = find(type, objectId);
      if (found == null) {
        if (logError) {
          LOGD.w("Unable to find type %s from id %s", type, objectId);
        }
        return null;
      } else {
        return new ObjectId(found).getId();
      }
    } catch (Exception e) {
      if (logError) {
        LOGD.e("Error finding type %s from id %s, error: %s", type, objectId, e.getMessage());
      }
      return null;
    }
  }

  /**
   * @return the {@link ObjectIdProto} associated with {@param objectId}, or null if {@param
   *         objectId} is not a valid object ID.
   */
  public static ObjectIdProto tryParseObjectId(String objectId) {
    // A null input returns null, and both kinds of decode failure also yield null.
    try {
      return decode(objectId);
    } catch (InvalidProtocolBufferException e) {
    } catch (IllegalArgumentException e) {
    }
    return null;
  }

  /**
   * Returns true if the given appId is null, is the placeholder app for the saved post edition,
   * or is a breaking story placeholder.
   */
  public static boolean isNullOrFakeAppId(String appId) {
    // A null appId counts as fake.
    return appId == null || "SavedPostEditionApp".equals(appId)
        || LiveContentUtil.isBreakingStory(appId);
  }
}
