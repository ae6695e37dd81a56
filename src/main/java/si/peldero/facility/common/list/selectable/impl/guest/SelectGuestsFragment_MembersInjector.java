package si.peldero.facility.common.list.selectable.impl.guest;

import dagger.MembersInjector;

/**
 * Stores the presenter in the fragment's field as given; no null check is made.
 */
public final class SelectGuestsFragment_MembersInjector
    implements MembersInjector<SelectGuestsFragment> {
  public static void injectPresenter(
      SelectGuestsFragment instance, SelectGuestsPresenter presenter) {
    instance.presenter = presenter;
  }
}
