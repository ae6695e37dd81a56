/*
 * Fills a LoginInputPasswordFragment with a FacilityInterceptor and an AccessTokenPresenter, both
 * pulled from providers stored at construction. The constructor's argument order matches the field
 * order, interceptor then token presenter, and injectMembers sets them in that same order.
 */
package si.peldero.facility.login;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.AccessTokenPresenter;
import si.peldero.network.FacilityInterceptor;

public final class LoginInputPasswordFragment_MembersInjector implements MembersInjector<LoginInputPasswordFragment> {
  private final Provider<FacilityInterceptor> facilityInterceptorProvider;

  private final Provider<AccessTokenPresenter> accessTokenPresenterProvider;

  /**
   * The two providers have different types, so swapped arguments fail to compile instead of
   * injecting the wrong object; neither is checked for null here, so a null provider only shows up
   * as a NullPointerException on the first injectMembers call.
   */
  public LoginInputPasswordFragment_MembersInjector(
      Provider<FacilityInterceptor> facilityInterceptorProvider,
      Provider<AccessTokenPresenter> accessTokenPresenterProvider) {
    this.facilityInterceptorProvider = facilityInterceptorProvider;
    this.accessTokenPresenterProvider = accessTokenPresenterProvider;
  }

  @Override
  public void injectMembers(LoginInputPasswordFragment instance) {
    injectFacilityInterceptor(instance, facilityInterceptorProvider.get());
    injectAccessTokenPresenter(instance, accessTokenPresenterProvider.get());
  }

  public static void injectFacilityInterceptor(LoginInputPasswordFragment instance,
      FacilityInterceptor facilityInterceptor) {
    instance.facilityInterceptor = facilityInterceptor;
  }

  public static void injectAccessTokenPresenter(LoginInputPasswordFragment instance,
      AccessTokenPresenter accessTokenPresenter) {
    instance.accessTokenPresenter = accessTokenPresenter;
  }
}
