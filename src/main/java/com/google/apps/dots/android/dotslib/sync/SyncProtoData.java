/*
 * Pairs each parsed protobuf message with the bytes it was parsed from, so callers hold both the
 * message and its serialized form. The readRepeatedField overloads scan a top-level message for
 * one field number, skip all other fields, and read each occurrence as a length-delimited message
 * through a readDelimited overload. readSingle parses an entire input as one message. The builder
 * is cleared between occurrences because mergeFrom adds to existing state.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SyncProtoData<T extends MessageLite> {
  public final T proto;
  /**
   * For delimited reads this is exactly the message's bytes; for readSingle it is the whole input.
   */
  public final byte[] data;

  protected SyncProtoData(T proto, byte[] data) {
    this.proto = proto;
    this.data = data;
  }

  /**
   * streamData must be the array cis reads from, since getTotalBytesRead is used as an offset into
   * it. With a prebuilt optProto the bytes are skipped rather than parsed, but they are copied
   * either way.
   */
  public static <T extends MessageLite> SyncProtoData<T> readDelimited(CodedInputStream cis, byte streamData[],
      T optProto, MessageLite.Builder optBuilder) throws IOException {
    int messageSize = cis.readRawVarint32();
    int start = cis.getTotalBytesRead();
    if (optProto == null) {
      // The pushed limit stops mergeFrom at the message end instead of the end of the stream.
      int oldLimit = cis.pushLimit(messageSize);
      optBuilder.mergeFrom(cis);
      cis.popLimit(oldLimit);
    } else {
      cis.skipRawBytes(messageSize);
    }
    byte[] data = new byte[messageSize];
    // Example: start 12 and messageSize 5 copy bytes 12 through 16.
    System.arraycopy(streamData, start, data, 0, messageSize);
    MessageLite lite = optProto == null ? optBuilder.build() : optProto;
    return new SyncProtoData<T>((T) lite, data);
  }

  public static <T extends MessageLite> SyncProtoData<T> readSingle(CodedInputStream cis, byte[] streamData,
      MessageLite.Builder builder) throws IOException {
    // Parses until the input ends, so the whole input becomes one message.
    builder.mergeFrom(cis);
    return new SyncProtoData<T>((T) builder.build(), streamData);
  }

  public static <T extends MessageLite> SyncProtoData<T> readSingle(InputStream is, MessageLite.Builder builder)
      throws IOException {
    byte[] data = ByteStreams.toByteArray(is);
    CodedInputStream cis = CodedInputStream.newInstance(data);
    return readSingle(cis, data, builder);
  }

  /**
   * Reads data from an input stream that is expected to contain a repeated message field, returning
   * multiple results.
   */
  public static <T extends MessageLite> List<SyncProtoData<T>> readRepeatedField(int field, InputStream is,
      int maxInputSize, MessageLite.Builder builder) throws IOException {
    List<SyncProtoData<T>> result = Lists.newArrayList();
    // ProtoStream reads from the input bounded by maxInputSize and later hands back message bytes
    // by offset through getData.
    ProtoStream ps = new ProtoStream(is, maxInputSize);
    CodedInputStream cis = CodedInputStream.newInstance(ps);
    while (!cis.isAtEnd()) {
      int tag = cis.readTag();
      // The low three bits of a tag are the wire type and the rest is the field number; tag 18 is
      // field 2 with wire type 2.
      if (tag >> 3 != field) {
        cis.skipField(tag);
        continue;
      }
      // A matching field must be length-delimited, or checkState throws IllegalStateException.
      Preconditions.checkState((tag & 7) == WireFormat.WIRETYPE_LENGTH_DELIMITED);
      SyncProtoData<T> protoData = readDelimited(ps, cis, builder);
      result.add(protoData);
      // Cleared so the next occurrence is not merged into this one.
      builder.clear();
    }
    return result;
  }

  protected static <T extends MessageLite> SyncProtoData<T> readDelimited(ProtoStream ps, CodedInputStream cis,
      MessageLite.Builder builder) throws IOException {
    int messageSize = cis.readRawVarint32();
    int start = cis.getTotalBytesRead();
    int oldLimit = cis.pushLimit(messageSize);
    builder.mergeFrom(cis);
    cis.popLimit(oldLimit);
    // start is the offset just after the length varint, so the copy begins at the message's first
    // byte.
    byte[] data = ps.getData(start, messageSize);
    T proto = (T) builder.build();
    return new SyncProtoData<T>(proto, data);
  }

  /**
   * Reads data from a byte array that is expected to contain a repeated message field, returning
   * multiple results.
   */
  public static <T extends MessageLite> List<SyncProtoData<T>> readRepeatedField(int field, byte[] streamData,
      List<T> optProtos, MessageLite.Builder optBuilder) throws IOException {
    List<SyncProtoData<T>> result = Lists.newArrayList();
    CodedInputStream cis = CodedInputStream.newInstance(streamData);
    while (!cis.isAtEnd()) {
      int tag = cis.readTag();
      if (tag >> 3 != field) {
        cis.skipField(tag);
        continue;
      }
      Preconditions.checkState((tag & 7) == WireFormat.WIRETYPE_LENGTH_DELIMITED);
      T proto = null;
      if (optProtos != null) {
        // The n-th matching occurrence uses optProtos.get(n), so the list needs at least as many
        // entries as there are occurrences.
        proto = optProtos.get(result.size());
      }
      SyncProtoData<T> protoData = readDelimited(cis, streamData, proto, optBuilder);
      result.add(protoData);
      // With prebuilt protos the builder is never filled, so only the builder path clears it.
      if (optProtos == null) {
        optBuilder.clear();
      }
    }
    return result;
  }
}
