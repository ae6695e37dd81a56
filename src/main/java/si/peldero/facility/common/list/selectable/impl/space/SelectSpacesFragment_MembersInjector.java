package si.peldero.facility.common.list.selectable.impl.space;

import dagger.MembersInjector;

/**
 * Assigns the presenter field directly; a null argument is stored unchanged.
 */
public final class SelectSpacesFragment_MembersInjector
    implements MembersInjector<SelectSpacesFragment> {
  public static void injectPresenter(
      SelectSpacesFragment instance, SelectSpacesPresenter presenter) {
    instance.presenter = presenter;
  }
}
