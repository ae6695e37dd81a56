/*
 * Makes a NoticeSeenDialogPresenter by resolving a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences and passing them to ObservableModule.providesMessagesSeenPresenter. get()
 * handles the resolution. The static providesMessagesSeenPresenter handles the module call and the
 * null check, and can be called directly with ready values.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.noticeboard.seen.NoticeSeenDialogPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesMessagesSeenPresenterFactory
    implements Provider {
  /**
   * Module delegate, shared with any other factory built on the same ObservableModule.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesMessagesSeenPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public NoticeSeenDialogPresenter get() {
    // A new module call happens on each get(); reuse of a presenter depends on the module and the
    // providers.
    return providesMessagesSeenPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static NoticeSeenDialogPresenter providesMessagesSeenPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A null from the module becomes NullPointerException.
    return Preconditions.checkNotNullFromProvides(
        instance.providesMessagesSeenPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
