/*
 * Hands out the SharedPreferences that NetModule.providesSharedPreferences returns for the
 * FacilityApplication taken from the application provider. get resolves the application on every
 * call and passes it to the static method, which a caller that already holds an application can
 * use directly. A null result from the module throws instead of being injected.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.FacilityApplication;

public final class NetModule_ProvidesSharedPreferencesFactory implements Provider<SharedPreferences> {
  private final NetModule module;

  private final Provider<FacilityApplication> applicationProvider;

  public NetModule_ProvidesSharedPreferencesFactory(NetModule module,
      Provider<FacilityApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public SharedPreferences get() {
    return providesSharedPreferences(module, applicationProvider.get());
  }

  public static NetModule_ProvidesSharedPreferencesFactory create(NetModule module,
      Provider<FacilityApplication> applicationProvider) {
    return new NetModule_ProvidesSharedPreferencesFactory(module, applicationProvider);
  }

  public static SharedPreferences providesSharedPreferences(NetModule instance,
      FacilityApplication application) {
    return Preconditions.checkNotNullFromProvides(instance.providesSharedPreferences(application));
  }
}
