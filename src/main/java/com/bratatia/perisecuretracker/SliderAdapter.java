/*
 * Supplies the onboarding ViewPager with eleven full-screen slides, each inflated from
 * slide_layout with a drawable background and an HTML-formatted heading. The constructor resolves
 * all heading strings once from the given context. instantiateItem then indexes both slide_images
 * and slide_headings by page position, while getCount comes from the headings alone, so the two
 * arrays must keep the same length and order.
 */
package com.bratatia.perisecuretracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.PagerAdapter;

/**
 * The onboard slider adapter.
 * Each slide shows a background image with a heading text.
 */

public class SliderAdapter extends PagerAdapter {

    Context context;
    LayoutInflater layoutInflater;

    /**
     * Background drawables, one per slide; index i is shown behind slide_headings[i].
     */
    public int[] slide_images =
            {
                    R.drawable.intro_empowerment,
                    R.drawable.start_screen,
                    R.drawable.signin,
                    R.drawable.configure_1,
                    R.drawable.configure_2,
                    R.drawable.img1,
                    R.drawable.img_maxdist,
                    R.drawable.img_return,
                    R.drawable.panic_pressed,
                    R.drawable.get_directions,
                    R.drawable.img1
            };
    /**
     * Its fixed length of 11 is what getCount reports, so adding a slide means growing this array,
     * slide_images and the activity's dot count together.
     */
    String[] slide_headings = new String[11];



    public SliderAdapter (Context context) {
        this.context = context;

        slide_headings[0] = context.getString(R.string.splash);
        slide_headings[1] = context.getString(R.string.intro_text);
        slide_headings[2] = context.getString(R.string.signin);
        slide_headings[3] = context.getString(R.string.configure_1);
        slide_headings[4] = context.getString(R.string.configure_2);
        slide_headings[5] = context.getString(R.string.text1);
        slide_headings[6] = context.getString(R.string.text3);
        slide_headings[7] = context.getString(R.string.user_lost);
        slide_headings[8] = context.getString(R.string.panic_pressed);
        slide_headings[9] = context.getString(R.string.get_directions);
        slide_headings[10] = context.getString(R.string.text5);

    }

    @Override
    public int getCount() {
        return slide_headings.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their root view, since instantiateItem returns the inflated view
        // itself.
        return view == object;
    }

    /**
     * Refers only to the heading of the most recently instantiated page; each call overwrites it.
     */
    TextView slideHeading;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.slide_layout, container, false);


        slideHeading = view.findViewById(R.id.slide_heading);


        view.setBackground(ContextCompat.getDrawable(context, slide_images[position]));



        // Headings are parsed as HTML, so markup in the string resources shows as styled text.
        slideHeading.setText(HtmlCompat.fromHtml(slide_headings[position], HtmlCompat.FROM_HTML_MODE_LEGACY));
        // This reads the static size set in OnboardActivity.onCreate. The adapter is built after
        // that runs.
        slideHeading.setTextSize(OnboardActivity.textSize);

        // The pager does not attach the page itself, so the view has to be added to the container
        // here.
        container.addView(view);

        return view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on slide_layout having a RelativeLayout as its root.
        container.removeView((RelativeLayout) object);
    }
}
