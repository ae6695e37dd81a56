/*
 * Injects a SpaceDetailsFragment in two steps: first the SharedPreferences through the setter
 * owned by BaseFragment_MembersInjector, then its own SpaceDetailsPresenter. Each step calls get()
 * once on its Dagger provider. The create method is a static factory that builds this injector
 * from the same two providers.
 */
package si.peldero.facility.spaces.details;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.facility.common.BaseFragment_MembersInjector;

public final class SpaceDetailsFragment_MembersInjector implements MembersInjector<SpaceDetailsFragment> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<SpaceDetailsPresenter> spaceDetailsPresenterProvider;

  public SpaceDetailsFragment_MembersInjector(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<SpaceDetailsPresenter> spaceDetailsPresenterProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.spaceDetailsPresenterProvider = spaceDetailsPresenterProvider;
  }

  /**
   * Returns the same result as calling the constructor with these providers; it is an alternative
   * way to build the injector.
   */
  public static MembersInjector<SpaceDetailsFragment> create(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<SpaceDetailsPresenter> spaceDetailsPresenterProvider) {
    return new SpaceDetailsFragment_MembersInjector(sharedPreferencesProvider, spaceDetailsPresenterProvider);
  }

  @Override
  public void injectMembers(SpaceDetailsFragment instance) {
    // The SharedPreferences are set through the base-fragment injector's setter, not in this
    // class, so a change to that setter also changes this step.
    BaseFragment_MembersInjector.injectSharedPreferences(instance, sharedPreferencesProvider.get());
    injectSpaceDetailsPresenter(instance, spaceDetailsPresenterProvider.get());
  }

  public static void injectSpaceDetailsPresenter(SpaceDetailsFragment instance,
      SpaceDetailsPresenter spaceDetailsPresenter) {
    instance.spaceDetailsPresenter = spaceDetailsPresenter;
  }
}
