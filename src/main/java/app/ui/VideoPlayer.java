package app.ui;

import androidx.fragment.app.FragmentActivity;

import app.inbox.VideoAttachment;

/**
 * Plays a chat video: the player dialog downloads it once and hands the file to a video app.
 */
public class VideoPlayer {

    /**
     * Only hands over; VideoPlayerDialog does the download.
     */
    public static void play(FragmentActivity activity, VideoAttachment video) {
        VideoPlayerDialog.show(activity, video);
    }
}
