package si.peldero.facility.consumption.addedit;

import dagger.MembersInjector;

/**
 * The field takes the shared add/edit presenter type, assigned with no null check.
 */
public final class EditSpaceConsumptionFragment_MembersInjector implements MembersInjector<EditSpaceConsumptionFragment> {
  public static void injectPresenter(EditSpaceConsumptionFragment instance,
      AddEditSpaceConsumptionPresenter presenter) {
    instance.presenter = presenter;
  }
}
