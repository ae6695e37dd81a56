/*
 * Supplies the FacilityFirestoreService by calling
 * ObservableModule.provideFacilityFirestoreService through the static helper, which throws
 * NullPointerException on a null result.
 */
package si.peldero.facility.dagger;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvideFacilityFirestoreServiceFactory
    implements Provider {
  /**
   * The only input; the service needs nothing else resolved.
   */
  private final ObservableModule module;

  public ObservableModule_ProvideFacilityFirestoreServiceFactory(ObservableModule module) {
    this.module = module;
  }

  @Override
  public FacilityFirestoreService get() {
    return provideFacilityFirestoreService(module);
  }

  /**
   * Same as calling the constructor; the module is not called until get() runs.
   */
  public static ObservableModule_ProvideFacilityFirestoreServiceFactory create(ObservableModule module) {
    return new ObservableModule_ProvideFacilityFirestoreServiceFactory(module);
  }

  public static FacilityFirestoreService provideFacilityFirestoreService(ObservableModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideFacilityFirestoreService());
  }
}
