package de.miralor.gamr.adapters;

import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.utils.layout.ImageHelper;

import java.util.List;

/**
 * One page per image, each a full-size ImageView loaded through ImageHelper.
 */
public class FullscreenActivity_FullscreenImageAdapter extends PagerAdapter {

    private List<ImageEntity> images;

    public FullscreenActivity_FullscreenImageAdapter(List<ImageEntity> images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        // Added before loading, because ImageHelper sizes the image from the layout params of the
        // view and its parents.
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        AsyncTask task = ImageHelper.getHelper().loadImageAsync(container.getContext(),
                images.get(position), imageView);
        // ImageHelper crops to fill the view; here the whole image is shown.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Kept so the load can be cancelled when the page is dropped. It is null when ImageHelper
        // retries later.
        imageView.setTag(task);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        if (view.getTag() instanceof AsyncTask) {
            ((AsyncTask) view.getTag()).cancel(true);
        }
        container.removeView(view);
    }
}
