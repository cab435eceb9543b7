/*
 * Turns Media3 player callbacks into named events and snapshot updates on a shared PlayerHolder.
 * Each callback reads and writes the holder's flags (prepared, buffering, ended, lastSubtitle) and
 * calls publishSnapshot, so the holder's published state follows the player. Events go out through
 * emit with JsonField name/value pairs. Track changes rebuild the snapshot's track list and its
 * JSON form, and cues are joined into one subtitle string. Playback-state changes drive the
 * buffering, prepared and ended lifecycle, and errors are mapped to a reason string before the
 * engine is released.
 */
package unnamed;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.UnmodifiableListIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class PlayerEventListener implements Player.Listener {
    /**
     * Shared holder that the callbacks read and change; the listener keeps no state of its own.
     */
    public final PlayerHolder controller;

    public PlayerEventListener(PlayerHolder holder) {
        this.controller = holder;
    }

    @Override
    public final void onCues(final CueGroup cueEvent) {
        // While silentSubtitle is set, cues are ignored entirely, and lastSubtitle keeps the last
        // text that was actually sent.
        if (controller.silentSubtitle) {
            return;
        }
        List<Cue> cues = cueEvent.cues;
        ArrayList<String> lines = new ArrayList<>();
        int size = cues.size();
        for (int i = 0; i < size; i++) {
            CharSequence text = cues.get(i).text;
            String raw = text != null ? text.toString() : null;
            String trimmed = raw != null ? StringsKt.trim(raw).toString() : null;
            // Cues whose text is null or blank after trimming are skipped, so a group made only of
            // empty cues joins to the empty string.
            String value = (trimmed == null || trimmed.length() <= 0) ? null : trimmed;
            if (value != null) {
                lines.add(value);
            }
        }
        String fullText = String.join("\n", lines);
        // Only a change from the last sent text produces an event, so identical consecutive groups
        // are suppressed. An empty string is still sent, with duration 0, after non-empty text,
        // which clears the subtitle; e.g. cues "Hi" and "  " give "Hi" with duration 10000.
        if (!fullText.equals(controller.lastSubtitle)) {
            controller.lastSubtitle = fullText;
            int duration = fullText.length() != 0 ? 10000 : 0;
            controller.emit("subtitle", new JsonField("duration", duration), new JsonField("text", fullText));
        }
    }

    @Override
    public final void onTracksChanged(final Tracks tracks) {
        try {
            // The holder's snapshot object is changed in place and published once both the list
            // and its JSON are filled in.
            TrackSnapshot snapshot = controller.snapshot;
            ArrayList<TrackInfo> trackInfos = new ArrayList<>();
            // Video first, then audio, then text
            int[] typeFilter = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
            for (int i = 0; i < typeFilter.length; i++) {
                final int type = typeFilter[i];
                // Groups are rescanned once per type, so the result lists all video tracks, then
                // audio, then text, with group and track order kept within each type.
                UnmodifiableListIterator<Tracks.Group> groupIterator = tracks.getGroups().listIterator(0);
                while (groupIterator.hasNext()) {
                    Tracks.Group group = groupIterator.next();
                    if (group.getMediaTrackGroup().type == type) {
                        int length = group.length;
                        for (int index = 0; index < length; index++) {
                            Format format = group.getTrackFormat(index);
                            String sampleMimeType;
                            // Image-based subtitle formats are left out of the text tracks
                            if (type != C.TRACK_TYPE_TEXT || (sampleMimeType = format.sampleMimeType) == null
                                    || !sampleMimeType.equals(MimeTypes.APPLICATION_PGS)
                                    && !sampleMimeType.equals(MimeTypes.APPLICATION_VOBSUB)
                                    && !sampleMimeType.equals(MimeTypes.APPLICATION_DVBSUBS)
                                    && !sampleMimeType.startsWith("image/")) {
                                // The index is the running list size, so indices are 0-based and
                                // contiguous after filtering; e.g. two video tracks and one audio
                                // track get 0, 1 and 2.
                                trackInfos.add(new TrackInfo(trackInfos.size(), type, group.getMediaTrackGroup(), index, format, group.isTrackSelected(index), group.isTrackSupported(index)));
                            }
                        }
                    }
                }
            }
            snapshot.tracks = trackInfos;
            JSONArray tracksJson = new JSONArray();
            for (TrackInfo trackInfo : trackInfos) {
                Format format = trackInfo.format;
                int trackType = trackInfo.type;
                String rawLanguage = format.language;
                int selectionFlags = format.selectionFlags;
                String mimeType = format.sampleMimeType;
                String lang = "";
                // The language is trimmed and lowercased, and null, empty, "und" and "unknown" all
                // become the empty string; e.g. " EN " becomes "en".
                if (rawLanguage != null) {
                    String normalized = StringsKt.trim(rawLanguage).toString();
                    if (normalized != null) {
                        String lower = normalized.toLowerCase(Locale.ROOT);
                        if (!(lower.length() == 0 || lower.equals("und") || lower.equals("unknown"))) {
                            lang = lower;
                        }
                    }
                }
                String label = format.label;
                JSONObject info = new JSONObject().put("track_lang", lang).put("track_name", label == null ? "" : label);
                // The codec falls back to the sample MIME type, then to the empty string, so the
                // key is always present.
                String codecs = format.codecs;
                if (codecs == null) {
                    codecs = mimeType != null ? mimeType : "";
                }
                info.put("codec", codecs);
                String mime = mimeType;
                if (mime == null) {
                    mime = "";
                }
                JSONObject extraInfo = info.put("mime", mime);
                int channelCount = format.channelCount;
                int bitrate = format.bitrate;
                // An unset (NO_VALUE) channel count or bitrate is reported as 0.
                extraInfo.put("channels", channelCount == Format.NO_VALUE ? 0 : channelCount).put("bitrate", bitrate == Format.NO_VALUE ? 0 : bitrate).put("selected", trackInfo.selected).put("supported", trackInfo.supported);
                // Width and height are only added for video tracks.
                if (trackType == C.TRACK_TYPE_VIDEO) {
                    int width = format.width;
                    extraInfo.put("width", width == Format.NO_VALUE ? 0 : width);
                    int height = format.height;
                    extraInfo.put("height", height == Format.NO_VALUE ? 0 : height);
                }
                // The default, forced and sdh keys appear only when their flag is set and are
                // never written as false.
                if ((selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) {
                    extraInfo.put("default", true);
                }
                if ((selectionFlags & C.SELECTION_FLAG_FORCED) != 0) {
                    extraInfo.put("forced", true);
                }
                if ((format.roleFlags & C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
                    extraInfo.put("sdh", true);
                }
                // extra_info is stored as a serialized JSON string inside each entry, not as a
                // nested object, and the top-level language repeats the normalized lang.
                tracksJson.put(new JSONObject().put("index", trackInfo.index).put("type", trackType == C.TRACK_TYPE_AUDIO ? "AUDIO" : trackType == C.TRACK_TYPE_VIDEO ? "VIDEO" : trackType == C.TRACK_TYPE_TEXT ? "TEXT" : "OTHER").put("language", lang).put("extra_info", extraInfo.toString()));
            }
            snapshot.json = tracksJson.toString();
            controller.publishSnapshot();
        } catch (JSONException ex) {
            // JSONException is checked and this override cannot declare it, so sneakyThrow
            // rethrows it unchanged.
            throw sneakyThrow(ex);
        }
    }

    @Override
    public final void onIsPlayingChanged(final boolean playing) {
        // Nothing is published or sent until an engine exists.
        ExoPlayer mediaEngine = controller.engine;
        if (mediaEngine != null) {
            controller.publishSnapshot();
            if (playing) {
                controller.emit("event", new JsonField("name", "STATE_CHANGED"), new JsonField("data", "PLAYING"));
            } else if (!mediaEngine.isPlaying() && controller.prepared && !controller.ended) {
                controller.emit("event", new JsonField("name", "STATE_CHANGED"), new JsonField("data", "PAUSED"));
            }
        }
    }

    @Override
    public final void onPositionDiscontinuity(final Player.PositionInfo oldPosition, final Player.PositionInfo newPosition, final int reason) {
        // Seeks and item transitions only refresh the published snapshot.
        this.controller.publishSnapshot();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        ExoPlayer mediaEngine = controller.engine;
        int errorCode = error.errorCode;
        // Behind the live window is recovered in place: the player seeks to the default position
        // of the current item and prepares again, with no reset and no error event.
        if (errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && mediaEngine != null) {
            // Behind the live window is recovered in place: the player seeks to the default
            // position of the current item and prepares again, with no reset and no error event.
            Log.w("VxPlayer", "behind live window: re-preparing");
            mediaEngine.seekToDefaultPosition();
            mediaEngine.prepare();
            return;
        }
        // Look for an HTTP status in the first few levels of the cause chain
        HttpDataSource.InvalidResponseCodeException statusException = null;
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 8; depth++) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                statusException = (HttpDataSource.InvalidResponseCodeException) cause;
                break;
            }
            cause = cause.getCause();
        }
        Number statusCode = statusException != null ? statusException.responseCode : null;
        // Default reason, kept for HTTP 408 and 504 and for error code 2002.
        String reason = "PLAYER_ERROR_CONNECTION_TIMEOUT";
        // An HTTP status found in the chain takes priority over the Media3 error code; e.g. a 404
        // gives PLAYER_ERROR_NO_SUCH_FILE whatever errorCode says, and an unlisted status such as
        // 500 gives PLAYER_ERROR_CONNECTION_FAILED.
        if (statusCode != null) {
            switch (statusCode.intValue()) {
                case 401:
                case 403:
                    reason = "PLAYER_ERROR_INVALID_URI";
                    break;
                case 404:
                case 410:
                    reason = "PLAYER_ERROR_NO_SUCH_FILE";
                    break;
                case 408:
                case 504:
                    break;
                case 415:
                    reason = "PLAYER_ERROR_NOT_SUPPORTED_FORMAT";
                    break;
                default:
                    reason = "PLAYER_ERROR_CONNECTION_FAILED";
                    break;
            }
        } else if (errorCode == 1000 || errorCode == 1001) {
            reason = DpConverter.describe(error);
        } else if (errorCode == 1003) {
            reason = "PLAYER_ERROR_CONNECTION_TIMEOUT";
        } else if (errorCode == 6003 || errorCode == 5001 || errorCode == 5002 || errorCode == 6000 || errorCode == 6001) {
            reason = "PLAYER_ERROR_NOT_SUPPORTED_FORMAT";
        } else {
            switch (errorCode) {
                case 2000:
                    reason = DpConverter.describe(error);
                    break;
                case 2001:
                case 2004:
                case 2006:
                case 2007:
                    reason = "PLAYER_ERROR_CONNECTION_FAILED";
                    break;
                case 2002:
                    break;
                case 2005:
                    reason = "PLAYER_ERROR_NO_SUCH_FILE";
                    break;
                case 2008:
                    reason = "PLAYER_ERROR_SEEK_FAILED";
                    break;
                case 2003:
                case 3001:
                case 3002:
                case 3003:
                case 3004:
                case 4001:
                case 4002:
                case 4003:
                case 4004:
                case 4005:
                    reason = "PLAYER_ERROR_NOT_SUPPORTED_FORMAT";
                    break;
                default:
                    reason = DpConverter.describe(error);
                    break;
            }
        }
        String code = error.getErrorCodeName();
        // The log line includes the cause's class and message, which the emitted event does not
        // carry.
        Log.e("VxPlayer", "player error " + code + " -> " + reason + ": " + error.getMessage() + " / " + (error.getCause() != null ? error.getCause().getClass().getSimpleName() : null) + ": " + (error.getCause() != null ? error.getCause().getMessage() : null));
        // prepared is read before resetState and releaseEngine run, and it decides the event name:
        // failures before the first READY go out as prepareerror, later ones as error.
        boolean wasPrepared = controller.prepared;
        // State is reset and the engine released before publishing, so the snapshot and the event
        // both describe the stopped player.
        controller.resetState();
        controller.releaseEngine();
        controller.publishSnapshot();
        if (!wasPrepared) {
            controller.emit("prepareerror", new JsonField("code", reason));
        } else {
            controller.emit("error", new JsonField("code", reason));
        }
    }

    @Override
    public final void onPlayWhenReadyChanged(final boolean playWhenReady, final int reason) {
        // A play-when-ready change only refreshes the published snapshot; PLAYING and PAUSED come
        // from onIsPlayingChanged.
        this.controller.publishSnapshot();
    }

    @Override
    public final void onPlaybackStateChanged(final int playbackState) {
        ExoPlayer mediaEngine = controller.engine;
        // Callbacks that arrive after the engine was released are ignored.
        if (mediaEngine == null) {
            return;
        }
        if (playbackState == Player.STATE_BUFFERING) {
            // bufferingstart is sent once per buffering stretch, since repeated BUFFERING
            // callbacks are skipped while the flag is set, and bufferPercent -1 resets progress
            // below any real percentage.
            if (!controller.buffering) {
                controller.buffering = true;
                controller.bufferPercent = -1;
                controller.emit("bufferingstart");
                controller.bufferingStarted(mediaEngine);
            }
        } else if (playbackState == Player.STATE_READY) {
            // Reaching READY clears ended, so a later pause is reported again.
            controller.ended = false;
            if (controller.buffering) {
                controller.buffering = false;
                // A final 100 percent is sent only if the recorded percentage was lower, so a
                // stretch closes at 100 without sending it twice.
                if (controller.bufferPercent < 100) {
                    controller.emit("bufferingprogress", new JsonField("percent", 100));
                }
                controller.emit("bufferingcomplete");
            }
            // prepared is sent once, on the first READY, and the snapshot is published first so
            // listeners see the prepared state.
            if (!controller.prepared) {
                controller.prepared = true;
                controller.publishSnapshot();
                controller.emit("prepared");
            }
            controller.updateState(null, true);
        } else if (playbackState == Player.STATE_ENDED) {
            // ENDED also drops the buffering flag without sending bufferingcomplete.
            controller.ended = true;
            controller.buffering = false;
            controller.updateState(null, true);
            controller.publishSnapshot();
            controller.emit("streamcompleted");
        }
        // Every state, including IDLE and the ones handled above, ends with another publish.
        controller.publishSnapshot();
    }

    // Rethrows checked exceptions unchanged and unwrapped
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
