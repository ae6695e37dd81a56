/*
 * Takes the video Uris passed in the "uris" extra, lists them in the adapter, compresses them one
 * at a time through CompressUtil and returns the usable results to the caller. The items are built
 * first; then startCompressing picks the first pending item, and each success or error callback
 * updates that item and calls startCompressing again through the update's action. The chain ends
 * when nothing is pending, and finish packs the results into the result intent. A back press
 * cancels compression and returns only the items that finished without an error.
 */
package si.peldero.facility.common.media

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.deleteFile
import si.peldero.common.utils.getFileDescription
import si.peldero.common.utils.getFileSize
import si.peldero.common.utils.launchOnMain
import si.peldero.common.utils.withMainContext
import si.peldero.facility.R
import si.peldero.facility.common.list.FlexListActivity
import si.peldero.facility.util.CompressUtil
import si.peldero.facility.util.humanReadableByteCount

class CompressVideoActivity : FlexListActivity() {
	companion object {}

	/**
	 * Created enabled, so once registered it replaces the default back behaviour and the activity
	 * only closes through finish(finalUris).
	 */
	private val callback = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			launchOnMain {
				CompressUtil.cancelVideoCompress()
				adapter.getDataList(dispatcher = Dispatchers.Default) { dataList ->
					val finalUris = ArrayList<Uri>()
					dataList.forEach { dataItem ->
						// keep successfully compressed videos, delete everything else
						val compressedUri = dataItem.compressedUri
						if (compressedUri != null && dataItem.error == null) {
							finalUris.add(compressedUri)
						} else {
							// This deletes the original Uri of each unfinished or failed item.
							dataItem.uri.deleteFile(this@CompressVideoActivity)
							dataItem.compressedUri?.deleteFile(this@CompressVideoActivity)
						}
					}

					finish(finalUris)
				}
			}
		}
	}

	override val layoutId = R.layout.activity_compress_video

	override val adapter = CompressVideoAdapter()

	override fun onFirestoreInitialed(savedInstanceState: Bundle?) {

		setSupportActionBar(findViewById(R.id.toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		// Registered with this activity as lifecycle owner, so the callback is dropped when the
		// activity is destroyed.
		onBackPressedDispatcher.addCallback(this, callback)

		title = TranslationUtil.getString(this, R.string.compressing_video)

		// A missing extra gives an empty list, so startCompressing finds nothing pending and
		// finish returns RESULT_CANCELED.
		val videoUris = intent.getParcelableArrayListExtra<Uri>("uris") ?: emptyList()

		launchOnMain {
			adapter.initItems {
				// The list index becomes the item id; the second value of the file description is
				// formatted with humanReadableByteCount.
				videoUris.mapIndexed { index, uri ->
					val fileDescription = uri.getFileDescription(this@CompressVideoActivity)
					CompressVideoAdapter.DataItem(
						index.toLong(),
						uri,
						fileDescription?.first,
						fileDescription?.second?.let { humanReadableByteCount(it) },
					)
				}
			}
			// Runs after initItems, so the first pending item can be found in the filled list.
			startCompressing()
		}
	}

	/**
	 * Compresses one pending item per call (no compressed result and no error yet). The next item
	 * is started from onSuccess and onError through the update's action, so videos are compressed
	 * one after another.
	 * When nothing is pending, the results are returned.
	 */
	private suspend fun startCompressing() {
		adapter.getDataList(dispatcher = Dispatchers.Default) { dataList ->

			dataList.firstOrNull { dataItem -> dataItem.compressedUri == null && dataItem.error == null }
				?.also { dataItem ->
					val videoUri = dataItem.uri
					CompressUtil.compressVideo(context = this,
						uri = videoUri,
						selfCompress = true,
						onError = { error ->
							recordNonFatalException(error)
							adapter.updateItem({ it?.uri == videoUri }, action = {
								startCompressing()
							}) { item ->
								item ?: return@updateItem null
								// The limit is 50 MiB, which is 52,428,800 bytes. If compression
								// fails on a 30 MiB original, the original Uri itself becomes the
								// result. A 60 MiB original is deleted and marked with an error.
								// If the size cannot be read, the file is deleted and the item
								// keeps the compression error.
								videoUri.getFileSize(this)?.let {
									if (it > 50L * 1024L * 1024L) {
										videoUri.deleteFile(this)
										launchOnMain { Toast.makeText(this@CompressVideoActivity, R.string.attachment_too_big, Toast.LENGTH_SHORT).show() }
										item.error = Exception("Original video attachment size [${humanReadableByteCount(it)}] exceeds 50MiB limit and compressing failed: ${error.message}", error)
										item.compressedUri = null
									} else {
										item.compressedUri = videoUri
									}
								} ?: run {
									videoUri.deleteFile(this)
									item.error = error
									item.compressedUri = null
								}
								item
							}
						},
						onProgress = { progress ->
							adapter.updateItem({ it?.uri == videoUri }) {
								it ?: return@updateItem null
								it.progress = progress
								it
							}
						},
						onSuccess = { compressedVideoUri ->
							adapter.updateItem({ it?.uri == videoUri }, action = {
								startCompressing()
							}) { item ->
								item ?: return@updateItem null
								// The same 50 MiB limit is applied to the compressed output. A
								// compressed file that is too large, or whose size cannot be read,
								// is deleted and the item gets an error.
								compressedVideoUri.getFileSize(this)?.also {
									if (it > 50L * 1024L * 1024L) {
										compressedVideoUri.deleteFile(this)
										launchOnMain { Toast.makeText(this@CompressVideoActivity, R.string.attachment_too_big, Toast.LENGTH_SHORT).show() }
										item.error = Exception("Video attachment size [${humanReadableByteCount(it)}] exceeds 50MiB limit.")
										item.compressedUri = null
									} else {
										item.compressedUri = compressedVideoUri
										item.progress = 100f
									}
								} ?: run {
									compressedVideoUri.deleteFile(this)
									item.error = Exception("Size of the compressed video could not be read.")
									item.compressedUri = null
								}
								item
							}
						})
				} ?: run {
				// Items that failed have a null compressedUri, so only usable results are
				// collected.
				val finalVideoUris = ArrayList<Uri>()
				dataList.forEach {
					it.compressedUri?.also { finalVideoUris.add(it) }
				}

				finish(finalVideoUris)
			}
		}
	}

	/**
	 * With no Uris the result is RESULT_CANCELED; otherwise it is RESULT_OK with the Uris in the
	 * intent.
	 */
	private suspend fun finish(videoUris: List<Uri>) {
		if (videoUris.isEmpty()) {
			setResult(Activity.RESULT_CANCELED)
		} else {
			// With Uris A, B and C, data becomes A and the ClipData holds B and C. With a single
			// Uri, only data is set and clipData stays null.
			val uriQueue = LinkedList<Uri>(videoUris)
			val resultIntent = Intent().also {
				uriQueue.pollFirst()?.also { videoUri -> it.data = videoUri }

				var clipData: ClipData? = null
				uriQueue.pollFirst()?.also { videoUril ->
					clipData = ClipData.newUri(contentResolver, "compressed_videos", videoUril)
					clipData?.also { clipData ->
						// add all remaining video uris
						var uri = uriQueue.pollFirst()
						while (uri != null) {
							clipData.addItem(ClipData.Item(uri))
							uri = uriQueue.pollFirst()
						}
					}
				}
				it.clipData = clipData
			}
			setResult(Activity.RESULT_OK, resultIntent)
		}
		// finish() is switched to the main context because callers may reach this method from a
		// getDataList block on Dispatchers.Default.
		withMainContext {
			finish()
		}
	}

}
