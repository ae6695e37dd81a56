/*
 * Creates the FacilityApi from a Retrofit instance via NetModule.provideFacilityApi. get() fetches
 * Retrofit from its provider and passes it, with the module, to the static provideFacilityApi,
 * which checks that the result is not null.
 */
package si.peldero.facility.dagger;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import si.peldero.network.api.FacilityApi;

public final class NetModule_ProvideFacilityApiFactory implements Provider<FacilityApi> {
  private final NetModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetModule_ProvideFacilityApiFactory(NetModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FacilityApi get() {
    // Retrofit is requested again on each get(), so this factory holds no API instance of its own.
    return provideFacilityApi(module, retrofitProvider.get());
  }

  public static NetModule_ProvideFacilityApiFactory create(NetModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetModule_ProvideFacilityApiFactory(module, retrofitProvider);
  }

  public static FacilityApi provideFacilityApi(NetModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(instance.provideFacilityApi(retrofit));
  }
}
