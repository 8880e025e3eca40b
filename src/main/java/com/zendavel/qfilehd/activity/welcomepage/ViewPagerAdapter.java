/*
 * Builds every tutorial page up front and serves them to a ViewPager from a fixed list. The
 * constructor inflates one page layout per entry of pics, decodes its image with readBitMap and
 * sets the title and detail strings for the same index. It keeps the views in mViewLists and the
 * bitmaps in mBitmapList, which the activity recycles in onDestroy. The pager then only attaches
 * and detaches these prebuilt views.
 */
package com.zendavel.qfilehd.activity.welcomepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;

import java.io.InputStream;
import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

	private ArrayList<View> mViewLists = new ArrayList<View>();
	public ArrayList<Bitmap> mBitmapList = new ArrayList<Bitmap>();
	private String[] mTextTitle;
	private String[] mTextDetail;

	/**
	 * pics may hold at most five entries, since position also indexes the five-entry title and
	 * detail arrays.
	 */
	public ViewPagerAdapter(final Context context, int[] pics, int imageW,
			int imageH, double screenInch) {

        mTextTitle = new String[]{
                context.getResources().getString(R.string.tutorial_title_page1),
                context.getResources().getString(R.string.tutorial_title_page2),
                context.getResources().getString(R.string.tutorial_title_page3),
                context.getResources().getString(R.string.tutorial_title_page4),
                context.getResources().getString(R.string.tutorial_title_page5)
        };
        mTextDetail = new String[]{
                context.getResources().getString(R.string.tutorial_detail_page1),
                context.getResources().getString(R.string.tutorial_detail_page2),
                context.getResources().getString(R.string.tutorial_detail_page3),
                context.getResources().getString(R.string.tutorial_detail_page4),
                context.getResources().getString(R.string.tutorial_detail_page5)
        };

		DebugLog.log("ViewPagerAdapter screenInch:" + screenInch);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int position = 0; position < pics.length; position++) {
			View view = inflater.inflate(R.layout.hd_widget_welcome_page,
					null);
			ImageView img = (ImageView) view.findViewById(R.id.img_content);

			Bitmap bitmap = readBitMap(context, pics[position]);
			img.setImageBitmap(bitmap);

			TextView textTitle = (TextView) view.findViewById(R.id.textview_introduction);
			textTitle.setText(mTextTitle[position]);

			TextView textDetail = (TextView) view.findViewById(R.id.textview_detail);
			textDetail.setText(mTextDetail[position]);

			mViewLists.add(view);
			mBitmapList.add(bitmap);

		}

	}

	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel instead of four, and inSampleSize 1 decodes at full
		// resolution, so a 1000x1000 image takes about 2 MB.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inSampleSize = 1;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * The view stays in mViewLists, so instantiateItem can add the same instance again when the
	 * page comes back.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(mViewLists.get(position));
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {

		return (mViewLists != null) ? mViewLists.size() : 0;
	}

	/**
	 * Adds the prebuilt view at child index 0 and returns the view itself as the page key, which
	 * isViewFromObject compares by identity.
	 */
	@Override
	public Object instantiateItem(View convertView, int position) {

		((ViewPager) convertView).addView(mViewLists.get(position), 0);
		return mViewLists.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	/**
	 * No adapter state is saved, and restoreState likewise does nothing.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

}
