/*
 * Sets the spacesWorkAllocationPresenter field of a SpacesWorkAllocationFragment. Each
 * injectMembers call takes one SpacesWorkAllocationPresenter from the stored Dagger provider and
 * writes it into the fragment through the static setter.
 */
package si.peldero.facility.workallocation;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SpacesWorkAllocationFragment_MembersInjector implements MembersInjector<SpacesWorkAllocationFragment> {
  private final Provider<SpacesWorkAllocationPresenter> spacesWorkAllocationPresenterProvider;

  public SpacesWorkAllocationFragment_MembersInjector(
      Provider<SpacesWorkAllocationPresenter> spacesWorkAllocationPresenterProvider) {
    this.spacesWorkAllocationPresenterProvider = spacesWorkAllocationPresenterProvider;
  }

  @Override
  public void injectMembers(SpacesWorkAllocationFragment instance) {
    injectSpacesWorkAllocationPresenter(instance, spacesWorkAllocationPresenterProvider.get());
  }

  /**
   * Can be called without an injector instance, for example to give the fragment a prepared
   * presenter by hand.
   */
  public static void injectSpacesWorkAllocationPresenter(SpacesWorkAllocationFragment instance,
      SpacesWorkAllocationPresenter spacesWorkAllocationPresenter) {
    instance.spacesWorkAllocationPresenter = spacesWorkAllocationPresenter;
  }
}
