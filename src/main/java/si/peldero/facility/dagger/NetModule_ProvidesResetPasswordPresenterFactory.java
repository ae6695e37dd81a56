/*
 * Supplies a ResetPasswordPresenter from NetModule.providesResetPasswordPresenter, with a
 * FacilityApi and SharedPreferences as inputs. The constructor and create() store the module and
 * the providers. get() fetches the API, then the preferences, and forwards them to the static
 * providesResetPasswordPresenter, which calls the module and rejects a null result.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.network.ResetPasswordPresenter;
import si.peldero.network.api.FacilityApi;

public final class NetModule_ProvidesResetPasswordPresenterFactory implements Provider<ResetPasswordPresenter> {
  private final NetModule module;

  private final Provider<FacilityApi> apiProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public NetModule_ProvidesResetPasswordPresenterFactory(NetModule module,
      Provider<FacilityApi> apiProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public ResetPasswordPresenter get() {
    // If the API provider throws, the preferences provider is not consulted and no presenter is
    // built.
    return providesResetPasswordPresenter(module, apiProvider.get(), sharedPreferencesProvider.get());
  }

  public static NetModule_ProvidesResetPasswordPresenterFactory create(NetModule module,
      Provider<FacilityApi> apiProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    return new NetModule_ProvidesResetPasswordPresenterFactory(module, apiProvider, sharedPreferencesProvider);
  }

  public static ResetPasswordPresenter providesResetPasswordPresenter(NetModule instance,
      FacilityApi api, SharedPreferences sharedPreferences) {
    // Callers that hold all three arguments can call this method directly instead of going through
    // get().
    return Preconditions.checkNotNullFromProvides(instance.providesResetPasswordPresenter(api, sharedPreferences));
  }
}
