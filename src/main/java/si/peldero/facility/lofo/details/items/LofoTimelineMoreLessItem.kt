/*
 * Declares a collapsed or expanded state pair and a listener that collapses or expands a timeline.
 */
package si.peldero.facility.lofo.details.items

class LofoTimelineMoreLessItem {

    enum class State(value: Int) {
        COLLAPSED(0),
        EXPANDED(1)
    }

    interface Listener {
        fun collapseTimeline()
        fun expandTimeline()
    }

}
