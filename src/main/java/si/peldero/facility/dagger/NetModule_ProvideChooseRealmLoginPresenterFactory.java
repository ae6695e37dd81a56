/*
 * Produces a ChooseRealmPresenter through NetModule.provideChooseRealmLoginPresenter, which takes
 * a FacilityApi and SharedPreferences. The constructor and create() keep the module and the two
 * providers. get() pulls the API first and the preferences second, then calls the static method,
 * which forwards to the module and rejects a null result.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.login.ChooseRealmPresenter;
import si.peldero.network.api.FacilityApi;

public final class NetModule_ProvideChooseRealmLoginPresenterFactory implements Provider<ChooseRealmPresenter> {
  private final NetModule module;

  private final Provider<FacilityApi> facilityApiProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public NetModule_ProvideChooseRealmLoginPresenterFactory(NetModule module,
      Provider<FacilityApi> facilityApiProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.facilityApiProvider = facilityApiProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public ChooseRealmPresenter get() {
    // The argument order sets the order in which the providers are queried, so a failure in the
    // API provider stops before preferences are requested.
    return provideChooseRealmLoginPresenter(module, facilityApiProvider.get(), sharedPreferencesProvider.get());
  }

  public static NetModule_ProvideChooseRealmLoginPresenterFactory create(NetModule module,
      Provider<FacilityApi> facilityApiProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new NetModule_ProvideChooseRealmLoginPresenterFactory(module, facilityApiProvider, sharedPreferencesProvider);
  }

  public static ChooseRealmPresenter provideChooseRealmLoginPresenter(NetModule instance,
      FacilityApi facilityApi, SharedPreferences sharedPreferences) {
    // Throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.provideChooseRealmLoginPresenter(facilityApi, sharedPreferences));
  }
}
