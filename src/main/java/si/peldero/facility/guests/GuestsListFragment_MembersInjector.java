/*
 * Fills the guestsPresenter field of a GuestsListFragment from a Dagger provider: injectMembers
 * asks the provider for one instance per call and hands it to the static setter, which writes the
 * field directly.
 */
package si.peldero.facility.guests;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GuestsListFragment_MembersInjector implements MembersInjector<GuestsListFragment> {
  private final Provider<GuestsPresenter> guestsPresenterProvider;

  public GuestsListFragment_MembersInjector(Provider<GuestsPresenter> guestsPresenterProvider) {
    this.guestsPresenterProvider = guestsPresenterProvider;
  }

  @Override
  public void injectMembers(GuestsListFragment instance) {
    injectGuestsPresenter(instance, guestsPresenterProvider.get());
  }

  public static void injectGuestsPresenter(GuestsListFragment instance,
      GuestsPresenter guestsPresenter) {
    instance.guestsPresenter = guestsPresenter;
  }
}
