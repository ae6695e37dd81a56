/*
 * Declares one callback that receives a search query string.
 */
package si.peldero.facility.common.list

interface SearchDisposable {
    fun onNewSearch(query: String)
}
