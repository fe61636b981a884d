/*
 * Pages through six slide layouts in a ViewPager with a row of bullet indicators, then saves the
 * first-time flag and opens TimesheetViewClass. onCreate fills layouts before anything reads it,
 * since the adapter, the dots and the next button all index into that array. Each page change
 * redraws the dots and, on the last page, relabels the next button and hides skip. Skip and the
 * last page's button both save the flag as true, start TimesheetViewClass and finish;
 * LoginActivity reads a true flag as a reason to open the timesheet directly after a correct pin.
 */
package com.EvreTra;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;

public class DemoSlider extends AppCompatActivity {

  private ViewPager viewPager;
  private TextView[] dots;
  private Button skipButton;
  private Button nextButton;
  private int[] layouts;
  private SlidePagerAdapter pagerAdapter;
  private LinearLayout dotsLayout;

  /**
   * Builds each page view on demand from layouts[position] and uses the view itself as the page
   * key, which is why isViewFromObject can compare by identity.
   */
  public class SlidePagerAdapter extends PagerAdapter {
    private LayoutInflater inflater;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // attachToRoot is false because the view is added to the container on the next line; passing
      // true would attach it here and return the container instead of the page.
      View view = inflater.inflate(layouts[position], container, false);
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the same view that instantiateItem returned for this position.
      View view = (View) object;
      container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public int getCount() {
      return layouts.length;
    }
  }

  /**
   * Rebuilds every dot on each call. All dots take the inactive colour at index currentPage and
   * the current dot then takes the active colour at that index, so both colour arrays need at
   * least layouts.length entries. Example: on page 2 all six dots get inactiveColors[2], then dot
   * 2 gets activeColors[2].
   */
  private void updateDots(int currentPage) {
    dots = new TextView[layouts.length];
    int[] activeColors = getResources().getIntArray(R.array.array_dot_active);
    int[] inActiveColors = getResources().getIntArray(R.array.array_dot_inactive);
    // Clearing first keeps the row at six dots instead of adding six more on every page change.
    dotsLayout.removeAllViews();
    for (int i = 0; i < dots.length; i++) {
      dots[i] = new TextView(this);
      // The HTML entity 8226 renders as a bullet character.
      dots[i].setText(Html.fromHtml("&#8226;"));
      dots[i].setTextSize(35);
      dots[i].setTextColor(inActiveColors[currentPage]);
      dotsLayout.addView(dots[i]);
    }
    if (dots.length > 0) {
      dots[currentPage].setTextColor(activeColors[currentPage]);
    }
  }

  /**
   * Offsets from the pager's current item without a bound check; the caller compares the result
   * with layouts.length.
   */
  private int getRelativeItem(int position) {
    return viewPager.getCurrentItem() + position;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    Window window = this.getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      getWindow().getDecorView().setSystemUiVisibility(0);
    }
    setContentView(R.layout.activity_demo_slider);
    viewPager = findViewById(R.id.demo_view_pager);
    dotsLayout = findViewById(R.id.layoutDots);
    skipButton = findViewById(R.id.btn_skip);
    nextButton = findViewById(R.id.btn_next);
    layouts = new int[]{
      R.layout.demo_slide_1,
      R.layout.demo_slide_2,
      R.layout.demo_slide_3,
      R.layout.demo_slide_4,
      R.layout.demo_slide_5,
      R.layout.demo_slide_6

    };
    // Drawn by hand for page 0 because the listener registered below only fires on later page
    // changes.
    updateDots(0);
    pagerAdapter = new SlidePagerAdapter();
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(pageChangeListener);

    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launchTimesheet();
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Example: on the last page, index 5, nextItem is 6, which is not below 6, so the else
        // branch ends the slides.
        int nextItem = getRelativeItem(1);
        if (nextItem < layouts.length) {
          viewPager.setCurrentItem(nextItem);
        } else {
          // Same steps as launchTimesheet: save the flag, open TimesheetViewClass, and finish so
          // back cannot return to the slides.
          AppConstants.saveAppRunningFirstTime(true, DemoSlider.this);
          Intent intent = new Intent(DemoSlider.this, TimesheetViewClass.class);
          startActivity(intent);
          finish();
        }
      }
    });
  }

  /**
   * Back does nothing here; the only ways out are skip or the last page's button.
   */
  @Override
  public void onBackPressed() {
    return;
  }

  private void launchTimesheet() {
    AppConstants.saveAppRunningFirstTime(true, this);
    startActivity(new Intent(DemoSlider.this, TimesheetViewClass.class));
    finish();
  }

  /**
   * Created as a field initializer, so it exists before onCreate registers it with the pager.
   */
  ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      updateDots(position);
      // On the last page (index 5 with six layouts) the label becomes got_it and skip is hidden;
      // any other page restores next and skip, which matters when paging back from the end.
      if (position == layouts.length - 1) {
        nextButton.setText(getString(R.string.got_it));
        skipButton.setVisibility(View.GONE);
      } else {
        nextButton.setText(getString(R.string.next));
        skipButton.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
  };
}
