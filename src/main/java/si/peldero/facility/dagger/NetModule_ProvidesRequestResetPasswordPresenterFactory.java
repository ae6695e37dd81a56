/*
 * Produces a RequestResetPasswordPresenter via NetModule.providesRequestResetPasswordPresenter,
 * which needs a FacilityApi and SharedPreferences. get() resolves the API before the preferences
 * and passes both, with the module, to the static providesRequestResetPasswordPresenter. Its
 * structure matches the ResetPasswordPresenter factory and differs only in the module method and
 * the type returned.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.network.RequestResetPasswordPresenter;
import si.peldero.network.api.FacilityApi;

public final class NetModule_ProvidesRequestResetPasswordPresenterFactory implements Provider<RequestResetPasswordPresenter> {
  private final NetModule module;

  private final Provider<FacilityApi> apiProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public NetModule_ProvidesRequestResetPasswordPresenterFactory(NetModule module,
      Provider<FacilityApi> apiProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public RequestResetPasswordPresenter get() {
    // Each call resolves fresh dependencies, and this factory keeps no presenter between calls.
    return providesRequestResetPasswordPresenter(module, apiProvider.get(), sharedPreferencesProvider.get());
  }

  public static NetModule_ProvidesRequestResetPasswordPresenterFactory create(NetModule module,
      Provider<FacilityApi> apiProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    return new NetModule_ProvidesRequestResetPasswordPresenterFactory(module, apiProvider, sharedPreferencesProvider);
  }

  public static RequestResetPasswordPresenter providesRequestResetPasswordPresenter(NetModule instance,
      FacilityApi api, SharedPreferences sharedPreferences) {
    // checkNotNullFromProvides turns a null module result into a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.providesRequestResetPasswordPresenter(api, sharedPreferences));
  }
}
