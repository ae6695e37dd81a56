/*
 * Hands out NetModule's Gson as a Provider: get and the static provideGson both call the module
 * and pass the result through checkNotNullFromProvides, so a null from the module throws instead
 * of being injected.
 */
package si.peldero.facility.dagger;

import com.google.gson.Gson;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetModule_ProvideGsonFactory implements Provider<Gson> {
  private final NetModule module;

  public NetModule_ProvideGsonFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideGson(module);
  }

  public static NetModule_ProvideGsonFactory create(NetModule module) {
    return new NetModule_ProvideGsonFactory(module);
  }

  public static Gson provideGson(NetModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGson());
  }
}
