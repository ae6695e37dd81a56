package si.peldero.common.models

/**
 * Single-method contract; transform returns nothing, so it acts only by side effect.
 */
interface TransformableObject {
    fun transform()
}
