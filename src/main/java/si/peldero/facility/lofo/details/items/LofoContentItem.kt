package si.peldero.facility.lofo.details.items

// The last constructor argument is accepted but not stored
class LofoContentItem(
    val iconDrawable: Int,
    val title: Int,
    val description: String,
    hasBorderAtItemEnd: Boolean = false
)
