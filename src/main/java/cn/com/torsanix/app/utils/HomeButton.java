/*
 * Draws a tappable tile by hand: a solid background, a scaled icon and a text label. The XML
 * constructor reads the size, text, color and icon attributes, fixes the tile's pixel size and
 * icon scale from the screen width, and builds the paint and press animations that onMeasure,
 * onDraw and onTouchEvent then use. Pressing shrinks the tile to 95%, and releasing restores it
 * and calls the registered HomeClickListener. setEnabled switches the background to gray and stops
 * the press handling.
 */
package cn.com.torsanix.app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import cn.com.torsanix.app.R;

public class HomeButton extends ImageView {
	private Context context;
	private int size;
	private String text;
	private int colorRes;
	private int iconRes;
	/**
	 * Used when the size attribute is absent, which gives the square layout.
	 */
	private static final int DEFAULTSIZE = 1;
	private int color;
	private int colorDisable;
	private Paint paint;
	private float textSize;
	private Rect textBounds;
	private int screenH;

	private int screenW;
	private Matrix matrix;
	private Bitmap homeBitmap;
	private int state = 0;
	private Animation scaleAnimation;
	private Animation endAnimation;
	private boolean isEnabled = true;
	private HomeClickListener listener = null;

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: 15dp at density 2.0 gives 30.5, which
		// truncates to 30; at density 1.5 it gives 23.
		return (int) (dpValue * scale + 0.5f);
	}

	private int labelId;

	public HomeButton(Context context) {
		super(context);
	}

	public HomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HomeButton);
		size = a.getInt(R.styleable.HomeButton_size, DEFAULTSIZE);
		text = a.getString(R.styleable.HomeButton_text);
		colorRes = a.getResourceId(R.styleable.HomeButton_color,
				R.color.fontBlue);
		iconRes = a.getResourceId(R.styleable.HomeButton_icon,
				R.drawable.gerenzhongxin);
		a.recycle();
		homeBitmap = BitmapFactory.decodeResource(getResources(), iconRes);
		color = getResources().getColor(colorRes);
		colorDisable = getResources().getColor(android.R.color.darker_gray);
		// Only sizes 1 and 2 set dimensions; any other value leaves screenW, screenH and textSize
		// at 0 and the icon unscaled.
		switch (size) {
		case 1:
			// 宽高相等，宽度是全屏宽度的一半减15dp
			screenW = context.getResources().getDisplayMetrics().widthPixels / 2
					- dip2px(context, 15f);
			screenH = screenW;
			textSize = getResources()
					.getDimension(R.dimen.HomeButtonBigTextSize);
			// The icon side comes out near 2/5 of the tile height in integer steps: on a 1080px
			// screen at density 3, screenW = 540 - 45 = 495 and the icon is 247 - 49 = 198.
			homeBitmap = BitmapUtils.zoomImage(homeBitmap, screenH / 2
					- screenH / 10, screenH / 2 - screenH / 10);
			break;
		case 2:
			// 高度是全屏宽度的三分之一减15dp，宽度是全屏宽度-20dp
			screenW = context.getResources().getDisplayMetrics().widthPixels
					- dip2px(context, 20f);
			screenH = context.getResources().getDisplayMetrics().widthPixels
					/ 3 - dip2px(context, 15f);
			textSize = getResources()
					.getDimension(R.dimen.HomeButtonBigTextSize);
			// Same screen: width 1080 - 60 = 1020, height 360 - 45 = 315, and the icon is 157
			// square.
			homeBitmap = BitmapUtils.zoomImage(homeBitmap, screenH / 2,
					screenH / 2);
			break;
		}

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		matrix = new Matrix();
		textBounds = new Rect();
		// The pivot sits at the centre, so the tile shrinks in place; fillAfter holds it at 95%
		// until endAnimation runs.
		scaleAnimation = new ScaleAnimation(1f, 0.95f, 1f, 0.95f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleAnimation.setInterpolator(
				context,
				android.R.anim.decelerate_interpolator);
		endAnimation = new ScaleAnimation(0.95f, 1f, 0.95f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		endAnimation.setInterpolator(
				context,
				android.R.anim.decelerate_interpolator);
		scaleAnimation.setDuration(200);
		scaleAnimation.setFillAfter(true);
		endAnimation.setDuration(200);
		endAnimation.setFillAfter(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, so the tile always takes the size fixed in the
		// constructor.
		setMeasuredDimension(screenW, screenH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isEnabled) {
			canvas.drawColor(color);
		} else
			canvas.drawColor(colorDisable);
		matrix.reset();
		switch (size) {
		case 1:
			// The icon is centred horizontally, with its top two thirds of its height above the
			// vertical centre, so it sits high.
			matrix.postTranslate(getWidth() / 2 - homeBitmap.getWidth() / 2,
					getHeight() / 2 - (homeBitmap.getHeight() / 3 * 2));
			paint.setTextSize(textSize);
			// text comes from the text attribute and is not null-checked; a tile without it throws
			// here.
			paint.getTextBounds(text, 0, text.length(), textBounds);
			// The baseline lies midway between half the icon height below centre and the bottom:
			// for height 495 and icon 198, y = 247 + 99 + 74 = 420. Text is drawn before the icon,
			// so the icon paints over any overlap.
			canvas.drawText(text,
					getWidth() / 2 - textBounds.width() / 2,
					getHeight() / 2 + homeBitmap.getHeight() / 2
							+ (getHeight() / 2 - homeBitmap.getHeight() / 2)
							/ 2, paint);
			canvas.drawBitmap(homeBitmap, matrix, null);
			break;
		case 2:
			paint.getTextBounds(text, 0, text.length(), textBounds);
			// The icon's right edge lands where a horizontally centred label would start, half the
			// label width left of centre.
			matrix.postTranslate(getWidth() / 2 - homeBitmap.getWidth()
					- textBounds.width() / 2, getHeight() / 2
					- homeBitmap.getHeight() / 2);

			canvas.drawBitmap(homeBitmap, matrix, null);
			// The label is centred in the span from x = icon width to the right edge, and
			// vertically centred using half its bound height.
			canvas.drawText(text, homeBitmap.getWidth()
					+ (getWidth() - homeBitmap.getWidth()) / 2
					- textBounds.width() / 2, getHeight() / 2
					+ textBounds.height() / 2, paint);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled) {
			// Only DOWN, CANCEL and UP act; MOVE and other actions fall through.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startAnimation(scaleAnimation);
				state = 1;
				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				startAnimation(endAnimation);
				state = 0;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				startAnimation(endAnimation);
				state = 0;
				invalidate();
				if (listener != null)
					listener.onclick();
				break;
			}
		}
		// Returning true even when disabled keeps this view as the touch target, so a disabled
		// tile still absorbs taps.
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// onDraw reads this flag; the redraw shows the new colour at once.
		this.isEnabled = enabled;
		invalidate();
	}

	/**
	 * Only one listener is kept: a later call replaces the earlier one, and null turns clicks off.
	 */
	public void setOnHomeClick(HomeClickListener listener) {
		this.listener = listener;
	}

}
