/*
 * Returns the MediaStore content URI for the Downloads collection on the primary external volume.
 */
package media.network;

import android.net.Uri;
import android.provider.MediaStore;

public abstract class MediaStoreDownloads {

    public static Uri getDownloadsUri() {
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

}
