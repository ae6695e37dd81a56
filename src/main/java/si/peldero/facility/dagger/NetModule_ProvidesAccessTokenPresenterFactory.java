/*
 * Supplies an AccessTokenPresenter from NetModule.providesAccessTokenPresenter, given a
 * FacilityApi and SharedPreferences. The module and both providers are fixed when the factory is
 * built. get() asks the API provider first and the preferences provider second, then calls the
 * static providesAccessTokenPresenter, which forwards to the module and null-checks what comes
 * back.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.network.AccessTokenPresenter;
import si.peldero.network.api.FacilityApi;

public final class NetModule_ProvidesAccessTokenPresenterFactory implements Provider<AccessTokenPresenter> {
  private final NetModule module;

  private final Provider<FacilityApi> apiProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public NetModule_ProvidesAccessTokenPresenterFactory(NetModule module,
      Provider<FacilityApi> apiProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AccessTokenPresenter get() {
    // Nothing is cached, so each get() asks both providers and the module again.
    return providesAccessTokenPresenter(module, apiProvider.get(), sharedPreferencesProvider.get());
  }

  public static NetModule_ProvidesAccessTokenPresenterFactory create(NetModule module,
      Provider<FacilityApi> apiProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    return new NetModule_ProvidesAccessTokenPresenterFactory(module, apiProvider, sharedPreferencesProvider);
  }

  public static AccessTokenPresenter providesAccessTokenPresenter(NetModule instance,
      FacilityApi api, SharedPreferences sharedPreferences) {
    // A null presenter triggers a NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.providesAccessTokenPresenter(api, sharedPreferences));
  }
}
