/*
 * Supplies a GuestDetailsActivity with its generalInfoPresenter: injectMembers takes one value
 * from the stored provider and passes it to the static setter, which other code can also call to
 * set the field without a provider.
 */
package si.peldero.facility.guests.details;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GuestDetailsActivity_MembersInjector implements MembersInjector<GuestDetailsActivity> {
  private final Provider<GuestGeneralInfoPresenter> generalInfoPresenterProvider;

  public GuestDetailsActivity_MembersInjector(
      Provider<GuestGeneralInfoPresenter> generalInfoPresenterProvider) {
    this.generalInfoPresenterProvider = generalInfoPresenterProvider;
  }

  @Override
  public void injectMembers(GuestDetailsActivity instance) {
    injectGeneralInfoPresenter(instance, generalInfoPresenterProvider.get());
  }

  public static void injectGeneralInfoPresenter(GuestDetailsActivity instance,
      GuestGeneralInfoPresenter generalInfoPresenter) {
    instance.generalInfoPresenter = generalInfoPresenter;
  }
}
