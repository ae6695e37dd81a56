package si.peldero.facility.lofo.add

import android.net.Uri

import io.reactivex.disposables.Disposable

import si.peldero.network.upload.FileRequestData

internal class PhotoSubscribeAction(private val owner: PhotosItemLambda) : (Uri, (FileRequestData) -> Unit) -> Disposable {
    /**
     * The presenter is looked up per call; the caller owns and disposes the result.
     */
    override fun invoke(fileUri: Uri, block: (FileRequestData) -> Unit) =
        owner.activity.presenter.subscribeToChanges(fileUri, block)
}
