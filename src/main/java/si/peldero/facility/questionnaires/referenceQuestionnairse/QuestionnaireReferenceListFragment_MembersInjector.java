/*
 * Supplies a QuestionnaireReferenceListFragment with its QuestionnairesReferencePresenter. It sits
 * in a package whose name is spelled referenceQuestionnairse, and that spelling has to match the
 * fragment's own package for the field assignment to compile.
 */
package si.peldero.facility.questionnaires.referenceQuestionnairse;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuestionnaireReferenceListFragment_MembersInjector implements MembersInjector<QuestionnaireReferenceListFragment> {
  private final Provider<QuestionnairesReferencePresenter> questionnairesReferencePresenterProvider;

  public QuestionnaireReferenceListFragment_MembersInjector(
      Provider<QuestionnairesReferencePresenter> questionnairesReferencePresenterProvider) {
    this.questionnairesReferencePresenterProvider = questionnairesReferencePresenterProvider;
  }

  @Override
  public void injectMembers(QuestionnaireReferenceListFragment instance) {
    // Each call runs get() on the provider once and passes the result to the static setter.
    injectQuestionnairesReferencePresenter(instance, questionnairesReferencePresenterProvider.get());
  }

  public static void injectQuestionnairesReferencePresenter(QuestionnaireReferenceListFragment instance,
      QuestionnairesReferencePresenter questionnairesReferencePresenter) {
    instance.questionnairesReferencePresenter = questionnairesReferencePresenter;
  }
}
