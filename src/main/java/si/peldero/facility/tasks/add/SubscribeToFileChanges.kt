package si.peldero.facility.tasks.add

import android.net.Uri
import io.reactivex.disposables.Disposable
import si.peldero.network.upload.FileRequestData

internal class SubscribeToFileChanges(
    private val activity: AddTaskActivity
) : (Uri, (FileRequestData) -> Unit) -> Disposable {
    /**
     * The caller owns the returned Disposable and must dispose it to stop receiving updates.
     */
    override fun invoke(fileUri: Uri, block: (FileRequestData) -> Unit): Disposable =
        activity.presenter.subscribeToChanges(fileUri, block)
}
