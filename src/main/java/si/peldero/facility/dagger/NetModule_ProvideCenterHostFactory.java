/*
 * Supplies the String from NetModule.provideCenterHost with no further inputs. Both get() and the
 * static provideCenterHost call the module method afresh.
 */
package si.peldero.facility.dagger;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetModule_ProvideCenterHostFactory implements Provider<String> {
  private final NetModule module;

  public NetModule_ProvideCenterHostFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideCenterHost(module);
  }

  public static NetModule_ProvideCenterHostFactory create(NetModule module) {
    return new NetModule_ProvideCenterHostFactory(module);
  }

  public static String provideCenterHost(NetModule instance) {
    // A null host from the module triggers a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.provideCenterHost());
  }
}
