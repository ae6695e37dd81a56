/*
 * Gives a NoticeAddFragment its noticeAddPresenter: the provider kept from construction is asked
 * for an instance each time injectMembers runs, and the static setter stores it in the fragment
 * field without any check.
 */
package si.peldero.facility.noticeboard.add;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NoticeAddFragment_MembersInjector implements MembersInjector<NoticeAddFragment> {
  private final Provider<NoticeAddPresenter> noticeAddPresenterProvider;

  public NoticeAddFragment_MembersInjector(Provider<NoticeAddPresenter> noticeAddPresenterProvider) {
    this.noticeAddPresenterProvider = noticeAddPresenterProvider;
  }

  @Override
  public void injectMembers(NoticeAddFragment instance) {
    injectNoticeAddPresenter(instance, noticeAddPresenterProvider.get());
  }

  public static void injectNoticeAddPresenter(NoticeAddFragment instance,
      NoticeAddPresenter noticeAddPresenter) {
    instance.noticeAddPresenter = noticeAddPresenter;
  }
}
