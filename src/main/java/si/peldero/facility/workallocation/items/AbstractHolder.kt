/*
 * Model that wraps only a row's numeric identifier and serves as the model of the parent and child
 * rows.
 */
package si.peldero.facility.workallocation.items

class AbstractHolder(val identifier: Long)
