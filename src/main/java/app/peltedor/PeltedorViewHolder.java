/*
 * A view holder that owns a PeltedorController and acts as its listener. It grows or shrinks its
 * item view depending on the load result. onLoaded sets the item to wrap content when groups
 * loaded and to zero otherwise. It then relays both controller callbacks to the HolderListener.
 * collapseHorz chooses whether the width or the height is toggled. showStory opens a requested
 * group or story, falling back to the controller's selected group.
 */
package app.peltedor;

import android.view.View;
import android.view.ViewGroup;

import com.fentavio.peltedor.PeltedorView;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;

import recycler.BaseImageViewHolder;

public class PeltedorViewHolder extends BaseImageViewHolder implements PeltedorController.ControllerListener {

  public final PeltedorController controller;
  public final HolderListener listener;
  public final boolean collapseHorz;

  public PeltedorViewHolder(View itemView, String appKey, String selectedGroupId, String customParameter, boolean loadGroups, boolean testMode, HolderListener listener){
    this(itemView, appKey, selectedGroupId, customParameter, loadGroups, testMode, listener, false);
  }

  public PeltedorViewHolder(View itemView, String appKey, String selectedGroupId, String customParameter, boolean loadGroups, boolean testMode, HolderListener listener, boolean collapseHorz) {
    super(itemView);
    Loggy.debug("LupaPeltedor", "ctr: en: " + loadGroups + " collapseHorz: " + collapseHorz );
    // getPeltedorView runs against itemView here, so the inflated layout must already contain that
    // view.
    this.controller = new PeltedorController(getPeltedorView(), appKey, selectedGroupId, customParameter, loadGroups, testMode, this);
    this.listener = listener;
    this.collapseHorz = collapseHorz;
    // With loadGroups the item starts expanded until a load result arrives; without it the layout
    // params keep their inflated size.
    if (loadGroups) {
      applyCollapseState(loadGroups);
    }
  }

  public interface HolderListener {
    void onLoaded(boolean groupsLoaded, String selectedGroupId);

    void onActionClicked(String url);
  }

  /**
   * Looked up on each call; the view with this id must be a PeltedorView or the cast fails.
   */
  public PeltedorView getPeltedorView(){
    return (PeltedorView) itemView.findViewById(LupaGroupResourceIds.peltedorView);
  }

  /**
   * true sets WRAP_CONTENT and false sets 0 px on the chosen axis; itemView must already have
   * layout params or this throws.
   */
  public final void applyCollapseState(boolean yes) {
    // if collapseHorz toggle the width, else the height, between 0 and wrap content
    if( collapseHorz ) {
      itemView.getLayoutParams().width = yes ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
    } else {
      itemView.getLayoutParams().height = yes ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
    }
  }

  public void showStory(PeltedorParam sp) {
    Loggy.debug("LupaPeltedor", "showStory: p: " + sp + " h: " +  itemView.getLayoutParams().height);

    // No group was requested, so this falls back to the group the controller chose at load time;
    // the static showStory returns false if that is still empty.
    if( sp.mGroupId == null ) {
      PeltedorController.showStory(getPeltedorView(), controller.getSelectedGroupId(), null);
      return;
    }

    PeltedorController.showStory(getPeltedorView(), sp.mGroupId, sp.mStoryId);
  }

  @Override
  public void onLoaded(boolean loaded, String selectedGroupId) {
    // Collapses the item on a failed or empty load and expands it otherwise, before the listener
    // is told.
    applyCollapseState(loaded);
    // pass up
    if (listener != null) { listener.onLoaded(loaded, selectedGroupId); }
  }

  @Override
  public void onActionClicked(String url) {
    // pass up
    if (listener != null) { listener.onActionClicked(url); }
  }
}
