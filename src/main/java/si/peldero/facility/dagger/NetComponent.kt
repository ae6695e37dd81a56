/*
 * Dagger singleton component built from NetModule that fills the injected fields of the login
 * screens and of FCMMessaging, and opens a child component for the rest of the app through plus.
 */
package si.peldero.facility.dagger

import dagger.Component
import javax.inject.Singleton
import si.peldero.facility.FCMMessaging
import si.peldero.facility.login.LoginActivity
import si.peldero.facility.login.LoginChooseRealmFragment
import si.peldero.facility.login.LoginChooseUserFragment
import si.peldero.facility.login.LoginInputPasswordFragment
import si.peldero.facility.login.LoginInputRealmFragment
import si.peldero.facility.login.LoginInputUsernameFragment
import si.peldero.facility.login.LoginRequestResetPasswordFragment
import si.peldero.facility.login.LoginResetPasswordFragment

@Singleton
@Component(
    modules = [
        NetModule::class,
    ]
)
interface NetComponent {
    fun inject(target: LoginActivity)
    fun inject(target: FCMMessaging)
    fun inject(target: LoginInputUsernameFragment)
    fun inject(target: LoginInputRealmFragment)
    fun inject(target: LoginInputPasswordFragment)
    fun inject(target: LoginChooseUserFragment)
    fun inject(target: LoginChooseRealmFragment)
    fun inject(target: LoginRequestResetPasswordFragment)
    fun inject(target: LoginResetPasswordFragment)

    /**
     * Passing an ObservableModule yields a subcomponent that sees every NetModule binding as well
     * as its own, and Dagger makes a new child on each call.
     */
    operator fun plus(module: ObservableModule): ObservableComponent
}
