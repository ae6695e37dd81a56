/*
 * Produces a RealmLoginPresenter from NetModule.provideRealmLoginPresenter, fed with a FacilityApi
 * and SharedPreferences. The module and providers are fixed at construction. Every get() queries
 * the API provider, then the preferences provider, and passes the results to the static
 * provideRealmLoginPresenter. That static method can stand in for get() when the caller already
 * has the arguments, and it rejects a null presenter.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.network.RealmLoginPresenter;
import si.peldero.network.api.FacilityApi;

public final class NetModule_ProvideRealmLoginPresenterFactory implements Provider<RealmLoginPresenter> {
  private final NetModule module;

  private final Provider<FacilityApi> facilityApiProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public NetModule_ProvideRealmLoginPresenterFactory(NetModule module,
      Provider<FacilityApi> facilityApiProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.facilityApiProvider = facilityApiProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public RealmLoginPresenter get() {
    return provideRealmLoginPresenter(module, facilityApiProvider.get(), sharedPreferencesProvider.get());
  }

  public static NetModule_ProvideRealmLoginPresenterFactory create(NetModule module,
      Provider<FacilityApi> facilityApiProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new NetModule_ProvideRealmLoginPresenterFactory(module, facilityApiProvider, sharedPreferencesProvider);
  }

  public static RealmLoginPresenter provideRealmLoginPresenter(NetModule instance,
      FacilityApi facilityApi, SharedPreferences sharedPreferences) {
    // A null return from the module becomes a NullPointerException here rather than a null
    // presenter further on.
    return Preconditions.checkNotNullFromProvides(instance.provideRealmLoginPresenter(facilityApi, sharedPreferences));
  }
}
