/*
 * Fills a BaseFragment's sharedPreferences field from a stored provider. injectMembers asks the
 * provider for a value and passes it to the static setter, which assigns the field directly.
 */
package si.peldero.facility.common;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public BaseFragment_MembersInjector(Provider<SharedPreferences> sharedPreferencesProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  public static MembersInjector<BaseFragment> create(Provider<SharedPreferences> sharedPreferencesProvider) {
    return new BaseFragment_MembersInjector(sharedPreferencesProvider);
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    // get() runs again on every call, so injecting the same fragment twice reassigns the field
    // with whatever the provider returns at that moment.
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
  }

  public static void injectSharedPreferences(
      BaseFragment instance, SharedPreferences sharedPreferences) {
    instance.sharedPreferences = sharedPreferences;
  }
}
