package si.peldero.facility.lofo.add

import si.peldero.network.upload.FileRequestData

internal class PhotoRemoveAction(private val owner: PhotosItemLambda) : (FileRequestData) -> Unit {
    override fun invoke(fileRequestData: FileRequestData) {
        with(owner.activity) {
            // Set before the removal so code reacting to it already sees the flag.
            localFileChange = true
            presenter.removeRequestData(fileRequestData)
        }
    }
}
