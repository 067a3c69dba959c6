/*
 * Pairs a parsed protocol buffer message with the raw bytes it was read from, so callers get both
 * the object and its exact serialized form. The readRepeatedField methods scan a serialized parent
 * message, skip every field but the requested one, and turn each length-delimited record of that
 * field into one instance through a readDelimited overload. One variant streams from an
 * InputStream through ProtoStream with a read-ahead limit; the other works on a whole byte array
 * and can reuse already-parsed messages instead of parsing again. The readSingle methods treat the
 * whole input as one message.
 */
package com.google.apps.dots.android.app.sync;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SyncProtoData<T extends MessageLite> {
  public final T proto;
  public final byte[] data;

  protected SyncProtoData(T proto, byte[] data) {
    this.proto = proto;
    this.data = data;
  }

  /**
   * Reads one length-prefixed record at the current position; offset indexes into wholeStreamData
   * only because cis was created over that same array from its start.
   */
  public static <T extends MessageLite> SyncProtoData<T> readDelimited(
      CodedInputStream cis,
      byte[] wholeStreamData,
      T proto,
      MessageLite.Builder builder) throws IOException {
    // The raw message bytes are copied out of the original array that was read.
    int length = cis.readRawVarint32();
    // Example: after a one-byte tag and a one-byte length of 5, offset is 2 and the chunk copied
    // below is bytes 2 to 6.
    int offset = cis.getTotalBytesRead();

    if (proto == null) {
      // Just read directly into the builder.
      int oldLimit = cis.pushLimit(length);
      // pushLimit stops mergeFrom at the end of this record rather than at the end of the stream;
      // popLimit then restores the outer limit.
      builder.mergeFrom(cis);
      cis.popLimit(oldLimit);
    } else {
      // Skip the raw bytes and use the provided proto.
      cis.skipRawBytes(length);
    }

    // The copy is made whether or not the record was parsed, so data holds exactly the record's
    // bytes.
    byte[] chunk = new byte[length];
    System.arraycopy(wholeStreamData, offset, chunk, 0, length);

    if (proto == null) {
      proto = (T) builder.build();
    }
    return new SyncProtoData<T>(proto, chunk);
  }

  public static <T extends MessageLite> SyncProtoData<T> readSingle(
      CodedInputStream cis, byte[] wholeStreamData, MessageLite.Builder builder)
      throws IOException {
    builder.mergeFrom(cis);
    // Here data is the entire input array, not a copy of one record.
    return new SyncProtoData(builder.build(), wholeStreamData);
  }

  public static <T extends MessageLite> SyncProtoData<T> readSingle(
      InputStream in, MessageLite.Builder builder) throws IOException {
    // Reads the whole stream into memory so the same array backs both parsing and data.
    byte[] streamData = ByteStreams.toByteArray(in);
    CodedInputStream cis = CodedInputStream.newInstance(streamData);
    return readSingle(cis, streamData, builder);
  }

  /*
   * Reads repeated length delimited records from an InputStream.
   */
  public static <T extends MessageLite> List<SyncProtoData<T>> readRepeatedField(
      int fieldNumber,
      InputStream in,
      int maxReadAheadSize,
      MessageLite.Builder builder) throws IOException {
    List<SyncProtoData<T>> result = Lists.newArrayList();
    ProtoStream ps = new ProtoStream(in, maxReadAheadSize);
    CodedInputStream cis = CodedInputStream.newInstance(ps);
    while (!cis.isAtEnd()) {
      int tag = cis.readTag();
      // The field number is the tag shifted right by 3; a record of any other field is skipped
      // whatever its wire type.
      if (tag >> 3 != fieldNumber) {
        cis.skipField(tag);
        continue;
      }
      // Wire type 2: length delimited.
      Preconditions.checkState((tag & 7) == 2);
      SyncProtoData<T> protoData = SyncProtoData.readDelimited(ps, cis, builder);
      result.add(protoData);
      // clear() is essential for subsequent builds.
      builder.clear();
    }
    return result;
  }

  /**
   * Stream version of readDelimited: parses into builder every time, then asks ps for the record's
   * bytes by their offset from the start of the stream and their length.
   */
  protected static <T extends MessageLite> SyncProtoData<T> readDelimited(
      ProtoStream ps,
      CodedInputStream cis,
      MessageLite.Builder builder) throws IOException {
    int length = cis.readRawVarint32();
    int offset = cis.getTotalBytesRead();
    int oldLimit = cis.pushLimit(length);
    builder.mergeFrom(cis);
    cis.popLimit(oldLimit);
    byte[] chunk = ps.getData(offset, length);
    return new SyncProtoData(builder.build(), chunk);
  }

  public static <T extends MessageLite> List<SyncProtoData<T>> readRepeatedField(
      int fieldNumber,
      byte[] wholeStreamData,
      List<T> protos,
      MessageLite.Builder builder) throws IOException {
    List<SyncProtoData<T>> result = Lists.newArrayList();
    CodedInputStream cis = CodedInputStream.newInstance(wholeStreamData);
    while (!cis.isAtEnd()) {
      int tag = cis.readTag();
      if (tag >> 3 != fieldNumber) {
        cis.skipField(tag);
        continue;
      }
      // Wire type 2: length delimited.
      Preconditions.checkState((tag & 7) == 2);
      T proto = null;
      if (protos != null) {
        // The n-th matching record is paired with protos.get(n), so protos needs at least as many
        // entries as there are matching records.
        proto = protos.get(result.size());
      }
      SyncProtoData<T> protoData = SyncProtoData.readDelimited(cis, wholeStreamData, proto, builder);
      result.add(protoData);
      // With supplied protos the builder is never written to, so it only needs clearing when
      // records are parsed.
      if (protos == null) {
        builder.clear();
      }
    }
    return result;
  }
}
