/*
 * Injects a FacilityInterceptor and a ResetPasswordPresenter into a LoginResetPasswordFragment.
 * Two providers are kept from construction and each injectMembers call takes one value from each,
 * interceptor before presenter, storing them through static one-line setters.
 */
package si.peldero.facility.login;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.FacilityInterceptor;
import si.peldero.network.ResetPasswordPresenter;

public final class LoginResetPasswordFragment_MembersInjector implements MembersInjector<LoginResetPasswordFragment> {
  private final Provider<FacilityInterceptor> facilityInterceptorProvider;

  private final Provider<ResetPasswordPresenter> resetPasswordPresenterProvider;

  public LoginResetPasswordFragment_MembersInjector(
      Provider<FacilityInterceptor> facilityInterceptorProvider,
      Provider<ResetPasswordPresenter> resetPasswordPresenterProvider) {
    this.facilityInterceptorProvider = facilityInterceptorProvider;
    this.resetPasswordPresenterProvider = resetPasswordPresenterProvider;
  }

  @Override
  public void injectMembers(LoginResetPasswordFragment instance) {
    // A second injectMembers on the same fragment overwrites both fields with whatever the
    // providers return then, which may or may not be the same objects depending on the bindings'
    // scope.
    injectFacilityInterceptor(instance, facilityInterceptorProvider.get());
    injectResetPasswordPresenter(instance, resetPasswordPresenterProvider.get());
  }

  public static void injectFacilityInterceptor(LoginResetPasswordFragment instance,
      FacilityInterceptor facilityInterceptor) {
    instance.facilityInterceptor = facilityInterceptor;
  }

  public static void injectResetPasswordPresenter(LoginResetPasswordFragment instance,
      ResetPasswordPresenter resetPasswordPresenter) {
    instance.resetPasswordPresenter = resetPasswordPresenter;
  }
}
