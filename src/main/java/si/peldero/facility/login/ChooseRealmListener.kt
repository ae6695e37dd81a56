/*
 * Callback for the realm a user taps in the list.
 */
package si.peldero.facility.login

import si.peldero.common.models.RealmModel

interface ChooseRealmListener {
    fun onRealmChosen(chosenRealm: RealmModel)
}
