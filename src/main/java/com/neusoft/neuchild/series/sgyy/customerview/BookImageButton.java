/*
 * A custom FrameLayout that inflates a fixed layout into itself, reads a background drawable, an
 * index and a title from XML attributes, and shows them in the inflated content frame. initView
 * caches the inner views in mHolder, and every later method goes through that holder. setSize
 * scales the content frame and each of its direct children by one ratio taken from the screen
 * width. The status setters only swap the content frame's background. Click listeners and tags are
 * redirected to the content frame instead of the outer view.
 */
package com.neusoft.neuchild.series.sgyy.customerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.neusoft.neuchild.series.sgyy.R;
import com.neusoft.neuchild.series.sgyy.utils.UiHelper;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

@SuppressLint("NewApi")
public class BookImageButton extends FrameLayout {
	/**
	 * 存放系列绘本在界面上显示的各个view
	 */
	private class ViewHolder {
        //左边
		private View leftView;
         //顶部
		private View topView;
         //右边
		private View rightView;
         //底部
		private View bottomView;
		private View contentHeightView;

         /**
          * id为@+id/fl_content的控件，承载系列绘本的背景
          */
		private FrameLayout contentView;
        /**
         * 表示系列绘本的编号
         */
		private TextView index;
         /**
          * 系列绘本的书名
          */
		private TextView title;

	}

    /**
     * 系列绘本在界面上显示的各个view
     */
	private ViewHolder mHolder;
    /**
     * 系列绘本的书名
     */
	private String mTitle;
    /**
     * 系列绘本的编号
     */
	private String mIndex;

	public BookImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// attachToRoot is true, so the layout's views become children of this FrameLayout; without
		// this, the findViewById calls in initView would return null.
		LayoutInflater.from(context).inflate(R.layout.book_image_button_new,
				this, true);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.BookImageButton);

        //获取在xml中设置的背景图片
        Drawable background = typedArray.getDrawable(R.styleable.BookImageButton_series_bg);
		mIndex = typedArray.getString(R.styleable.BookImageButton_series_index);
		mTitle = typedArray.getString(R.styleable.BookImageButton_series_title);

		// All three values are read before recycle, because the TypedArray must not be used after
		// it is recycled.
		typedArray.recycle();
		// This runs after mIndex and mTitle are set, because initView copies them into the text
		// views.
		initView(background);
	}

	/**
	 * 查找holder内的控件，并设置背景、编号、书名和字体
	 */
	private void initView(Drawable background) {
		mHolder = new ViewHolder();

		mHolder.leftView = this.findViewById(R.id.tv_left);
		mHolder.topView = this.findViewById(R.id.tv_top);
		mHolder.rightView = this.findViewById(R.id.tv_right);
		mHolder.bottomView = this.findViewById(R.id.tv_bottom);
		mHolder.contentHeightView = this.findViewById(R.id.ll_content_height);
		mHolder.contentView = this.findViewById(R.id.fl_content);
		mHolder.index = this.findViewById(R.id.series_index);
		mHolder.title = this.findViewById(R.id.series_title);

        mHolder.contentView.setBackground(background);//设置系列绘本背景
		mHolder.index.setText(mIndex);
		mHolder.title.setText(mTitle);

		UiHelper.setTypeFace(mHolder.index);
		UiHelper.setTypeFace(mHolder.title);
	}
	
	/**
	 * This needs this view's parent to be a FrameLayout and the content frame's width to be a
	 * fixed positive pixel size, because both layout params are cast and the width is used as a
	 * divisor. The changes take effect on the next layout pass.
	 */
	public void setSize(float ratioInScreen){
		// Target width in pixels, for example 1080 px screen × 0.3 = 324.
		int seriesWidth=(int) (Utils.getDeviceWidth()*ratioInScreen);

		//设置所占容器的大小
		LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
		// The outer view wraps its content, so its size follows the scaled content frame.
		layoutParams.height=LayoutParams.WRAP_CONTENT;
		layoutParams.width=LayoutParams.WRAP_CONTENT;

		//设置系列绘本大小
		LayoutParams rootLayoutParams=(FrameLayout.LayoutParams) this.mHolder.contentView.getLayoutParams();
		// This is the scale factor for everything inside the frame. For example, a frame 200 px
		// wide gives 324 / 200 = 1.62, and a 300 px height becomes 486.
		float sRatio=seriesWidth*1.0F/rootLayoutParams.width;
		rootLayoutParams.width=(int) (rootLayoutParams.width*sRatio);
		rootLayoutParams.height=(int) (rootLayoutParams.height*sRatio);
		
		
		//设置系列绘本和图形大小
		for(int i=0;i<mHolder.contentView.getChildCount();i++){
			View view=mHolder.contentView.getChildAt(i);
			
			LayoutParams childLayoutParams=(FrameLayout.LayoutParams) view.getLayoutParams();
			
			childLayoutParams.leftMargin=(int) (childLayoutParams.leftMargin*sRatio);
			childLayoutParams.topMargin=(int) (childLayoutParams.topMargin*sRatio);
			childLayoutParams.width=(int) (childLayoutParams.width*sRatio);
			childLayoutParams.height=(int) (childLayoutParams.height*sRatio);
			
			//如果是文字则设置字体大小
			if(view instanceof TextView){
				TextView txt=((TextView)view);
				// getTextSize returns pixels, so a 20 px text at a ratio of 1.62 becomes 32.4 px.
				float size=txt.getTextSize();
				// Pixels, matching getTextSize, so density is not applied a second time.
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,size*sRatio);
			}
		}
	}

	/**
	 * 显示系列绘本的“即将发布”状态
	 */
	public void setUnpublishedStatus() {
		this.mHolder.contentView.setBackground(getResources().getDrawable(R.drawable.img_unpublished));
	}

    /**
     * 显示系列绘本的“未购买”状态
     */
	public void setLockStatus(){
		this.mHolder.contentView.setBackground(getResources().getDrawable(R.drawable.img_lock_selector));
	}

    /**
     * 显示系列绘本的“已购买”状态
     */
	public void setUnlockStatus() {
		this.mHolder.contentView.setBackground(getResources().getDrawable(R.drawable.img_unlock_selector));
	}

	/**
	 * 显示系列绘本的“下载完成”状态
	 */
	public void setDownloadOverStatus() {
		// This state and the waiting, pause and error states below all use the same selector as
		// setUnlockStatus, so they look the same on screen.
		this.mHolder.contentView.setBackground(getResources().getDrawable(R.drawable.img_unlock_selector));
	}

	/**
	 * 显示系列绘本的“正在下载”状态
	 */
	public void setDownloadingStatus() {
		this.mHolder.contentView.setBackground(getResources().getDrawable(R.drawable.img_unlock_selector));
	}

	public void setWaitingStatus() {
		this.mHolder.contentView.setBackground(getResources().getDrawable(R.drawable.img_unlock_selector));
	}

	public void setPauseStatus() {
		this.mHolder.contentView.setBackground(getResources().getDrawable(R.drawable.img_unlock_selector));
	}

	public void setErrorStatus() {
		this.mHolder.contentView.setBackground(getResources().getDrawable(R.drawable.img_unlock_selector));
	}


	public void changeProgress(final int progress) {

	}

	/**
	 * The listener sits on the content frame, so only touches inside that frame trigger it, and
	 * the View that onClick receives is the content frame.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		this.mHolder.contentView.setOnClickListener(l);
	}


	/**
	 * The tag is stored on the content frame, so the View passed to onClick returns it from
	 * getTag, while getTag on this outer view does not.
	 */
	@Override
	public void setTag(Object obj) {
		this.mHolder.contentView.setTag(obj);
	}
}
