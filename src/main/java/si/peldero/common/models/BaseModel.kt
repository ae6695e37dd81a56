package si.peldero.common.models

interface BaseModel {
	/**
	 * Used in translating, gets the value from the map with the provided key.
	 */
	fun Map<String, String>.getTranslation(languageId: String, default: String = ""): String {
		// A missing language falls back to default, which is empty unless given.
		return this[languageId]
			?: default
	}
}
