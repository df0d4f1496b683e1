/*
 * Shows YunDanGenZong tracking entries in rows of the item_genzong_yundanxinxi layout, with up to
 * two images per row loaded by Ion from BASE_URL plus each relative path. getView binds the text
 * fields and makes the position text open Utils.showInBaiDuMap. It then shows one or two image
 * cards and sizes them from screenWidth: a single image gets full height, and a pair gets half
 * height each. Touching a loaded image dims it, and releasing opens PhotoViewActivity with the
 * full URL in the "IMAGE_URL" extra. The context must be an Activity for the map call, which casts
 * it.
 */
package cn.com.torsanix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.YunDanGenZong;
import cn.com.torsanix.app.ui.activities.PhotoViewActivity;
import cn.com.torsanix.app.utils.ScreenUtils;
import cn.com.torsanix.app.utils.Utils;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class YunDanGenZongAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<YunDanGenZong> data;
    /**
     * BASE_URL is put before each relative image path by plain concatenation, so any separator
     * between the two must already be in one of them.
     */
    private String BASE_URL;
    /**
     * screenWidth is the pixel width that image heights are derived from, and it is fixed when the
     * adapter is built.
     */
    private int screenWidth;

    public YunDanGenZongAdapter(Context context, ArrayList<YunDanGenZong> data, String BASE_URL, int screenWidth) {
        this.context = context;
        this.data = data;
        this.BASE_URL = BASE_URL;
        this.screenWidth = screenWidth;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_genzong_yundanxinxi, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.leiXingTextView = convertView.findViewById(R.id.yundan_leixi);
            viewHolder.beiZhuTextView = convertView.findViewById(R.id.yundan_beizu);
            viewHolder.genZongRenTextView = convertView.findViewById(R.id.yundan_ren);
            viewHolder.shiJianTextView = convertView.findViewById(R.id.yundan_shijian);
            viewHolder.diZhiTextView = convertView.findViewById(R.id.yundan_dizhi);

            viewHolder.container = convertView.findViewById(R.id.image_container);
            viewHolder.cardView1 = convertView.findViewById(R.id.card_view_1);
            viewHolder.cardView2 = convertView.findViewById(R.id.card_view_2);
            viewHolder.image1 = convertView.findViewById(R.id.imageButton1);
            viewHolder.image2 = convertView.findViewById(R.id.imageButton2);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // It is final so the map click listener can capture the entry shown at this position.
        final YunDanGenZong item = data.get(position);
        viewHolder.leiXingTextView.setText(item.getTrackType());
        viewHolder.beiZhuTextView.setText(item.getTrackMemo());
        viewHolder.genZongRenTextView.setText(item.getTrackUser());
        viewHolder.shiJianTextView.setText(item.getTrackTime());
        viewHolder.diZhiTextView.setText(item.getPosition());
        // The listener is reset on every bind so that a recycled row opens this entry's position,
        // not an earlier one's.
        viewHolder.diZhiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showInBaiDuMap((Activity) context, item.getPosition());
            }
        });

        ArrayList<String> urlList = item.getImgUrlList();
        // A null or empty URL list hides the whole image container.
        if (urlList != null && urlList.size() > 0) {
            viewHolder.container.setVisibility(View.VISIBLE);
            // Both cards are hidden first, because a recycled row may still show cards from an
            // entry with more images. The loop then turns on only the ones this entry needs.
            viewHolder.cardView1.setVisibility(View.GONE);
            viewHolder.cardView2.setVisibility(View.GONE);
            for (int i = 0; i < urlList.size(); i++) {
                // Only indices 0 and 1 match a case, so any URLs after the second are not shown.
                switch (i) {
                    case 0:
                        viewHolder.cardView1.setVisibility(View.VISIBLE);
                        setUpImageView(viewHolder.image1, BASE_URL + urlList.get(i));
                        break;
                    case 1:
                        viewHolder.cardView2.setVisibility(View.VISIBLE);
                        setUpImageView(viewHolder.image2, BASE_URL + urlList.get(i));
                        break;
                }
            }

            // Heights are set on every bind, because a recycled row may have been sized for a
            // different image count. For example, one URL leaves card 2 GONE and gives the full
            // height, while two URLs give both images the half height.
            if (viewHolder.cardView1.getVisibility() == View.VISIBLE && viewHolder.cardView2.getVisibility() == View.GONE) {
                setFullHeight(viewHolder.image1);
            } else if (viewHolder.cardView1.getVisibility() == View.VISIBLE && viewHolder.cardView2.getVisibility() == View.VISIBLE) {
                setHalfHeight(viewHolder.image1);
                setHalfHeight(viewHolder.image2);
            }

        } else {
            viewHolder.container.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Starts the Ion load into the view and attaches a touch listener that uses the full URL.
     */
    private void setUpImageView(ImageView imageView, final String url) {
        Ion.with(imageView)
                .load(url);

        // The listener returns true for every event, so it consumes the whole gesture and fires
        // the viewer on ACTION_UP.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable = ((ImageView)v).getDrawable();
                // No drawable means nothing is shown yet, so the touch is consumed and nothing
                // happens. Taps before an image appears are ignored.
                if (drawable == null) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The drawable is dimmed from 255 to 150 alpha as pressed feedback.
                        // ACTION_UP and ACTION_CANCEL both restore 255, so an aborted press does
                        // not leave it dimmed.
                        drawable.setAlpha(150);
                        break;
                    case MotionEvent.ACTION_UP:
                        drawable.setAlpha(255);
                        // On release the viewer is started with the URL that was loaded, which
                        // already includes BASE_URL.
                        Intent intent = new Intent(context, PhotoViewActivity.class);
                        intent.putExtra("IMAGE_URL", url);
                        context.startActivity(intent);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        drawable.setAlpha(255);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The height is half the screen width minus the value ScreenUtils.dpToPxInt returns for 40. If
     * that value is 120 on a 1080-pixel screen, the height is 540 − 120 = 420. The params are
     * FrameLayout ones, so the image's parent must be a FrameLayout.
     */
    private void setHalfHeight(View imageView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, screenWidth/2 - ScreenUtils.dpToPxInt(context, 40));
        imageView.setLayoutParams(params);
    }

    /**
     * The height is the screen width minus the dpToPxInt value for 40. With the same 1080 and 120,
     * that gives 960 pixels, and the width matches the parent.
     */
    private void setFullHeight(View imageView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, screenWidth - ScreenUtils.dpToPxInt(context, 40));
        imageView.setLayoutParams(params);
    }

    /**
     * Holds the text views and the image container, both cards and both images of a row. The cards
     * are shown or hidden, while the images are loaded and resized.
     */
    class ViewHolder {
        TextView leiXingTextView;
        TextView beiZhuTextView;
        TextView genZongRenTextView;
        TextView shiJianTextView;
        TextView diZhiTextView;

        public View container;
        public View cardView1;
        public View cardView2;

        public ImageView image1;
        public ImageView image2;
    }
}
