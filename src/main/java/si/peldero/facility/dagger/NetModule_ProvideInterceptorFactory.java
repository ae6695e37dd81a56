/*
 * Supplies a FacilityInterceptor from NetModule.provideInterceptor. Only the module is needed, so
 * get() just calls the static provideInterceptor, which invokes the module and null-checks the
 * result.
 */
package si.peldero.facility.dagger;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.network.FacilityInterceptor;

public final class NetModule_ProvideInterceptorFactory implements Provider<FacilityInterceptor> {
  private final NetModule module;

  public NetModule_ProvideInterceptorFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public FacilityInterceptor get() {
    return provideInterceptor(module);
  }

  public static NetModule_ProvideInterceptorFactory create(NetModule module) {
    return new NetModule_ProvideInterceptorFactory(module);
  }

  public static FacilityInterceptor provideInterceptor(NetModule instance) {
    // A null interceptor from the module raises a NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(instance.provideInterceptor());
  }
}
