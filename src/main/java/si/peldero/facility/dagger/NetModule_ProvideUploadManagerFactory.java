/*
 * Creates the UploadManager from NetModule.provideUploadManager, which takes the
 * FacilityApplication, the FacilityApi and SharedPreferences. The three providers are stored with
 * the module at construction. get() queries them in that order and forwards the values to the
 * static provideUploadManager, which calls the module and throws a NullPointerException if it
 * returns null. UploadManager is the same type that BaseActivity_MembersInjector writes into
 * BaseActivity.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.FacilityApplication;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.upload.UploadManager;

public final class NetModule_ProvideUploadManagerFactory implements Provider<UploadManager> {
  private final NetModule module;

  private final Provider<FacilityApplication> applicationProvider;

  private final Provider<FacilityApi> facilityApiProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public NetModule_ProvideUploadManagerFactory(NetModule module,
      Provider<FacilityApplication> applicationProvider,
      Provider<FacilityApi> facilityApiProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.facilityApiProvider = facilityApiProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public UploadManager get() {
    // If the API provider fails, the application has already been fetched but the preferences have
    // not.
    return provideUploadManager(module, applicationProvider.get(), facilityApiProvider.get(), sharedPreferencesProvider.get());
  }

  public static NetModule_ProvideUploadManagerFactory create(NetModule module,
      Provider<FacilityApplication> applicationProvider,
      Provider<FacilityApi> facilityApiProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new NetModule_ProvideUploadManagerFactory(module, applicationProvider, facilityApiProvider, sharedPreferencesProvider);
  }

  public static UploadManager provideUploadManager(NetModule instance,
      FacilityApplication facilityApplication, FacilityApi facilityApi,
      SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNullFromProvides(instance.provideUploadManager(facilityApplication, facilityApi, sharedPreferences));
  }
}
