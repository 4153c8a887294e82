/*
 * Shows a horizontally scrolling row of tabs bound to a ViewPager and draws a sliding indicator
 * under the selected tab. setViewPager must be called after the pager has an adapter: it installs
 * the inner page listener and builds one tab per page, an image button when the adapter implements
 * IconProvider and a text view otherwise. Page scroll callbacks update currentPosition and
 * positionOffset, scroll the row so the active tab sits scrollOffset pixels from the left edge,
 * and trigger onDraw, which blends the indicator between the current and next tab. Outside code
 * receives page events through setOnPageChangeListener, because the inner listener forwards every
 * event there.
 */
package com.selsafen.sip.media.iqdialer.ui.generic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.iqdialer.R;

import java.util.Locale;

public class PagerSlidingTabStrip extends HorizontalScrollView
{
	/**
	 * An adapter implementing this gets icon tabs; the returned value for each page position is
	 * passed to setImageResource.
	 */
	public static interface IconProvider
	{
		public int getPageIconResId(int position);

	}
	/**
	 * Installed on the pager by setViewPager; it updates the strip's position fields and scroll,
	 * then forwards each event to pageChangeListener when one is set.
	 */
	final class PageChangeListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener
			{
				public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
					currentPosition = position;
					PagerSlidingTabStrip.this.positionOffset = positionOffset;
					// The part of the current tab's width already scrolled past; a 120 px tab at
					// offset 0.25 gives 30 px.
					int offsetPx = (int)(tabsContainer.getChildAt(position).getWidth() * positionOffset);
					if(tabCount != 0)
					{
						int scrollPos = tabsContainer.getChildAt(position).getLeft() + offsetPx;
						// Only the first tab at rest is left unshifted, so the row rests at its
						// start; otherwise, for example, left 240 + 30 - scrollOffset 104 = 166.
						if(position > 0 || offsetPx > 0)
							scrollPos -= scrollOffset;
						// lastScrollX skips the scrollTo call when the target has not moved.
						if(scrollPos != lastScrollX)
						{
							lastScrollX = scrollPos;
							scrollTo(lastScrollX, 0);
						}
					}
					// Redraws so the indicator follows the swipe even when the row itself did not
					// scroll.
					invalidate();
					if(pageChangeListener != null)
						pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
				
				public final void onPageScrollStateChanged(int state)
				{
					// Once the pager settles, the row snaps to the selected item, so the final
					// scroll does not depend on the last fractional offset.
					if(state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE)
					{
						int currentPos = viewPager.getCurrentItem();
						if(tabCount != 0)
						{
							int scrollPos = tabsContainer.getChildAt(currentPos).getLeft();
							if(currentPos > 0)
								scrollPos -= scrollOffset;
							if(scrollPos != lastScrollX)
							{
								lastScrollX = scrollPos;
								scrollTo(lastScrollX, 0);
							}
						}
					}
					if(pageChangeListener != null)
						pageChangeListener.onPageScrollStateChanged(state);
				}

				/**
				 * Selection needs no local work; the indicator position comes from onPageScrolled.
				 */
				public final void onPageSelected(int position)
				{
					if(pageChangeListener != null)
						pageChangeListener.onPageSelected(position);
				}

				private PageChangeListener()
				{
				}

	}
	/**
	 * Saves only currentPosition, on top of the superclass state.
	 */
	static final class SavedState extends android.view.View.BaseSavedState
	{

		int scrollPosition;



		private SavedState(Parcel parcel)
		{
			super(parcel);
			scrollPosition = parcel.readInt();
		}
		/**
		 * Used by CREATOR; the byte only selects this package-visible overload.
		 */
		SavedState(Parcel parcel, byte byteval)
		{
			this(parcel);
		}

		public SavedState(Parcelable parcelable)
		{
			super(parcelable);
		}

		public final void writeToParcel(Parcel parcel, int i)
		{
			// Superclass data is written first and read back first in the parcel constructor, so
			// the int must stay after it.
			super.writeToParcel(parcel, i);
			parcel.writeInt(scrollPosition);
		}

		public static final android.os.Parcelable.Creator<SavedState> CREATOR = new android.os.Parcelable.Creator() {

			public final Object createFromParcel(Parcel parcel)
			{
				return new SavedState(parcel, (byte)0);
			}

			public final Object[] newArray(int i)
			{
				return new SavedState[i];
			}

		};

	}

	/**
	 * Read by position in the constructor: index 0 is the text size and index 1 is the text color.
	 */
	private static final int textAttrs[] = {
		android.R.attr.textSize, android.R.attr.textColor
	};
	/**
	 * Receives every page event forwarded by the inner listener.
	 */
	public androidx.viewpager.widget.ViewPager.OnPageChangeListener pageChangeListener;
	private final PageChangeListener internalPageListener;
	private LinearLayout tabsContainer;
	private androidx.viewpager.widget.ViewPager viewPager;
	private int tabCount;
	private int currentPosition;
	private float positionOffset;
	private Paint rectPaint;
	private Paint dividerPaint;
	private int indicatorColor;
	private int underlineColor;
	private int dividerColor;
	private boolean shouldExpand;
	private boolean allCaps;
	private int scrollOffset;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPaddingLeftRight;
	private int dividerWidth;
	private int textSize;
	private int textColor;
	private Typeface typeface;
	private int textStyle;
	/**
	 * The last x passed to scrollTo, shared by the scroll, settle and first-layout handlers.
	 */
	private int lastScrollX;
	private int tabBackgroundResId;
	private Locale locale;
	private android.widget.LinearLayout.LayoutParams defaultTabLayoutParams;
	private android.widget.LinearLayout.LayoutParams expandedTabLayoutParams;

	public PagerSlidingTabStrip(Context context, AttributeSet attributeset)
	{
		this(context, attributeset, (byte)0);
	}

	/**
	 * Defaults are set in dp or sp and converted to pixels for this display, then overridden by
	 * any XML values, which are read already in pixels; at density 2, indicatorHeight 5 dp becomes
	 * 10 px.
	 */
	private PagerSlidingTabStrip(Context context, AttributeSet attributeset, byte byteval)
	{
		super(context, attributeset, 0);
		internalPageListener = new PageChangeListener();
		currentPosition = 0;
		positionOffset = 0.0f;
		indicatorColor = 0xff666666;
		underlineColor = 0x1a000000;
		dividerColor = 0x1a000000;
		shouldExpand = false;
		allCaps = true;
		scrollOffset = 52;
		indicatorHeight = 5;
		underlineHeight = 2;
		dividerPadding = 12;
		tabPaddingLeftRight = 20;
		dividerWidth = 1;
		textSize = 12;
		textColor = 0xff666666;
		typeface = null;
		// 1 is the bold style, passed with typeface to each text tab.
		textStyle = 1;
		lastScrollX = 0;
		tabBackgroundResId = R.drawable.background_tab;
		// Fill viewport lets the tab container stretch to the strip's width so expanded tabs can
		// share it; setWillNotDraw(false) is needed because onDraw paints on this ViewGroup.
		setFillViewport(true);
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
		addView(tabsContainer);
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		scrollOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollOffset, displaymetrics);
		indicatorHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, displaymetrics);
		underlineHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, underlineHeight, displaymetrics);
		dividerPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerPadding, displaymetrics);
		tabPaddingLeftRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPaddingLeftRight, displaymetrics);
		dividerWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerWidth, displaymetrics);
		textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, displaymetrics);
		TypedArray typedArray = context.obtainStyledAttributes(attributeset, textAttrs);
		textSize = typedArray.getDimensionPixelSize(0, textSize);
		textColor = typedArray.getColor(1, textColor);
		typedArray.recycle();
		typedArray = context.obtainStyledAttributes(attributeset, R.styleable.PagerSlidingTabStrip);
		indicatorColor = typedArray.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, indicatorColor);
		underlineColor = typedArray.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, underlineColor);
		dividerColor = typedArray.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, dividerColor);
		indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, indicatorHeight);
		underlineHeight = typedArray.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, underlineHeight);
		dividerPadding = typedArray.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dividerPadding);
		tabPaddingLeftRight = typedArray.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, tabPaddingLeftRight);
		tabBackgroundResId = typedArray.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, tabBackgroundResId);
		shouldExpand = typedArray.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, shouldExpand);
		scrollOffset = typedArray.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, scrollOffset);
		allCaps = typedArray.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, allCaps);
		typedArray.recycle();
		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(android.graphics.Paint.Style.FILL);
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dividerWidth);
		// Default tabs wrap their content; expanded tabs get zero width and weight 1, so all tabs
		// split the width equally.
		defaultTabLayoutParams = new android.widget.LinearLayout.LayoutParams(-2, -1);
		expandedTabLayoutParams = new android.widget.LinearLayout.LayoutParams(0, -1, 1.0F);
		// The locale is used only to uppercase titles on platforms without setAllCaps.
		if(locale == null)
			locale = getResources().getConfiguration().locale;
	}

	/**
	 * Each tab's click listener captures its index and selects that page; horizontal padding is
	 * applied here when the tab is created.
	 */
	private void addTab(final int tabPosition, View tabView)
	{
		tabView.setFocusable(true);
		tabView.setOnClickListener(new android.view.View.OnClickListener() {

			public final void onClick(View view)
			{
				viewPager.setCurrentItem(tabPosition);
			}
		});
		tabView.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
		tabsContainer.addView(tabView, tabPosition, shouldExpand ? expandedTabLayoutParams : defaultTabLayoutParams);
	}

	private void addTabs()
	{
		View view;
		// Clearing first lets a repeated setViewPager rebuild the tabs instead of appending
		// duplicates.
		tabsContainer.removeAllViews();
		tabCount = viewPager.getAdapter().getCount();
		for(int i = 0; i < tabCount; i++)
		{
			// The adapter type decides the tab type for all pages; icon tabs skip text styling in
			// updateTabStyles.
			if(viewPager.getAdapter() instanceof IconProvider)
			{
				int tabIconId = ((IconProvider)viewPager.getAdapter()).getPageIconResId(i);
				view = new ImageButton(getContext());
				((ImageButton)view).setImageResource(tabIconId);
			} else
			{
				String title = viewPager.getAdapter().getPageTitle(i).toString();
				TextView tv = new TextView(getContext());
				tv.setText(title);
				tv.setGravity(Gravity.CENTER);
				tv.setSingleLine();
				view = tv;
			}
			addTab(i, view);
		}

		updateTabStyles();
		// Child positions are zero until layout, so the first scroll to the pager's current item
		// waits for the first global layout; the listener removes itself so it runs once.
		getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint({
				"NewApi"
			})
			public final void onGlobalLayout()
			{
				// API levels below 16 only offer the older remove method name.
				if(android.os.Build.VERSION.SDK_INT < 16)
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				currentPosition = viewPager.getCurrentItem();
				int currentTabId = currentPosition;
				if(tabCount != 0)
				{
					int scrollPos = tabsContainer.getChildAt(currentTabId).getLeft();
					if(currentTabId > 0)
						scrollPos -= scrollOffset;
					if(scrollPos != lastScrollX)
					{
						lastScrollX = scrollPos;
						scrollTo(lastScrollX, 0);
					}
				}
			}
		});
	}

	private void updateTabStyles()
	{
		// Every tab gets the background; only text views get size, typeface, style and color.
		for(int i = 0; i < tabCount; i++)
		{
			View view = tabsContainer.getChildAt(i);
			view.setBackgroundResource(tabBackgroundResId);
			if(view instanceof TextView)
			{
				TextView textView = (TextView)view;
				// Unit 0 is pixels, matching textSize, which the constructor already converted.
				textView.setTextSize(0, textSize);
				textView.setTypeface(typeface, textStyle);
				textView.setTextColor(textColor);
				// Uppercasing uses setAllCaps from API 14 on and otherwise rewrites the text with
				// the stored locale.
				if(allCaps)
					if(android.os.Build.VERSION.SDK_INT >= 14)
						textView.setAllCaps(true);
					else
						textView.setText(textView.getText().toString().toUpperCase(locale));
			}
		}
	}

	public int getDividerColor()
	{
		return dividerColor;
	}

	public int getDividerPadding()
	{
		return dividerPadding;
	}

	public int getIndicatorColor()
	{
		return indicatorColor;
	}

	public int getIndicatorHeight()
	{
		return indicatorHeight;
	}

	public int getScrollOffset()
	{
		return scrollOffset;
	}

	public boolean getShouldExpand()
	{
		return shouldExpand;
	}

	public int getTabBackground()
	{
		return tabBackgroundResId;
	}

	public int getTabPaddingLeftRight()
	{
		return tabPaddingLeftRight;
	}

	public int getTextColor()
	{
		return textColor;
	}

	public int getTextSize()
	{
		return textSize;
	}

	public int getUnderlineColor()
	{
		return underlineColor;
	}

	public int getUnderlineHeight()
	{
		return underlineHeight;
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// There is nothing to draw before tabs exist; edit mode skips drawing in layout previews.
		if(isInEditMode() || tabCount == 0)
			return;
		int height = getHeight();
		rectPaint.setColor(indicatorColor);
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// If the current tab spans 0 to 100 and the next spans 100 to 220, an offset of 0.5 gives
		// an indicator from 50 to 160; the last tab has no next tab to blend into.
		if(positionOffset > 0.0F && currentPosition < tabCount - 1)
		{
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			float next_tab_left = nextTab.getLeft();
			float next_tab_right = nextTab.getRight();
			lineLeft = positionOffset * next_tab_left + (1.0F - positionOffset) * lineLeft;
			lineRight = positionOffset * next_tab_right + (1.0F - positionOffset) * lineRight;
		}
		// The indicator sits on the bottom edge, indicatorHeight pixels tall, and the full-width
		// underline is drawn after it in its own color.
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
		rectPaint.setColor(underlineColor);
		canvas.drawRect(0.0F, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
		dividerPaint.setColor(dividerColor);
		// Draws one divider at the right edge of each tab but the last, inset by dividerPadding
		// from top and bottom.
		for(int i = 0; i < tabCount - 1; i++)
		{
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}

	}

	public void onRestoreInstanceState(Parcelable parcelable)
	{
		// Expects the state produced by onSaveInstanceState; any other Parcelable fails the cast.
		SavedState savedState = (SavedState)parcelable;
		super.onRestoreInstanceState(savedState.getSuperState());
		currentPosition = savedState.scrollPosition;
		// Restores only the indicator position and requests layout; the row's scroll is not
		// restored here.
		requestLayout();
	}

	public Parcelable onSaveInstanceState()
	{
		SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.scrollPosition = currentPosition;
		return savedState;
	}

	/**
	 * The value is only stored; tabs change at the next updateTabStyles call, for example from a
	 * text setter.
	 */
	public void setAllCaps(boolean allCaps)
	{
		this.allCaps = allCaps;
	}

	public void setDividerColor(int dividerColor)
	{
		this.dividerColor = dividerColor;
		invalidate();
	}

	public void setDividerColorResource(int dividerColorResId)
	{
		dividerColor = getResources().getColor(dividerColorResId);
		invalidate();
	}

	public void setDividerPadding(int dividerPaddingPx)
	{
		dividerPadding = dividerPaddingPx;
		invalidate();
	}

	public void setIndicatorColor(int indicatorColor)
	{
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setIndicatorColorResource(int resId)
	{
		indicatorColor = getResources().getColor(resId);
		invalidate();
	}

	public void setIndicatorHeight(int indicatorLineHeightPx)
	{
		indicatorHeight = indicatorLineHeightPx;
		invalidate();
	}

	/**
	 * Register outside page listeners here rather than on the pager, whose setter setViewPager
	 * already uses for the inner listener.
	 */
	public void setOnPageChangeListener(androidx.viewpager.widget.ViewPager.OnPageChangeListener listener)
	{
		pageChangeListener = listener;
	}

	/**
	 * Takes effect on the next scroll or settle event.
	 */
	public void setScrollOffset(int scrollOffsetPx)
	{
		scrollOffset = scrollOffsetPx;
		invalidate();
	}

	/**
	 * Tab layout params are chosen in addTab, so this affects tabs added afterwards.
	 */
	public void setShouldExpand(boolean shouldExpand)
	{
		this.shouldExpand = shouldExpand;
		requestLayout();
	}

	/**
	 * The value is only stored; the next updateTabStyles applies it.
	 */
	public void setTabBackground(int resId)
	{
		tabBackgroundResId = resId;
	}

	public void setTabPaddingLeftRight(int paddingPx)
	{
		tabPaddingLeftRight = paddingPx;
		updateTabStyles();
	}

	/**
	 * The text setters restyle existing text tabs at once through updateTabStyles.
	 */
	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
		updateTabStyles();
	}

	public void setTextColorResource(int resId)
	{
		textColor = getResources().getColor(resId);
		updateTabStyles();
	}

	public void setTextSize(int textSizePx)
	{
		textSize = textSizePx;
		updateTabStyles();
	}

	public void setUnderlineColor(int underlineColor)
	{
		this.underlineColor = underlineColor;
		invalidate();
	}

	public void setUnderlineColorResource(int resId)
	{
		underlineColor = getResources().getColor(resId);
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx)
	{
		underlineHeight = underlineHeightPx;
		invalidate();
	}

	/**
	 * The pager is stored before the adapter check, so a call that throws still leaves it
	 * referenced.
	 */
	public void setViewPager(androidx.viewpager.widget.ViewPager pager)
	{
		viewPager = pager;
		if(pager.getAdapter() == null)
		{
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		} else
		{
			// Replaces any listener set earlier on the pager through this same setter.
			pager.setOnPageChangeListener(internalPageListener);
			addTabs();
			return;
		}
	}


}
