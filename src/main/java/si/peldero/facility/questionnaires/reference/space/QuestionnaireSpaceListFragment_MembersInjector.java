/*
 * Sets the presenter of a QuestionnaireSpaceListFragment to a QuestionnairesSpacePresenter. Each
 * injectMembers call takes one value from the Dagger provider and assigns it through the static
 * setter.
 */
package si.peldero.facility.questionnaires.reference.space;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuestionnaireSpaceListFragment_MembersInjector implements MembersInjector<QuestionnaireSpaceListFragment> {
  private final Provider<QuestionnairesSpacePresenter> presenterProvider;

  public QuestionnaireSpaceListFragment_MembersInjector(
      Provider<QuestionnairesSpacePresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(QuestionnaireSpaceListFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * The static setter can also be called directly with a presenter made elsewhere.
   */
  public static void injectPresenter(QuestionnaireSpaceListFragment instance,
      QuestionnairesSpacePresenter presenter) {
    instance.presenter = presenter;
  }
}
