/*
 * Stand-in for androidx.core.content.FileProvider (AndroidX, not served by the registries this
 * project reaches): only getUriForFile, which names a file by a content URI under the given
 * authority.
 */
package androidx.core.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .encodedPath(Uri.encode(file.getAbsolutePath(), "/"))
                .build();
    }
}
