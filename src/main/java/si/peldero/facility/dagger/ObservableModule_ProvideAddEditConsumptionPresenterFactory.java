/*
 * Exposes only a static method, which calls ObservableModule.provideAddEditConsumptionPresenter
 * with a FacilityApi, a FacilityFirestoreService and SharedPreferences. It throws if the result is
 * null. With no Provider implementation, callers must supply the module and all three values
 * themselves.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import si.peldero.facility.consumption.addedit.AddEditSpaceConsumptionPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvideAddEditConsumptionPresenterFactory {
  public static AddEditSpaceConsumptionPresenter provideAddEditConsumptionPresenter(
      ObservableModule instance, FacilityApi api, FacilityFirestoreService firestoreService,
      SharedPreferences preferences) {
    return Preconditions.checkNotNullFromProvides(instance.provideAddEditConsumptionPresenter(api, firestoreService, preferences));
  }
}
