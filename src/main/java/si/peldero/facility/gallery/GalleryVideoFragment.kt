/*
 * Plays one gallery video with ExoPlayer and keeps its playback state across pause and recreation.
 * The player lives from onAttach to onDetach: onCreate gives it the source, onViewCreated binds it
 * to the PlayerView, onStart seeks and prepares, onResume restarts playback, and onPause records
 * the position and pauses. playerPaused, playerPosition and playerWindowIndex carry that state
 * between onPause and onStart and through the saved instance Bundle.
 */
package si.peldero.facility.gallery

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import si.peldero.common.models.common.PhotoFile
import si.peldero.facility.R
import si.peldero.facility.common.BaseFragment
import si.peldero.facility.util.VideoCacheUtil

class GalleryVideoFragment : BaseFragment() {

    private var player: SimpleExoPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * True when the video was playing at the last onPause, which is what makes onResume call play
     * again.
     */
    private var playerPaused: Boolean = false
    private var playerPosition: Long = 0
    private var playerWindowIndex: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.gallery_fragment_video_layout
    }

    override fun initUI(context: Context, savedInstanceState: Bundle?) {
        // STUB
    }

    private fun getPhotoFile(): PhotoFile? {
        return arguments?.getParcelable("photo_file") as? PhotoFile
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        player = SimpleExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        player?.let { player ->
            getPhotoFile()?.let { photoFile ->
                if (photoFile is PhotoFile.Local) {
                    player.setMediaItem(MediaItem.fromUri(photoFile.fileUri))
                } else if (photoFile is PhotoFile.Uploaded) {
                    val uri = Uri.parse(photoFile.userFile.getFullUrl(sharedPreferences))
                    VideoCacheUtil.cacheVideo(uri, sharedPreferences)
                    player.setMediaSource(VideoCacheUtil.getMediaSource(uri, sharedPreferences))
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        playerView = view.findViewById<PlayerView>(R.id.player_view).apply { this.player = this@GalleryVideoFragment.player }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // With no saved state the defaults start a new view at the beginning without playing.
        playerPaused = savedInstanceState?.getBoolean("player_paused") ?: false
        playerPosition = savedInstanceState?.getLong("player_position") ?: 0
        playerWindowIndex = savedInstanceState?.getInt("player_window_index") ?: 0
    }

    override fun onStart() {
        super.onStart()
        player?.apply {
            // For example, a video left playing at 12000 ms gets playerPaused true and position
            // 12000 in onPause, is seeked back to 12000 here and plays again in onResume.
            seekTo(playerWindowIndex, playerPosition)
            prepare()
        }
    }

    override fun onResume() {
        super.onResume()
        if (playerPaused) player?.play()
    }

    override fun onPause() {
        playerPaused = player?.isPlaying ?: false
        player?.pause()
        player?.let {
            playerPosition = it.currentPosition
            playerWindowIndex = it.currentWindowIndex
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("player_paused", playerPaused)
        player?.apply {
            // Position and window come from the live player, not from the fields set in onPause.
            outState.putLong("player_position", currentPosition)
            outState.putInt("player_window_index", currentWindowIndex)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Unbinding the view here lets the player outlive the view, as it is only released in
        // onDestroy.
        playerView?.player = null
        playerView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    override fun onDetach() {
        player = null
        super.onDetach()
    }

    companion object {

        fun newInstance(photoFile: PhotoFile) = GalleryVideoFragment().apply {
            arguments = Bundle().apply {
                putParcelable("photo_file", photoFile)
            }
        }
    }
}
