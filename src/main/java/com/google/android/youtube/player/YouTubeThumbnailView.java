/*
 * An ImageView subclass whose only constructor passes a null Context to ImageView.
 */
package com.google.android.youtube.player;

import android.widget.ImageView;

public final class YouTubeThumbnailView extends ImageView
{
    protected YouTubeThumbnailView() {
        super(null);
    }
}
