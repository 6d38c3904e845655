/*
 * Configures a PeltedorView from an app key, a custom parameter and a test flag, and tracks which
 * story group counts as selected. When loadGroups is false the constructor returns early, so the
 * view is neither initialised nor given this controller as its listener. Once registered,
 * peltedorLoaded chooses a group and stores it in selectedGroupId, which callers read back through
 * getSelectedGroupId. The static showStory works on any view and opens either a single story or a
 * whole group.
 */
package app.peltedor;

import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fentavio.peltedor.PlayMode;
import com.fentavio.peltedor.Story;
import com.fentavio.peltedor.StoryComponent;
import com.fentavio.peltedor.StoryGroup;
import com.fentavio.peltedor.PeltedorDataSource;
import com.fentavio.peltedor.PeltedorInit;
import com.fentavio.peltedor.PeltedorLayoutDirection;
import com.fentavio.peltedor.PeltedorListener;
import com.fentavio.peltedor.PeltedorView;
import com.fentavio.peltedor.analytics.PeltedorEvent;
import com.fentavio.peltedor.config.PeltedorConfig;
import com.fentavio.peltedor.config.PeltedorNetworkConfig;
import com.fentavio.peltedor.config.styling.story.PeltedorStoryStyling;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaFont;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.util.TextUtil;

import java.util.List;

import kotlin.Pair;

/**
 * Configures a PeltedorView and turns its callbacks into ControllerListener calls; only loads, load
 * failures and action clicks are forwarded.
 */
public class PeltedorController implements PeltedorListener {

  public interface ControllerListener {
    /**
     * groupsLoaded is true only for a non-empty group list; selectedGroupId may be null.
     */
    void onLoaded(boolean groupsLoaded, String selectedGroupId);

    void onActionClicked(String url);
  }

  /**
   * The load callbacks skip it when it is null.
   */
  public final ControllerListener listener;

  /**
   * Starts as the constructor argument and is overwritten by peltedorLoaded with the group it
   * chose, which may be null.
   */
  public String selectedGroupId;

  public PeltedorController(PeltedorView peltedorView, String appKey, String selectedGroupId, String customParameter, boolean loadGroups, boolean testMode, ControllerListener controllerListener) {
    listener = controllerListener;
    this.selectedGroupId = selectedGroupId;
    // init peltedor
    if (!loadGroups) {
      return;
    }

    try {

      // This line and the casts below need the view's context to be a MainActivity; any exception
      // is logged, and the view is then left without init or listener.
      Typeface titleTypeface = LupaFont.OPENSANS.getTypeface(peltedorView.getContext());

      // Layout direction follows the activity's isRtl, and the list host comes from the
      // application's peltedorListHost setting.
      peltedorView.setPeltedorInit(new PeltedorInit(appKey, new PeltedorConfig.Builder()
              .setCustomParameter(customParameter)
              .setLayoutDirection(((MainActivity) peltedorView.getContext()).isRtl() ? PeltedorLayoutDirection.RTL : PeltedorLayoutDirection.LTR)
              .setStoryStyling(new PeltedorStoryStyling.Builder().setTitleTypeface(titleTypeface).build())
              .setTestMode(testMode)
              .setNetworkConfig(new PeltedorNetworkConfig.Builder().setListHost(((MainActivity) peltedorView.getContext()).getLupaApplication().getSettings().peltedorListHost.getValue()).build())
              .build()));
      // Registered only after init succeeds, so callbacks reach this controller only for a
      // configured view.
      peltedorView.setPeltedorListener(this);

    } catch (Exception e) {
      Loggy.errorThrowable("PeltedorViewHolderCtl", "failed with exception", e);
    }
  }

  public String getSelectedGroupId() {
    return selectedGroupId;
  }

  public static boolean showStory(PeltedorView peltedorView, String selectedGroupId, String storyId) {
    Loggy.debug("PeltedorViewHolderCtl", "showStory: grp: " + TextUtil.quote(selectedGroupId)  + " story: " + TextUtil.quote(storyId) );

    // TextUtils.isEmpty also treats null as empty, so a selection cleared by a failed or empty
    // load makes this return false.
    if (TextUtils.isEmpty(selectedGroupId)) {
      Loggy.debug("PeltedorViewHolderCtl", "showStory: no groups - grp: " + TextUtil.quote(selectedGroupId)  + " story: " + TextUtil.quote(storyId) );
      return false;
    }
    try {
      // open the given story, or the whole group when no story is given
      if( !TextUtils.isEmpty(storyId) ) {
        peltedorView.openStory(selectedGroupId, storyId);

      } else {
        peltedorView.openStory(selectedGroupId, null, PlayMode.StoryGroup);
      }
      return true;

    } catch (Throwable t) {
      // Any Throwable from the view is logged and turned into a false result rather than thrown.
      Loggy.errorThrowable("PeltedorViewHolderCtl", "showStory: failed with exception - grp: " + TextUtil.quote(selectedGroupId)  + " story: " + TextUtil.quote(storyId), t);
    }
    return false;
  }

  @Override
  public void peltedorLoaded(@NonNull PeltedorView peltedorView, List<StoryGroup> storyGroups, @NonNull PeltedorDataSource peltedorDataSource) {
    Loggy.debug("PeltedorViewHolderCtl", "peltedorLoaded:");

    // log loaded groups + select the first by default (or keep the previous selection if still present)
    String firstGroupId = null;
    // Later groups overwrite earlier ones. With A (index 0) then B (index 1) and selectedGroupId
    // "B", the result is B. If B comes before A, A's index-0 check overwrites the match and the
    // result is A.
    for (StoryGroup g: storyGroups) {
      // save the initial group id
      if( g.getIndex() == 0 ) {
        firstGroupId = g.getUniqueId();
      }

      String groupId = g.getUniqueId();

      if (groupId.equals(selectedGroupId)) {
        firstGroupId = selectedGroupId;
      }
      for (Story s: g.getStories()) {
        Loggy.debug("PeltedorViewHolderCtl", "peltedorLoaded: g = " + groupId + " id = " + s.getUniqueId());
      }
    }
    // This stays null when the list is empty or no group has index 0 and none matches. That null
    // then becomes both the stored selection and the id passed to onLoaded.
    selectedGroupId = firstGroupId;

    // pass up
    if (listener != null) { listener.onLoaded(!storyGroups.isEmpty(), firstGroupId); }

  }

  @Override
  public void peltedorEvent(@NonNull PeltedorView peltedorView, @NonNull PeltedorEvent peltedorEvent, StoryGroup storyGroup, Story story, StoryComponent storyComponent) {
  }

  @Override
  public void peltedorSizeChanged(@NonNull PeltedorView peltedorView, @NonNull Pair<Integer, Integer> pair) {
  }

  @Override
  public void peltedorUserInteracted(@NonNull PeltedorView peltedorView, @NonNull StoryGroup storyGroup, @NonNull Story story, @NonNull StoryComponent peltedorComponent) {
  }

  @Override
  public void peltedorActionClicked(@NonNull PeltedorView peltedorView, @NonNull Story story) {
    Loggy.debug("PeltedorViewHolderCtl", "peltedorActionClicked - story {" +story+ "}");
    // read from story
    try {
      // A null URL is passed on as is; any exception from reading it or from the listener is
      // logged at error level and swallowed.
      String url = story.getActionUrl();
      listener.onActionClicked(url);

      Loggy.debug("PeltedorViewHolderCtl", "peltedorActionClicked " + url);

    } catch (Exception e) {
      Loggy.error("PeltedorViewHolderCtl", "peltedorActionClicked " + e);
    }
  }

  @Override
  public void peltedorStoryShowFailed(@NonNull PeltedorView peltedorView, String s) {
  }

  @Override
  public void peltedorStoryShown(@NonNull PeltedorView peltedorView) {
  }

  @Override
  public void peltedorStoryDismissed(@NonNull PeltedorView peltedorView) {
  }

  @Override
  public void peltedorLoadFailed(@NonNull PeltedorView peltedorView, @NonNull String s) {
    // Logs without the failure text s, which is discarded.
    Loggy.debug("PeltedorViewHolderCtl", "peltedorLoadFailed:");
    // Reports no groups and no selection; with a PeltedorViewHolder as listener this collapses the
    // item.
    if (listener != null) { listener.onLoaded(false, null); }
  }
}
