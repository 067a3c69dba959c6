/*
 * Builds a sync response stream by hand and reads it back through SyncResponseHandler and
 * SyncResponseData. Each SyncResponseHeader is framed as a varint length followed by its gzipped
 * bytes. The EDITION_SNAPSHOT header lists one POST group whose two inserts give each item's id
 * and byte length, with the second flagged as compressed. The item bytes follow that header, and a
 * DONE header ends the stream. The reader must walk the group and then its inserts, returning each
 * post's bytes unchanged, and the post ids must resolve their section, application and family
 * ancestors.
 */
package com.google.apps.dots.android.dotslib.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.apps.dots.android.dotslib.sync.SyncException;
import com.google.apps.dots.android.dotslib.sync.SyncProtoData;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.protobuf.CodedOutputStream;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncResponseHeader;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSnapshotResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.Item;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ItemGroup;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ResponseType;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * A sync stream as the server frames it (each header gzip'd behind its varint length, then the
 * bytes of its items) read the way the sync nodes read it, with post ids that carry their parents.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncResponseHandlerTest {

  @Test
  public void postsComeBackItemByItemAndTheirIdsNameTheirParents() throws Exception {
    // The ids nest family, app, section and post through parentId, so each encoded post id carries
    // its whole ancestry.
    ObjectIdProto family = id(Type.APP_FAMILY, "family", null);
    ObjectIdProto app = id(Type.APPLICATION, "app", family);
    ObjectIdProto section = id(Type.SECTION, "section", app);
    PostResult[] posts = {post(id(Type.POST, "first", section)),
        post(id(Type.POST, "second", section))};
    byte[] plain = posts[0].toByteArray();
    // The second post is stored gzipped, and its insert is flagged compressed and carries the
    // zipped length. read.data is compared with the plain bytes, so the reader must inflate it.
    byte[] zipped = gzip(posts[1].toByteArray());
    ItemGroup group = ItemGroup.newBuilder().setType(ItemGroup.Type.POST)
        .addInsert(Item.newBuilder().setId(posts[0].getPost().getPostId()).setLength(plain.length))
        .addInsert(Item.newBuilder().setId(posts[1].getPost().getPostId())
            .setLength(zipped.length).setCompressed(true))
        .build();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    frame(stream, SyncResponseHeader.newBuilder().setResponseType(ResponseType.EDITION_SNAPSHOT)
        .setResult(SyncResponseHeader.Result.OK)
        .setEditionSnapshotResponse(EditionSnapshotResponse.newBuilder().addItemGroup(group))
        .build());
    // Item bytes follow the header that lists them, in insert order and with no framing of their
    // own; the lengths in the inserts are what split them.
    stream.write(plain);
    stream.write(zipped);
    // After this DONE header the handler has no further response to give, so the final
    // nextResponse returns null.
    frame(stream, SyncResponseHeader.newBuilder().setResponseType(ResponseType.DONE).build());

    SyncResponseHandler handler = new SyncResponseHandler(SyncRequestHeader.getDefaultInstance());
    handler.handleOk(new ByteArrayEntity(stream.toByteArray()));
    SyncResponseData response = handler.nextResponse();
    assertEquals(ResponseType.EDITION_SNAPSHOT, response.getResponseType());
    assertTrue(response.nextGroup());
    assertEquals(ItemGroup.Type.POST, response.getCurrentGroupType());
    for (PostResult sent : posts) {
      assertTrue(response.nextInsert());
      assertEquals(sent.getPost().getPostId(), response.getCurrentItemId());
      SyncProtoData<PostResult> read =
          SyncProtoData.readSingle(response.getCurrentItemStream(), PostResult.newBuilder());
      assertEquals(sent, read.proto);
      assertArrayEquals(sent.toByteArray(), read.data);
      String postId = read.proto.getPost().getPostId();
      assertEquals(Type.POST, new ObjectId(postId).getType());
      // The expected ancestors use the same unpadded base64url encoding that encode gives, so each
      // must match the id found in the post id's parent chain.
      assertEquals(encode(section), ObjectId.findIdOfType(postId, Type.SECTION));
      assertEquals(encode(app), ObjectId.findIdOfType(postId, Type.APPLICATION));
      assertEquals(encode(family), ObjectId.findIdOfType(postId, Type.APP_FAMILY));
    }
    assertFalse(response.nextInsert());
    assertFalse(response.nextGroup());
    assertNull(handler.nextResponse());
  }

  @Test
  public void aStreamThatCannotBeOpenedFailsTheRequest() {
    SyncResponseHandler handler = new SyncResponseHandler(SyncRequestHeader.getDefaultInstance());
    // The wrapper's getContent throws an IOException, so handleOk cannot open the body and must
    // surface the failure as a SyncException.
    assertThrows(SyncException.class,
        () -> handler.handleOk(new HttpEntityWrapper(new ByteArrayEntity(new byte[0])) {
      @Override
      public InputStream getContent() throws IOException {
        throw new IOException("Connection reset");
      }
    }));
    // After the failed open the handler must not report itself ready.
    assertFalse(handler.isReady());
  }

  /**
   * A null parent gives a root id with no parentId set.
   */
  private static ObjectIdProto id(Type type, String id, ObjectIdProto parent) {
    ObjectIdProto.Builder builder = ObjectIdProto.newBuilder().setType(type).setId(id);
    if (parent != null) {
      builder.setParentId(parent);
    }
    return builder.build();
  }

  /** Ids are unpadded base64url of the proto, as the server writes them. */
  private static String encode(ObjectIdProto id) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(id.toByteArray());
  }

  private static PostResult post(ObjectIdProto postId) {
    // A post needs an id two parents deep: its parent is taken as the section and its grandparent
    // as the app.
    ObjectIdProto section = postId.getParentId();
    return PostResult.newBuilder().setPost(Post.newBuilder().setPostId(encode(postId))
        .setSectionId(encode(section)).setAppId(encode(section.getParentId()))).build();
  }

  /**
   * Closing the GZIPOutputStream in try-with-resources writes the gzip trailer before the bytes
   * are taken.
   */
  private static byte[] gzip(byte[] bytes) throws IOException {
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
      zip.write(bytes);
    }
    return zipped.toByteArray();
  }

  private static void frame(ByteArrayOutputStream out, SyncResponseHeader header)
      throws IOException {
    byte[] zipped = gzip(header.toByteArray());
    // The length goes first as a varint written through CodedOutputStream into out. For example, a
    // 30-byte zipped header gets the single length byte 30.
    CodedOutputStream length = CodedOutputStream.newInstance(out);
    length.writeUInt32NoTag(zipped.length);
    // Flushing before out.write puts the buffered length bytes ahead of the gzip bytes.
    length.flush();
    out.write(zipped);
  }
}
