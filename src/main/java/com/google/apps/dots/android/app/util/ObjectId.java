package com.google.apps.dots.android.app.util;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;

/**
 * A convenience class that wraps the serialized ObjectId used across the Dots client. It can be
 * run-time queried to ensure the identifiers are the correct type.
 */
public class ObjectId {
  /**
   * Holds an id string and its decoded proto together; the string constructor keeps the given
   * string and the proto constructor derives it by encoding.
   */
  private static final Logd LOGD = Logd.get(ObjectId.class);
  private final String id;
  private DotsShared.ObjectIdProto proto;

  /**
   * Default constructor helper
   * @param id the ObjectId as a serialized string
   * @throws IllegalArgumentException if {@code id} is null or empty, or not a valid object ID
   */
  public ObjectId(String id) throws IllegalArgumentException {
    // Null and empty are rejected with IllegalArgumentException before any decoding is tried.
    checkArgument(!isNullOrEmpty(id), "Cannot create an ObjectId from null or empty String.");
    this.id = id;
    try {
      // Base64.decode throws IllegalArgumentException for malformed input, which passes out
      // unwrapped, while proto parse failures are rewrapped with the id in the message.
      proto = decode(id);
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException("'" + id + "' is not a valid object ID");
    }
  }

  /**
   * Default constructor helper
   * @param proto the ObjectId as a proto
   * @throws NullPointerException iff {@code proto == null}
   */
  private ObjectId(DotsShared.ObjectIdProto proto) {
    // Only ancestors found by find are wrapped this way, so the proto is never null in practice.
    checkNotNull(proto, "Cannot create an ObjectId from a null proto.");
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
   * Recurses through parents, e.g. one parent prints "{type: A, value: '...', parent: {type: B,
   * value: '...', parent: null}}".
   */
  private String toString(ObjectIdProto proto) {
    return String.format("{type: %s, value: '%s', parent: %s}",
        proto.getType().name(), encode(proto), proto.hasParentId() ? toString(proto.getParentId()) : "null");
  }

  private static ObjectIdProto decode(String idString) throws IllegalArgumentException, InvalidProtocolBufferException {
    // The id is the URL-safe, unpadded base64 encoding of the serialized proto.
    DotsShared.ObjectIdProto proto;
    // A null string decodes to a null proto, which find then turns into a null result instead of
    // an exception.
    if (idString == null) {
      proto = null;
    } else {
      // These flags must stay identical to the ones in encode so encoded ids decode back.
      byte[] rawBytes = Base64.decode(idString, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
      proto = DotsShared.ObjectIdProto.parseFrom(rawBytes);
    }

    return proto;
  }

  private static String encode(ObjectIdProto proto) {
    return proto == null ? null :
        Base64.encodeToString(proto.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
  }

  /** Finds an ObjectId by type in the ObjectId hierarchy.
   * If objectId is not of the specified type, its ancestors will be searched, following
   * the parent ObjectIds in order.
   * @param type The type to find.
   * @param objectId the objectId to search
   * @return The first ObjectIdProto found matching the type, or null if none is found.
   */
  private static ObjectIdProto find(DotsShared.ObjectIdProto.Type type, ObjectIdProto objectId) {
    // Checks the object itself before its parents, so the nearest match wins; recursion depth
    // equals the length of the parent chain.
    ObjectIdProto typedObjectId = null;
    if (objectId == null) {
      return null;
    } else if (objectId.getType() == type) {
      typedObjectId = objectId;
    } else if (objectId.hasParentId()) {
      typedObjectId = find(type, objectId.getParentId());
    }

    return typedObjectId;
  }

  /**
   * Finds an ancestor ObjectId of the specified type.
   * @param type The type of the ancestor object.
   * @return The ObjectId of this type, if it's found, or null if it's not.
   */
  public ObjectId findAncestorOfType(Type type) {
    ObjectId r = null;
    try {
      ObjectIdProto ancestorId = find(type, this.proto);
      if (ancestorId == null) {
        LOGD.w("Unable to find ancestor of type %s from proto %s", type, toString(this.proto));
      } else {
        r = new ObjectId(ancestorId);
      }
    } catch (Exception e) {
      LOGD.e("Error finding ancestor of type %s from proto %s, error: %s", type, toString(this.proto), e.getMessage());
    }
    return r;
  }

  // Helper that searches parent object IDs to find an object of the given type
  // in a serialized ObjectId String with default logging enabled if the value is not found.
  public static String findIdOfType(final String serializedObjectId, final Type ancestorType) {
    // The string form logs misses and errors; tryFindIdOfType is the same search with logging off.
    return findIdOfType(serializedObjectId, ancestorType, true/* logIfNotFound */);
  }

  // Helper that searches parent object IDs to find an object of the given type
  // in a serialized ObjectId String.
  private static String findIdOfType(final String serializedObjectId, final Type ancestorType, boolean logIfNotFound) {
    String r = null;
    try {
      ObjectIdProto ancestorId = find(ancestorType, decode(serializedObjectId));
      if (ancestorId == null) {
        if (logIfNotFound) {
          LOGD.w("Unable to find type %s from id %s", ancestorType, serializedObjectId);
        }
      } else {
        // Returns the ancestor re-encoded as a string, not a substring of the input.
        r = new ObjectId(ancestorId).getId();
      }
    } catch (Exception e) {
      if (logIfNotFound) {
        LOGD.e("Error finding type %s from id %s, error: %s", ancestorType, serializedObjectId, e.getMessage());
      }
    }
    return r;
  }

  // Helper that searches parent object IDs to find an object of the given type
  // in an ObjectIdProto, with logging disabled.
  public static String findIdOfType(final ObjectIdProto objectId, final Type ancestorType) {
    // The proto form never logs, since this public entry always passes false.
    return findIdOfType(objectId, ancestorType, false/* logIfNotFound */);
  }
  
  // Helper that searches parent object IDs to find an object of the given type
  // in an ObjectIdProto.
  private static String findIdOfType(final ObjectIdProto objectId, final Type ancestorType, boolean logIfNotFound) {
    String r = null;
    try {
      ObjectIdProto ancestorId = find(ancestorType, objectId);
      if (ancestorId == null) {
        if (logIfNotFound) {
          LOGD.w("Unable to find type %s from id %s", ancestorType, objectId);
        }
      } else {
        r = new ObjectId(ancestorId).getId();
      }
    } catch (Exception e) {
      if (logIfNotFound) {
        LOGD.e("Error finding type %s from id %s, error: %s", ancestorType, objectId, e.getMessage());
      }
    }
    return r;
  }

  public static String tryFindIdOfType(final String serializedObjectId, final Type ancestorType) {
    return findIdOfType(serializedObjectId, ancestorType, false);
  }
  
  /**
   * Returns null for malformed input and also for null input, since decode maps null to null.
   */
  public static ObjectIdProto tryParseObjectId(String serializedObjectId) {
    ObjectIdProto parsed = null;
    try {
      parsed = decode(serializedObjectId);
    } catch (InvalidProtocolBufferException e) {
      return null;
    } catch (IllegalArgumentException e) {
      return null;
    }
    return parsed;
  }

  /**
   * @return true if the appId argument represents a fake appId, which can happen in some post
   *     contexts and should in general be ignored.
   */
  public static boolean isNullOrFakeAppId(String appId) {
    // Besides null, the literal "SavedPostEditionApp" and any id LiveContentUtil.isBreakingStory
    // accepts count as fake.
    return appId == null || "SavedPostEditionApp".equals(appId) || LiveContentUtil.isBreakingStory(appId);
  }
}
