package si.peldero.facility.lofo.add

import si.peldero.network.upload.FileRequestData

internal class PhotoRetryAction(private val owner: PhotosItemLambda) : (FileRequestData) -> Unit {
    override fun invoke(it: FileRequestData) {
        // The presenter is looked up per call, not captured when this is built.
        owner.activity.presenter.retryFileUpload(it)
    }
}
