/*
 * Returns the FacilityApplication that NetModule.providesApplication gives. Only the module is
 * needed, so get() goes straight to the static providesApplication. Other factories here, such as
 * the OkHttpClient and UploadManager ones, take a FacilityApplication provider as input.
 */
package si.peldero.facility.dagger;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.FacilityApplication;

public final class NetModule_ProvidesApplicationFactory implements Provider<FacilityApplication> {
  private final NetModule module;

  public NetModule_ProvidesApplicationFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public FacilityApplication get() {
    return providesApplication(module);
  }

  public static NetModule_ProvidesApplicationFactory create(NetModule module) {
    return new NetModule_ProvidesApplicationFactory(module);
  }

  public static FacilityApplication providesApplication(NetModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.providesApplication());
  }
}
