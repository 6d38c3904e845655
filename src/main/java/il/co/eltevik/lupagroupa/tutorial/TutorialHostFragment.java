/*
 * Dialog form of the tutorial. It reuses the layout and two-way indicator sync of
 * TutorialFragment, but the close button is visible and the page list depends on arguments.
 * putArgs must have been called before the view is created, because getPages and onViewCreated
 * read the arguments bundle directly. isPagesTab selects between two pages and three pages. The
 * layflat flag is passed on to TutorialPagerAdapter, which hands it to the layflat step fragments.
 * Closing goes through MainActivity's screen manager rather than by dismissing the dialog
 * directly.
 */
package il.co.eltevik.lupagroupa.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager2.widget.ViewPager2;

import il.co.eltevik.lupagroupa.BaseDialogFragment;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StyleIds;

public class TutorialHostFragment extends BaseDialogFragment implements TutorialPagerAdapter.TutorialPagesProvider {

 public static ViewPager2.OnPageChangeCallback getPageChangeListener(TutorialHostFragment instance) {
  return instance.pageChangeListener;
 }

 @Override
 public int getLayoutId() {
  return StyleIds.fragmentTutorial;
 }

 @Override
 public TutorialPages[] getPages() {
  final Bundle args = getArguments();
  // Example: putArgs(false, true) gives two pages, MOVE and ADD_DELETE. Any bundle without this
  // key set to true gives the three layflat pages.
  if (args.getBoolean(ARG_IS_PAGES_TAB)) {
   return pagesTabPages;
  }
  return layflatPages;
 }

 /**
  * These are the keys of the two booleans written by putArgs and read back in getPages and
  * onViewCreated.
  */
 private final static String ARG_IS_LAYFLAT = "ARG_IS_LAYFLAT";
 private final static String ARG_IS_PAGES_TAB = "ARG_IS_PAGES_TAB";

 /**
  * This replaces any earlier arguments bundle, so both flags are always set together.
  */
 public void putArgs(boolean layflat, boolean isPagesTab) {
  Bundle bundle = new Bundle();
  bundle.putBoolean(ARG_IS_LAYFLAT, layflat);
  bundle.putBoolean(ARG_IS_PAGES_TAB, isPagesTab);
  setArguments(bundle);
 }

 public TutorialPages[] pagesTabPages = {
   TutorialPages.PAGES_MOVE,
   TutorialPages.PAGES_ADD_DELETE
 };

 public TutorialPages[] layflatPages = {
   TutorialPages.PAGES_EDIT,
   TutorialPages.PAGES_ADD_IMAGE,
   TutorialPages.PAGES_STACK,
 };


 public ViewPager2.OnPageChangeCallback pageChangeListener
   = new ViewPager2.OnPageChangeCallback() {
  @Override
  public void onPageSelected(int position) {
   final RadioGroup radioGroup = getView().findViewById(LupaGroupResourceIds.tutorialPageIndicator);
   final RadioButton radioButton = (RadioButton) radioGroup.getChildAt(position);
   radioButton.setChecked(true);
  }
 };

 /**
  * Static accessor used from the close button's anonymous listener.
  */
 public static MainActivity getMainActivity(TutorialHostFragment fragment) {
  return fragment.getMainActivity();
 }

 @Override
 public void onViewCreated(View view, Bundle savedInstanceState) {
  super.onViewCreated(view, savedInstanceState);
  View dismiss = view.findViewById(LupaGroupResourceIds.tutorialCloseButton);
  // The shared layout is also used by TutorialFragment, which hides this button. Here it is shown,
  // and closing goes through the activity's screen manager.
  dismiss.setVisibility(View.VISIBLE);
  // View.findViewById matches the view itself when its id is equal, so this returns the same
  // dismiss view.
  dismiss.findViewById(LupaGroupResourceIds.tutorialCloseButton).setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    getMainActivity(TutorialHostFragment.this).getScreenManager().dismiss(TutorialHostFragment.this);
   }
  });
  Bundle args = getArguments();
  // A missing key reads as false, which means the adapter is not in layflat mode.
  boolean isLayflat = args.getBoolean(ARG_IS_LAYFLAT);
  final ViewPager2 pager = view.findViewById(LupaGroupResourceIds.tutorialPager);
  final TutorialPagerAdapter adapter = new TutorialPagerAdapter(
    this,
    this,
    isLayflat
  );
  pager.setAdapter(adapter);
  final int pageCount = adapter.getItemCount();
  final LayoutInflater inflater = LayoutInflater.from(getContext());
  RadioGroup radioGroup = view.findViewById(LupaGroupResourceIds.tutorialPageIndicator);
  radioGroup.removeAllViews();
  // One indicator button is inflated per page, so child index i corresponds to pager position i.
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
    int index = radioGroup.indexOfChild(checked);
    ViewPager2 pager = getView()
      .findViewById(LupaGroupResourceIds.tutorialPager);
    // The page callback is taken off for the programmatic move so that the move does not re-check
    // the indicator, and it is restored afterwards.
    pager.unregisterOnPageChangeCallback(getPageChangeListener(TutorialHostFragment.this));
    pager.setCurrentItem(index, true);
    pager.registerOnPageChangeCallback(getPageChangeListener(TutorialHostFragment.this));
   }
  });
 }
}
