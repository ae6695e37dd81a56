/*
 * Builds an AssignmentsPresenter on demand from an AssignmentTransformer, a FacilityApi, a
 * FacilityFirestoreService and SharedPreferences, passing them to
 * ObservableModule.provideAssignmentsPresenter. get() resolves the four providers when it is
 * called and delegates to the static provideAssignmentsPresenter, which also serves callers that
 * already hold the values. No presenter is cached, so each get() call reaches the module method
 * again.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.tasks.AssignmentTransformer;
import si.peldero.facility.tasks.AssignmentsPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvideAssignmentsPresenterFactory
    implements Provider {
  /**
   * The module is held by reference, so every factory given the same module calls into the same
   * object.
   */
  private final ObservableModule instance;
  /**
   * Providers are stored rather than values so each dependency is fetched only when get() runs.
   */
  private final Provider<AssignmentTransformer> assignmentTransformerProvider;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvideAssignmentsPresenterFactory(
      ObservableModule instance,
      Provider<AssignmentTransformer> assignmentTransformerProvider,
      Provider<FacilityApi> facilityApiProvider,
      Provider<FacilityFirestoreService> facilityFirestoreServiceProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.assignmentTransformerProvider = assignmentTransformerProvider;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AssignmentsPresenter get() {
    // Arguments are resolved left to right, transformer first, and must line up with the module
    // method's parameter order.
    return provideAssignmentsPresenter(
        instance,
        assignmentTransformerProvider.get(),
        facilityApiProvider.get(),
        facilityFirestoreServiceProvider.get(),
        sharedPreferencesProvider.get());
  }

  public static AssignmentsPresenter provideAssignmentsPresenter(
      ObservableModule instance,
      AssignmentTransformer assignmentTransformer,
      FacilityApi facilityApi,
      FacilityFirestoreService facilityFirestoreService,
      SharedPreferences sharedPreferences) {
    // checkNotNullFromProvides returns the presenter unchanged, or throws NullPointerException if
    // the module method returned null.
    return Preconditions.checkNotNullFromProvides(
        instance.provideAssignmentsPresenter(
            assignmentTransformer, facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
