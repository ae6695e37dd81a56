/*
 * Builds an AssignmentTransformer by calling NetModule.provideAssignmentTransformer with a
 * FacilityApplication and SharedPreferences. get() resolves both dependency providers, application
 * first, then delegates to the static provideAssignmentTransformer, which wraps the module call in
 * a null check. Code that already holds the module and both values can use the static method
 * directly.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.FacilityApplication;
import si.peldero.facility.tasks.AssignmentTransformer;

public final class NetModule_ProvideAssignmentTransformerFactory implements Provider<AssignmentTransformer> {
  private final NetModule module;

  private final Provider<FacilityApplication> applicationProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public NetModule_ProvideAssignmentTransformerFactory(NetModule module,
      Provider<FacilityApplication> applicationProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AssignmentTransformer get() {
    // Nothing is cached here: each get() asks both providers again and invokes the module method
    // again.
    return provideAssignmentTransformer(module, applicationProvider.get(), sharedPreferencesProvider.get());
  }

  public static NetModule_ProvideAssignmentTransformerFactory create(NetModule module,
      Provider<FacilityApplication> applicationProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new NetModule_ProvideAssignmentTransformerFactory(module, applicationProvider, sharedPreferencesProvider);
  }

  public static AssignmentTransformer provideAssignmentTransformer(NetModule instance,
      FacilityApplication application, SharedPreferences sharedPreferences) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null,
    // rather than passing null on to whatever depends on the transformer.
    return Preconditions.checkNotNullFromProvides(instance.provideAssignmentTransformer(application, sharedPreferences));
  }
}
