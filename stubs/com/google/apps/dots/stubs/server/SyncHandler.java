// Stands in for the app's content server: its sync protocol (POST <api>/api/v2/sync). It has no
// translation service: an edition asked for in another language is served in its own text under
// that language's code.
package com.google.apps.dots.stubs.server;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.ClientTime;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Library;
import com.google.protos.dots.DotsShared.LiveContent;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostReadState;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.ReadingPosition;
import com.google.protos.dots.DotsShared.SavedPost;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.SectionBlacklist;
import com.google.protos.dots.DotsShared.SyncHandshake;
import com.google.protos.dots.DotsShared.Timestamp;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncRequestHeader.ApiRequest;
import com.google.protos.dots.DotsSync.SyncResponseHeader;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResult;
import com.google.protos.dots.DotsSync.SyncResponseHeader.Item;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ItemGroup;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ResponseType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Answers a SyncRequestHeader (the whole request body) with one response per api request, in the
 * request's order, then a DONE response. Each response is a varint length, that many bytes of a
 * gzip'd SyncResponseHeader, then the bytes of its insert items, group after group. Every response
 * echoes its request's context, which the app matches against.
 */
class SyncHandler {
  /** Sent in the handshake; the app syncs in the background at this interval. */
  private static final int SYNC_INTERVAL_MINUTES = 60;
  /** How many posts an edition snapshot marks popular or recommended. */
  private static final int MARKED_POSTS = 3;
  /** The data of items where only the id counts. */
  private static final byte[] NO_DATA = new byte[0];

  private final Content content;
  private final Collection<Account> accounts;

  /** accounts: every account, for what is counted across users (subscribers, popular posts). */
  SyncHandler(Content content, Collection<Account> accounts) {
    this.content = content;
    this.accounts = accounts;
  }

  /** One response: its header, its item groups and the bytes of their inserts. */
  private static class Response {
    final SyncResponseHeader.Builder header = SyncResponseHeader.newBuilder();
    final List<ItemGroup.Builder> groups = new ArrayList<ItemGroup.Builder>();
    final ByteArrayOutputStream items = new ByteArrayOutputStream();

    Response(SyncRequestHeader request, String context, long now) {
      header.setVersion(request.getVersion()).setServerTime(now)
          .setResult(SyncResponseHeader.Result.OK);
      if (context != null) {
        header.setRequestContext(context);
      }
    }

    /** Inserts must go into the groups in order: all of one group before the next is made. */
    ItemGroup.Builder group(ItemGroup.Type type) {
      ItemGroup.Builder group = ItemGroup.newBuilder().setType(type);
      groups.add(group);
      return group;
    }

    void insert(ItemGroup.Builder group, String id, MessageLite message) {
      insert(group, id, message.toByteArray());
    }

    void insert(ItemGroup.Builder group, String id, byte[] bytes) {
      group.addInsert(Item.newBuilder().setId(id).setLength(bytes.length));
      items.write(bytes, 0, bytes.length);
    }

    void writeTo(OutputStream out) throws IOException {
      List<ItemGroup> built = new ArrayList<ItemGroup>();
      for (ItemGroup.Builder group : groups) {
        built.add(group.build());
      }
      if (!built.isEmpty()) {
        // The app reads the groups from the sub-response that matches the response type.
        switch (header.getResponseType()) {
          case HANDSHAKE:
            header.getHandshakeResponseBuilder().addAllItemGroup(built);
            break;
          case LIBRARY:
            header.getLibraryResponseBuilder().addAllItemGroup(built);
            break;
          case EDITION_SNAPSHOT:
            header.getEditionSnapshotResponseBuilder().addAllItemGroup(built);
            break;
          case ATTACHMENT:
            header.getAttachmentResponseBuilder().addAllItemGroup(built);
            break;
          case READING_POSITION:
            header.getReadingPositionResponseBuilder().addAllItemGroup(built);
            break;
          case ANALYTICS:
            header.getAnalyticsResponseBuilder().addAllItemGroup(built);
            break;
          case SAVED_POSTS:
            header.getSavedPostsResponseBuilder().addAllItemGroup(built);
            break;
          case LIVE_CONTENT:
            header.getLiveContentResponseBuilder().addAllItemGroup(built);
            break;
          default:
            throw new IllegalStateException("No item groups in " + header.getResponseType());
        }
      }
      ByteArrayOutputStream zipped = new ByteArrayOutputStream();
      try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
        header.build().writeTo(zip);
      }
      CodedOutputStream length = CodedOutputStream.newInstance(out);
      length.writeUInt32NoTag(zipped.size());
      length.flush();
      zipped.writeTo(out);
      items.writeTo(out);
    }
  }

  void handle(SyncRequestHeader request, Account account, OutputStream out) throws IOException {
    long now = System.currentTimeMillis();
    for (ApiRequest api : request.getApiRequestList()) {
      Response response;
      if (api.hasHandshakeRequest()) {
        response = new Response(request, api.getHandshakeRequest().getContext(), now);
        handshake(response);
      } else if (api.hasLibraryRequest()) {
        response = new Response(request, api.getLibraryRequest().getContext(), now);
        library(response, api.getLibraryRequest(), account, now);
      } else if (api.hasEditionSnapshotRequest()) {
        response = new Response(request, api.getEditionSnapshotRequest().getContext(), now);
        editionSnapshot(response, api.getEditionSnapshotRequest(), account);
      } else if (api.hasAttachmentRequest()) {
        response = new Response(request, api.getAttachmentRequest().getContext(), now);
        attachment(response, api.getAttachmentRequest());
      } else if (api.hasReadingPositionRequest()) {
        response = new Response(request, api.getReadingPositionRequest().getContext(), now);
        readingPosition(response, api.getReadingPositionRequest(), account, now);
      } else if (api.hasAnalyticsRequest()) {
        response = new Response(request, api.getAnalyticsRequest().getContext(), now);
        analytics(response, api.getAnalyticsRequest(), account);
      } else if (api.hasSavedPostsRequest()) {
        response = new Response(request, api.getSavedPostsRequest().getContext(), now);
        savedPosts(response, api.getSavedPostsRequest(), account, now);
      } else if (api.hasPreferredSectionRequest()) {
        response = new Response(request, api.getPreferredSectionRequest().getContext(), now);
        preferredSections(response, api.getPreferredSectionRequest(), account, now);
      } else if (api.hasEditionSearchRequest()) {
        response = new Response(request, null, now);
        editionSearch(response, api.getEditionSearchRequest(), account);
      } else if (api.hasLiveContentRequest()) {
        response = new Response(request, null, now);
        liveContent(response, api.getLiveContentRequest(), account);
      } else if (api.hasBlacklistRequest()) {
        response = new Response(request, api.getBlacklistRequest().getContext(), now);
        response.header.setResponseType(ResponseType.BLACKLIST);
        account.blacklist.addAll(api.getBlacklistRequest().getAppFamilyIdList());
      } else if (api.hasPostReadStateRequest()) {
        response = new Response(request, api.getPostReadStateRequest().getContext(), now);
        postReadStates(response, api.getPostReadStateRequest(), account, now);
      } else {
        // A kind this server does not know still gets its response, so the rest stay in step.
        response = new Response(request, null, now);
      }
      response.writeTo(out);
    }
    Response done = new Response(request, null, now);
    done.header.setResponseType(ResponseType.DONE);
    done.writeTo(out);
  }

  private void handshake(Response response) {
    response.header.setResponseType(ResponseType.HANDSHAKE);
    // The breaking story categories are those with live content.
    SyncHandshake handshake = SyncHandshake.newBuilder()
        .setDefaultSyncIntervalMinutes(SYNC_INTERVAL_MINUTES)
        .addAllCategory(content.live.keySet())
        .build();
    response.insert(response.group(ItemGroup.Type.HANDSHAKE), "handshake", handshake);
  }

  /**
   * Subscription data sent by the app replaces the account's (it is the app's whole ordered list
   * after adds, removals and moves). The answer is the account's library, the families of its
   * editions and of the pick of the week and, when asked, their application summaries.
   */
  private void library(Response response, SyncRequestHeader.LibraryRequest request,
      Account account, long now) {
    response.header.setResponseType(ResponseType.LIBRARY);
    Library.SubscriptionData sent = request.getLibrary().getSubscriptionData();
    if (request.getLibrary().hasSubscriptionData()) {
      account.editionSubscriptions.clear();
      Set<String> seen = new LinkedHashSet<String>();
      for (Library.Subscription subscription : sent.getOrderedEditionSubscriptionsList()) {
        if (content.editionsByFamily.containsKey(subscription.getSubscriptionId())
            && seen.add(subscription.getSubscriptionId())) {
          account.editionSubscriptions.add(subscription);
        }
      }
      account.breakingStorySubscriptions.clear();
      account.breakingStorySubscriptions.addAll(sent.getBreakingStorySubscriptionsList());
      account.libraryUpdateTime = now;
    }
    Library library = Library.newBuilder()
        .setSubscriptionData(Library.SubscriptionData.newBuilder()
            .addAllOrderedEditionSubscriptions(account.editionSubscriptions)
            .addAllBreakingStorySubscriptions(account.breakingStorySubscriptions))
        .setUpdateTime(account.libraryUpdateTime)
        .build();
    response.insert(response.group(ItemGroup.Type.LIBRARY), "library", library);
    // The pick of the week comes along, unless followed or blacklisted, for the app to suggest.
    List<Content.Edition> editions = new ArrayList<Content.Edition>();
    for (Library.Subscription subscription : account.editionSubscriptions) {
      editions.add(content.editionsByFamily.get(subscription.getSubscriptionId()));
    }
    for (Content.Edition ed : content.editionsByFamily.values()) {
      if (ed.family.getIsPickOfWeek() && !editions.contains(ed) && !blacklisted(account, ed)) {
        editions.add(ed);
      }
    }
    ItemGroup.Builder families = response.group(ItemGroup.Type.APP_FAMILY_SUMMARY);
    for (Content.Edition ed : editions) {
      response.insert(families, ed.familyId, ed.family);
    }
    if (request.getIncludeAppSummaries()) {
      ItemGroup.Builder apps = response.group(ItemGroup.Type.APPLICATION_SUMMARY);
      for (Content.Edition ed : editions) {
        if (!account.hiddenApps.contains(ed.appId)) {
          response.insert(apps, ed.appId, ed.summary);
        }
      }
    }
  }

  /**
   * When the app's snapshot state is not the edition's current one, the edition is sent whole and
   * the app told to reset it (which drops the posts it had). Popular and recommended posts are
   * always sent when asked: they change with what users read. An edition open to translation is
   * sent translated into the language the app asks for (its own text under that code, at once, so
   * never pending); the language is part of the snapshot state, so a new one, or none to go back
   * to the source language, sends the edition again.
   */
  private void editionSnapshot(Response response,
      SyncRequestHeader.EditionSnapshotRequest request, Account account) {
    response.header.setResponseType(ResponseType.EDITION_SNAPSHOT);
    Content.Edition ed = content.editionsByApp.get(request.getAppId());
    if (ed == null) {
      return;
    }
    String translation = ed.design.getApplication().getTranslationEnabled()
        ? request.getRequestedTranslationLanguage() : "";
    String snapshotState =
        translation.isEmpty() ? ed.snapshotState : ed.snapshotState + "/" + translation;
    SyncResponseHeader.EditionSnapshotResponse.Builder snapshot =
        response.header.getEditionSnapshotResponseBuilder().setSnapshotState(snapshotState);
    if (!snapshotState.equals(request.getSnapshotState())) {
      snapshot.setResetEdition(true);
      response.insert(response.group(ItemGroup.Type.APPLICATION), ed.appId, translation.isEmpty()
          ? ed.design.getApplication()
          : ed.design.getApplication().toBuilder().setTranslationCode(translation).build());
      ItemGroup.Builder forms = response.group(ItemGroup.Type.FORM);
      for (Form form : ed.design.getFormList()) {
        response.insert(forms, form.getFormId(), form);
      }
      ItemGroup.Builder sections = response.group(ItemGroup.Type.SECTION);
      for (Section section : ed.design.getSectionList()) {
        response.insert(sections, section.getSectionId(), section);
      }
      ItemGroup.Builder attachments = response.group(ItemGroup.Type.MEDIA_LIBRARY_ATTACHMENT);
      for (String attachmentId : ed.attachmentIds) {
        response.insert(attachments, attachmentId, NO_DATA);
      }
      ItemGroup.Builder posts = response.group(ItemGroup.Type.POST);
      for (Post post : ed.posts) {
        response.insert(posts, post.getPostId(), content.postResult(translation.isEmpty() ? post
            : post.toBuilder().setTranslationCode(translation).build(), false));
      }
    }
    if (request.getIncludePopularPosts()) {
      // The posts most users have read.
      List<Post> popular = new ArrayList<Post>();
      for (Post post : ed.posts) {
        if (readers(post.getPostId()) > 0) {
          popular.add(post);
        }
      }
      popular.sort(Comparator.comparingInt((Post p) -> -readers(p.getPostId())));
      ItemGroup.Builder group = response.group(ItemGroup.Type.POPULAR_POST);
      for (Post post : popular.subList(0, Math.min(MARKED_POSTS, popular.size()))) {
        response.insert(group, post.getPostId(), NO_DATA);
      }
    }
    if (request.getIncludeRecommendedPosts()) {
      // The newest posts this user has not read.
      ItemGroup.Builder group = response.group(ItemGroup.Type.RECOMMENDED_POST);
      int count = 0;
      for (Post post : ed.posts) {
        Account.Stamped<PostReadState.State> state = account.readStates.get(post.getPostId());
        if (count < MARKED_POSTS && (state == null || state.value != PostReadState.State.READ)) {
          response.insert(group, post.getPostId(), NO_DATA);
          count++;
        }
      }
    }
  }

  private int readers(String postId) {
    int readers = 0;
    for (Account account : accounts) {
      Account.Stamped<PostReadState.State> state = account.readStates.get(postId);
      if (state != null && state.value == PostReadState.State.READ) {
        readers++;
      }
    }
    return readers;
  }

  /** The context is "appId/attachmentId/transform", which the app splits again. */
  private void attachment(Response response, SyncRequestHeader.AttachmentRequest request)
      throws IOException {
    response.header.setResponseType(ResponseType.ATTACHMENT);
    String transform = request.hasTransform() ? request.getTransform()
        : request.getContext().substring(request.getContext().lastIndexOf('/') + 1);
    byte[] bytes = content.attachment(request.getAttachmentId(), transform);
    if (bytes != null) {
      // The app reads any group here; no group type is meant for attachments.
      response.insert(response.group(ItemGroup.Type.MEDIA_LIBRARY_ATTACHMENT),
          request.getAttachmentId(), bytes);
    }
  }

  /**
   * Stores the positions sent and answers with the account's other positions changed since the
   * app's last sync, each with how long ago it was stored.
   */
  private void readingPosition(Response response,
      SyncRequestHeader.ReadingPositionRequest request, Account account, long now) {
    response.header.setResponseType(ResponseType.READING_POSITION);
    Set<String> sent = new LinkedHashSet<String>();
    for (ReadingPosition position : request.getUpdatedReadingPositionList()) {
      account.readingPositions.put(position.getAppId(), new Account.Stamped<ReadingPosition>(
          position.toBuilder().clearTimeElapsedMillis().build(), now));
      sent.add(position.getAppId());
    }
    long since = now - request.getTimeSinceLastSyncMillis();
    ItemGroup.Builder group = response.group(ItemGroup.Type.READING_POSITION);
    for (Map.Entry<String, Account.Stamped<ReadingPosition>> entry
        : account.readingPositions.entrySet()) {
      Account.Stamped<ReadingPosition> position = entry.getValue();
      if (!sent.contains(entry.getKey()) && position.time >= since) {
        response.insert(group, entry.getKey(), position.value.toBuilder()
            .setTimeElapsedMillis(now - position.time).build());
      }
    }
  }

  /** Keeps the events and tells the app which ones it may delete. */
  private void analytics(Response response, SyncRequestHeader.AnalyticsRequest request,
      Account account) {
    response.header.setResponseType(ResponseType.ANALYTICS);
    ItemGroup.Builder group = response.group(ItemGroup.Type.ANALYTICS_EVENT);
    for (AnalyticsEvent event : request.getEventList()) {
      account.analyticsEvents.add(event);
      group.addDelete(event.getAnalyticsEventId());
    }
  }

  /**
   * Applies the saves and unsaves sent (the later change of a post wins) and answers with every
   * saved post changed since the app's last sync (time in the previous answer's server time), plus
   * the ones it just sent, as inserts and deletes.
   */
  private void savedPosts(Response response, SyncRequestHeader.SavedPostsRequest request,
      Account account, long now) {
    response.header.setResponseType(ResponseType.SAVED_POSTS);
    Set<String> sent = new LinkedHashSet<String>();
    for (SavedPost saved : request.getClientSavedPostsState().getSavedPostsList()) {
      long time = serverTime(saved.getSavedTime(), now);
      Account.Stamped<Boolean> old = account.savedPosts.get(saved.getPostId());
      if (old == null || old.time <= time) {
        account.savedPosts.put(saved.getPostId(), new Account.Stamped<Boolean>(saved.getSaved(),
            time));
      }
      sent.add(saved.getPostId());
    }
    long since = request.getClientSavedPostsState().getLastSyncTime();
    ItemGroup.Builder group = response.group(ItemGroup.Type.POST);
    for (Map.Entry<String, Account.Stamped<Boolean>> entry : account.savedPosts.entrySet()) {
      Account.Stamped<Boolean> saved = entry.getValue();
      if (!sent.contains(entry.getKey()) && saved.time < since) {
        continue;
      }
      Post post = content.posts.get(entry.getKey());
      if (!saved.value) {
        group.addDelete(entry.getKey());
      } else if (post != null) {
        // The app takes the post's update time as how long ago it was saved.
        PostResult result = content.postResult(post.toBuilder()
            .setUpdated(Timestamp.newBuilder().setWhen(now - saved.time)).build(), true);
        response.insert(group, entry.getKey(), result);
      }
    }
  }

  /**
   * Stores the blacklists sent (the later change of an edition wins) and answers with every
   * blacklist changed since the app's last sync, plus the ones it just sent.
   */
  private void preferredSections(Response response,
      SyncRequestHeader.PreferredSectionRequest request, Account account, long now) {
    // The response types have no value of their own for this answer; the app reads the header.
    Set<String> sent = new LinkedHashSet<String>();
    for (SectionBlacklist blacklist : request.getDirtySectionBlacklistList()) {
      long time = serverTime(blacklist.getUpdateTime(), now);
      Account.Stamped<SectionBlacklist> old = account.preferredSections.get(blacklist.getAppId());
      if (old == null || old.time <= time) {
        account.preferredSections.put(blacklist.getAppId(),
            new Account.Stamped<SectionBlacklist>(blacklist.toBuilder().clearUpdateTime().build(),
                time));
      }
      sent.add(blacklist.getAppId());
    }
    SyncResponseHeader.PreferredSectionResponse.Builder answer =
        response.header.getPreferredSectionResponseBuilder();
    for (Map.Entry<String, Account.Stamped<SectionBlacklist>> entry
        : account.preferredSections.entrySet()) {
      if (sent.contains(entry.getKey()) || entry.getValue().time >= request.getLastSyncTime()) {
        answer.addSectionBlacklists(entry.getValue().value);
      }
    }
  }

  /**
   * Stores the read states sent (the later change of a post wins) and answers with the stored
   * state of each; asked for an app's read posts, answers with all of them instead.
   */
  private void postReadStates(Response response, SyncRequestHeader.PostReadStateRequest request,
      Account account, long now) {
    SyncResponseHeader.PostReadStateResponse.Builder answer =
        response.header.getPostReadStateResponseBuilder()
            .setClientTimeOfSync(request.getClientTimeOfSync());
    Set<String> sent = new LinkedHashSet<String>();
    for (PostReadState state : request.getPostReadStateList()) {
      long time = state.hasUpdateTime() ? serverTime(state.getUpdateTime(), now) : now;
      Account.Stamped<PostReadState.State> old = account.readStates.get(state.getPostId());
      if (old == null || old.time <= time) {
        account.readStates.put(state.getPostId(),
            new Account.Stamped<PostReadState.State>(state.getState(), time));
      }
      sent.add(state.getPostId());
    }
    if (request.getReturnReadPosts() && request.hasAppId()) {
      answer.setAppId(request.getAppId());
      for (Map.Entry<String, Account.Stamped<PostReadState.State>> entry
          : account.readStates.entrySet()) {
        Content.Edition ed = content.postEditions.get(entry.getKey());
        if (ed != null && ed.appId.equals(request.getAppId())
            && entry.getValue().value == PostReadState.State.READ) {
          answer.addPostReadState(PostReadState.newBuilder().setPostId(entry.getKey())
              .setState(PostReadState.State.READ));
        }
      }
    } else {
      for (String postId : sent) {
        answer.addPostReadState(PostReadState.newBuilder().setPostId(postId)
            .setState(account.readStates.get(postId).value));
      }
    }
  }

  /**
   * Editions whose name or description holds every word of the query, filtered by the request's
   * category, approval, recommended (not subscribed, not blacklisted) and featured (pick of the
   * week) flags; most subscribed first.
   */
  private void editionSearch(Response response, SyncRequestHeader.EditionSearchRequest request,
      Account account) {
    response.header.setResponseType(ResponseType.EDITION_SEARCH);
    Set<String> subscribed = new LinkedHashSet<String>(account.subscriptions());
    List<Content.Edition> found = new ArrayList<Content.Edition>();
    for (Content.Edition ed : content.editionsByFamily.values()) {
      String text = (ed.family.getName() + " " + ed.family.getDescription())
          .toLowerCase(Locale.US);
      boolean matches = true;
      for (String word : request.getQuery().toLowerCase(Locale.US).split("\\s+")) {
        matches &= text.contains(word);
      }
      boolean isSubscribed = subscribed.contains(ed.familyId);
      if (matches
          && (!request.hasCategory() || ed.family.getCategory() == request.getCategory())
          && (!request.hasApproval() || ed.approval == request.getApproval())
          && (!request.getFilterOutSubscriptions() || !isSubscribed)
          && (!request.getSearchRecommended() || (!isSubscribed && !blacklisted(account, ed)))
          && (!request.getSearchFeatured() || ed.family.getIsPickOfWeek())) {
        found.add(ed);
      }
    }
    found.sort(Comparator.comparingInt((Content.Edition ed) -> -subscribers(ed))
        .thenComparing(ed -> ed.family.getName()));
    SyncResponseHeader.EditionSearchResponse.Builder answer =
        response.header.getEditionSearchResponseBuilder();
    for (Content.Edition ed : found) {
      if (request.getCount() > 0 && answer.getResultCount() == request.getCount()) {
        break;
      }
      answer.addResult(EditionSearchResult.newBuilder()
          .setAppFamilyId(ed.familyId)
          .setAppId(ed.appId)
          .setCategory(ed.family.getCategory())
          .setName(ed.family.getName())
          .setDescription(ed.family.getDescription())
          .setIconAttachmentId(ed.family.getIconAttachmentId())
          .setSubscribers(subscribers(ed)));
    }
  }

  private static boolean blacklisted(Account account, Content.Edition ed) {
    return account.blacklist.contains(ed.familyId)
        || account.blacklist.contains(ed.family.getCategory().name());
  }

  private int subscribers(Content.Edition ed) {
    int subscribers = 0;
    for (Account account : accounts) {
      if (account.subscriptions().contains(ed.familyId)) {
        subscribers++;
      }
    }
    return subscribers;
  }

  /**
   * The breaking stories of a category as one LiveContent; for recommendations (category 0), the
   * newest posts of editions the user neither follows nor blacklisted.
   */
  private void liveContent(Response response, SyncRequestHeader.LiveContentRequest request,
      Account account) {
    response.header.setResponseType(ResponseType.LIVE_CONTENT);
    LiveContent live;
    if (request.getType() == SyncRequestHeader.LiveContentRequest.Type.RECOMMENDATION) {
      List<Post> posts = new ArrayList<Post>();
      for (Content.Edition ed : content.editionsByFamily.values()) {
        if (!account.subscriptions().contains(ed.familyId) && !blacklisted(account, ed)) {
          posts.addAll(ed.posts);
        }
      }
      posts.sort(Comparator.comparingLong((Post p) -> -p.getSummary().getCreated()));
      LiveContent.Builder builder = LiveContent.newBuilder();
      for (Post post : posts) {
        builder.addArticles(LiveContent.Article.newBuilder()
            .setType(LiveContent.Article.Type.POST)
            .setPost(content.postResult(post, true)));
      }
      live = builder.build();
    } else {
      Category category = Category.forNumber(request.getCategory());
      live = category == null ? null : content.live.get(category);
      if (live == null) {
        live = LiveContent.getDefaultInstance();
      }
    }
    response.insert(response.group(ItemGroup.Type.POST),
        String.valueOf(request.getCategory()), live);
  }

  /** A client time is sent as how long ago it was. */
  private static long serverTime(ClientTime time, long now) {
    return now - time.getElapsedTime();
  }
}
