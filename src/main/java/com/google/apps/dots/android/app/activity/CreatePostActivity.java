/*
 * Builds a new post instead of editing an existing one. refresh seeds an empty partial post tied
 * to the section's app and section before the inherited display runs, and a successful save opens
 * the saved post.
 */
package com.google.apps.dots.android.app.activity;

import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;

public class CreatePostActivity extends EditPostActivity {
  @Override
  protected void refresh() {
    if (post == null) {
      post = Post.newBuilder()
          .setAppId(section.getAppId())
          .setSectionId(section.getSectionId())
          .setPostId("")
          .buildPartial();
    }
    super.refresh();
  }

  @Override
  protected void onSaveFinished(PostResult response) {
    navigator.showPost(this, response.getPost());
  }
}
