/*
 * Injects two dependencies into a LoginChooseRealmFragment: a ChooseRealmPresenter and a
 * FacilityInterceptor, each taken from its own provider given to the constructor. injectMembers
 * sets the presenter first and the interceptor second, and each static setter is a single field
 * assignment that can also be used on its own.
 */
package si.peldero.facility.login;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.FacilityInterceptor;

public final class LoginChooseRealmFragment_MembersInjector implements MembersInjector<LoginChooseRealmFragment> {
  private final Provider<ChooseRealmPresenter> chooseRealmPresenterProvider;

  private final Provider<FacilityInterceptor> facilityInterceptorProvider;

  public LoginChooseRealmFragment_MembersInjector(
      Provider<ChooseRealmPresenter> chooseRealmPresenterProvider,
      Provider<FacilityInterceptor> facilityInterceptorProvider) {
    this.chooseRealmPresenterProvider = chooseRealmPresenterProvider;
    this.facilityInterceptorProvider = facilityInterceptorProvider;
  }

  @Override
  public void injectMembers(LoginChooseRealmFragment instance) {
    // If the interceptor provider throws, the presenter has already been stored, so a failed
    // injection can leave the fragment with only one of its two fields set.
    injectChooseRealmPresenter(instance, chooseRealmPresenterProvider.get());
    injectFacilityInterceptor(instance, facilityInterceptorProvider.get());
  }

  public static void injectChooseRealmPresenter(LoginChooseRealmFragment instance,
      ChooseRealmPresenter chooseRealmPresenter) {
    instance.chooseRealmPresenter = chooseRealmPresenter;
  }

  public static void injectFacilityInterceptor(LoginChooseRealmFragment instance,
      FacilityInterceptor facilityInterceptor) {
    instance.facilityInterceptor = facilityInterceptor;
  }
}
