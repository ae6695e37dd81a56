/*
 * Provides a NoticeAddPresenter: get() fetches a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences from their providers and forwards them through the static
 * providesMessageAddPresenter to ObservableModule.providesMessageAddPresenter. The static path
 * null-checks the result and can be used directly when the dependencies are already at hand.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.noticeboard.add.NoticeAddPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesMessageAddPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * Resolved along with the two services, and only when get() is invoked.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesMessageAddPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public NoticeAddPresenter get() {
    // The argument order api, Firestore service, preferences follows the module method.
    return providesMessageAddPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static NoticeAddPresenter providesMessageAddPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // Returns the module's presenter, or throws NullPointerException if it is null.
    return Preconditions.checkNotNullFromProvides(
        instance.providesMessageAddPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
