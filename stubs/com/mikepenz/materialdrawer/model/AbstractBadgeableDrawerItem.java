// Stand-in for MaterialDrawer's com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem: only the
// members MenuDrawerItem uses. The served MaterialDrawer (7.0.0) is built on FastAdapter 4, which does not
// match the build's FastAdapter 5.
package com.mikepenz.materialdrawer.model;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;

public abstract class AbstractBadgeableDrawerItem<Item extends AbstractBadgeableDrawerItem<Item>> {

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View view) {
      super(view);
    }
  }

  public abstract ViewHolder getViewHolder(View v);

  public abstract int getLayoutRes();

  public abstract int getType();

  /** Binds the base part: the item view is tagged with this item. */
  public void bindView(ViewHolder holder, List<Object> payloads) {
    // This only tags the view, whereas MaterialDrawer's bindView also binds the item's name, icon
    // and badge.
    holder.itemView.setTag(this);
  }
}
