// Stands in for the app's content server: the editions, posts, attachments and breaking stories it
// serves, read from the data folder.
package com.google.apps.dots.stubs.server;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.EditionApproval;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.LiveContent;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Timestamp;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * The content read from the data folder: {@code editions/<edition>/} with edition.properties,
 * family.txtpb (AppFamilySummary), design.txtpb (ApplicationDesign) and {@code posts/<post>.txtpb}
 * (Post); files/ (attachments); {@code live/<CATEGORY>.txtpb} (LiveContent); pages/. Ids in the
 * text files are short names, turned here into the object ids the app decodes (base64url of an
 * ObjectIdProto: family, application, section, post). An attachment id is the id of its post (or
 * application) plus ":" and the file name.
 */
public class Content {

  /** One edition: an app family with its one application. */
  static class Edition {
    String key;
    String familyId;
    String appId;
    EditionApproval approval;
    boolean defaultSubscription;
    AppFamilySummary family;
    ApplicationDesign design;
    ApplicationSummary summary;
    /** Newest first. */
    final List<Post> posts = new ArrayList<Post>();
    /** The application's own attachments (icon, splash). */
    final List<String> attachmentIds = new ArrayList<String>();
    /** Changes whenever the design or any post changes. */
    String snapshotState;
  }

  final Map<String, Edition> editionsByFamily = new LinkedHashMap<String, Edition>();
  final Map<String, Edition> editionsByApp = new LinkedHashMap<String, Edition>();
  final Map<String, Post> posts = new LinkedHashMap<String, Post>();
  final Map<String, Edition> postEditions = new LinkedHashMap<String, Edition>();
  /** Posts by {@code "<edition>/<post>"}, as the breaking stories files name them. */
  private final Map<String, Post> postsByName = new LinkedHashMap<String, Post>();
  final Map<String, File> attachments = new LinkedHashMap<String, File>();
  final Map<Category, LiveContent> live = new TreeMap<Category, LiveContent>();
  final File pagesDir;
  private final File filesDir;
  /**
   * Added to the times of the data's posts and links, so that the newest post was created when
   * the server started: the posts are current, as a live server's are.
   */
  private final long shift;

  Content(File dataDir) throws IOException {
    filesDir = new File(dataDir, "files");
    pagesDir = new File(dataDir, "pages");
    long newest = 0;
    for (File dir : sorted(new File(dataDir, "editions"))) {
      for (File file : sorted(new File(dir, "posts"))) {
        newest = Math.max(newest, read(file, Post.newBuilder()).getSummary().getCreated());
      }
    }
    shift = System.currentTimeMillis() - newest;
    for (File dir : sorted(new File(dataDir, "editions"))) {
      if (dir.isDirectory()) {
        loadEdition(dir);
      }
    }
    for (File file : sorted(new File(dataDir, "live"))) {
      String name = file.getName();
      Category category = Category.valueOf(name.substring(0, name.indexOf('.')));
      live.put(category, loadLive(file));
    }
  }

  static String encode(ObjectIdProto id) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(id.toByteArray());
  }

  private static ObjectIdProto familyProto(String edition) {
    return ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APP_FAMILY).setId(edition).build();
  }

  private static ObjectIdProto appProto(String edition) {
    return ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APPLICATION)
        .setParentId(familyProto(edition)).setId(edition).build();
  }

  private static ObjectIdProto sectionProto(String edition, String section) {
    return ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.SECTION)
        .setParentId(appProto(edition)).setId(section).build();
  }

  private static String postId(String edition, String section, String post) {
    return encode(ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.POST)
        .setParentId(sectionProto(edition, section)).setId(post).build());
  }

  private void loadEdition(File dir) throws IOException {
    Edition ed = new Edition();
    ed.key = dir.getName();
    ed.familyId = encode(familyProto(ed.key));
    ed.appId = encode(appProto(ed.key));
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(new File(dir, "edition.properties"))) {
      props.load(in);
    }
    ed.approval = EditionApproval.valueOf(props.getProperty("approval", "APPROVED_CURRENTS"));
    ed.defaultSubscription = Boolean.parseBoolean(props.getProperty("default", "false"));

    // Post short names map to their sections first, since ids of other posts may be named.
    Map<String, String> postSections = new LinkedHashMap<String, String>();
    Map<String, Post.Builder> rawPosts = new LinkedHashMap<String, Post.Builder>();
    for (File file : sorted(new File(dir, "posts"))) {
      String key = file.getName().substring(0, file.getName().indexOf('.'));
      Post.Builder post = read(file, Post.newBuilder());
      rawPosts.put(key, post);
      postSections.put(key, post.getSectionId());
    }
    IdMapper ids = new IdMapper(ed, postSections);

    AppFamilySummary.Builder family = read(new File(dir, "family.txtpb"),
        AppFamilySummary.newBuilder());
    ids.rewrite(family, ed.appId);
    ed.family = family.setAppFamilyId(ed.familyId).build();

    ApplicationDesign.Builder design = read(new File(dir, "design.txtpb"),
        ApplicationDesign.newBuilder());
    ids.rewrite(design, ed.appId);
    design.getApplicationBuilder().setAppId(ed.appId).setAppFamilyId(ed.familyId);
    for (Section.Builder section : design.getSectionBuilderList()) {
      section.setAppId(ed.appId);
    }
    ed.design = design.build();
    for (String attachmentId : Arrays.asList(ed.family.getIconAttachmentId(),
        ed.design.getApplication().getIconAttachmentId(),
        ed.design.getApplication().getSplashAttachmentId())) {
      if (!attachmentId.isEmpty() && !ed.attachmentIds.contains(attachmentId)) {
        ed.attachmentIds.add(attachmentId);
      }
    }

    for (Map.Entry<String, Post.Builder> entry : rawPosts.entrySet()) {
      String sectionKey = entry.getValue().getSectionId();
      String postId = postId(ed.key, sectionKey, entry.getKey());
      Post.Builder post = entry.getValue();
      ids.rewrite(post, postId);
      post.setPostId(postId).setAppId(ed.appId);
      Section section = section(ed.design, post.getSectionId());
      if (section == null) {
        throw new IOException("Post " + entry.getKey() + " names an unknown section " + sectionKey);
      }
      PostSummary.Builder summary = post.getSummaryBuilder()
          .setPostId(postId).setAppId(ed.appId).setSectionId(post.getSectionId())
          .setSectionType(section.getType());
      long created = summary.getCreated() + shift;
      summary.setCreated(created)
          .setSortKey(summary.hasSortKey() ? summary.getSortKey() + shift : created)
          .setUpdated(summary.hasUpdated() ? summary.getUpdated() + shift : created)
          // The app shows this as the post's date.
          .setExternalCreated(
              summary.hasExternalCreated() ? summary.getExternalCreated() + shift : created);
      post.setUpdated(Timestamp.newBuilder().setWhen(summary.getUpdated()));
      Post built = post.build();
      ed.posts.add(built);
      postsByName.put(ed.key + "/" + entry.getKey(), built);
    }
    ed.posts.sort(Comparator.comparingLong((Post p) -> p.getSummary().getSortKey()).reversed());

    long updated = ed.design.getApplication().getUpdated().getWhen();
    CRC32 crc = new CRC32();
    crc.update(ed.design.toByteArray());
    for (Post post : ed.posts) {
      updated = Math.max(updated, post.getSummary().getUpdated());
      crc.update(post.toByteArray());
      posts.put(post.getPostId(), post);
      postEditions.put(post.getPostId(), ed);
    }
    ed.snapshotState = Long.toHexString(crc.getValue());
    ed.summary = ApplicationSummary.newBuilder()
        .setAppId(ed.appId)
        .setAppFamilyId(ed.familyId)
        .setTitle(ed.design.getApplication().getName())
        .setDescription(ed.design.getApplication().getDescription())
        .setIconAttachmentId(ed.design.getApplication().getIconAttachmentId())
        .setType(ApplicationSummary.Type.SUBSCRIPTION)
        .setPublicationDate(updated)
        .build();
    editionsByFamily.put(ed.familyId, ed);
    editionsByApp.put(ed.appId, ed);
  }

  private LiveContent loadLive(File file) throws IOException {
    LiveContent.Builder content = read(file, LiveContent.newBuilder());
    for (LiveContent.Article.Builder article : content.getArticlesBuilderList()) {
      if (article.getType() == LiveContent.Article.Type.POST) {
        // "<edition>/<post>" names a post of the data folder.
        String name = article.getPost().getPost().getPostId();
        Post post = postsByName.get(name);
        if (post == null) {
          throw new IOException(file + " names an unknown post " + name);
        }
        article.setPost(postResult(post, true));
      } else if (article.hasLink()) {
        article.getLinkBuilder()
            .setExternalCreated(article.getLink().getExternalCreated() + shift);
      }
    }
    return content.build();
  }

  static Section section(ApplicationDesign design, String sectionId) {
    for (Section section : design.getSectionList()) {
      if (section.getSectionId().equals(sectionId)) {
        return section;
      }
    }
    return null;
  }

  /**
   * The post with the context needed to show it outside its edition (saved posts, previews,
   * search, breaking stories).
   */
  PostResult postResult(Post post, boolean withPreviewContext) {
    PostResult.Builder result = PostResult.newBuilder().setPost(post);
    if (withPreviewContext) {
      Edition ed = postEditions.get(post.getPostId());
      Section section = section(ed.design, post.getSectionId());
      PostPreviewContext.Builder context = PostPreviewContext.newBuilder()
          .setApplication(ed.design.getApplication())
          .setSection(section)
          .setAppName(ed.design.getApplication().getName())
          .setSectionName(section.getName())
          .setAppFamilyId(ed.familyId);
      for (Form form : ed.design.getFormList()) {
        if (form.getFormId().equals(section.getFormId())) {
          context.setSectionForm(form);
        }
      }
      result.setPreviewContext(context);
    }
    return result.build();
  }

  /**
   * The stored file of an attachment, resized as the transform asks ("original", "webp" or "" for
   * the file as stored; otherwise comma-separated "WxH", "nocrop", "noupscale", "scale=F"). Files
   * that are not images are always sent as stored. Null for an unknown attachment.
   */
  byte[] attachment(String attachmentId, String transform) throws IOException {
    File file = attachments.get(attachmentId);
    if (file == null || !file.isFile()) {
      return null;
    }
    byte[] stored = Files.readAllBytes(file.toPath());
    int width = -1;
    int height = -1;
    float scale = -1;
    boolean noCrop = false;
    boolean noUpscale = false;
    for (String part : transform.split(",")) {
      part = part.trim();
      if (part.equalsIgnoreCase("nocrop")) {
        noCrop = true;
      } else if (part.equalsIgnoreCase("noupscale")) {
        noUpscale = true;
      } else if (part.startsWith("scale=")) {
        scale = Float.parseFloat(part.substring("scale=".length()));
      } else if (part.matches("\\d+x\\d+")) {
        width = Integer.parseInt(part.substring(0, part.indexOf('x')));
        height = Integer.parseInt(part.substring(part.indexOf('x') + 1));
      }
    }
    String format = formatOf(file);
    BufferedImage image = format == null ? null : ImageIO.read(file);
    if (image == null || (width < 0 && scale < 0)) {
      return stored;
    }
    boolean crop = width >= 0 && !noCrop;
    double factor = 1;
    if (width >= 0) {
      double fx = (double) width / image.getWidth();
      double fy = (double) height / image.getHeight();
      // Cropping fills the box and cuts off the overflow; otherwise the image fits inside it.
      factor = crop ? Math.max(fx, fy) : Math.min(fx, fy);
    }
    if (scale >= 0) {
      factor *= scale;
    }
    if (noUpscale) {
      factor = Math.min(factor, 1);
    }
    int scaledWidth = Math.max(1, (int) Math.round(image.getWidth() * factor));
    int scaledHeight = Math.max(1, (int) Math.round(image.getHeight() * factor));
    int outWidth = crop ? Math.min(width, scaledWidth) : scaledWidth;
    int outHeight = crop ? Math.min(height, scaledHeight) : scaledHeight;
    BufferedImage out = new BufferedImage(outWidth, outHeight,
        format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, (outWidth - scaledWidth) / 2, (outHeight - scaledHeight) / 2,
        scaledWidth, scaledHeight, null);
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(out, format, bytes);
    return bytes.toByteArray();
  }

  static String formatOf(File file) {
    String name = file.getName().toLowerCase();
    if (name.endsWith(".png")) {
      return "png";
    }
    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
      return "jpg";
    }
    return null;
  }

  private static <B extends Message.Builder> B read(File file, B builder) throws IOException {
    try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      TextFormat.merge(in, builder);
    }
    return builder;
  }

  private static List<File> sorted(File dir) {
    File[] files = dir.listFiles();
    List<File> list = new ArrayList<File>();
    if (files != null) {
      list.addAll(Arrays.asList(files));
    }
    list.sort(Comparator.comparing(File::getName));
    return list;
  }

  /** Turns the short names of one edition's text files into ids, by field name. */
  private class IdMapper {
    private final Edition ed;
    private final Map<String, String> postSections;

    IdMapper(Edition ed, Map<String, String> postSections) {
      this.ed = ed;
      this.postSections = postSections;
    }

    /** owner: the id attachments named in this message belong to. */
    void rewrite(Message.Builder builder, String owner) throws IOException {
      for (FieldDescriptor field : builder.getDescriptorForType().getFields()) {
        if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
          if (field.isRepeated()) {
            for (int i = 0; i < builder.getRepeatedFieldCount(field); i++) {
              Message.Builder child = ((Message) builder.getRepeatedField(field, i)).toBuilder();
              rewrite(child, owner);
              builder.setRepeatedField(field, i, child.buildPartial());
            }
          } else if (builder.hasField(field)) {
            Message.Builder child = ((Message) builder.getField(field)).toBuilder();
            rewrite(child, owner);
            builder.setField(field, child.buildPartial());
          }
        } else if (field.getJavaType() == FieldDescriptor.JavaType.STRING) {
          if (field.isRepeated()) {
            for (int i = 0; i < builder.getRepeatedFieldCount(field); i++) {
              builder.setRepeatedField(field, i,
                  map(field.getName(), (String) builder.getRepeatedField(field, i), owner));
            }
          } else if (builder.hasField(field)) {
            builder.setField(field, map(field.getName(), (String) builder.getField(field), owner));
          }
        }
      }
      // Image sizes come from the files themselves.
      if (builder instanceof Item.Value.Image.Builder) {
        Item.Value.Image.Builder image = (Item.Value.Image.Builder) builder;
        File file = attachments.get(image.getAttachmentId());
        if (image.getWidth() == 0 && file != null && formatOf(file) != null) {
          BufferedImage read = ImageIO.read(file);
          image.setWidth(read.getWidth()).setHeight(read.getHeight());
        }
      }
    }

    private String map(String field, String name, String owner) throws IOException {
      if (name.isEmpty()) {
        return name;
      }
      if (field.equals("attachment_id") || field.endsWith("_attachment_id")) {
        File file = new File(filesDir, name);
        if (!file.isFile()) {
          throw new IOException("Edition " + ed.key + " names a missing file " + name);
        }
        String id = owner + ":" + name;
        attachments.put(id, file);
        return id;
      }
      switch (field) {
        case "app_id":
          return ed.appId;
        case "app_family_id":
          return ed.familyId;
        case "section_id":
        case "ordered_section_id":
        case "corresponding_image_section_id":
        case "corresponding_text_section_id":
          return encode(sectionProto(ed.key, name));
        case "post_id":
          String section = postSections.get(name);
          return section == null ? name : postId(ed.key, section, name);
        default:
          return name;
      }
    }
  }
}
