/*
 * Creates a LoFoDetailsPresenter from a FacilityApi, a FacilityFirestoreService, an UploadManager
 * and SharedPreferences, all drawn from providers and passed to
 * ObservableModule.provideLofoDetailsPresenter. get() is the lazy path that resolves the
 * providers. provideLofoDetailsPresenter is the static path that takes ready values, calls the
 * module and rejects a null result.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.lofo.details.LoFoDetailsPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;
import si.peldero.network.upload.UploadManager;

public final class ObservableModule_ProvideLofoDetailsPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * The upload dependency is what this factory needs beyond the LoFo list factory, which takes
   * only the other three.
   */
  private final Provider<UploadManager> uploadManagerProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvideLofoDetailsPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<UploadManager> uploadManagerProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public LoFoDetailsPresenter get() {
    // Four provider lookups happen on every call, in the module method's parameter order: api,
    // Firestore service, upload manager, preferences.
    return provideLofoDetailsPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), uploadManagerProvider.get(), sharedPreferencesProvider.get());
  }

  public static LoFoDetailsPresenter provideLofoDetailsPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, UploadManager uploadManager, SharedPreferences sharedPreferences) {
    // Throws NullPointerException if the module hands back null, so get() either returns a
    // presenter or fails.
    return Preconditions.checkNotNullFromProvides(
        instance.provideLofoDetailsPresenter(facilityApi, facilityFirestoreService, uploadManager, sharedPreferences));
  }
}
