/*
 * Sets NoticeboardListFragment.messageListPresenter to a NoticeboardListPresenter obtained from
 * the stored provider; injectMembers does one get() per call and delegates the assignment to a
 * static setter that can also be called directly.
 */
package si.peldero.facility.noticeboard;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NoticeboardListFragment_MembersInjector implements MembersInjector<NoticeboardListFragment> {
  private final Provider<NoticeboardListPresenter> messageListPresenterProvider;

  public NoticeboardListFragment_MembersInjector(
      Provider<NoticeboardListPresenter> messageListPresenterProvider) {
    this.messageListPresenterProvider = messageListPresenterProvider;
  }

  @Override
  public void injectMembers(NoticeboardListFragment instance) {
    injectMessageListPresenter(instance, messageListPresenterProvider.get());
  }

  public static void injectMessageListPresenter(NoticeboardListFragment instance,
      NoticeboardListPresenter messageListPresenter) {
    instance.messageListPresenter = messageListPresenter;
  }
}
