/*
 * Kinds of change reported for an item: updated, added or removed.
 */
package si.peldero.network.api

enum class ChangeType
{
    ITEM_UPDATED,
    ITEM_ADDED,
    ITEM_REMOVED
}
