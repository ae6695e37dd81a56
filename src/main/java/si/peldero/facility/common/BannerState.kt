/*
 * Three banner visibility states, each built with an integer code.
 */
package si.peldero.facility.common

enum class BannerState(value : Int) {
    NEUTRAL(1),
    SHOWN(2),
    HIDDEN(3);
}
