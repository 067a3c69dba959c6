/*
 * Encodes an ItemGroup of 1000 inserts and 1000 deletes and reads its insert field back with
 * SyncProtoData.readRepeatedField. Each result's parsed proto and raw bytes are checked against
 * the original item. A second test gives a byte limit one short of the stream and expects an
 * IOException. It then reads a single byte through a ProtoStream directly and checks that getData
 * can hand back only that byte.
 */
package com.google.apps.dots.android.dotslib.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.protos.dots.DotsSync.SyncResponseHeader.Item;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ItemGroup;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * ProtoStream records the bytes a CodedInputStream reads through it, so SyncProtoData can hand
 * back each message's own bytes by offset, however far the stream has buffered ahead.
 */
public class ProtoStreamTest {

  /** Enough items that the stream spans several of CodedInputStream's 4 KB refills. */
  private static ItemGroup group() {
    ItemGroup.Builder group = ItemGroup.newBuilder().setType(ItemGroup.Type.POST);
    for (int i = 0; i < 1000; i++) {
      // Every item gets its own length, and only even ones are compressed, so no two encodings
      // match and a misplaced offset would show.
      group.addInsert(Item.newBuilder().setId("item-" + i).setLength(i).setCompressed(i % 2 == 0));
      group.addDelete("deleted-" + i);
    }
    return group.build();
  }

  @Test
  public void eachMessageReadFromTheStreamKeepsItsOwnBytes() throws IOException {
    ItemGroup group = group();
    byte[] bytes = group.toByteArray();
    List<SyncProtoData<Item>> read = SyncProtoData.readRepeatedField(
        ItemGroup.INSERT_FIELD_NUMBER, new ByteArrayInputStream(bytes), bytes.length,
        Item.newBuilder());

    assertEquals(group.getInsertCount(), read.size());
    for (int i = 0; i < read.size(); i++) {
      assertEquals(group.getInsert(i), read.get(i).proto);
      // The bytes must be exactly the item's own encoding, not merely a span that parses to an
      // equal message.
      assertArrayEquals(group.getInsert(i).toByteArray(), read.get(i).data);
    }
  }

  @Test
  public void aStreamLargerThanTheLimitFailsAndOnlyReadBytesCanBeTaken() throws IOException {
    byte[] bytes = group().toByteArray();
    assertThrows(IOException.class, () -> SyncProtoData.readRepeatedField(
        ItemGroup.INSERT_FIELD_NUMBER, new ByteArrayInputStream(bytes), bytes.length - 1,
        Item.newBuilder()));

    ProtoStream stream = new ProtoStream(new ByteArrayInputStream(bytes), bytes.length);
    assertEquals(bytes[0] & 0xff, stream.read());
    assertArrayEquals(new byte[] {bytes[0]}, stream.getData(0, 1));
    // Only one byte has been read, so a two-byte span reaches past what the stream recorded.
    assertThrows(IndexOutOfBoundsException.class, () -> stream.getData(0, 2));
  }
}
