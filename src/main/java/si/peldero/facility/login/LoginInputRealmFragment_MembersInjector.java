/*
 * Sets three fields of a LoginInputRealmFragment: a RealmLoginPresenter, a FacilityInterceptor and
 * a centerHost string. Each value comes from its own provider at the moment injectMembers runs, in
 * that order, and each static setter writes one field directly.
 */
package si.peldero.facility.login;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.FacilityInterceptor;
import si.peldero.network.RealmLoginPresenter;

public final class LoginInputRealmFragment_MembersInjector implements MembersInjector<LoginInputRealmFragment> {
  private final Provider<RealmLoginPresenter> realmLoginPresenterProvider;

  private final Provider<FacilityInterceptor> facilityInterceptorProvider;

  /**
   * Plain String provider; whatever text it yields at injection time is stored unchanged in
   * centerHost, with no check here for null or empty values.
   */
  private final Provider<String> centerHostProvider;

  public LoginInputRealmFragment_MembersInjector(
      Provider<RealmLoginPresenter> realmLoginPresenterProvider,
      Provider<FacilityInterceptor> facilityInterceptorProvider,
      Provider<String> centerHostProvider) {
    this.realmLoginPresenterProvider = realmLoginPresenterProvider;
    this.facilityInterceptorProvider = facilityInterceptorProvider;
    this.centerHostProvider = centerHostProvider;
  }

  @Override
  public void injectMembers(LoginInputRealmFragment instance) {
    injectRealmLoginPresenter(instance, realmLoginPresenterProvider.get());
    injectFacilityInterceptor(instance, facilityInterceptorProvider.get());
    // The host is set last, so if injectMembers returns normally all three fields have been
    // written; an exception from an earlier provider leaves centerHost unset.
    injectCenterHost(instance, centerHostProvider.get());
  }

  public static void injectRealmLoginPresenter(LoginInputRealmFragment instance,
      RealmLoginPresenter realmLoginPresenter) {
    instance.realmLoginPresenter = realmLoginPresenter;
  }

  public static void injectFacilityInterceptor(LoginInputRealmFragment instance,
      FacilityInterceptor facilityInterceptor) {
    instance.facilityInterceptor = facilityInterceptor;
  }

  public static void injectCenterHost(LoginInputRealmFragment instance, String centerHost) {
    instance.centerHost = centerHost;
  }
}
