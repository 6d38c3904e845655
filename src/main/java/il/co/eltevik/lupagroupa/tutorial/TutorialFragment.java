/*
 * Shows the full tutorial in a ViewPager2, with a radio group below it as the page indicator, and
 * keeps the two in step both ways. The fragment is its own TutorialPagesProvider, so
 * TutorialPagerAdapter builds pages from allPages. onViewCreated inflates one indicator button per
 * adapter item, registers pageChangeListener so a swipe checks the matching button, and installs a
 * radio listener that moves the pager when a button is checked. The close button from the shared
 * layout is hidden here.
 */
package il.co.eltevik.lupagroupa.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager2.widget.ViewPager2;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

public class TutorialFragment extends BaseFragment implements TutorialPagerAdapter.TutorialPagesProvider {

 @Override
 public TutorialPages[] getPages() {
  return allPages;
 }

 /**
  * This order is both the page order and the indicator order; getItemCount returns its length, 5,
  * so five buttons are inflated.
  */
 public TutorialPages[] allPages = {
   TutorialPages.PAGES_EDIT,
   TutorialPages.PAGES_MOVE ,
   TutorialPages.PAGES_ADD_DELETE,
   TutorialPages.PAGES_ADD_IMAGE,
   TutorialPages.PAGES_STACK
 };

 public ViewPager2.OnPageChangeCallback pageChangeListener
   = new ViewPager2.OnPageChangeCallback() {
  @Override
  public void onPageSelected(int position) {
   // The pager position is used directly as a child index, which holds only because onViewCreated
   // inflates exactly one indicator child per page. getView() is non-null only while the
   // fragment's view exists.
   final RadioGroup radioGroup = getView().findViewById(LupaGroupResourceIds.tutorialPageIndicator);
   final RadioButton radioButton = (RadioButton) radioGroup.getChildAt(position);
   radioButton.setChecked(true);
  }
 };

 public static ViewPager2.OnPageChangeCallback getPageChangeListener(TutorialFragment instance) {
  return instance.pageChangeListener;
 }

 @Override
 public void onViewReady() {
  setToolbarTitle(getString(StringIds2.tutorialTitle));
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  return inflateContentView(inflater, StyleIds.fragmentTutorial, container, savedInstanceState);
 }

 @Override
 public void onResume() {
  super.onResume();
  getApp().getAnalytics2().trackScreen(
    "Tutorial"
  );
 }

 @Override
 public void onViewCreated(View view, Bundle savedInstanceState) {
  super.onViewCreated(view, savedInstanceState);
  view.findViewById(LupaGroupResourceIds.tutorialRoot)
    .setBackgroundColor(getResources().getColor(ColorIds.tutorialBackground));
  view.findViewById(LupaGroupResourceIds.tutorialCloseButton).setVisibility(View.GONE);
  final ViewPager2 pager = view.findViewById(LupaGroupResourceIds.tutorialPager);
  // The fragment is passed both as the adapter's host and as its pages provider; layflat is always
  // false here.
  final TutorialPagerAdapter adapter = new TutorialPagerAdapter(
    this,
    this,
    false
  );
  pager.setAdapter(adapter);
  final int pageCount = adapter.getItemCount();
  final LayoutInflater inflater = LayoutInflater.from(getContext());
  RadioGroup radioGroup = view.findViewById(LupaGroupResourceIds.tutorialPageIndicator);
  // Any children the layout already had are cleared first, so that child index i corresponds to
  // pager position i.
  radioGroup.removeAllViews();
  for (int i = 0; i < pageCount; i++) {
   inflater.inflate(StyleIds.tutorialIndicatorItem, radioGroup, true);
  }
  pager.registerOnPageChangeCallback(pageChangeListener);
  pager.setCurrentItem(0, true);
  radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
   @Override
   public void onCheckedChanged(
     RadioGroup group, int checkedId) {
    RadioGroup radioGroup = getView()
      .findViewById(LupaGroupResourceIds.tutorialPageIndicator);
    RadioButton checked = radioGroup.findViewById(checkedId);
    // The checked button's position in the group is taken as the target page index.
    int index = radioGroup.indexOfChild(checked);
    ViewPager2 pager = getView()
      .findViewById(LupaGroupResourceIds.tutorialPager);
    // The page callback is removed while the pager is moved by code, so that the move does not
    // feed back into the indicator. It is added again immediately afterwards.
    pager.unregisterOnPageChangeCallback(getPageChangeListener(TutorialFragment.this));
    pager.setCurrentItem(index, true);
    pager.registerOnPageChangeCallback(getPageChangeListener(TutorialFragment.this));
   }
  });
 }
}
