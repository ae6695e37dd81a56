/*
 * Callbacks for picking a saved or new account and deleting one.
 */
package si.peldero.facility.login

import si.peldero.common.models.common.LoginAccount

interface ChooseAccountListener {
    fun onAccountClicked(
        account: LoginAccount? = null,
        anotherAccount: Boolean = false
    )

    fun onAccountDeleteClicked(account: LoginAccount?)
}
