/*
 * Gives a SpacesFragment its SpacesPresenter: injectMembers fetches one value from the Dagger
 * provider and writes it into the fragment through the static injectSpacesPresenter.
 */
package si.peldero.facility.spaces;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SpacesFragment_MembersInjector implements MembersInjector<SpacesFragment> {
  private final Provider<SpacesPresenter> spacesPresenterProvider;

  public SpacesFragment_MembersInjector(Provider<SpacesPresenter> spacesPresenterProvider) {
    this.spacesPresenterProvider = spacesPresenterProvider;
  }

  @Override
  public void injectMembers(SpacesFragment instance) {
    injectSpacesPresenter(instance, spacesPresenterProvider.get());
  }

  /**
   * The value is written directly, so the field must be visible in this package.
   */
  public static void injectSpacesPresenter(SpacesFragment instance,
      SpacesPresenter spacesPresenter) {
    instance.spacesPresenter = spacesPresenter;
  }
}
