/*
 * Hands an EditSpaceConsumptionFragment its presenter, whose type is
 * AddEditSpaceConsumptionPresenter. injectMembers draws one value from the stored provider, and
 * the static injectPresenter assigns it to the fragment's field.
 */
package si.peldero.facility.consumption.addedit;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditSpaceConsumptionFragment_MembersInjector implements MembersInjector<EditSpaceConsumptionFragment> {
  private final Provider<AddEditSpaceConsumptionPresenter> presenterProvider;

  public EditSpaceConsumptionFragment_MembersInjector(Provider<AddEditSpaceConsumptionPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<EditSpaceConsumptionFragment> create(Provider<AddEditSpaceConsumptionPresenter> presenterProvider) {
    return new EditSpaceConsumptionFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(EditSpaceConsumptionFragment instance) {
    // The provider is consulted on every injection, and nothing is cached in this injector.
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(EditSpaceConsumptionFragment instance,
      AddEditSpaceConsumptionPresenter presenter) {
    instance.presenter = presenter;
  }
}
