/*
 * Provides a LoginRequestResetPasswordFragment with a FacilityInterceptor and a
 * RequestResetPasswordPresenter. The constructor only stores both providers; injectMembers asks
 * each for an instance, interceptor first, and routes it through the matching static setter, which
 * assigns the fragment field directly.
 */
package si.peldero.facility.login;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.FacilityInterceptor;
import si.peldero.network.RequestResetPasswordPresenter;

public final class LoginRequestResetPasswordFragment_MembersInjector implements MembersInjector<LoginRequestResetPasswordFragment> {
  private final Provider<FacilityInterceptor> facilityInterceptorProvider;

  private final Provider<RequestResetPasswordPresenter> requestResetPasswordPresenterProvider;

  public LoginRequestResetPasswordFragment_MembersInjector(
      Provider<FacilityInterceptor> facilityInterceptorProvider,
      Provider<RequestResetPasswordPresenter> requestResetPasswordPresenterProvider) {
    this.facilityInterceptorProvider = facilityInterceptorProvider;
    this.requestResetPasswordPresenterProvider = requestResetPasswordPresenterProvider;
  }

  @Override
  public void injectMembers(LoginRequestResetPasswordFragment instance) {
    injectFacilityInterceptor(instance, facilityInterceptorProvider.get());
    injectRequestResetPasswordPresenter(instance, requestResetPasswordPresenterProvider.get());
  }

  public static void injectFacilityInterceptor(LoginRequestResetPasswordFragment instance,
      FacilityInterceptor facilityInterceptor) {
    instance.facilityInterceptor = facilityInterceptor;
  }

  /**
   * Public and static so any caller holding a presenter can set this field without an injector,
   * for example a test supplying its own presenter; it performs no validation.
   */
  public static void injectRequestResetPasswordPresenter(
      LoginRequestResetPasswordFragment instance,
      RequestResetPasswordPresenter requestResetPasswordPresenter) {
    instance.requestResetPasswordPresenter = requestResetPasswordPresenter;
  }
}
