/*
 * Keeps per-facility space filter choices as nested maps (facility id, then group name, then item
 * key, then a Boolean) in two sets: a draft in tempFilters, which toggle and reset edit, and an
 * applied set in activeFilters, which matching reads. saveToPref copies the draft into the applied
 * set and writes it to SharedPreferences as JSON. getFromPref loads the saved set back and gives
 * the draft its own copy, so until it runs both sets start empty and every space matches.
 * saveState and restoreSavedState keep the draft under a second key. A space passes only if every
 * selected group matches, and a group matches if any of its selected items does.
 */
package si.peldero.facility.spaces.filter

import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import si.peldero.common.models.Space
import si.peldero.common.utils.launchOnIO
import si.peldero.facility.spaces.adapter.SpaceDataItem

object SpaceFilterUtil {

    // active filters
    private var activeFilters: Map<Long, Map<String, Map<String, Boolean>>> = mapOf()
    /**
     * Draft selections that isSelected reads; after each edit, clearUnselectedTemp leaves only
     * true entries and non-empty groups here.
     */
    private var tempFilters: MutableMap<Long, MutableMap<String, MutableMap<String, Boolean>>> = mutableMapOf()

    fun isFilterActive(facilityId: Long): Boolean {
        val filters = activeFilters[facilityId]
        // Reads the applied set, not the draft, so pending toggles do not count until saveToPref
        // runs.
        return !(filters.isNullOrEmpty())
    }

    fun isSelected(facilityId: Long, item: Filter.Item): Boolean = tempFilters[facilityId]?.get(item.group)?.get(item.key) == true

    fun toggle(facilityId: Long, item: Filter.Item): Boolean {
        // An absent entry counts as unselected, so the first toggle of an item stores true.
        val isSelected = !isSelected(facilityId, item)
        selectTemp(facilityId, item, isSelected)
        return isSelected
    }

    fun reset(facilityId: Long) {
        // Drops only this facility's draft; the applied set and the other facilities are
        // unchanged.
        tempFilters.remove(facilityId)
    }

    fun clear(prefs: SharedPreferences) {
        tempFilters.clear()
        // Persists the now-empty draft, which also empties the applied set for all facilities.
        saveToPref(prefs)
    }

    fun getFromPref(prefs: SharedPreferences) {
        val filters = getFromPrefs("selected_space_filters", prefs) ?: mutableMapOf()
        activeFilters = filters
        // The draft gets its own copy so that editing it cannot change the applied set that
        // matching reads.
        tempFilters = deepCopy(filters)
    }

    private fun saveToPrefs(
        key: String,
        filters: Map<Long, Map<String, Map<String, Boolean>>>,
        prefs: SharedPreferences
    ): String? {
        with(prefs) {
            val json = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(filters)
            json?.let {
                with(edit()) {
                    putString(key, it)
                    // commit writes synchronously, which is why saveToPref calls this inside
                    // launchOnIO, while saveState calls it directly.
                    commit()
                }
            }
            return json
        }
    }

    fun saveToPref(prefs: SharedPreferences) {
        // Takes a snapshot first, so later draft edits change neither the applied set nor what
        // gets written.
        deepCopy(tempFilters).also { filters ->
            activeFilters = filters
            launchOnIO {
                saveToPrefs("selected_space_filters", filters, prefs)
            }
        }
    }

    fun saveState(prefs: SharedPreferences) {
        saveToPrefs("selected_space_filters_saved_state", tempFilters, prefs)
    }

    fun restoreSavedState(prefs: SharedPreferences) {
        // Without a saved state this empties the draft for every facility.
        tempFilters = (getFromPrefs("selected_space_filters_saved_state", prefs) ?: mutableMapOf()).toMutableMap()
    }

    private fun deepCopy(
        filters: Map<Long, Map<String, Map<String, Boolean>>>
    ): MutableMap<Long, MutableMap<String, MutableMap<String, Boolean>>> {
        val copy = mutableMapOf<Long, MutableMap<String, MutableMap<String, Boolean>>>()
        filters.forEach { (facilityId, groups) ->
            val groupsCopy = mutableMapOf<String, MutableMap<String, Boolean>>()
            // Copying each inner map is enough for a full copy, because the Boolean leaves are
            // immutable values.
            groups.forEach { (group, items) -> groupsCopy[group] = items.toMutableMap() }
            copy[facilityId] = groupsCopy
        }
        return copy
    }

    private fun getFromPrefs(key: String, prefs: SharedPreferences): MutableMap<Long, MutableMap<String, MutableMap<String, Boolean>>>? {
        val json = prefs.getString(key, null)
        json?.let {
            return GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .fromJson(
                    it,
                    object : TypeToken<Map<Long, Map<String, Map<String, Boolean>>>>() {}.type
                )
        }
        // No stored string for the key gives null, which callers turn into an empty map.
        return null
    }

    fun matches(space: Space): Boolean {
        // A facility with no applied filters lets every space through.
        val filters = activeFilters[space.facilityId] ?: return true
        filters.forEach { (type, filter) ->
            // unknown filter groups never match
            val groupMatches = when (type) {
                "SpaceAttributes" -> matchesGroup(space, filter, Filter.SpaceAttributes.values())
                "SpaceCleanness" -> matchesGroup(space, filter, Filter.SpaceCleanness.values())
                "SpacePredefined" -> matchesGroup(space, filter, Filter.SpacePredefined.values())
                "SpaceStatus" -> matchesGroup(space, filter, Filter.SpaceStatus.values())
                "ReservationAttributes" -> matchesGroup(space, filter, Filter.ReservationAttribute.values())
                "SpaceConsumption" -> matchesGroup(space, filter, Filter.SpaceConsumption.values())
                else -> false
            }
            // Groups combine with AND: for example, {SpaceStatus: {a}, SpaceCleanness: {b, c}}
            // needs status a and also b or c.
            if (!groupMatches) return false
        }
        return true
    }

    private fun matchesGroup(space: Space, selected: Map<String, Boolean>, filters: Array<out Filter.Item>): Boolean {
        val selectedFilterTypes = ArrayList<Filter.Item>()
        // Only the keys are compared and the Boolean is never read; keys not found in the given
        // enum are skipped.
        selected.forEach { filter ->
            filters.find { it.key == filter.key }?.let { selectedFilterTypes.add(it) }
        }
        // An empty selection finds no items, so the group fails.
        return selectedFilterTypes.any { it.matches(space) }
    }

    private fun selectTemp(facilityId: Long, item: Filter.Item, isSelected: Boolean) {
        val filters = (tempFilters[facilityId] ?: mutableMapOf())
        val selected = filters[item.group] ?: mutableMapOf()

        selected[item.key] = isSelected
        filters[item.group] = selected
        tempFilters[facilityId] = filters
        // Cleaning after every write means a key toggled back to false does not linger as a false
        // entry.
        clearUnselectedTemp(facilityId)
    }

    private fun clearUnselectedTemp(facilityId: Long) {
        if (tempFilters.containsKey(facilityId)) {
            // Drops groups with no true value, then strips false entries in place from the inner
            // maps the draft still shares. For example, {G: {x: false, y: true}, H: {z: false}}
            // becomes {G: {y: true}}.
            val filters = tempFilters[facilityId]?.filter { it.value.any { it.value } }?.toMutableMap()
            filters?.forEach {
                val filter = it.value.toMutableMap()
                it.value.clear()
                it.value.putAll(filter.filter { it.value })
            }
            if (filters.isNullOrEmpty()) {
                // With nothing left selected, the facility leaves the draft entirely, just as
                // reset would do.
                tempFilters.remove(facilityId)
            } else {
                tempFilters[facilityId] = filters
            }
        }
    }

    fun getMatchingFilters(space: Space): List<String> {
        val selectedFilters = mutableListOf<String>()

        // Gathers the key of every item in the six enums that the space satisfies, across all
        // groups, in this fixed order.
        Filter.SpacePredefined.values().filter { it.matches(space) }.forEach { selectedFilters.add(it.key) }
        Filter.SpaceCleanness.values().filter { it.matches(space) }.forEach { selectedFilters.add(it.key) }
        Filter.SpaceStatus.values().filter { it.matches(space) }.forEach { selectedFilters.add(it.key) }
        Filter.SpaceAttributes.values().filter { it.matches(space) }.forEach { selectedFilters.add(it.key) }
        Filter.SpaceConsumption.values().filter { it.matches(space) }.forEach { selectedFilters.add(it.key) }
        Filter.ReservationAttribute.values().filter { it.matches(space) }.forEach { selectedFilters.add(it.key) }

        return selectedFilters.toList()
    }

    fun matches(spaceDataItem: SpaceDataItem): Boolean {
        // Same AND-across-groups rule as the Space overload, but it checks the precomputed
        // matchingFilters on the item instead of calling each item's matches.
        val filters = activeFilters[spaceDataItem.facilityId] ?: return true
        filters.forEach { (type, filter) ->
            // unknown filter groups never match
            val groupMatches = when (type) {
                "SpaceAttributes" -> matchesGroup(spaceDataItem, filter, Filter.SpaceAttributes.values())
                "SpaceCleanness" -> matchesGroup(spaceDataItem, filter, Filter.SpaceCleanness.values())
                "SpacePredefined" -> matchesGroup(spaceDataItem, filter, Filter.SpacePredefined.values())
                "SpaceStatus" -> matchesGroup(spaceDataItem, filter, Filter.SpaceStatus.values())
                "ReservationAttributes" -> matchesGroup(spaceDataItem, filter, Filter.ReservationAttribute.values())
                "SpaceConsumption" -> matchesGroup(spaceDataItem, filter, Filter.SpaceConsumption.values())
                else -> false
            }
            if (!groupMatches) return false
        }
        return true
    }

    private fun matchesGroup(item: SpaceDataItem, selected: Map<String, Boolean>, filters: Array<out Filter.Item>): Boolean {
        if (selected.isEmpty()) return false
        // Compares by key alone, whatever the group, so a key present in matchingFilters is enough
        // for the group to match.
        return selected.any { item.matchingFilters.contains(it.key) }
    }

}
