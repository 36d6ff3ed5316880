/*
 * Supplies three tutorial pages to a ViewPager, each an animated image with a title, and plays a
 * timed caption sequence for the page in front. setPrimaryItem records the front view and page,
 * then posts startAnimation when the page changes; tapping the image restarts the sequence.
 * startAnimation cancels any running CaptionStep, restarts the image's frame animation and posts a
 * new step. That step shows one caption every 2000 ms through the shared Handler until the
 * captions run out or the front page changes. currentView, currentPage and currentStep are the
 * state these methods share.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.CaptionStep;
import app.util.Log2;

import com.brilerio.qtecg.delegate.R;

public class TutorialPagerAdapter extends PagerAdapter {

    /**
     * Caption string resources for each page, shown in order, one per 2000 ms tick; an entry
     * listed twice stays on screen for two ticks.
     */
    private static final int[] page0Captions = {R.string.tutorial_step_1_0,
            R.string.tutorial_step_1_1,
            R.string.tutorial_step_1_1,
            R.string.tutorial_step_1_2,
            R.string.tutorial_step_1_3,
            R.string.tutorial_step_1_4,
            R.string.tutorial_step_1_5};

    private static final int[] page1Captions = {R.string.tutorial_step_2_1,
            R.string.tutorial_step_2_1,
            R.string.tutorial_step_2_2};

    private static final int[] page2Captions = {R.string.tutorial_step_3_1,
            R.string.tutorial_step_3_1,
            R.string.tutorial_step_3_2};

    private Context context;

    private View currentView;

    /**
     * -1 matches no page, so the first setPrimaryItem call always counts as a page change.
     */
    private int currentPage = -1;

    /**
     * Created on the thread that builds the adapter, so posted steps run on that thread's looper.
     */
    Handler handler = new Handler();

    CaptionStep currentStep;

    public TutorialPagerAdapter(Context context){
        this.context = context;
    }

    private CaptionStep createStep(final int page) {
        // Pages 1 and 2 get their own captions; page 0 and any other value fall back to
        // page0Captions.
        final int[] captions = (page != 1) ? (page != 2) ? page0Captions : page2Captions : page1Captions;

        return new CaptionStep() {
            // Each step has its own counter, so a new step always starts from the first caption.
            int index = 0;

            @Override
            public void runTask() {
                Log2.verbose("Tutorial", "index:" + index + ", length:" + captions.length + "," + page + "," + currentPage);
                // Stops itself once the pager has moved to another page, so an old page's captions
                // do not overwrite the new page.
                if (page != currentPage) {
                    cancel();
                    handler.removeCallbacks(this);
                    return;
                }

                TextView textView = currentView.findViewById(R.id.tutorial_caption);
                // Past the last caption, for example on the fourth tick for page 1 with its three
                // entries, the caption is cleared and the step is cancelled.
                if (captions.length > index) {
                    textView.setText(context.getResources().getText(captions[index]));
                } else {
                    textView.setText("");
                    cancel();
                    handler.removeCallbacks(this);
                }

                index++;

                handler.postDelayed(this, 2000);
            }
        };
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        // Fixed at three, matching the three cases handled in instantiateItem.
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Log2.verbose("Tutorial", "instantiateItem:" + position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_slider, null);

        final ImageView imageView = view.findViewById(R.id.tutorial_image);
        final TextView textView = view.findViewById(R.id.tutorial_title);
        switch (position) {
            case 1:
                imageView.setBackgroundResource(R.drawable.tutorial_step2);
                textView.setText(R.string.tutorial_title_2);
                break;
            case 2:
                imageView.setBackgroundResource(R.drawable.tutorial_step3);
                textView.setText(R.string.tutorial_title_3);
                break;
            // 0 default
            default:
                imageView.setBackgroundResource(R.drawable.tutorial_step1);
                textView.setText(R.string.tutorial_title_1);
                break;
        }
        // Tapping the image replays the animation and restarts the captions for that page.
        imageView.setOnClickListener((View imageView2) -> TutorialPagerAdapter.this.onImageClicked(position, imageView2));

        ((ViewPager) container).addView(view, 0);

        return view;
    }

    private void onImageClicked(int position, View view) {
        startAnimation(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key object and the view are the
        // same instance.
        return view == object;
    }

    private void onPrimaryItemDelayed(int position){
        startAnimation(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Log2.verbose("Tutorial", "setPrimaryItem:" + position);
        currentView = (View)object;
        // setPrimaryItem can be called repeatedly for the same page, so the animation only starts
        // on a change; the start is posted to the view instead of run inline.
        if (currentPage != position) {
            currentView.post(() -> TutorialPagerAdapter.this.onPrimaryItemDelayed(position));
            currentPage = position;
        }
    }

    /**
     * Requires currentView to be set and its tutorial_image background to be an AnimationDrawable,
     * otherwise the lookup or the cast fails.
     */
    public void startAnimation(int page){
        Log2.verbose("Tutorial", "startAnimation:" + page + ", " + (currentStep != null) );
        if(currentStep!=null) {
            // stop previous animation if exist
            currentStep.cancel();
            handler.removeCallbacks(currentStep);
        }
        currentStep = createStep(page);

        ImageView imageView = currentView.findViewById(R.id.tutorial_image);
        AnimationDrawable animation = (AnimationDrawable)imageView.getBackground();
        // Stopping before starting makes the frame animation replay from its first frame even if
        // it was still running.
        animation.stop();
        animation.start();
        // show the captions one after another
        handler.post(currentStep);
    }
}
