package com.google.apps.dots.android.dotslib.store;

import static org.junit.Assert.assertEquals;

import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.content.IFileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Images are labelled by what their headers say.
 */
@RunWith(RobolectricTestRunner.class)
public class TransformAttachmentTest {

  @Test
  public void aLosslessWebpWithAlphaIsLabelledWithAlpha() throws Exception {
    String fsPath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images").getPath();
    // RIFF header, then a VP8L chunk for a 1x1 image whose alpha_is_used bit is set.
    byte[] webp = {'R', 'I', 'F', 'F', 26, 0, 0, 0, 'W', 'E', 'B', 'P', 'V', 'P', '8', 'L',
        13, 0, 0, 0, 0x2f, 0, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    IFileSystem.writeIsolatedFile(fsPath, "logo.webp", webp);

    String mimeType =
        TransformAttachment.getBoundsOptions(new IFile(fsPath, "logo.webp", true)).outMimeType;

    assertEquals(TransformAttachment.MIMETYPE_WEBP_ALPHA, mimeType);
  }
}
