/*
 * Fills the questionnairesPresenter field of a QuestionnaireOverviewFragment with a
 * QuestionnairesPresenter from the si.peldero.network package. injectMembers gets one value from
 * the Dagger provider and passes it to the static setter.
 */
package si.peldero.facility.questionnaires;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.QuestionnairesPresenter;

public final class QuestionnaireOverviewFragment_MembersInjector implements MembersInjector<QuestionnaireOverviewFragment> {
  private final Provider<QuestionnairesPresenter> questionnairesPresenterProvider;

  public QuestionnaireOverviewFragment_MembersInjector(
      Provider<QuestionnairesPresenter> questionnairesPresenterProvider) {
    this.questionnairesPresenterProvider = questionnairesPresenterProvider;
  }

  @Override
  public void injectMembers(QuestionnaireOverviewFragment instance) {
    injectQuestionnairesPresenter(instance, questionnairesPresenterProvider.get());
  }

  /**
   * Works only if the fragment field is visible in this package, because the value is written
   * straight into it.
   */
  public static void injectQuestionnairesPresenter(QuestionnaireOverviewFragment instance,
      QuestionnairesPresenter questionnairesPresenter) {
    instance.questionnairesPresenter = questionnairesPresenter;
  }
}
