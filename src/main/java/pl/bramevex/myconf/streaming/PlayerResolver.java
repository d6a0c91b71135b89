/*
 * Builds an ExoPlayer for one stream: an HTTP data source factory carries a user agent made from
 * the app name, and only HLS streams get a media source built from the stream URL and prepared on
 * a new player. Any other stream type releases the player and yields null.
 */
package pl.bramevex.myconf.streaming;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.streaming.model.StreamInfo;

public class PlayerResolver {

    public static ExoPlayer get(Context context, StreamInfo streamInfo) {
        String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);

        ExoPlayer player = new ExoPlayer.Builder(context).build();

        // getStreamType() must not be null, because switching on a null enum throws
        // NullPointerException.
        switch (streamInfo.getStreamType()) {
            case HLS:
                HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(streamInfo.getStreamUrl()));
                player.prepare(mediaSource);
                break;
            default:
                // The player already exists at this point, so it is released before returning
                // null. Callers must handle null for UNKNOWN.
                player.release();
                return null;
        }

        return player;
    }
}
