/*
 * Writes a GuestSpacesPresenter into the spacesPresenter field of a GuestSpaceFragment, calling
 * get() on the provider each time injectMembers runs; the static setter only assigns, so it stores
 * whatever it is given, null included.
 */
package si.peldero.facility.guests.details;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GuestSpaceFragment_MembersInjector implements MembersInjector<GuestSpaceFragment> {
  private final Provider<GuestSpacesPresenter> spacesPresenterProvider;

  public GuestSpaceFragment_MembersInjector(Provider<GuestSpacesPresenter> spacesPresenterProvider) {
    this.spacesPresenterProvider = spacesPresenterProvider;
  }

  @Override
  public void injectMembers(GuestSpaceFragment instance) {
    injectSpacesPresenter(instance, spacesPresenterProvider.get());
  }

  public static void injectSpacesPresenter(GuestSpaceFragment instance,
      GuestSpacesPresenter spacesPresenter) {
    instance.spacesPresenter = spacesPresenter;
  }
}
