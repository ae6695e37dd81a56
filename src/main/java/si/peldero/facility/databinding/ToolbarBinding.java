/*
 * Checks that an app-bar view, whose root must be an AppBarLayout, holds all of its required
 * toolbar children. bind() looks them up by id in a fixed order and throws a NullPointerException
 * naming the first one missing; when all are present it builds a ToolbarBinding. The binding keeps
 * no view references and has no inflate method. It serves callers such as
 * FragmentReportQuickBugBinding that check a toolbar found inside another layout.
 */
package si.peldero.facility.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import si.peldero.facility.R;
import si.peldero.facility.searchview.MaterialSearchView;
import si.peldero.facility.ui.TranslationTextView;

public final class ToolbarBinding {
  private ToolbarBinding(AppBarLayout rootView, TranslationTextView appBarTitle,
      TranslationTextView appBarTitleBack,
      MaterialSearchView materialSearchViewCounselors, Toolbar toolbar,
      TextView toolbarAssignedTaskType,
      ConstraintLayout toolbarAssignedTaskTypeLayout, AppBarLayout toolbarLayout,
      ImageView toolbarLeadingIcon, ConstraintLayout toolbarOptionsLayout,
      ImageView toolbarOptionsMenu01, TextView toolbarOptionsMenu01Text) {
  }

  public static ToolbarBinding bind(View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    missingId: {
      // The first three lookups use raw numeric resource ids rather than R.id constants. A miss
      // still reports the resource name through getResourceName.
      id = 2131363032;
      TranslationTextView appBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (appBarTitle == null) {
        break missingId;
      }

      id = 2131363033;
      TranslationTextView appBarTitleBack = ViewBindings.findChildViewById(rootView, id);
      if (appBarTitleBack == null) {
        break missingId;
      }

      id = 2131363247;
      MaterialSearchView materialSearchViewCounselors = ViewBindings.findChildViewById(rootView, id);
      if (materialSearchViewCounselors == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarAssignedTaskType;
      TextView toolbarAssignedTaskType = ViewBindings.findChildViewById(rootView, id);
      if (toolbarAssignedTaskType == null) {
        break missingId;
      }

      id = R.id.toolbarAssignedTaskTypeLayout;
      ConstraintLayout toolbarAssignedTaskTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarAssignedTaskTypeLayout == null) {
        break missingId;
      }

      // The root itself stands in for the toolbar layout instead of a child lookup. Because the
      // cast runs here, partway through the sequence, a root that is not an AppBarLayout throws
      // ClassCastException before the later lookups.
      AppBarLayout toolbarLayout = (AppBarLayout) rootView;

      id = R.id.toolbarLeadingIcon;
      ImageView toolbarLeadingIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLeadingIcon == null) {
        break missingId;
      }

      id = R.id.toolbarOptionsLayout;
      ConstraintLayout toolbarOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarOptionsLayout == null) {
        break missingId;
      }

      id = R.id.toolbarOptionsMenu01;
      ImageView toolbarOptionsMenu01 = ViewBindings.findChildViewById(rootView, id);
      if (toolbarOptionsMenu01 == null) {
        break missingId;
      }

      id = R.id.toolbarOptionsMenu01Text;
      TextView toolbarOptionsMenu01Text = ViewBindings.findChildViewById(rootView, id);
      if (toolbarOptionsMenu01Text == null) {
        break missingId;
      }

      // Reached only when every required child was found.
      return new ToolbarBinding((AppBarLayout) rootView, appBarTitle, appBarTitleBack,
          materialSearchViewCounselors, toolbar, toolbarAssignedTaskType,
          toolbarAssignedTaskTypeLayout, toolbarLayout, toolbarLeadingIcon, toolbarOptionsLayout,
          toolbarOptionsMenu01, toolbarOptionsMenu01Text);
    }
    // The last id tried is the one that failed; it is resolved to its resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
