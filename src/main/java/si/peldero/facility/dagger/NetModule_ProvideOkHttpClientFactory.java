/*
 * Builds the OkHttpClient through NetModule.provideOkHttpClient, giving it the FacilityApplication
 * and the FacilityInterceptor. get() resolves the application provider before the interceptor
 * provider. It hands both to the static provideOkHttpClient, which calls the module and throws a
 * NullPointerException if the module returns null.
 */
package si.peldero.facility.dagger;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import si.peldero.facility.FacilityApplication;
import si.peldero.network.FacilityInterceptor;

public final class NetModule_ProvideOkHttpClientFactory implements Provider<OkHttpClient> {
  private final NetModule module;

  private final Provider<FacilityApplication> applicationProvider;

  private final Provider<FacilityInterceptor> facilityInterceptorProvider;

  public NetModule_ProvideOkHttpClientFactory(NetModule module,
      Provider<FacilityApplication> applicationProvider,
      Provider<FacilityInterceptor> facilityInterceptorProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.facilityInterceptorProvider = facilityInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Both dependencies are requested on every get(), and no client is cached in this factory.
    return provideOkHttpClient(module, applicationProvider.get(), facilityInterceptorProvider.get());
  }

  public static NetModule_ProvideOkHttpClientFactory create(NetModule module,
      Provider<FacilityApplication> applicationProvider,
      Provider<FacilityInterceptor> facilityInterceptorProvider) {
    return new NetModule_ProvideOkHttpClientFactory(module, applicationProvider, facilityInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(NetModule instance, FacilityApplication application,
      FacilityInterceptor facilityInterceptor) {
    return Preconditions.checkNotNullFromProvides(instance.provideOkHttpClient(application, facilityInterceptor));
  }
}
