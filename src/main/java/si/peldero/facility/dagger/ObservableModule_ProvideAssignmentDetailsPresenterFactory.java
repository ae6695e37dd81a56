/*
 * Holds just a static method, which passes a FacilityApi, a FacilityFirestoreService, an
 * UploadManager and SharedPreferences to ObservableModule.provideAssignmentDetailsPresenter and
 * returns the presenter. It throws a NullPointerException if the module returns null. The class
 * has no provider fields, so the caller gathers every argument.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import si.peldero.network.AssignmentDetailsPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;
import si.peldero.network.upload.UploadManager;

public final class ObservableModule_ProvideAssignmentDetailsPresenterFactory {
  public static AssignmentDetailsPresenter provideAssignmentDetailsPresenter(
      ObservableModule instance, FacilityApi api, FacilityFirestoreService serviceFirestoreService,
      UploadManager uploadManager, SharedPreferences preferences) {
    return Preconditions.checkNotNullFromProvides(instance.provideAssignmentDetailsPresenter(api, serviceFirestoreService, uploadManager, preferences));
  }
}
