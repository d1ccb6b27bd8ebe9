package com.bratatia.perisecuretracker;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * The application onboard activity.
 * The onboard screen consists of a series of slides with a dots indicator and skip, next and finish buttons.
 */
public class OnboardActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager mSlideViewPager;
    private LinearLayout mDotsLayout;
    private SliderAdapter mSliderAdapter;
    private TextView[] mDots;
    private Button mSkipButton;
    private ImageView mNextButton;
    private Button mFinishButton;
    private TextView padding;
    private ArgbEvaluator evaluator = new ArgbEvaluator();
    public int[] slide_colors =
            {
                    0xFF00FFF7, 0xFFFFFFFF, 0xFFA5ECFA, 0xFFDFF587, 0xFFA5CCDA, 0xFF97FCAF,
                    0xFFFCB0F9, 0xFF98B3F7, 0xFFA5ECFA, 0xFFDFF587, 0xFFA5CCDA, 0xFFFAC26E
            };
    int mCurrentPage = 0;
    DisplayMetrics displayMetrics;
    static int textSize;


    /**
     * When the Onboard activity is created the onboard screen will be displayed allowing use to the next and skip buttons.
     * Also, use of scrollable ViewPager will allow sliding between the onboard slides.
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The screen width in dp. Widths of exactly 800, 480, 360 or 320 dp have their own
        // textSize; 411 dp and any other width take 20.
        int dpWidth = Math.round(displayMetrics.widthPixels / displayMetrics.density);

        switch(dpWidth)
        {
            case 800:{
                textSize = 35;
                break;
            }
            case 480:{
                textSize = 28;
                break;
            }
            case 411:
            default:{
                textSize = 20;
                break;
            }
            case 360:{
                textSize = 19;
                break;
            }
            case 320:{
                textSize = 16;
                break;
            }
        }
        // Eleven dots, matching the eleven slides in SliderAdapter. Changing the slide count means
        // changing NUM_DOTS and the index cap in onPageScrolled.
        mDots = new TextView[Constants.NUM_DOTS];

        mDotsLayout = findViewById(R.id.dotsLayout);

        padding = findViewById(R.id.padding);

        mSlideViewPager = findViewById(R.id.slideViewPager);
        ViewGroup.LayoutParams layoutParams = mSlideViewPager.getLayoutParams();
        // This is 90% of the screen height, scaled by 1 + density/densityDpi. For example, at
        // density 2.0 and 320 dpi the factor is 1.00625, so a 1920 px screen gives round(1920 *
        // 0.9 * 1.00625) = 1739 px.
        layoutParams.height = (int) Math.round(displayMetrics.heightPixels * 0.9 * (1 + (displayMetrics.density/displayMetrics.densityDpi)));
        layoutParams.height -= 10;
        layoutParams.width = displayMetrics.widthPixels;
        mSlideViewPager.setLayoutParams(layoutParams);

        mSliderAdapter = new SliderAdapter(this);

        mSlideViewPager.setAdapter(mSliderAdapter);
        mNextButton  = findViewById(R.id.next_button);


        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the page stored by onPageSelected. ViewPager clamps an index past the last
                // slide, so tapping on the last page stays there.
                mSlideViewPager.setCurrentItem(mCurrentPage + 1);

            }
        });

        mSkipButton  = findViewById(R.id.skip_button);
        mFinishButton  = findViewById(R.id.finish_button);

        // Add dot onboard slide indicator.
        addDotsIndicator(0);

        mSkipButton.setOnClickListener(this);
        mFinishButton.setOnClickListener(this);

        // Create onboard slide change listener
        mSlideViewPager.addOnPageChangeListener(viewListener);

    }

    /**
     * Add dots indicator showing which onboard screen.
     * @param position The screen position
     */

    private void addDotsIndicator(int position) {


        mDotsLayout.removeAllViews();
        // The skip button, the dots, and then the next and finish buttons are re-added in this
        // order each time. This is why the skip button sits to the left of the dots and the
        // buttons to the right.
        mDotsLayout.addView(mSkipButton);

        for (int i = 0; i < mDots.length; i++) {
            mDots[i] = new TextView(this);
            mDots[i].setText(HtmlCompat.fromHtml("&#8226;", HtmlCompat.FROM_HTML_MODE_LEGACY));
            mDots[i].setTextSize(35);
            mDots[i].setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparentWhite));

            mDotsLayout.addView(mDots[i]);

        }
        mDotsLayout.addView(mNextButton);
        mDotsLayout.addView(mFinishButton);

        // The position must be below mDots.length. The pager reports positions from 0 to
        // getCount() - 1, and both sizes are 11.
        if (mDots.length > 0) {
            mDots[position].setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
    }


    /**
     * Listener to detect page selection and/or scrolling.
     */
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            addDotsIndicator(position);
            // The page is stored after the dots are rebuilt, and the next button reads it.
            mCurrentPage = position;

            if(position == 0) {
                mNextButton.setVisibility(View.VISIBLE);
                mFinishButton.setVisibility(View.GONE);
            }
            else if(position == mDots.length -1) {
                mNextButton.setVisibility(View.GONE);
                mFinishButton.setVisibility(View.VISIBLE);
            } else {
                mNextButton.setVisibility(View.VISIBLE);
                mFinishButton.setVisibility(View.GONE);
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // The colour blends from this slide's colour toward the next slide's. On the last
            // index, 10, it blends toward itself, so it never reads beyond the slides. Only
            // entries 0 to 10 of slide_colors are ever used.
            int colorUpdate = (Integer)  evaluator.evaluate(positionOffset, slide_colors[position], slide_colors[position == 10? position: position+1]);
            mSlideViewPager.setBackgroundColor(colorUpdate);
            mDotsLayout.setBackgroundColor(colorUpdate);
            padding.setBackgroundColor(colorUpdate);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * Both skip and finish lead here. Either one opens InitialActivity and ends onboarding, so the
     * back button will not return to it.
     */
    @Override
    public void onClick(View v) {
            Intent initialIntent = new Intent(this, InitialActivity.class);
            startActivity(initialIntent);
            finish();
    }
}
