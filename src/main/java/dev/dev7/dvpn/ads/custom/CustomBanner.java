/*
 * Turns the given view into a tappable banner whose image is fetched in the background from a URL.
 * When either resource string is empty, the view is hidden and nothing is fetched or bound.
 */
package dev.dev7.dvpn.ads.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.network.HttpRequestWrapper;

/** The app's own banner: the image of custom_banner_image, opening custom_banner_link on tap. */
public class CustomBanner {

    public CustomBanner(Activity activity, View bannerView) {
        String image = activity.getString(R.string.custom_banner_image);
        String link = activity.getString(R.string.custom_banner_link);
        if (image.isEmpty() || link.isEmpty()) {
            bannerView.setVisibility(View.GONE);
            return;
        }
        // The view must be an ImageView, or the cast throws.
        HttpRequestWrapper.LoadImageFromURL(activity, image, (ImageView) bannerView);
        bannerView.setOnClickListener(view -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }
}
