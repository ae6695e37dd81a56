package si.peldero.facility.questionnaires.questions

/**
 * Runs the confirm callback of the date dialog, if one is set.
 */
internal suspend fun continueShowDateTimeDialog(onConfirm: (suspend () -> Unit)?) {
    // With a null callback, this call does nothing.
    onConfirm?.invoke()
}
