/*
 * Binds the views of the activity_developer_options layout to typed fields. inflate() creates the
 * layout and may attach it to a parent, then bind() looks up each required child by id. The lookup
 * stops at the first child that is missing and throws a NullPointerException naming it. Only when
 * every child is found is the binding built, with the root cast to ConstraintLayout. The fields
 * are final, so a binding always refers to the views found at bind time.
 */
package si.peldero.facility.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import si.peldero.facility.R;

public final class ActivityDeveloperOptionsBinding {
  /**
   * Set from the view passed to bind() and reached only through getRoot().
   */
  private final ConstraintLayout rootView;

  public final ConstraintLayout developerContentLayout;

  public final Switch logAssignmentData;

  public final Switch logSpaceData;

  public final Button okButton;

  public final Button openLogActivityButton;

  public final EditText passwordInput;

  public final Switch showAllData;

  public final Switch showAllIds;

  public final Switch showSyncFlagState;

  public final ConstraintLayout unlockDeveloperLayout;

  private ActivityDeveloperOptionsBinding(ConstraintLayout rootView,
      ConstraintLayout developerContentLayout, Switch logAssignmentData,
      Switch logSpaceData, Button okButton, Button button,
      Button openLogActivityButton, EditText passwordInput,
      Switch showAllData, Switch showAllIds, Switch showSyncFlagState,
      ConstraintLayout unlockDeveloperLayout) {
    this.rootView = rootView;
    this.developerContentLayout = developerContentLayout;
    this.logAssignmentData = logAssignmentData;
    this.logSpaceData = logSpaceData;
    this.okButton = okButton;
    this.openLogActivityButton = openLogActivityButton;
    this.passwordInput = passwordInput;
    this.showAllData = showAllData;
    this.showAllIds = showAllIds;
    this.showSyncFlagState = showSyncFlagState;
    this.unlockDeveloperLayout = unlockDeveloperLayout;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * container.
   */
  public static ActivityDeveloperOptionsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because parent.addView is called on it.
   */
  public static ActivityDeveloperOptionsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passes the parent but false, so the inflater can take layout params from the parent while
    // this method does the attach itself. The attach comes before bind(), so a bind failure still
    // leaves the root added to the parent.
    View root = inflater.inflate(R.layout.activity_developer_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityDeveloperOptionsBinding bind(View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // The labeled block ends in the return on success. Every break jumps past it to the exception
    // code, with id still holding the id that failed.
    missingId: {
      id = R.id.developerContentLayout;
      // Lookups run in a fixed order, so when several views are missing only the first in this
      // order is reported.
      ConstraintLayout developerContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (developerContentLayout == null) {
        break missingId;
      }

      id = R.id.logAssignmentData;
      Switch logAssignmentData = ViewBindings.findChildViewById(rootView, id);
      if (logAssignmentData == null) {
        break missingId;
      }

      id = R.id.logSpaceData;
      Switch logSpaceData = ViewBindings.findChildViewById(rootView, id);
      if (logSpaceData == null) {
        break missingId;
      }

      id = R.id.okButton;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      // This lookup uses a raw numeric resource id instead of an R.id constant. It is still
      // required, and a miss reports it by resource name.
      id = 2131363078;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.openLogActivityButton;
      Button openLogActivityButton = ViewBindings.findChildViewById(rootView, id);
      if (openLogActivityButton == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.showAllData;
      Switch showAllData = ViewBindings.findChildViewById(rootView, id);
      if (showAllData == null) {
        break missingId;
      }

      id = R.id.showAllIds;
      Switch showAllIds = ViewBindings.findChildViewById(rootView, id);
      if (showAllIds == null) {
        break missingId;
      }

      id = R.id.showSyncFlagState;
      Switch showSyncFlagState = ViewBindings.findChildViewById(rootView, id);
      if (showSyncFlagState == null) {
        break missingId;
      }

      id = R.id.unlockDeveloperLayout;
      ConstraintLayout unlockDeveloperLayout = ViewBindings.findChildViewById(rootView, id);
      if (unlockDeveloperLayout == null) {
        break missingId;
      }

      // The cast comes only after every lookup succeeds, so a root of another type fails with
      // ClassCastException instead of the missing-view message.
      return new ActivityDeveloperOptionsBinding((ConstraintLayout) rootView,
          developerContentLayout, logAssignmentData, logSpaceData, okButton, button,
          openLogActivityButton, passwordInput, showAllData, showAllIds, showSyncFlagState,
          unlockDeveloperLayout);
    }
    // getResourceName turns the failed id into its full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
